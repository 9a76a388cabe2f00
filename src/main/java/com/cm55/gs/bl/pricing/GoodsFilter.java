/*
 * Filters goods through eleven flag conditions built in display order and registered with
 * setAllItems. getValidIds starts from the non-system goods ids: when getItems is empty it returns
 * all of them, otherwise it keeps only the ids from the superclass result that are also in that
 * set.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.bl.filter.FilterList;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;

import java.util.Arrays;
import java.util.Set;

/**
 * 商品の絞り込み条件のリスト。商品の各フラグ、画像の有無、発注点で商品を選ぶ。
 * システム商品は選ばず、条件が一つも無ければ全商品を選ぶ。
 */
public class GoodsFilter extends FilterList {

  /** 全ての条件。表示の順 */
  public final BooleanItem[] allItems;

  public GoodsFilter(Session session) {
    super(session);
    MakerGoodsList outer = new MakerGoodsList(session);
    setAllItems(allItems = new BooleanItem[] {
      new ServiceFilterItem(outer, this, "サービス", "通常", "サービス"),
      new VarPurchasePriceFilterItem(outer, this, "可変仕入額", "固定", "可変"),
      new VarSalesPriceFilterItem(outer, this, "可変売価", "固定", "可変"),
      new FracSellingFilterItem(outer, this, "売価小数点", "不可", "可"),
      new FracQuantityFilterItem(outer, this, "数量小数点", "不可", "可"),
      new ExtraNameFilterItem(outer, this, "商品追加名", "無し", "有り"),
      new StapleFilterItem(outer, this, "定番区分", "未設定", "設定済"),
      new NontaxableFilterItem(outer, this, "課税", "課税", "非課税"),
      new BizExpenseFilterItem(outer, this, "経費", "商品", "経費"),
      new ImageFilterItem(outer, this, "商品画像", "無し", "有り"),
      new OrderPointFilterItem(outer, this, "発注点", "発注点到達", "未到達"),
    });
  }

  @Override
  public Long[] getValidIds() {
    Set<Long> goodsIds = ((Goods.GoodsStore)session.getStore(Goods.class)).getNonSystemIds();
    if (getItems().length == 0) return goodsIds.toArray(new Long[0]);
    // Filtering by the set drops system goods that the conditions may have matched.
    return Arrays.stream(super.getValidIds()).filter(goodsIds::contains).toArray(Long[]::new);
  }
}
