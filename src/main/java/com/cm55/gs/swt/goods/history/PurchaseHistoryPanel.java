/*
 * Shows the purchase history of one goods record as a grid read from a BuyingGroupList, with a
 * spinner that limits how many rows are fetched and a button that opens a read-only detail dialog
 * for the selected row. The constructor only lays out items. setup runs once the bound widgets
 * exist: it builds the model from the session and defines the columns. refreshView then pushes the
 * current record into the model. Every column reads its cell from the model slot for that row, so
 * the grid's row count must match the model's slot count, which reset restores after each model
 * change. The row limit is a static field, so all panel instances share it.
 */
package com.cm55.gs.swt.goods.history;

import com.cm55.gs.bl.pricing.BuyingGroupList;
import com.cm55.gs.bl.pricing.BuyingGroupList.BuyingGroupSlot;
import com.cm55.gs.biz.supplier.BuyingGroupBase;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.BuyingGroup.BuyingType;
import com.cm55.gs.swt.SizedDialog.ValueConsumer;
import com.cm55.gs.swt.goods.select.GoodsRecordPanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.supplier.buying.detail.BuyingDetailDialog;
import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.MethodItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * 仕入れ履歴を表示します。
 */
public class PurchaseHistoryPanel extends RecordPanel<Goods> {

  /**
   * Wraps a new panel in a GoodsRecordPanel window with the title "仕入履歴".
   */
  public static class PurchaseHistoryWindow extends GoodsRecordPanel implements ValueConsumer {

    public PurchaseHistoryWindow(Control parentControl) {
      super(parentControl, "仕入履歴", new PurchaseHistoryPanel());
    }
  }
  
  /**
   * Shows the same panel through a RecordViewDialog under the same title.
   */
  public static class PurchaseHistoryCreator extends RecordViewDialog<Goods> {

    public PurchaseHistoryCreator(Control control) {
      super(control, "仕入履歴", new PurchaseHistoryPanel());
    }

  }
  
  private static final Logger logger = LogFactory2.getLogger(PurchaseHistoryPanel.class);
  
  /** 最大指定値 */
  private static int maxRows = 10;
  
  /** 詳細表示ボタン */
  @FieldMarker
  public Button detailButton;
  
  /** 最大指定スピナー */
  @FieldMarker
  public Spinner maxSpinner;
  
  /** 一覧表 */
  @FieldMarker
  public GridControl2 listGrid;
  
  /** コンストラクタ */
  public PurchaseHistoryPanel() {
    super(Goods.class, false);

    // The strings "maxSpinner" and "maxChanged" match the field and handler method below, so any
    // rename must change both sides together.
    Item2 maxItem = new ItemGroup(
      new NamedLabel(null, "最大表示数："),
      new MethodItem("maxSpinner", "maxChanged")
    );
    
    // The grid fills the middle of the vertical attachments. The bottom row holds the detail
    // button on the left and the spinner group pushed to the right. "listGrid" and "showDetail"
    // must match the field and method names.
    panelItem = new ControllerItem(this,
     new TextItem(null, "仕入履歴",
      new VerticalAttachments(
        null,
        new Bind("listGrid", GridControl2.class),
        new HorizontalAttachments(
          new UDButton("detailButton", "詳細表示", "showDetail"),
          null,
          new RightAligned(maxItem)
        )
      )
    ));
  }
  
  /** 履歴モデル */
  protected BuyingGroupList historyModel;
  
  @Override
  protected void setup() {
    // The model is created here rather than in the constructor because it needs the session.
    historyModel = new BuyingGroupList(session);
    
    listGrid.setColumns(new Column[] {
      
      new TextColumn("種類", "＊＊＊＊＊＊") {
        @Override
        protected String getCellText(int row) {
          // A return-type group is tested first, so it shows "返品申請有" even when it also carries an
          // order group id. Otherwise a non-null sbp_order_group_id gives "発注有" and a null one
          // gives "発注無".
          BuyingGroup group = historyModel.getSlot(row).getSupplierOrder();
          if (group.getBuyingType() == BuyingType.RETURN) {
            return "返品申請有";
          }
          if (group.sbp_order_group_id != null) {
            return "発注有";
          } else {
            return "発注無";
          }
        }
      },
      
      new Column("仕入先", null) {
        @Override
        protected String getCellText(int row) {
          // The supplier cell shows the name of the slot's payment state.
          return historyModel.getSlot(row).getPaymentState().getName();
        }
      },

      new Column("納品日", "1111/11/11*") {
        @Override
        protected String getCellText(int row) {
          return historyModel.getSlot(row).getSupplierOrder().sbp_delivery_date.toString();
        }
      },

      new Column("処理日時", "1111/11/11 11:11:11*") {
        @Override
        protected String getCellText(int row) {
          Trace trace = historyModel.getSlot(row).getTrace();
          // Date and time are joined with one space into a single cell.
          return trace.trc_date.toString() + " " + trace.trc_time.toString();
        }
      },

      new Column("端末", "端末端末端末") {
        @Override
        protected String getCellText(int row) {
          return historyModel.getSlot(row).getTrace().getTerminal().trm_name;
        }
      },

      new Column("スタッフ", null) {
        @Override
        protected String getCellText(int row) {
          return historyModel.getSlot(row).getTrace().getStaff().getName();
        }
      },

      
      new RightAlignedColumn("仕入単価", "12345678901234") {
        @Override
        protected String getCellText(int row) {
          BuyingGoods buyingGoods = historyModel.getSlot(row).getBuying();
          // The unit price is shown as stored, with no sign change for returns, unlike the
          // quantity column below.
          return buyingGoods.sbg_unit_price.toString();
        }
      },
      new RightAlignedColumn("仕入個数", "1234567890") {
        @Override
        protected String getCellText(int row) {
          BuyingGroupSlot slot = historyModel.getSlot(row);
          BuyingGoods buyingGoods = slot.getBuying();
          // For a return slot the quantity is negated before formatting, so a return of 3 shows as
          // -3. Formatting uses the goods' gds_frac_quantity setting in both branches.
          if (slot.isReturn()) {
            return buyingGoods.sbg_quantity.negate().toString (buyingGoods.getGoods().gds_frac_quantity);
          } else {
            return buyingGoods.sbg_quantity.toString(buyingGoods.getGoods().gds_frac_quantity);
          }
        }
        @Override
        protected Color getForeground(int row) {
          // Rows of returns are drawn in the ALERT colour. Returning null keeps the grid's default
          // foreground.
          if (historyModel.getSlot(row).isReturn()) return ColorDefs.ALERT;
          else return null;
        }
      },
      
    });
    
    // Selection events reach listSelection by name, which keeps the detail button's enabled state
    // in step with the grid.
    listGrid.addListener(GridSelectionEvent.class, this, "listSelection");
    
    // The range 1 to 100 is set before the selection, and the starting value comes from the shared
    // static maxRows. That is 10 on first use and afterwards whatever was last chosen in any
    // instance.
    maxSpinner.setMaximum(100);
    maxSpinner.setMinimum(1);
    maxSpinner.setSelection(maxRows);
  }
  
  @Override
  protected void refreshView() {
    // The model is reloaded for the current record before reset sizes the grid from it.
    historyModel.setGoods(record);
    listGrid.setMultiSelect(true);
    reset();
  }

  @MethodAnnotation
  public void maxChanged(SelectionEvent e) {
    // Writing the static field keeps the chosen limit for panels opened later. The model is
    // re-limited and then the grid is resized to the new slot count.
    maxRows = maxSpinner.getSelection();
    historyModel.setCount(maxRows);
    reset();
  }
  
  /** テーブルサイズをリセットします。 */
  protected void reset() {
    // The row count comes first so that the selection below refers to an existing row. The last
    // row is then selected. With zero slots the row passed is -1.
    listGrid.setRowCount(historyModel.getSlotCount());
    listGrid.setSelection(historyModel.getSlotCount() - 1, 0);
  }
  
  @MethodAnnotation
  public void listSelection(GridSelectionEvent e1) {
    // The button is enabled only for a non-negative row in the event, so a cleared selection
    // disables it.
    detailButton.setEnabled(e1.row >= 0);
  }
  
  /** 詳細 */
  @MethodAnnotation
  public void showDetail(SelectionEvent e) {
    // Only the grid's selected row is used, even though multi-select is on. With no selection
    // nothing happens.
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    BuyingGroup group = historyModel.getSlot(row).getSupplierOrder();
    // The dialog is read-only and receives the group wrapped in a PlainBuyingGroup.
    new BuyingDetailDialog(getShell()).setReadOnly(true).open(session, new BuyingGroupBase.PlainBuyingGroup(group));    
  }  
}
