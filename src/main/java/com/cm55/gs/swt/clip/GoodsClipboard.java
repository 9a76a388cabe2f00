/*
 * Gives the same read and write paths as the customer clip, for goods, through
 * GoodsClipFrame.instanceHolder. getGoods returns the selected goods of a live frame, or opens the
 * frame and returns an empty array. addGoods opens the frame and adds goods ids to it. Every other
 * read or write method forwards to one of these two, and getInstance and instance return the same
 * shared object.
 */
package com.cm55.gs.swt.clip;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;

/**
 * 商品クリップ（{@link GoodsClipFrame}）への出し入れ。入れる時はクリップを開いて加え、取り出す時は開いている
 * クリップで選ばれている商品を返す。
 */
public class GoodsClipboard {

  private static final GoodsClipboard instance = new GoodsClipboard();

  public static GoodsClipboard getInstance() {
    return instance;
  }

  public static GoodsClipboard instance() {
    return instance;
  }

  /** クリップを開く */
  public static GoodsClipFrame open() {
    return GoodsClipFrame.instanceHolder.show();
  }

  /** 開いているクリップで選ばれている商品。クリップが開いていなければ開いて空を返す */
  public static Goods[] getGoods(Session session) {
    GoodsClipFrame frame = GoodsClipFrame.instanceHolder.get();
    // A disposed frame is treated like a missing one, so a new frame is opened.
    if (frame == null || frame.isDisposed()) {
      open();
      // Empty even though the frame is now open; the user's choice is read by a later call.
      return new Goods[0];
    }
    return frame.loadRecords(session);
  }

  /**
   * collectGoods, getSelectingGoods and readGoods all return exactly what getGoods returns.
   */
  public static Goods[] collectGoods(Session session) {
    return getGoods(session);
  }

  public static Goods[] getSelectingGoods(Session session) {
    return getGoods(session);
  }

  public Goods[] readGoods(Session session) {
    return getGoods(session);
  }

  /** 商品をクリップに加える。クリップは開く */
  public void addGoods(Session session, Long[] goodsIds) {
    open().addRecords(session, goodsIds);
  }

  public void addGoods(Session session, Goods[] goods) {
    // Each Goods is reduced to its f_id, in order, and the ids take the same path as the id
    // overload.
    addGoods(session, new ArrayConverter<Goods, Long>(Long.class) {
      @Override
      public Long convert(Goods g) {
        return g.f_id;
      }
    }.convertToArray(goods));
  }

  /**
   * addIds, copy, setGoodsIds, copyGoodsIds and put all pass the ids unchanged to addGoods, so
   * each of them goes through addRecords on the opened frame.
   */
  public void addIds(Session session, Long[] goodsIds) {
    addGoods(session, goodsIds);
  }

  public void copy(Session session, Long[] goodsIds) {
    addGoods(session, goodsIds);
  }

  public void setGoodsIds(Session session, Long[] goodsIds) {
    addGoods(session, goodsIds);
  }

  public void copyGoodsIds(Session session, Long[] goodsIds) {
    addGoods(session, goodsIds);
  }

  public void put(Session session, Long[] goodsIds) {
    addGoods(session, goodsIds);
  }

  /**
   * The Goods form of put forwards to the Goods overload of addGoods.
   */
  public void put(Session session, Goods[] goods) {
    addGoods(session, goods);
  }
}
