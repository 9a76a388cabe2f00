/*
 * Collects a supplier's buying goods delivered on or before a close date whose debt is not
 * complete, one slot for each, and can attach the DebtGoods rows already recorded for them. The
 * goods query is reused as an IN subquery for the DebtGoods lookup, with the same three
 * parameters. The Result is built last and counts and sums the goods that still have no DebtGoods
 * row.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.CompletedType;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.debtnote.DebtGoods;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.ProgressTracker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 仕入先の締日までの請求状況を計算する。
 * 締日以前に納品され、請求書が完了していない仕入商品ごとにスロットを作り、
 * 既に請求書に載っている商品(DebtGoods)があればそのスロットに登録する。
 */
public class SupplierDebtCalculator {

  /** 仕入商品一つ分のスロット */
  public static class GoodsSlot {
    private final BuyingGoods buyingGoods;
    /**
     * Null until a DebtGoods row is set for these goods; null means the goods are not yet on a
     * note.
     */
    private DebtGoods debtGoods;

    GoodsSlot(BuyingGoods buyingGoods) {
      this.buyingGoods = buyingGoods;
    }

    public BuyingGoods getBuyingGoods() { return buyingGoods; }

    public DebtGoods getDebtGoods() { return debtGoods; }

    public void setDebtGoods(DebtGoods debtGoods) {
      this.debtGoods = debtGoods;
    }
  }

  /** 計算結果 */
  public static class Result {
    public final Supplier supplier;
    public final EDate closeDate;
    public final EDate payDate;
    public final GoodsSlot[] slots;
    /** 請求書に載っていない仕入商品の数 */
    public final int undebtedCount;
    /** 請求書に載っていない仕入商品の合計金額 */
    public final GsMoney undebtedPrice;

    Result(Supplier supplier, EDate closeDate, EDate payDate, GoodsSlot[] slots) {
      this.supplier = supplier;
      this.closeDate = closeDate;
      this.payDate = payDate;
      this.slots = slots;
      int count = 0;
      GsMoney price = GsMoney.ZERO;
      for (GoodsSlot slot: slots) {
        // Slots with a DebtGoods row are skipped: with prices 100, 200 and 300 and the first
        // already on a note, the count is 2 and the price 500; when withDebtGoods is false every
        // slot counts.
        if (slot.getDebtGoods() != null) continue;
        count++;
        price = price.addMoney(slot.getBuyingGoods().getTotalPrice());
      }
      this.undebtedCount = count;
      this.undebtedPrice = price;
    }
  }

  /** 締日以前に納品され、請求書が完了していない仕入商品 */
  private static final String BUYING_GOODS_SELECT =
      "select GO.f_id from gs_supp_buying_goods GO "
      + "left outer join gs_supp_buying_group GR on GO.sbg_buying_group_id=GR.f_id "
      + "where GR.sbp_supplier_id=? and GR.sbp_delivery_date<=? and GO.sbg_debt_completed<>?";

  private final Result result;

  /**
   * @param withDebtGoods 既に請求書に載っている商品をスロットに登録するか
   */
  public SupplierDebtCalculator(ProgressTracker progress, Supplier supplier, EDate closeDate, EDate payDate,
      boolean withDebtGoods) {
    Session session = supplier.getSession();
    // Shared by both queries, because the second embeds BUYING_GOODS_SELECT with the same three
    // placeholders.
    Object[] params = new Object[] { supplier.f_id, closeDate, CompletedType.FULL.ordinal() };

    Long[] buyingGoodsIds = session.queryArray(Long.class,
        BUYING_GOODS_SELECT + " order by GR.sbp_delivery_date, GO.sbg_sort_order", params);
    BuyingGoods.BuyingGoodsStore buyingStore = session.getStore(BuyingGoods.class);
    // LinkedHashMap keeps the slots in the order getRecordsById yields them and finds a slot by
    // buying goods id.
    Map<Long, GoodsSlot> goodsSlotMap = new LinkedHashMap<>();
    for (BuyingGoods goods: buyingStore.getRecordsById(progress.createChild("仕入商品", 1), buyingGoodsIds)) {
      goodsSlotMap.put(goods.f_id, new GoodsSlot(goods));
    }

    // Skipped when not requested or when no goods matched, so no DebtGoods query runs when there
    // are no slots.
    if (withDebtGoods && !goodsSlotMap.isEmpty()) {
      DebtGoods.DebtGoodsStore debtGoodsStore = session.getStore(DebtGoods.class);
      session.query(progress.createChild("請求商品", buyingGoodsIds.length),
          "select f_id from gs_supp_debt_goods where sdg_buying_goods_id in (" + BUYING_GOODS_SELECT + ")",
          params,
          new DebtGoodsLoader(this, progress.createChild("請求商品登録", buyingGoodsIds.length), debtGoodsStore,
              goodsSlotMap));
    }

    // Built after the DebtGoods rows are attached, so undebtedCount takes them into account.
    result = new Result(supplier, closeDate, payDate, goodsSlotMap.values().toArray(new GoodsSlot[0]));
    progress.done();
  }

  public Result getResult() {
    return result;
  }
}
