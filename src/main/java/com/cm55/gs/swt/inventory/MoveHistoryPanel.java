/*
 * Lists one day's stock movements in time order, with buttons to move a day back or forward.
 * showDate queries the move store for the day, sorts the moves, and sizes the grid, whose
 * callbacks read the moves array. The date starts at today and has no bound either way.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.ETimestamp;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 在庫移動履歴。一日分の在庫移動を時刻順に一覧する。
 */
public class MoveHistoryPanel extends BasePanel {

  public static class MoveHistoryDialog extends BasePanel.PanelFactory<MoveHistoryPanel> {
    public MoveHistoryDialog(Control parent) {
      super(parent, "在庫移動履歴", new MoveHistoryPanel());
    }
  }

  @FieldMarker public Label2 dateLabel;
  @FieldMarker public GridControl2 moveGrid;

  /**
   * Starts at today.
   */
  private EDate date = new EDate();

  /**
   * Empty until showDate fills it.
   */
  private InventoryMove[] moves = new InventoryMove[0];

  public MoveHistoryPanel() {
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
        new BorderAttachments.HorizontalAttachments(
            new UDButton(null, "前日", "previousDay"),
            new NamedLabel("dateLabel", "2000/00/00"),
            new UDButton(null, "翌日", "nextDay")),
        new Bind("moveGrid", GridControl2.class),
        null));
  }

  @Override
  protected void initPanel() {
    moveGrid.setColumns(new GridControl.Column[] {
        new GridControl.TextColumn("日時", "2000/00/00 00:00:00") {
          @Override protected String getCellText(int row) { return String.valueOf(moves[row].ivm_timestamp); }
        },
        new GridControl.TextColumn("種類", "あいうえおか") {
          // Shows the description text of the move's type.
          @Override protected String getCellText(int row) { return moves[row].getType().desc; }
        },
        new GridControl.RightAlignedColumn("商品コード", "0000000") {
          @Override protected String getCellText(int row) { return String.valueOf(moves[row].getGoods().gds_code); }
        },
        new GridControl.TextColumn("商品名", "あいうえおかきくけこさしすせそ") {
          @Override protected String getCellText(int row) { return moves[row].getGoods().gds_name; }
        },
        new GridControl.RightAlignedColumn("数量", "000000") {
          @Override protected String getCellText(int row) { return String.valueOf(moves[row].ivm_quantity); }
        },
        new GridControl.TextColumn("移動元", "あいうえおか") {
          // A move without a source depot id shows a blank cell instead of looking up a depot.
          @Override protected String getCellText(int row) { return moves[row].ivm_src_depot_id == null ? "" : moves[row].getSrcDepot().dpt_name; }
        },
        new GridControl.TextColumn("移動先", "あいうえおか") {
          // Same rule for the destination: a null id gives a blank cell.
          @Override protected String getCellText(int row) { return moves[row].ivm_dst_depot_id == null ? "" : moves[row].getDstDepot().dpt_name; }
        }
    });
    showDate();
  }

  @MethodAnnotation
  public void previousDay(SelectionEvent e) {
    // EDate.addDays returns a value that is assigned back here.
    date = date.addDays(-1);
    showDate();
  }

  @MethodAnnotation
  public void nextDay(SelectionEvent e) {
    date = date.addDays(1);
    showDate();
  }

  private void showDate() {
    dateLabel.setText(date.toString());
    InventoryMove.InventoryMoveStore store = session.getStore(InventoryMove.class);
    // Half-open range from the start of the day to the start of the next day, so a move stamped
    // exactly at the next midnight falls on the next day.
    moves = store.getRecordsWithParams(null, "ivm_timestamp >= ? and ivm_timestamp < ?",
        new ETimestamp(date), new ETimestamp(date.addDays(1)));
    // Sorted by timestamp here, so row order does not depend on the store's order.
    Arrays.sort(moves, (a, b) -> a.ivm_timestamp.compareTo(b.ivm_timestamp));
    moveGrid.setRowCount(moves.length);
    moveGrid.redraw();
  }
}
