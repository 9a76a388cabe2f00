/*
 * Matches import rows to existing goods by running each row's code checkers. checkDuplicates calls
 * setup and then applyCheckers on every row. A row is enabled only when its checkers yield a goods
 * id.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.goods.imp.checker.CheckerList;
import com.cm55.util.ProgressTracker;

/**
 * 行の各コード（商品コード・JANコード・仕入先品番）をチェッカーで調べ、
 * すべてが同じ一つの商品を指す行だけを既存商品に対応付けるインポートモデル。
 */
public abstract class CodeCheckImportModel<R extends CodeCheckImportModel.CheckRow<?>> extends GoodsUpdateImportModel<R> {

  @Override
  public void checkDuplicates(ProgressTracker progress) {
    if (progress == null) progress = new ProgressTracker();
    ProgressTracker counter = progress.createChild(null, rows.length);
    for (R row : rows) {
      counter.inc();
      // setup must run first, because it builds the checkers that applyCheckers reads.
      row.setup();
      row.applyCheckers();
    }
    progress.done();
  }

  /** チェッカーを持つ行。setup()でcheckersを作る */
  public static class CheckRow<M extends CodeCheckImportModel<?>> extends GoodsUpdateImportModel.UpdateRow<M> {

    protected CheckerList checkers = new CheckerList();

    public CheckRow(M model, int size) {
      super(model, size);
    }

    /** チェッカーの結果から商品を対応付ける */
    protected void applyCheckers() {
      // Clearing the warnings and the error first makes a repeated check start afresh instead of
      // adding to earlier messages.
      warnings.clear();
      goodsError = null;
      goodsId = checkers.findGoodsId(warnings);
      // No single matching goods id means the row is inhibited and is not imported.
      state = goodsId == null ? RowState.INHIBITED : RowState.ENABLED;
    }
  }
}
