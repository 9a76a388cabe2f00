/*
 * Compares several goods side by side: one row per goods and one column per day or month ending
 * today, each cell holding summed sales and customers from gs_sales_goods_sum. load rebuilds
 * everything from the span and the goods ids: it computes the column start dates, makes a row per
 * distinct existing goods with today's selling price, standard purchase price and stock, reads the
 * grouped sums in one query, drops each into its column, and sorts. Changing the span or the ids
 * reloads, and getClipText renders the current rows as a tab-separated table.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.span.Span;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品比較。複数の商品について、今日までの期間（{@link Span}）の日別・月別の売上と客数を並べる。
 * 各商品には売価・標準仕入・実在庫を添える。
 */
public class SalesModel {

  /** 並び順 */
  public enum SortOrder {
    GIVEN("指定順"),
    CODE("コード順"),
    SALES("売上順");

    public final String desc;

    private SortOrder(String desc) {
      this.desc = desc;
    }

    public static final String[] LABELS;
    static {
      // Filled by ordinal, so LABELS[i] is the label of values()[i].
      LABELS = new String[values().length];
      for (SortOrder order: values()) LABELS[order.ordinal()] = order.desc;
    }
  }

  /** 一つの商品 */
  public static class SalesSlot {
    public final Goods goods;
    public final ReportRow reportRow;
    public final GsPrice sellingPrice;
    public final GsPrice purchasePrice;
    public final GsQuantity quantity;

    private SalesSlot(Goods goods, ReportRow reportRow, GsPrice sellingPrice, GsPrice purchasePrice, GsQuantity quantity) {
      this.goods = goods;
      this.reportRow = reportRow;
      this.sellingPrice = sellingPrice;
      this.purchasePrice = purchasePrice;
      this.quantity = quantity;
    }
  }

  private final Session session;

  private Span span = Span.DAYS_30;

  private SortOrder sort = SortOrder.GIVEN;

  private Long[] goodsIds = new Long[0];

  /** 列（日または月）の始まりの日 */
  private EDate[] columnDates = new EDate[0];

  private List<SalesSlot> slots = new ArrayList<>();

  public SalesModel(Session session) {
    this.session = session;
  }

  public Span getSpan() {
    return span;
  }

  public void setSpan(Span span) {
    this.span = span;
    load();
  }

  public SortOrder getSort() {
    return sort;
  }

  public void setSort(SortOrder sort) {
    this.sort = sort;
    // Sorting reuses the loaded rows without querying.
    sortSlots();
  }

  public void setGoodsIds(Long[] ids) {
    this.goodsIds = ids;
    load();
  }

  public int getColumnCount() {
    return columnDates.length;
  }

  public String getColumnName(int col) {
    EDate date = columnDates[col];
    if (span.isMonthly()) return date.getYear() + "/" + date.getMonth();
    return date.getMonth() + "/" + date.getDay();
  }

  public int size() {
    return slots.size();
  }

  public SalesSlot getSlot(int row) {
    return slots.get(row);
  }

  /** 商品の行。無ければ-1 */
  public int indexOf(Long goodsId) {
    // A null id matches no row.
    if (goodsId == null) return -1;
    for (int i = 0; i < slots.size(); i++) {
      if (goodsId.equals(slots.get(i).goods.f_id)) return i;
    }
    return -1;
  }

  /** クリップボード用のタブ区切りの表 */
  public String getClipText() {
    StringBuilder buf = new StringBuilder();
    buf.append("コード\t商品\t売価(込)\t仕入(別)\t実在庫\t合計");
    for (int x = 0; x < getColumnCount(); x++) buf.append('\t').append(getColumnName(x));
    buf.append('\n');
    for (SalesSlot slot: slots) {
      // The total and the cells are formatted as SALES_INC only, so customer counts are left out
      // of the text.
      buf.append(slot.goods.gds_code).append('\t').append(slot.goods.getFullName())
        .append('\t').append(slot.sellingPrice).append('\t').append(slot.purchasePrice)
        .append('\t').append(slot.quantity).append('\t').append(slot.reportRow.getTotal().format(SummaryItem.SALES_INC));
      for (int x = 0; x < getColumnCount(); x++) {
        buf.append('\t').append(slot.reportRow.getCell(x).format(SummaryItem.SALES_INC));
      }
      buf.append('\n');
    }
    return buf.toString();
  }

  /** 期間の列と、各商品の集計を読み直す */
  private void load() {
    EDate today = new EDate();
    int count = span.count();
    columnDates = new EDate[count];
    if (span.isMonthly()) {
      // Monthly columns start on the first day of each month, e.g. count 12 gives this month and
      // the eleven before it.
      EDate start = today.withDay(1).addMonths(-(count - 1));
      for (int i = 0; i < count; i++) columnDates[i] = start.addMonths(i);
    } else {
      // Daily columns end today, e.g. count 30 starts 29 days ago.
      EDate start = today.addDays(-(count - 1));
      for (int i = 0; i < count; i++) columnDates[i] = start.addDays(i);
    }

    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    PriceSlot.PriceSlotDao priceStore = session.getStore(PriceSlot.class);
    GoodsInventory.GoodsInventoryStore inventoryStore = session.getStore(GoodsInventory.class);
    slots = new ArrayList<>();
    Map<Long, ReportRow> rows = new HashMap<>();
    for (Long id: goodsIds) {
      Goods goods = goodsStore.findRecord(id);
      // Unknown ids and repeated ids are skipped, so each goods has at most one row.
      if (goods == null || rows.containsKey(id)) continue;
      ReportRow row = new ReportRow(id, goods.getFullName());
      // Creates the count cells first so the query below can add into any column.
      row.ensureCells(count);
      rows.put(id, row);
      slots.add(new SalesSlot(goods, row,
          priceStore.priceOfKind(goods, PriceKind.Selling, today).getSalesPrice(),
          priceStore.priceOfKind(goods, PriceKind.StdPurchase, today).getCostPrice(),
          inventoryStore.getQuantityByGoods(id)));
    }
    if (!rows.isEmpty()) {
      SumRange range = span.isMonthly()? SumRange.MONTH:SumRange.DAY;
      // Reads from the first column's start through today, one row per goods and date.
      QueryResult qr = session.query(
          "select sgs_goods_id, sgs_date, sum(sgs_sales_price), sum(sgs_customers) from gs_sales_goods_sum"
          + " where sgs_goods_id in ([) and sgs_range=? and sgs_date between ? and ? group by sgs_goods_id, sgs_date",
          rows.keySet().toArray(new Long[0]), range.ordinal(), columnDates[0], today);
      try {
        while (qr.next()) {
          // The id column is normalised to long so the map lookup matches.
          ReportRow row = rows.get(((Number)qr.getObject(0)).longValue());
          // A monthly sum dated anywhere in a month lands in that month's column, since each
          // column starts on the first.
          int col = columnOf(qr.getDate(1));
          // Unknown goods and dates before the first column are ignored.
          if (row == null || col < 0) continue;
          row.getCell(col).add(SummaryItem.SALES_INC, qr.getNumber(2));
          row.getCell(col).add(SummaryItem.CUSTOMERS, qr.getNumber(3));
        }
      } finally {
        qr.close();
      }
    }
    sortSlots();
  }

  /** 日付の入る列。無ければ-1 */
  private int columnOf(EDate date) {
    // Scans from the latest column back and returns the last one starting on or before the date;
    // with daily columns for the last three days, yesterday gives 1.
    for (int i = columnDates.length - 1; i >= 0; i--) {
      if (date.compareTo(columnDates[i]) >= 0) return i;
    }
    return -1;
  }

  private void sortSlots() {
    switch (sort) {
    case CODE:
      Collections.sort(slots, (a, b) -> Integer.compare(a.goods.gds_code, b.goods.gds_code));
      break;
    case SALES:
      // Arguments are swapped so the largest total comes first.
      Collections.sort(slots, (a, b) -> Double.compare(
          b.reportRow.getTotal().get(SummaryItem.SALES_INC), a.reportRow.getTotal().get(SummaryItem.SALES_INC)));
      break;
    default:
      // GIVEN restores the order of goodsIds, using each goods' first position in that list.
      List<Long> order = new ArrayList<>();
      for (Long id: goodsIds) order.add(id);
      Collections.sort(slots, (a, b) -> Integer.compare(order.indexOf(a.goods.f_id), order.indexOf(b.goods.f_id)));
      break;
    }
  }
}
