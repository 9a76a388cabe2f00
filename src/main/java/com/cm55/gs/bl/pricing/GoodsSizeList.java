/*
 * Edits height, width and depth for a batch of goods. Each slot copies the stored dimensions of
 * one goods ID when it is built, and the set methods overwrite one dimension across all slots.
 * write saves, inside one transaction, only the slots whose values now differ from the stored
 * entity.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ArrayConverter;

/**
 * 商品サイズの一覧。
 *
 */
public class GoodsSizeList {

  /** セッション */
  private Session session;

  /** 商品サイズ一覧 */
  private GoodsSizeSlot[] slots;

  /**
   * コンストラクタ。
   *
   * @param session セッション
   * @param goodsIds 商品IDのリスト
   */
  public GoodsSizeList(Session session, Long[] goodsIds) {
    this.session = session;
    // Builds one slot per ID, in the given order; each slot constructor loads its goods
    // immediately.
    this.slots = new ArrayConverter<Long, GoodsSizeSlot>(GoodsSizeSlot.class) {
      @Override
      public GoodsSizeSlot convert(Long goodsId) {
        return new GoodsSizeSlot(goodsId);
      }
    }.convertToArray(goodsIds);
  }

  public int getSlotCount() {
    return slots.length;
  }

  public GoodsSizeSlot getSlot(int row) {
    return slots[row];
  }

  /**
   * Sets the same value on every slot; setWidth and setDepth work the same way.
   */
  public void setHeight(int height) {
    for (GoodsSizeSlot slot : slots) {
      slot.height = height;
    }
  }

  public void setWidth(int width) {
    for (GoodsSizeSlot slot : slots) {
      slot.width = width;
    }
  }

  public void setDepth(int depth) {
    for (GoodsSizeSlot slot : slots) {
      slot.depth = depth;
    }
  }

  /**
   * If any slot's write throws, commit is skipped and the rollback in the finally block runs
   * before the exception leaves.
   */
  public void write() {
    Transaction savept = session.beginTransaction();
    try {
      for (GoodsSizeSlot slot : slots) {
        slot.write();
      }
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  public class GoodsSizeSlot {

    /** 商品ID */
    private Long goodsId;

    public int height;

    public int width;

    public int depth;

    /**
     * コンストラクタ。
     *
     * @param goodsId 商品ID
     */
    private GoodsSizeSlot(Long goodsId) {
      this.goodsId = goodsId;
      Goods goods = getGoods();
      this.height = goods.gds_height;
      this.width = goods.gds_width;
      this.depth = goods.gds_depth;
    }

    /**
     * 商品を取得する。
     *
     * @return 商品
     */
    public Goods getGoods() {
      // Looks the entity up through the session on each call rather than holding it.
      return (Goods)session.findEntity(goodsId);
    }

    /**
     * False only when all three dimensions equal the stored values.
     */
    public boolean isModified() {
      Goods goods = getGoods();
      if (goods.gds_height == height &&
          goods.gds_width == width &&
          goods.gds_depth == depth) {
        return false;
      }
      return true;
    }

    public void write() {
      if (!isModified()) return;

      Goods goods = getGoods();
      goods.gds_height = height;
      goods.gds_width = width;
      goods.gds_depth = depth;

      // DbException is rethrown unchecked so it can leave write, which declares no checked
      // exception.
      try {
        goods.write(null);
      } catch (DbException e) {
        throw new RuntimeException(e);
      }
    }
  }

}
