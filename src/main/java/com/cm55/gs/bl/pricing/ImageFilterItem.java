package com.cm55.gs.bl.pricing;

import com.cm55.gs.bl.filter.FilterList;

import java.util.Set;

final class ImageFilterItem extends FilterList.BooleanItem
{
  private final MakerGoodsList outer;

  ImageFilterItem(MakerGoodsList outer, FilterList filter, String title, String falseText, String trueText)
  {
    filter.super(title, falseText, trueText);
    this.outer = outer;
  }

  @Override
  protected void load()
  {
    // Starts from the goods that have an image row. For false, the complement is taken against all
    // goods keys.
    keys = outer.session.selectIds("select goi_goods_id from gs_goods_image");
    // False covers every goods id without an image row, system goods included; GoodsFilter drops
    // those afterwards.
    if(!condition.booleanValue())
    {
      com.cm55.gs.db.goods.Goods.GoodsStore gds = (com.cm55.gs.db.goods.Goods.GoodsStore)outer.session.getStore(com.cm55.gs.db.goods.Goods.class);
      Set<Long> all = gds.getAllIds();
      all.removeAll(keys);
      keys = all;
    }
  }
}
