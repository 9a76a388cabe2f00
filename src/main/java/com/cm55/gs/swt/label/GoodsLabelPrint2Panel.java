/*
 * Prints goods labels one entry at a time: each goods picked in the entry panel is printed at once
 * instead of being collected in a list. The settings panel and this panel share one GoodsLabelPage
 * printer, which is built in initialize. goodsSelection takes the copy count from the one-only
 * checkbox or from a number dialog. It then loads the label info by goods id, prints it, shows any
 * returned message and always returns focus to the entry field.
 */
package com.cm55.gs.swt.label;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.goods.GoodsEntryPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品ラベル印刷Panel.
 */
public class GoodsLabelPrint2Panel extends BasePanel {

  private static final Logger LOG = LogFactory2.getLogger(GoodsLabelPrint2Panel.class);

  @Override protected HelpPage getHelp() {
    return new HelpPage("window/goods/LabelPrint2.html");
  }

  public GoodsLabelPrint2Panel() {
    addChild(labelPanel = new SettingsPanel());
    addChild(selectPanel = new GoodsEntryPanel());

    // The id "oneCheck" and the handler "oneChecked" match the oneCheck field and the oneChecked
    // method below.
    Item2 goodsItem =
        new TextItem(null, "枚数・商品",
            new BorderAttachments.Horizontal(
                new CommandButton("oneCheck", "一枚のみ", "oneChecked"),
                selectPanel.getItem(),
                null
            )
        );

    panelItem = new ControllerItem(this,
      new BorderAttachments.Vertical(
          new ItemList(new Item2[] {labelPanel.getItem(), goodsItem}),
          null,
          null
      )
    );
  }

  private LabelPrinter printer;

  private SettingsPanel labelPanel;

  @FieldMarker
  public Button oneCheck;

  private GoodsEntryPanel selectPanel;

  @Override protected void initialize() {

    printer = new GoodsLabelPage(session);
    // labelPanel gets the same printer instance that goodsSelection prints with.
    labelPanel.setPrinter(printer);
    // Defaults to single copies, so each entry prints one label without asking.
    oneCheck.setSelection(true);

    selectPanel.addListener(GoodsEntryPanel.GoodsEntryEvent.class, this, "goodsSelection");
    selectPanel.setFocus();
  }

  /**
   * 一枚のみチェック時イベントを処理。
   */
  @MethodAnnotation
  public void oneChecked(SelectionEvent e) {
    selectPanel.setFocus();
  }

  /**
   * 選択時。
   */
  @MethodAnnotation public void goodsSelection(GoodsEntryPanel.GoodsEntryEvent e) {
    try {
      Goods goods = e.goods;
      Integer copies;
      if (oneCheck.getSelection()) copies = 1;
      else {
        copies = new IntInputDialog(getShell(), "印刷枚数").inputValue();
        // A cancelled dialog (null) prints nothing, and zero or negative counts are dropped by the
        // next check.
        if (copies == null) return;
      }
      if (copies <= 0) return;

      LabelPrinter.LabelItem info = printer.loadInfo(goods.f_id);
      info.copies = copies;
      // A non-null result is a message for the user; null shows nothing.
      String message = printer.printOne(info);
      if (message != null) {
        SwtUtils.showNotice(getShell(), message);
      }
    } finally {
      // Focus returns to the entry field even after an early return or an exception, ready for the
      // next goods.
      selectPanel.setFocus();
    }
  }

  /**
   * Factory.
   */
  public static class GoodsLabelPrint2Dialog extends BasePanel.PanelFactory<GoodsLabelPrint2Panel>{
    public GoodsLabelPrint2Dialog(Control parent) {
      super(parent, "商品ラベル印刷", new GoodsLabelPrint2Panel());
      resizable = true;
      setWidth(640);
    }
  }
}
