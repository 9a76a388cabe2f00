/*
 * The stock tab for a goods record, in editable or view-only form. refreshView builds an
 * InventorySummary for the record's id. The grid shows each depot's stock and allocation, and the
 * label shows the overall stock, incoming, reserved and available counts. A missing or unsaved
 * record clears the display.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.InventorySummary;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;

/**
 * 商品の在庫タブ。デポごとの在庫数と引当数、全体の在庫・入荷予定・受注・有効在庫を表示する。
 */
public abstract class StockPanel extends RecordPanel<Goods> {

  /** 商品編集での在庫タブ */
  public static class StockEditPanel extends StockPanel {
    public StockEditPanel() {
      // Editor mode; the view panel passes false.
      super(true);
    }
  }

  /** 商品表示での在庫タブ */
  public static class StockViewPanel extends StockPanel {
    public StockViewPanel() {
      super(false);
    }
  }

  @FieldMarker public GridControl2 depotGrid;
  @FieldMarker public Label2 totalLabel;

  /**
   * Rebuilt on each refresh, and null when no saved record is shown.
   */
  private InventorySummary summary;

  protected StockPanel(boolean editorMode) {
    super(Goods.class, editorMode);
    panelItem = new ControllerItem(this, new TextItem(null, "在庫", new BorderAttachments.VerticalAttachments(null,
        new Bind("depotGrid", GridControl2.class),
        new NamedLabel("totalLabel", ""))));
  }

  @Override
  protected void initPanel() {
    depotGrid.setColumns(new GridControl.Column[] {
        new GridControl.TextColumn("デポ", "あいうえおか") {
          @Override protected String getCellText(int row) { return summary.slots[row].getDepot().dpt_name; }
        },
        new GridControl.RightAlignedColumn("在庫", "000000") {
          @Override protected String getCellText(int row) { return String.valueOf(summary.slots[row].inventory); }
        },
        new GridControl.RightAlignedColumn("引当", "000000") {
          @Override protected String getCellText(int row) { return String.valueOf(summary.slots[row].allocatedQuantity); }
        }
    });
  }

  /** 商品の在庫を読み直して表示する */
  @Override
  protected void refreshView() {
    // A record without an id has not been stored yet, so there is no stock to read.
    if (record == null || record.f_id == null) {
      summary = null;
      depotGrid.setRowCount(0);
      totalLabel.setText("");
      return;
    }
    // Reads the summary afresh for each refresh rather than updating an old one.
    summary = new InventorySummary(session, record.f_id);
    depotGrid.setRowCount(summary.slots.length);
    depotGrid.redraw();
    // The four totals come from the same summary as the grid rows, so both parts agree.
    totalLabel.setText("在庫：" + summary.inventory + "　入荷予定：" + summary.incomingQuantity
        + "　受注：" + summary.reservedQuantity + "　有効在庫：" + summary.availableQuantity);
  }
}
