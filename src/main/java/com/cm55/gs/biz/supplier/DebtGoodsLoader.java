/*
 * Handles each row of a goods query. It reads the row's first column as a debt goods ID, loads
 * that record from the store, and attaches it to the slot that the shared goods-slot map holds for
 * the record's buying goods ID. Progress is reported once per row.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.db.supplier.debtnote.DebtGoods;
import com.cm55.gs.orm.QueryResult;
import com.cm55.util.ProgressTracker;

import java.util.Map;

/**
 * DebtGoodsをロードして、対応する商品スロットに登録する。
 */
final class DebtGoodsLoader implements QueryResult.ResultHandler {
  final SupplierDebtCalculator outer;

  DebtGoodsLoader(SupplierDebtCalculator outer, ProgressTracker goodsProgress, DebtGoods.DebtGoodsStore debtGoodsStore, Map goodsSlotMap) {
    this.outer = outer;
    this.goodsProgress = goodsProgress;
    this.debtGoodsStore = debtGoodsStore;
    this.goodsSlotMap = goodsSlotMap;
  }

  private final ProgressTracker goodsProgress;
  private final DebtGoods.DebtGoodsStore debtGoodsStore;
  private final Map goodsSlotMap;

  public void handle(QueryResult result) {
    goodsProgress.reportActivity();

    Long goodsId = (Long) result.getObject(0);
    DebtGoods g = (DebtGoods) debtGoodsStore.findById(goodsId);

    // 仕入商品IDに対応するスロットにセットする
    SupplierDebtCalculator.GoodsSlot slot = (SupplierDebtCalculator.GoodsSlot) goodsSlotMap.get(g.sdg_buying_goods_id);
    slot.setDebtGoods(g);

  }

}
