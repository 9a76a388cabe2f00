/*
 * Lists stock per goods for one depot, chosen with a radio button per depot. The radio order
 * follows the depots array, so a selection index picks the depot directly. loadDepot queries the
 * depot's nonzero stock, builds rows, and swaps them in for the grid's cell callbacks. The first
 * depot is loaded once the grid is set up.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 現在庫表。選択したデポの商品ごとの在庫数を一覧する。
 */
public class GoodsLocationPanel extends BasePanel {

  /**
   * Takes the depots to offer; their order fixes the radio order.
   */
  public static class GoodsLocationDialog extends BasePanel.PanelFactory<GoodsLocationPanel> {
    public GoodsLocationDialog(Control parent, Depot[] depots) {
      super(parent, "現在庫表", new GoodsLocationPanel(depots));
    }
  }

  /** 一行分の在庫 */
  private static class StockRow {
    int code;
    String name;
    GsQuantity quantity;
  }

  @FieldMarker public RowPanel depotRadios;
  @FieldMarker public GridControl2 stockGrid;

  /**
   * Indexed by the radio selection, so it must keep the same order as the names given to the
   * radios.
   */
  private final Depot[] depots;

  /**
   * Starts empty and is replaced as a whole list by each load.
   */
  private List<StockRow> rows = new ArrayList<>();

  public GoodsLocationPanel(Depot[] depots) {
    this.depots = depots;
    String[] names = new String[depots.length];
    // Builds the radio labels in depot order, for example depots [A, B] give labels [A's name, B's
    // name] at indexes 0 and 1.
    for (int i = 0; i < depots.length; i++) names[i] = depots[i].dpt_name;
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
        new TextItem(null, "デポ", new RadioItem("depotRadios", names, "depotSelection")),
        new Bind("stockGrid", GridControl2.class),
        null));
  }

  @Override
  protected void initPanel() {
    stockGrid.setColumns(new GridControl.Column[] {
        new GridControl.RightAlignedColumn("商品コード", "0000000") {
          @Override protected String getCellText(int row) { return String.valueOf(rows.get(row).code); }
        },
        new GridControl.TextColumn("商品名", "あいうえおかきくけこさしすせそ") {
          @Override protected String getCellText(int row) { return rows.get(row).name; }
        },
        new GridControl.RightAlignedColumn("在庫数", "000000") {
          @Override protected String getCellText(int row) { return String.valueOf(rows.get(row).quantity); }
        }
    });
    // With no depots there is nothing to select, so the grid keeps zero rows.
    if (depots.length == 0) return;
    depotRadios.select(0);
    loadDepot(depots[0]);
  }

  @MethodAnnotation
  public void depotSelection(SelectionEvent e) {
    int index = depotRadios.getSelectionIndex();
    // A negative index means no radio is selected, so the current rows stay shown.
    if (index < 0) return;
    loadDepot(depots[index]);
  }

  /** デポの在庫ゼロでない商品を商品コード順に読み込む */
  private void loadDepot(Depot depot) {
    List<StockRow> list = new ArrayList<>();
    // Rows with zero quantity are filtered in the query, and ordering by goods code fixes the row
    // order.
    QueryResult qr = session.query(
        "select G.gds_code, G.gds_name, D.div_quantity from gs_depot_inventory D"
        + " join gs_goods G on G.f_id=D.div_goods_id"
        + " where D.div_depot_id=? and D.div_quantity<>0 order by G.gds_code", depot.f_id);
    try {
      while (qr.next()) {
        StockRow row = new StockRow();
        row.code = qr.getInt(0);
        row.name = qr.getString(1);
        // The quantity column is read as a number and wrapped in GsQuantity for display.
        row.quantity = new GsQuantity(qr.getNumber(2));
        list.add(row);
      }
    } finally {
      // Closes the result even if reading a row throws.
      qr.close();
    }
    // The grid sees the new list only after it is fully built, and then the row count is reset to
    // match.
    rows = list;
    stockGrid.setRowCount(rows.size());
    stockGrid.redraw();
  }
}
