/*
 * Provides the single goods clip window and turns the clips selected in its panel into Goods
 * records. getInstance opens or reuses the window through the shared factory. loadGoods asks that
 * window for the selected records, and gets an empty array after a notice when nothing is clipped
 * or selected.
 */
package com.cm55.gs.swt.clip;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.dialog.frame.FrameFactory;
import com.cm55.util.ArrayUtil;

/**
 * 商品のクリップフレーム
 */
public class GoodsClipFrame extends RecordClipFrame<Goods, GoodsClipPanel> {

  private GoodsClipFrame() {
    super("商品クリップ", Icons.goodsIcon, new GoodsClipPanel());
  }

  static FrameFactory<GoodsClipFrame> instanceHolder = new FrameFactory<GoodsClipFrame>() {
    @Override
    protected GoodsClipFrame create() {
      return new GoodsClipFrame();
    }
  };

  static public GoodsClipFrame getInstance() {
    return instanceHolder.getOrCreate();
  }

  @Override
  public Goods[] loadRecords(Session session) {
    /** もしもクリップが選択されていなければ空の配列 */
    Long[] ids = requireSelectedIds();
    if (ids == null)
      return new Goods[0];
    Goods.GoodsStore store = session.getStore(Goods.class);
    return ArrayUtil.compact(store.selectByIds(null, ids));
  }

  static public Goods[] loadGoods(Session session) {
    return instanceHolder.get().loadRecords(session);
  }
}
