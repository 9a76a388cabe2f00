/*
 * Records losses of goods held in depots. Each goods item entered in the embedded goods-entry
 * panel brings up a quantity prompt, and the item is then added as a slot of a LossEntry with the
 * current terminal's depot. The grid reads every cell live from the entry's slots. Clicking a
 * depot cell opens a depot picker that changes that slot's depot. On confirm, save copies the
 * chosen reason into the entry and validates it, and the entry queues its writes into a
 * DelayedTrxQueue, which the dialog returns. The entry, the reason list and the picker are all
 * created in setupControls, so setupControls must run before goodsEntry or save.
 */
package com.cm55.gs.swt.inventory.loss;

import com.cm55.gs.bl.lossreport.LossEntry;
import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.swt.dialog.QuantityInputDialog;
import com.cm55.gs.swt.goods.GoodsEntryPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel.GoodsEntryEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelector.IndexCallback;
import com.cm55.gs.swt.settings2.DepotSelector;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ChoiceVar;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;

/**
 * ロス入力。デポの商品を数量・ロス理由とともに入力し、確定でロスを記録してデポ在庫から差し引く。
 */
public class LossEntryPanel extends BasePanel {

  /** 結果はデポ在庫を差し引く遅延トランザクション */
  public static class LossEntryDialog extends BaseDialog<LossEntryPanel, DelayedTrxQueue> {
    public LossEntryDialog(Control parent) {
      super(parent, "ロス入力", new LossEntryPanel());
    }

    /**
     * The dialog's output is the queue from save, which is null when save has reported an input
     * error.
     */
    @Override
    protected DelayedTrxQueue getOutput() {
      return panel.save();
    }
  }

  /**
   * The names of these two fields match the names given to the layout items in the constructor.
   */
  @FieldMarker public GridControl2 goodsGrid;
  @FieldMarker public Combo reasonCombo;

  private GoodsEntryPanel selectPanel;
  private DepotSelector depotPicker;
  /**
   * Holds the slots shown in the grid, and grid row n is slot n.
   */
  private LossEntry entry;
  /**
   * Kept parallel to the combo items, because they are added in the same loop order, so a combo
   * selection index can index this array directly in save.
   */
  private LossReason[] reasons;

  public LossEntryPanel() {
    addChild(selectPanel = new GoodsEntryPanel());
    // The reason combo starts with no choices, and setupControls fills it once the session is
    // available.
    panelItem = new ControllerItem(this, new VerticalAttachments(
        new TextItem(null, "ロス理由", new ChoiceVar("reasonCombo", new String[0], null)),
        new TextItem(null, "ロス商品", new Bind("goodsGrid", GridControl2.class)),
        selectPanel.getItem()));
  }

  @Override
  protected void setupControls() {
    entry = new LossEntry(session);
    // The combo lists the reasons in whatever order the store returns them, and the reasons array
    // keeps that same order.
    reasons = ((LossReason.LossReasonStore) session.getStore(LossReason.class)).getAllRecords(null);
    for (LossReason reason : reasons) reasonCombo.add(reason.lsr_reason);
    // No column caches values: each one calls entry.getSlot(row) at draw time, so the grid's row
    // count must track entry.size().
    goodsGrid.setColumns(new GridControl.Column[] {
        new GridControl.NumberColumn("ｺｰﾄﾞ", "12345678") {
          @Override protected Number getNumber(int row) { return entry.getSlot(row).getGoods().gds_code; }
        },
        new GridControl.Column("商品", null) {
          @Override protected String getCellText(int row) { return entry.getSlot(row).getGoods().getFullName(); }
        },
        new GridControl.RightAlignedColumn("数量", "1234567") {
          @Override protected String getCellText(int row) { return entry.getSlot(row).getQuantityText(); }
        },
        new GridControl.Column("デポ", "デポデポデポ") {
          @Override protected String getCellText(int row) {
            Depot depot = entry.getSlot(row).getDepot();
            return depot == null ? "" : depot.dpt_name;
          }
          @Override protected void onRowClicked(int row) {
            // The popup opens at the bottom-left corner of the clicked cell, just under it.
            Rectangle rect = getCellRect(row);
            depotPicker.showAt(getGrid(), new Point(rect.x, rect.y + rect.height), new IndexCallback<Depot>() {
              @Override public void selected(Depot depot) {
                // The depot is written into the slot of the clicked row, and only that row is
                // redrawn.
                entry.getSlot(row).setDepot(depot);
                getGrid().redrawRow(row);
              }
            });
          }
          @Override protected boolean isEditableCell(int row) { return true; }
        },
        new GridControl.RightAlignedColumn("在庫", "1234567") {
          @Override protected String getCellText(int row) { return entry.getSlot(row).getAvailableText(); }
        }
    });
    // The handler is bound by method name, so renaming goodsEntry would break this link.
    selectPanel.addHandler(GoodsEntryEvent.class, this, "goodsEntry");
    depotPicker = new DepotSelector(getShell(), session);
    selectPanel.setFocus();
  }

  /** 商品が入力された。数量を聞き、端末のデポのロスとして加える */
  @MethodAnnotation
  public void goodsEntry(GoodsEntryEvent e) {
    // Fractional input is allowed only when the goods item allows it, and the dialog returns null
    // when cancelled.
    GsQuantity quantity = new QuantityInputDialog(getShell(), "ロス数量").allowFraction(e.goods.gds_frac_quantity).inputQuantity();
    if (quantity == null) return;
    // A new slot always starts with the current terminal's depot, and the Depot column can change
    // it afterwards.
    entry.addSlot(e.goods, quantity, Terminal.loadCurrent(session).getDepot());
    goodsGrid.setRowCount(entry.size());
    // Grows the grid and then selects the newest row: a third item gives size 3 and selects row 2.
    goodsGrid.setSelection(entry.size() - 1, 0);
    selectPanel.setFocus();
  }

  /** 確定。入力に誤りがあれば知らせてnull */
  public DelayedTrxQueue save() {
    // An index of -1, meaning no reason chosen, becomes a null reason. validate decides whether
    // that is an error.
    int index = reasonCombo.getSelectionIndex();
    entry.setReason(index < 0 ? null : reasons[index]);
    String error = entry.validate();
    if (error != null) {
      SwtUtils.showNotice(getShell(), error);
      return null;
    }
    DelayedTrxQueue txs = new DelayedTrxQueue();
    // The staff member is asked for only after validation passes. The queued transactions are not
    // run here: LossHistoryPanel.newLoss runs them once the dialog returns.
    entry.save(Terminal.loadCurrent(session), StaffManager.chooseStaff(getShell(), session), txs);
    return txs;
  }
}
