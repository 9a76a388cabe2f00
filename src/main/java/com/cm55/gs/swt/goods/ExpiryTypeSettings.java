/*
 * Edits the expiry limit type and window time of a set of goods, chosen by ID, in a grid. setIds
 * loads the records and copies their two values into parallel arrays that the grid columns read;
 * setAll overwrites every entry with the radio choice and spinner value; writeAll asks for
 * confirmation, copies the arrays back into the records and writes them inside one transaction.
 * ExpiryTypeDialog connects this to an input/result dialog, passing the IDs in and taking
 * writeAll's result as output.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.MethodItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * 複数商品の消費・賞味期限タイプと猶予期間の設定。
 * 「全設定」で選んだ期限タイプと猶予期間を全商品に当て、ダイアログの確定で書き込む。
 */
public class ExpiryTypeSettings extends BasePanel {

  /**
   * The dialog's output is Boolean.TRUE after saving and null when the confirmation is declined.
   */
  public static class ExpiryTypeDialog extends InputResultDialog<ExpiryTypeSettings, Long[], Boolean> {
    public ExpiryTypeDialog(Control parentControl) {
      super(parentControl, "期限タイプ設定", new ExpiryTypeSettings());
    }

    @Override
    protected void setInput(Long[] ids) {
      panel.setIds(ids);
    }

    @Override
    protected Boolean getOutput() {
      return panel.writeAll();
    }
  }

  @FieldMarker public GridControl2 grid;
  @FieldMarker public RowPanel limitTypeRadios;
  @FieldMarker public Spinner windowTimeSpinner;

  /** 対象商品 */
  private Goods[] goodsArray = new Goods[0];

  /** 書き込み前の期限タイプと猶予期間。商品レコードにはwriteAllで移す */
  private int[] limitTypes = new int[0];
  private int[] windowTimes = new int[0];

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/common/GoodsOperation.html#Expiry");
  }

  public ExpiryTypeSettings() {
    Item2 setAllItem = new RightAligned(new ItemGroup(new Item2[] {
      new RadioItem("limitTypeRadios", Goods.LimitType.DESCRIPTIONS),
      new HorizontalAttachments(new NamedLabel(null, "猶予期間"), new MethodItem("windowTimeSpinner", null), null),
      new UDButton(null, "全設定", "setAll")
    }));
    panelItem = new ControllerItem(this, new TextItem(null, "期限タイプ設定",
      new VerticalAttachments(null, new Bind("grid", GridControl2.class), setAllItem)));
  }

  @Override
  protected void initialize() {
    // Preselects NONE so setAll has a type even if the user touches no radio.
    limitTypeRadios.select(Goods.LimitType.NONE.ordinal());
    grid.setColumns(new Column[] {
      new GridControl.NumberColumn("コード", "0123456789") {
        @Override
        protected Number getNumber(int row) {
          return goodsArray[row].gds_code;
        }
      },
      new Column("商品名", null) {
        @Override
        protected String getCellText(int row) {
          return goodsArray[row].getFullName();
        }
      },
      new Column("期限タイプ", "期限タイプ*") {
        @Override
        protected String getCellText(int row) {
          // The stored limit type is used as an ordinal of Goods.LimitType, so it must lie within
          // that enum's range for the cell to render.
          return Goods.LimitType.values()[limitTypes[row]].desc;
        }
      },
      new GridControl.RightAlignedColumn("猶予期間", "猶予期間") {
        @Override
        protected String getCellText(int row) {
          return String.valueOf(windowTimes[row]);
        }
      }
    });
  }

  public void setIds(Long[] ids) {
    Goods.GoodsStore store = session.getStore(Goods.class);
    // The grid shows the records in the order the store returns them for these IDs.
    goodsArray = store.getRecordsById(null, ids);
    // The three arrays are rebuilt with the same length so row indexes line up across them.
    limitTypes = new int[goodsArray.length];
    windowTimes = new int[goodsArray.length];
    for (int i = 0; i < goodsArray.length; i++) {
      limitTypes[i] = goodsArray[i].gds_limit_type;
      windowTimes[i] = goodsArray[i].gds_window_time;
    }
    grid.setRowCount(goodsArray.length);
    grid.redraw();
  }

  /** 選ばれた期限タイプと猶予期間を全商品に当てる（書き込みはwriteAll） */
  @MethodAnnotation
  public void setAll(SelectionEvent e) {
    int index = limitTypeRadios.getSelectionIndex();
    // With no radio selected nothing changes.
    if (index < 0) return;
    for (int i = 0; i < goodsArray.length; i++) {
      limitTypes[i] = index;
      // Every row gets the same values; for example radio 1 with spinner 3 sets each row to type
      // ordinal 1 and window 3.
      windowTimes[i] = windowTimeSpinner.getSelection();
    }
    grid.redraw();
  }

  /** 全商品を書き込む */
  public Boolean writeAll() {
    // Declining the confirmation returns null before any transaction is opened or record changed.
    if (!SwtUtils.askRetry(getShell(), goodsArray.length + " 件の商品の期限タイプを保存します")) return null;
    // All records are written in one transaction; if a write throws, the rollback in finally
    // discards the writes made so far.
    Transaction transaction = session.beginTransaction();
    try {
      for (int i = 0; i < goodsArray.length; i++) {
        goodsArray[i].gds_limit_type = limitTypes[i];
        goodsArray[i].gds_window_time = windowTimes[i];
        goodsArray[i].write(null);
      }
      transaction.commit();
    } finally {
      transaction.rollback();
    }
    return Boolean.TRUE;
  }
}
