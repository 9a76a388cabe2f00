/*
 * Holds one goods' buying totals from gs_buying_goods_sum for the current sum span, one slot per
 * date. Setting the goods or the span reloads at once, and a null goods gives an empty list. Each
 * slot wraps a BuyingGoodsSum from createNew that only carries the date, range, goods id and the
 * summed figures, and SalesSlot names that date by the range. The totals add up the loaded slots.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.counting.BuyingGoodsSum;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 一つの商品の期間別の集計（gs_buying_goods_sum）を、集計スパンの単位ごとに並べたもの。
 * 仕入先の別は合算する。
 */
public class SalesModel {

  /** 一つの単位の集計。summaryのbgs_dateがその単位の始まり */
  public static class SalesSlot {
    public final BuyingGoodsSum summary;

    private SalesSlot(BuyingGoodsSum summary) {
      this.summary = summary;
    }

    /** 単位の名前。日別はyyyy/MM/dd、月別はyyyy/MM、年別はyyyy */
    public String getName() {
      // bgs_range is a SumRange ordinal; DAY and any other range use the day format.
      switch (SumRange.values()[summary.bgs_range]) {
      case MONTH: return summary.bgs_date.format(new SimpleDateFormat("yyyy/MM"));
      case YEAR: return summary.bgs_date.format(new SimpleDateFormat("yyyy"));
      default: return summary.bgs_date.format(new SimpleDateFormat("yyyy/MM/dd"));
      }
    }

    public GsQuantity getQuantity() {
      return summary.bgs_quantity;
    }

    public GsPrice getAmount() {
      return summary.bgs_price;
    }
  }

  private final Session session;

  private Goods goods;

  /**
   * Defaults to the first SumSpan constant.
   */
  private SumSpan sumSpanKind = SumSpan.values()[0];

  private List<SalesSlot> slots = new ArrayList<>();

  public SalesModel(Session session) {
    this.session = session;
  }

  public Goods getGoods() {
    return goods;
  }

  /** 商品を変えて読み直す。nullなら空 */
  public void setGoods(Goods goods) {
    this.goods = goods;
    load();
  }

  public SumSpan getSumSpanKind() {
    return sumSpanKind;
  }

  /** 集計スパンを変えて読み直す */
  public void setSumSpanKind(SumSpan sumSpanKind) {
    this.sumSpanKind = sumSpanKind;
    load();
  }

  public int size() {
    return slots.size();
  }

  public SalesSlot get(int row) {
    return slots.get(row);
  }

  public GsQuantity getTotalQuantity() {
    GsQuantity total = GsQuantity.ZERO;
    // An empty list totals zero.
    for (SalesSlot slot: slots) total = total.add(slot.getQuantity());
    return total;
  }

  public GsPrice getTotalAmount() {
    GsPrice total = GsPrice.ZERO;
    for (SalesSlot slot: slots) total = total.add(slot.getAmount());
    return total;
  }

  /** 今日を終わりとする集計スパンの期間の集計を、日付順に読む */
  private void load() {
    // Replaced first, so the old rows are gone even when goods is null.
    slots = new ArrayList<>();
    if (goods == null) return;
    SumRange range = sumSpanKind.range;
    // The span ends today, so the same settings give different rows on later days.
    DateSpan span = sumSpanKind.getDateSpan(new EDate());
    BuyingGoodsSum.BuyingGoodsSumDao store = session.getStore(BuyingGoodsSum.class);
    // Grouping by date alone merges all rows of a date, and ordering by date makes the slots
    // chronological.
    QueryResult qr = session.query(
        "select bgs_date, sum(bgs_quantity), sum(bgs_price) from gs_buying_goods_sum"
        + " where bgs_goods_id=? and bgs_range=? and bgs_date between ? and ?"
        + " group by bgs_date order by bgs_date",
        goods.f_id, range.ordinal(), span.getStart(), span.getEnd());
    try {
      while (qr.next()) {
        BuyingGoodsSum summary = store.createNew();
        summary.bgs_date = qr.getEDate(0);
        // Stores the range that getName reads back.
        summary.setRange(range);
        summary.bgs_goods_id = goods.f_id;
        summary.bgs_quantity = new GsQuantity(qr.getNumber(1));
        summary.bgs_price = new GsPrice(qr.getNumber(2));
        slots.add(new SalesSlot(summary));
      }
    } finally {
      qr.close();
    }
  }
}
