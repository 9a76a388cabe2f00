/*
 * Builds a yearly loss summary with one row per loss reason plus a closing total row, each holding
 * thirteen cells of body price, tax and carfare amounts. Rows are loaded lazily by ensureLoaded on
 * first access through getRowCount, getRow or getRows, and setYear drops them so the next access
 * queries the new year. Loading reads every loss goods line whose trace date falls inside the
 * year. It multiplies each line's prices by its quantity and adds the results to the month cell
 * and to cell 0.
 */
package com.cm55.gs.bl.lossreport;

import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 年間の月別損耗サマリを作成
 */
public class LossReport {

  private static final Logger LOG = LogFactory2.getLogger(LossReport.class);

  protected Session session;

  protected int year;

  protected ArrayList<LossRow> rows;



  public LossReport(Session session) {
    this.session = session;
    // Defaults to the current year until setYear is called.
    year = new EDate().getYear();
  }

    public Session getSession() {
    return session;
  }

  public void setYear(int year) {
    this.year = year;
    reset();
  }

  public int getYear() {
    return year;
  }

  public int getRowCount() {
    ensureLoaded();
    return rows.size();
  }

  public LossRow getRow(int row) {
    ensureLoaded();
    return rows.get(row);
  }

  public Iterable<LossRow> getRows() {
    ensureLoaded();
    return rows;
  }

  protected void reset() {
    rows = null;
  }

  protected void ensureLoaded() {
    if (rows != null) return;

    EDate startDate = new EDate(year, 1, 1);
    // January 1 of the following year minus one day is the last day of the selected year, so the
    // query covers the whole year inclusively.
    EDate endDate = new EDate(year+1, 1, 1).plusDays(-1);

    if (LOG.isTraceEnabled())
      LOG.trace(new StringBuilder("ensure ").append(startDate).append(",").append(endDate).toString());


    // Groups lines by loss reason id, with one LossRow per id.
    Map<Long, LossRow> rowMap = new HashMap<>();

    QueryResult qr =
      session.query("select T.trc_date,L.los_reason_id,G.lsg_quantity,G.lsg_body_price,G.lsg_tax_price,G.lsg_carfare "+ 
                    "  from gs_loss_goods G left outer join gs_loss L on G.lsg_loss_id=L.f_id "+ 
                    "left outer join gs_trace T on T.f_id=L.los_trace_id where T.trc_date between ? and ?", startDate, endDate);
    try {
      while (qr.next()) {
        // Columns are read by position in the select list: date, reason id, quantity, then the
        // three per-unit amounts.
        EDate date = qr.getDate(0);
        Long reasonId = (Long)qr.getObject(1);
        int quantity = qr.getInt(2);
        double bodyPrice = qr.getDouble(3);
        double taxPrice = qr.getDouble(4);
        double carfare = qr.getDouble(5);
        if (LOG.isTraceEnabled())
          LOG.trace(new StringBuilder(" ").append(date).append(",").append(reasonId).append(",")
              .append(bodyPrice).append(",").append(taxPrice).append(",").append(carfare).toString());

        LossRow row = rowMap.get(reasonId);
        if (row == null) {
          row = new LossRow(reasonId);
          rowMap.put(reasonId, row);
        }

        row.addSale(date.getMonth(), quantity, bodyPrice, taxPrice, carfare);

      }
    } finally {
      // Closes the result even when reading a row throws.
      qr.close();
    }


    LossRow[] rowArray = rowMap.values().toArray(new LossRow[0]);
    // Orders the reason rows by the f_id of their reason record.
    Arrays.sort(rowArray, new Comparator<LossRow>() {
      @Override
      public int compare(LossRow a, LossRow b) {
        return Long.signum(a.reason.f_id - b.reason.f_id);
      }});
    rows = new ArrayList<>(Arrays.asList(rowArray));

    // The total row has no reason, which makes getName return 合計. It sums each cell index across
    // all reason rows and is appended last.
    LossRow totalRow = new LossRow(null);
    for (LossRow row: rowArray) {
      totalRow.addRow(row);
    }
    rows.add(totalRow);

    if (LOG.isTraceEnabled()) {
      for (LossRow row: rows){
        LOG.trace(new StringBuilder(" row:").append(row).toString());
      }
    }
  }


  public class LossRow {

    protected LossReason reason;

    protected ArrayList<LossCell> cells;

    private LossRow(Long reasonId) {
      if (reasonId != null) {
        LossReason.LossReasonStore store = session.getStore(LossReason.class);
        reason = store.findRecord(reasonId);
      }

      // Index 0 holds the year total, and the other twelve slots are filled by month.
      cells = new ArrayList<>(13);
      for (int i = 0; i <= 12; i++) cells.add(new LossCell());
    }

    public Iterable<LossCell> getCells() {
      return cells;
    }

    public String getName() {
      if (reason == null) return "合計";
      return reason.lsr_reason;
    }

    private void addSale(int month, int quantity, double bodyPrice, double taxPrice, double carfare) {
      // Amounts arrive per unit, so quantity 3 with a body price of 100 adds 300.
      bodyPrice *= quantity;
      taxPrice *= quantity;
      carfare *= quantity;

      LossCell cell = cells.get(month);
      cell.bodyPrice += bodyPrice;
      cell.taxPrice += taxPrice;
      cell.carfare += carfare;

      // Every sale also goes into cell 0, which keeps that cell equal to the sum of the month
      // cells.
      cell = cells.get(0);
      cell.bodyPrice += bodyPrice;
      cell.taxPrice += taxPrice;
      cell.carfare += carfare;
    }

    private void addRow(LossRow row) {
      // Both rows have thirteen cells, so the cells are added index by index.
      for (int i = 0; i < cells.size(); i++)
        cells.get(i).add(row.cells.get(i));
    }

  }

  public class LossCell {

    private double bodyPrice;
    private double taxPrice;
    private double carfare;

    private void add(LossCell that) {
      bodyPrice += that.bodyPrice;
      taxPrice += that.taxPrice;
      carfare += that.carfare;
    }

    public double getTotal() {
      // Sum of the three amounts accumulated in this cell.
      return bodyPrice + taxPrice + carfare;
    }

  }

}
