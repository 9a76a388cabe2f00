/*
 * Shows, for the Goods record currently loaded into the panel, its underflow history as a grid of
 * date-time, depot, depot flow and total flow. initialize creates the UnderflowManager and the
 * columns, and refreshView then points that manager at the current record and sizes the grid from
 * it. Each column's cell text is read by row index from the same manager, so initialize must run
 * before refreshView.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.stock.UnderflowManager;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 在庫履歴パネル
 */
public class HistoryPanel extends RecordPanel<Goods> {

  private static final Logger logger = LogFactory2.getLogger(HistoryPanel.class);

  private UnderflowManager slots;


  /**
   * 履歴グリッド
   */
  @FieldMarker public GridControl2 historyGrid;

  public HistoryPanel() {

    super(Goods.class, false);

    // The grid is the only control, bound by name to the historyGrid field and placed in the
    // middle slot of a vertical layout.
    this.panelItem = new ControllerItem(
      this,
      new BorderAttachments.VerticalAttachments(
        null, new Bind("historyGrid", GridControl2.class), null));
  }

  @Override
  protected void initialize() {

    // アンダーフローを読み取り
    slots = new UnderflowManager(session);

    historyGrid.setMultiSelect(true);

    historyGrid.setColumns(new GridControl.Column[] {

      new GridControl.Column("日時", "1111/11/11 11:11:11 ") {
        @Override
        protected String getCellText(int row) {
          // The row index is used directly as an index into the manager, so it is valid only while
          // the grid's row count equals slots.size().
          Trace trace = slots.get(row).getTrace();

          return trace.trc_date.toString() + " " + trace.trc_time.toString();
        }
      },

      new GridControl.Column("デポ", "123456789012345") {
        @Override
        protected String getCellText(int row) {
          return slots.get(row).underflow.getDepot().dpt_name;
        }
      },
      new GridControl.RightAlignedColumn("ﾃﾞﾎﾟﾌﾛｰ", "123456789") {
        @Override
        protected String getCellText(int row) {
          return slots.get(row).underflow.iuf_depot_flow.format();
        }
      },
      new GridControl.RightAlignedColumn("総数ﾌﾛｰ", "123456789") {
        @Override
        protected String getCellText(int row) {
          return slots.get(row).underflow.iuf_total_flow.format();
        }
      },
      new GridControl.Column("", null) {
        @Override
        protected String getCellText(int row) {
          return "";
        }
      },
    });

  }

  @Override
  protected void refreshView() {
    // With no record loaded, the row count is set to zero, so no column asks the manager for a
    // row.
    if (record == null) {
      historyGrid.setRowCount(0);
      return;
    }
    // The manager is reloaded for this goods before the row count is taken, so the grid's size
    // matches the underflow items just read.
    slots.setGoods(record);
    historyGrid.setRowCount(slots.size());
  }


}
