/*
 * Imports fixed-width stocktake lines into StockItem rows; the six fields take 1+10+8+13+4+4 = 40
 * characters, the width passed to the base class. getColumns adds location and quantity columns,
 * plus a ○/× column showing whether each row belongs to the importer's depot. accept writes a
 * PotData record for each unprocessed row of that depot and returns those rows, counting them for
 * getAcceptedCount.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.pot.PotData;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.stocktake.StocktakeData;
import com.cm55.ui.GridControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;

public class InventoryImporter extends DataGridBase<StockItem, StockItem[]> {
  private static final long serialVersionUID = 1L;

  private static final Log log = LogFactory.getLog(InventoryImporter.class);
  protected transient Shell shell;
  protected transient Depot depot;

  public InventoryImporter(Shell shell, Depot depot) {
    super(depot.getSession(),2, 40,
        StockItem.class,
      new DataGridBase.ColumnSpec[] {
        new DataGridBase.ColumnSpec("deleted", 1),
        new DataGridBase.ColumnSpec("date",10),
        new DataGridBase.ColumnSpec("time",8),
        new DataGridBase.ColumnSpec("janCode",13),
        new DataGridBase.ColumnSpec("quantity",4),
        new DataGridBase.ColumnSpec("location",4)
      });
    this.shell = shell;
    this.depot = depot;
  }

  @Override
  protected StockItem createRow() {
    return new StockItem(this);
  }

  @Override
  protected String getStatusText() {
    return super.getStatusText();
  }

  @Override
  protected ArrayList<GridControl.Column> getColumns() {
    return new ArrayList<>(Arrays.asList(new GridControl.Column[] {
      dateColumn, timeColumn,
      new GridControl.Column("ロケ","1-111***") {
        @Override
        protected String getCellText(int row) {
          StockItem data = rows.get(row);
          return data.location.toString();
        }
      }, janCodeColumn,
      new GridControl.RightAlignedColumn("数量","12345678") {
        @Override
        protected String getCellText(int row) {
          return rows.get(row).quantity.toString();
        }
      }, goodsColumn,
      new GridControl.TextColumn("対象ﾃﾞｰﾀ","対象ﾃﾞｰﾀ＊") {
        @Override
        protected String getCellText(int row) {
          StockItem data = rows.get(row);
          return matchesDepot(data) ? "○" : "×";
        }
      }
    }));
  }

  public boolean matchesDepot(StockItem row) {
    // Only the depot number is compared, so the location number within the depot plays no part.
    if (depot.dpt_number!=row.location.depotNo) {
      if (log.isTraceEnabled()) log.trace( "depot not matched");
      return false;
    }
    return true;
  }

  @Override
  public String validate() {
    return null;
  }

  /**
   * Incremented once for each record that accept writes.
   */
  protected transient int acceptedCount;

  @Override
  public StockItem[] accept() {
    // With assertions enabled, a second accept on the same instance fails here, because the count
    // is never reset.
    assert acceptedCount==0;
    if (log.isTraceEnabled()) log.trace( "InventoryData.accept");

    PotData.PotDataStore potDataStore = session.getStore(PotData.class);
    StocktakeData.StocktakeDataStore stocktakeStore = session.getStore(StocktakeData.class);

    List<StockItem> result = new ArrayList<>();
    for (StockItem row: rows) {
      // Rows already marked processed are neither recorded nor returned.
      if (row.processed) continue;
      // 対象デポを検査
      if (matchesDepot(row)==false) {
        continue;
      }

      if (log.isTraceEnabled()) log.trace( "target data ...");
      // Invalid rows of the depot are still recorded along with their validity flag, and are still
      // counted and returned.
      boolean valid = row.isValid();
      potDataStore.createRecord(fileNo, row.line, valid);
      acceptedCount++;

      result.add(row);
    }
    return result.toArray(new StockItem[0]);
  }

  public int getAcceptedCount() {
    return acceptedCount;
  }

}
