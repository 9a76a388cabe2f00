/*
 * Shows every stocktake entry recorded for one goods record in a grid and opens the stocktake
 * behind a chosen row. refreshView builds a StocktakeRecords for the current goods and sets the
 * grid's row count; each column then reads its cell from that shared records object by row index.
 * Because of this, records must be replaced before the row count is set. The nested window hosts
 * the panel inside a GoodsRecordPanel.
 */
package com.cm55.gs.swt.stocktake;

import com.cm55.ui.TextItem;

import com.cm55.gs.bl.stock.StocktakeRecords;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.swt.SizedDialog.ValueConsumer;
import com.cm55.gs.swt.goods.select.GoodsRecordPanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 1つの商品の棚卸情報.
 * 
 */
public class StocktakeHistoryPanel extends RecordPanel<Goods> {

  private static final Log log = LogFactory.getLog(StocktakeHistoryPanel.class);

  @FieldMarker
  public GridControl2 historyGrid;
  
  /**
   * Rebuilt on each refresh with a non-null goods record; it is null until then.
   */
  protected StocktakeRecords records;

  public StocktakeHistoryPanel() {
    super(Goods.class, false);
    
    // The button's third argument names the showStocktake handler below.
    panelItem = new ControllerItem(this, new TextItem(null, "棚卸履歴",
      new VerticalAttachments(
        null, 
        new Bind("historyGrid", GridControl2.class),
        new RightAligned(new UDButton(null, "棚卸表示", "showStocktake"))
      )
    ));

  }
  
  @Override
  protected void load() {
    // Every column looks up the same StocktakeRecords row, so row indexes must stay below
    // records.count().
    historyGrid.setColumns(new Column[]{
      new Column("担当者", null) {
        @Override
        protected String getCellText(int row) {
          return records.getRow(row).record.getStaff().getName();
        }
      },
      new Column("調査日時", "1111/11/11 11:11:11*") {
        @Override
        protected String getCellText(int row) {
          return records.getRow(row).record.std_timestamp.toString();
        }
      },
      new NumberColumn("デポ", "1234") {
        @Override
        protected Number getNumber(int row) {
          return records.getRow(row).record.std_depot_no;
        }
      },
      new NumberColumn("ロケ", "12345") {
        @Override
        protected Number getNumber(int row) {
          return records.getRow(row).record.std_loc_no;
        }
      },
      new RightAlignedColumn("数量", "1234567890") {
        @Override
        protected String getCellText(int row) {
          // The quantity is formatted with the displayed goods' gds_frac_quantity, the panel's own
          // record, not the stocktake row.
          return records.getRow(row).record.std_quantity.toString(record.gds_frac_quantity);
        }
      },
      new Column("棚卸名称", null) {
        @Override
        protected String getCellText(int row) {
          return records.getRow(row).record.getStocktakeRef().getStocktake().stt_name;
        }
      }
    });
    // With several rows selected, showStocktake opens only the row that getSelectedRow returns.
    historyGrid.setMultiSelect(true);
  }

  @Override
  protected void refreshView() {
    // With no goods the grid is emptied but records keeps its old value; a row count of zero stops
    // the columns from reading it.
    if (record == null) {
      historyGrid.setRowCount(0);
      return;
    }
    records = new StocktakeRecords(record);
    historyGrid.setRowCount(records.count());
  }

  @MethodAnnotation
  public void showStocktake(SelectionEvent e) {
    int row = historyGrid.getSelectedRow();
    // A negative row means nothing is selected.
    if (row < 0) return;
    Stocktake stocktake = records.getRow(row).record.getStocktakeRef().getStocktake();
    new StocktakeViewPanel.StocktakeViewDialog(getShell()).showRecord(session, stocktake);
  }
  
  /**
   * Opens the history panel for a goods record through GoodsRecordPanel.
   */
  public static class StocktakeHistoryWindow extends GoodsRecordPanel implements ValueConsumer  {

    public StocktakeHistoryWindow(Control parent) {
      super(parent, "棚卸履歴", new StocktakeHistoryPanel());
    }

  }

}
