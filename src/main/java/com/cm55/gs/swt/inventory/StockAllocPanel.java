/*
 * Lists every stock allocation, either for a customer sale or a supplier return, in a read-only
 * grid. The list is loaded once in initPanel and is not refreshed while the panel is open.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.stock.AllocationList;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.widgets.Control;

/**
 * 引当一覧。顧客取引・仕入先返品による在庫引当を一覧する。
 */
public class StockAllocPanel extends BasePanel {

  public static class StockAllocDialog extends BasePanel.PanelFactory<StockAllocPanel> {
    public StockAllocDialog(Control parent) {
      super(parent, "引当一覧", new StockAllocPanel());
    }
  }

  @FieldMarker public GridControl2 allocGrid;

  private AllocationList list;

  public StockAllocPanel() {
    panelItem = new ControllerItem(this, new TextItem(null, "在庫引当", new Bind("allocGrid", GridControl2.class)));
  }

  @Override
  protected void initPanel() {
    // Loaded once from the session; the grid's cell callbacks read rows from this list.
    list = new AllocationList(session);
    allocGrid.setColumns(new GridControl.Column[] {
        new GridControl.TextColumn("商品", "あいうえおかきくけこさしすせそ") {
          @Override protected String getCellText(int row) { return list.getRow(row).getGoodsName(); }
        },
        new GridControl.RightAlignedColumn("数量", "000000") {
          @Override protected String getCellText(int row) { return String.valueOf(list.getRow(row).quantity); }
        },
        new GridControl.TextColumn("デポ", "あいうえおか") {
          @Override protected String getCellText(int row) { return list.getRow(row).depotName; }
        },
        new GridControl.TextColumn("区分", "販売") {
          // Two kinds only: sale rows show the sale label, and all others show the return label.
          @Override protected String getCellText(int row) { return list.getRow(row).isForSale() ? "販売" : "返品"; }
        },
        new GridControl.TextColumn("顧客・仕入先", "あいうえおかきくけこ") {
          @Override protected String getCellText(int row) {
            AllocationList.AllocationRow r = list.getRow(row);
            // Return rows show the supplier group. Sale rows prefer the customer person's name and
            // fall back to the customer group when the person name is null.
            if (!r.isForSale()) return r.supplierGroupName;
            return r.customerPersonName != null ? r.customerPersonName : r.customerGroupName;
          }
        }
    });
    // The row count is set once after the columns, since this panel has no reload path.
    allocGrid.setRowCount(list.rowCount());
    allocGrid.redraw();
  }
}
