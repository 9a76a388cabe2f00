/*
 * Sets the staple kind of each goods record referenced by the rows to one chosen kind, inside a
 * single transaction. Call setStapleKind before run, because the id it stores is what run writes,
 * and a null kind writes a null id. After all records are updated, every row is post-processed and
 * the transaction is committed.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.StapleKind;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ObjectUtil;
import com.cm55.util.ProgressTracker;

/**
 * 定番アップデータ
 */
public class StapleKindUpdateTask extends GoodsUpdateBase {

  private static final Logger LOG = LogFactory2.getLogger(StapleKindUpdateTask.class);

  /** 新しい定番のID */
  private Long stapleKindId;

  /**
   * コンストラクタ
   * @param model GoodsUpdateImportModel<?>
   * @param rows 行配列
   */
  public StapleKindUpdateTask(GoodsUpdateImportModel<?> model, GoodsUpdateImportModel.UpdateRow<?>[] rows) {
    super(model, rows);
  }

  public void setStapleKind(StapleKind stapleKind) {
    // Only the kind's id is kept, so run compares and writes ids rather than objects.
    this.stapleKindId = stapleKind == null ? null : stapleKind.f_id;
  }

  /**
   * Updater本体実装。
   */
  @Override
  public void run(ProgressTracker progRoot) {
    Session session = model.getSession();
    Transaction savept = session.beginTransaction();
    try {
      for (GoodsUpdateImportModel.UpdateRow<?> row: rows) {

        Long goodsId = row.getGoodsId();
        assert goodsId != null;

        Goods goods = (Goods)session.load(goodsId);
        // Records already holding the target id are skipped and not rewritten. The loop walks
        // every entry in rows directly.
        if (ObjectUtil.equals(goods.gds_staple_id, stapleKindId)) continue;
        goods.gds_staple_id = stapleKindId;
        goods.write(null);
      }
      for (GoodsUpdateImportModel.UpdateRow<?> row: rows) {
        row.postProcess();
      }
      // The commit follows both loops. An exception in either loop skips it and leaves the
      // transaction to the rollback in the finally block.
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
}
