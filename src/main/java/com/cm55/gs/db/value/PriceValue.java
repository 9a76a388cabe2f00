/*
 * Adds a sales flag to TaxedPrice that changes only getPrice: with the flag it returns the
 * tax-included total, otherwise the body price. The flag plays no part in equals or hashCode,
 * which TaxedPrice defines on the two prices.
 */
package com.cm55.gs.db.value;

/**
 * 価格スロット等から得られる価格の値。税込価格と本体価格の組。
 * <p>
 * {@link #getPrice()}はその価格で取引される額：売価の種別から得た値（{@link com.cm55.gs.db.goods.PriceSlot.PriceSlotDao#priceOfKind}）
 * では売られる価格すなわち税込価格、原価の種別や価格編集の値では本体価格。
 */
public class PriceValue extends TaxedPrice {

  private static final long serialVersionUID = 1L;

  public static final PriceValue ZERO = new PriceValue();

  /** 売価の種別の値か */
  private final boolean sales;

  public PriceValue() {
    this(GsPrice.ZERO, GsPrice.ZERO);
  }

  public PriceValue(GsPrice total, GsPrice price) {
    this(total, price, false);
  }

  /** sales:売価の種別の値。{@link #getPrice()}は税込価格になる */
  public PriceValue(GsPrice total, GsPrice price, boolean sales) {
    super(total, price);
    this.sales = sales;
  }

  /** 取引される価格。売価の種別では税込価格、それ以外では本体価格 */
  @Override
  public GsPrice getPrice() { return sales ? getTotal() : getBodyPrice(); }

  /** 税込・本体それぞれを加算する */
  public PriceValue plus(TaxedPrice o) {
    if (o == null) return this;
    // The sum uses the two-argument constructor, so its sales flag is false and its getPrice gives
    // the summed body price.
    return new PriceValue(getTotal().add(o.getTotal()), getBodyPrice().add(o.getBodyPrice()));
  }
  public PriceValue add(TaxedPrice o) { return plus(o); }
}
