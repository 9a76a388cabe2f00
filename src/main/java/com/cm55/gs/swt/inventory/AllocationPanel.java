/*
 * Lets the user set how much of each depot's stock is allocated. The Dialog hands an Allocation to
 * the panel. The grid shows one row per slot with the depot name, stock and allocated quantity.
 * Clicking the allocated column prompts for a quantity, which is parsed, checked to be
 * non-negative and set on that slot, after which the grid and summary refresh. setAllocation can
 * run before or after initialize, and refresh happens once the grid exists.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.InputDialog;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.gs.bl.stock.Allocation;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 他のデポの在庫から数量を割り当てるパネル。
 * 割当列をクリックすると、そのデポから割り当てる数量を入力する。
 */
public class AllocationPanel extends BasePanel {

  /** 割り当てを編集するダイアログ。キャンセル時はnullを返す */
  public static class Dialog extends BasePanel.DialogBase<AllocationPanel, Allocation> {

    public Dialog(Control parentControl) {
      super(parentControl, "在庫の割り当て", new AllocationPanel());
      // Sets the dialog width before it is shown.
      setWidth(400);
    }

    @Override
    protected void setInput(Allocation in) {
      panel.setAllocation(in);
    }

    @Override
    protected Allocation getOutput() {
      // Returns the allocation the panel edited.
      return panel.allocation;
    }
  }

  @FieldMarker public GridControl2 allocGrid;
  @FieldMarker public Label summaryLabel;

  private Allocation allocation;

  public AllocationPanel() {
    panelItem = new ControllerItem(this, new VerticalAttachments(
      null,
      new TextItem(null, "デポ在庫", new Bind("allocGrid", GridControl2.class)),
      new LabelItem("summaryLabel", "")
    ));
  }

  @Override
  protected void initialize() {
    allocGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("デポ", "＊＊＊＊＊＊＊＊") {
        @Override protected String getCellText(int row) {
          return allocation.getSlot(row).getDepot().dpt_name;
        }
      },
      new GridControl.RightAlignedColumn("在庫", "99999999") {
        @Override protected String getCellText(int row) {
          return allocation.getSlot(row).getQuantity().toString();
        }
      },
      new GridControl.RightAlignedColumn("割当", "99999999") {
        @Override protected String getCellText(int row) {
          return allocation.getSlot(row).getAllocatedQuantity().toString();
        }
        // Only the allocated column reacts to clicks.
        @Override protected void onRowClicked(int row) {
          editAllocated(row);
        }
      }
    });
    // Shows an allocation that was set before the controls existed.
    refresh();
  }

  private void setAllocation(Allocation allocation) {
    this.allocation = allocation;
    // Before initialize the grid is null, so refresh waits for initialize.
    if (allocGrid != null) refresh();
  }

  private void refresh() {
    if (allocation == null) return;
    allocGrid.setRowCount(allocation.size());
    allocGrid.redraw();
    // The summary text comes from the allocation itself.
    summaryLabel.setText(allocation.describe());
  }

  /** 指定行のデポから割り当てる数量を入力する。在庫を超える分は在庫数に切り詰められる */
  private void editAllocated(int row) {
    // Ignores clicks when no allocation is set or the row is outside its slots.
    if (allocation == null || row < 0 || row >= allocation.size()) return;
    Allocation.Slot slot = allocation.getSlot(row);
    // The prompt starts from the current allocated quantity and returns null when cancelled.
    String text = InputDialog.promptTextWithoutIme(allocGrid.getControl(), "割当数量",
      slot.getDepot().dpt_name + "から割り当てる数量を入力します", slot.getAllocatedQuantity().toString());
    if (text == null) return;
    GsQuantity value;
    try {
      // Any runtime exception while parsing is reported as an invalid quantity.
      value = new GsQuantity(text.trim());
    } catch (RuntimeException ex) {
      SwtUtils.showNotice(allocGrid.getControl(), "数量が正しくありません");
      return;
    }
    // Negative values are rejected; zero is accepted.
    if (value.compareTo(GsQuantity.ZERO) < 0) {
      SwtUtils.showNotice(allocGrid.getControl(), "数量が正しくありません");
      return;
    }
    slot.setAllocatedQuantity(value);
    // The grid and summary are redrawn so they reflect the new slot value.
    refresh();
  }
}
