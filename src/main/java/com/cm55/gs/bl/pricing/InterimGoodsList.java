/*
 * Lists every goods flagged gds_interim=1 at construction time. Each slot holds the goods and its
 * selling price without and with tax as of that time. clearInterim turns the flag off, saves the
 * goods and drops its slot, so later indexes shift down by one; the list is not loaded again.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;

/**
 * 仮商品の一覧
 *
 */
public class InterimGoodsList {

  private static final Logger LOGGER = LogFactory2.getLogger(InterimGoodsList.class);

  /** データベースセッション */
  protected Session session;


  /**
   * Built once in the constructor; only clearInterim shrinks it.
   */
  protected ArrayList<InterimGoodsSlot> slotList;

  protected PriceSlotDao goodsPriceStore;

  /**
   * コンストラクタ。
   *
   * @param session データベースセッション
   */
  public InterimGoodsList(Session session) {
    this.session = session;

    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    this.goodsPriceStore = session.getStore(PriceSlot.class);

    slotList = new ArrayConverter<Goods, InterimGoodsSlot>(InterimGoodsSlot.class) {
      @Override
      public InterimGoodsSlot convert(Goods goods) {
        return new InterimGoodsSlot(goods);
      }
    }.convertToArrayList(goodsStore.findWhere(null, "gds_interim=1"));
  }

  /**
   * 一覧のサイズを返す
   */
  public int size() {
    return slotList.size();
  }

  /**
   * 指定した番号のスロットを返す
   */
  public InterimGoodsSlot getSlot(int index) {
    return slotList.get(index);
  }


  /**
   * 商品IDの一覧を返す
   */
  public Long[] getGoodsIds() {
    ArrayConverter<InterimGoodsSlot, Long> converter = new ArrayConverter<InterimGoodsSlot, Long>(Long.class) {
      @Override
      protected Long convert(InterimGoodsSlot from) {
        // IDs come out in the order of the slot list.
        return from.goods.f_id;
      }
    };
    return converter.convertCollection(slotList);
  }

  /**
   * 仮商品のスロット
   *
   */
  public class InterimGoodsSlot {

    public final Goods goods;
    protected GsPrice unitPrice;
    /** 販売価格 */
    protected GsPrice sellingPrice;

    private InterimGoodsSlot(Goods goods) {
      this.goods = goods;
      // Unit price is the tax-excluded selling price, while sellingPrice is tax-included; each
      // lookup takes its own current date.
      this.unitPrice = goodsPriceStore.priceOfKind(goods, PriceKind.Selling, new EDate()).getTaxExcluded();
      this.sellingPrice = goodsPriceStore.priceOfKind(goods, PriceKind.Selling, new EDate()).getTaxIncluded();
    }

    public GsPrice getUnitPrice() {
      return unitPrice;
    }

    public GsPrice getSellingPriceValue() {
      return sellingPrice;
    }

    /**
     * The slot removes itself from the outer list only after the write has returned.
     */
    public void clearInterim() {
      goods.gds_interim = false;
      goods.write(null);
      slotList.remove(this);
    }
  }
}
