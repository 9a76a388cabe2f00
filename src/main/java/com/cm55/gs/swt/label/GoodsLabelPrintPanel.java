/*
 * Collects goods into the label list of the base LabelPrintPanel and shows them in a four-column
 * table. Goods ids arrive from three sources: the entry panel's selection event, the extraction
 * dialog and the goods clipboard. Each of these paths ends in addByIds. The columns read fixed
 * slots of each info's getExtraLines array: name and spec, code and sale price, display price, and
 * JAN. The nested dialog lets callers preload ids or print requests before it opens.
 */
package com.cm55.gs.swt.label;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.goods.GoodsEntryPanel;
import com.cm55.gs.swt.goods.counting.extract.GoodsExtractDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 商品ラベル印刷パネル.
 */
public class GoodsLabelPrintPanel extends LabelPrintPanel<GoodsLabelPage, GoodsLabelPage.GoodsLabelInfo>{

  private static final Logger LOG = LogFactory2.getLogger(GoodsLabelPrintPanel.class);

  @Override protected HelpPage getHelp() { return new HelpPage("window/common/GoodsLabelPrint.html"); }

  public GoodsLabelPrintPanel(boolean editable) {
    super(editable);
  }

  private GoodsEntryPanel selectPanel;
  @Override protected Item2 createEditItem() {
    // selectPanel stays null when this method has not run, which is why its later uses check for
    // null.
    addPanel(selectPanel = new GoodsEntryPanel());

    // The entry field sits in the centre with the extract and clipboard buttons on the right; the
    // button handler names match extractGoods and getGoodsClip.
    return new BorderAttachments.Horizontal(
      null,
      selectPanel.getItem(),
      new ItemGroup(new Item2[] {
        new UDButton(null, "商品抽出", "extractGoods"),
        new UDButton(null, "ｸﾘｯﾌﾟ取得", "getGoodsClip")
      })
    );
  }

  @Override protected void initialize() {
    // labelModel is assigned before super.initialize() so that it is already set when the
    // inherited initialization runs.
    labelModel = new GoodsLabelPage(session);
    super.initialize();
    if (selectPanel != null) {
      selectPanel.addListener(GoodsEntryPanel.GoodsEntryEvent.class, this, "goodsSelection");
      selectPanel.setFocus();
    }
  }

  @Override protected Column[] createColumns() {
    return new Column[] {
        new Column("商品名・規格", null) {
          @Override protected String getCellText(int row) {
            // Column text comes from fixed indices of getExtraLines, so the array order must stay
            // name, code-price, display price and JAN.
            return infos.get(row).getExtraLines()[0];
          }
        },
        new Column("コード-売上価格", "1234567890-123456789012345") {
          @Override protected String getCellText(int row) {
            return infos.get(row).getExtraLines()[1];
          }
        },
        new RightAlignedColumn("表示価格", "123456789012345") {
          @Override protected String getCellText(int row) {
            return infos.get(row).getExtraLines()[2];
          }
        },
        new RightAlignedColumn("JAN", "123456789012345") {
          @Override protected String getCellText(int row) {
            return infos.get(row).getExtraLines()[3];
          }
        }
    };
  }

  @MethodAnnotation protected void goodsSelection(GoodsEntryPanel.GoodsEntryEvent e) {
    try {
      // Each selected goods is added as a one-element batch, and focus goes back to the entry
      // field even if adding throws.
      addByIds(new Long[] {e.goods.f_id});
    } finally {
      if (selectPanel != null) selectPanel.setFocus();
    }
  }


  @MethodAnnotation public void extractGoods(SelectionEvent e) {
    Long[] ids = new GoodsExtractDialog(getShell()).selectGoodsIds(session);
    // null means the dialog was cancelled, so nothing is added.
    if (ids == null) return;
    addByIds(ids);
  }

  @MethodAnnotation public void getGoodsClip(SelectionEvent e) {
    try {
      Goods[] goods = GoodsClipboard.getGoods(session);
      // An empty clipboard adds nothing, but the finally block still refocuses.
      if (goods.length == 0) return;
      // Maps each Goods to its f_id in order; for example, three clipboard goods become a Long[3]
      // of their ids.
      addByIds(new ArrayConverter<Goods,Long>(Long.class) {
        @Override public Long convert(Goods from) {
          return from.f_id;
        }
      }.convertToArray(goods));
    } finally {
      if (selectPanel != null) selectPanel.setFocus();
    }
  }

  /**
   * Dialog
   */
  public static class GoodsLabelPrintDialog extends BasePanel.SessionDialog<GoodsLabelPrintPanel>{
    public GoodsLabelPrintDialog(Control parent, boolean editable) {
      super(parent, "商品ラベル印刷", new GoodsLabelPrintPanel(editable));
      getShell().pack();
    }

    public void printGoods(Session session, Long[] ids) {
      // The session is set before the ids are added, and only then does the dialog open with the
      // list already filled.
      panel.setSession(session, getShell());
      panel.addByIds(ids);
      open(session);
    }

    public void printInputs(Session session, LabelPrinter.PrintRequest[] inputs) {
      // Same order as printGoods, but it fills the list from print requests instead of ids.
      panel.setSession(session, getShell());
      panel.addInputs(inputs);
      open(session);
    }
  }
}
