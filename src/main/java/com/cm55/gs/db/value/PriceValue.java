package com.cm55.gs.db.value;

/**
 * 価格スロット等から得られる価格の値。税込価格と本体価格の組。
 */
public class PriceValue extends TaxedPrice {

  private static final long serialVersionUID = 1L;

  public static final PriceValue ZERO = new PriceValue();

  public PriceValue() {
    super();
  }

  public PriceValue(GsPrice total, GsPrice price) {
    super(total, price);
  }

  /** 税込・本体それぞれを加算する */
  public PriceValue plus(TaxedPrice o) {
    if (o == null) return this;
    return new PriceValue(getTotal().add(o.getTotal()), getPrice().add(o.getPrice()));
  }
  public PriceValue add(TaxedPrice o) { return plus(o); }
}
