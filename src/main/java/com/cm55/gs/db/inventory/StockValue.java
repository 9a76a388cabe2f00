/*
 * Holds a stock quantity with its total body price, tax price and carfare, plus a count of units
 * requested beyond what was on hand. split takes units out at average unit prices and shrinks this
 * value to match. add accumulates quantity, body, tax and exceeds from another value.
 */
package com.cm55.gs.db.inventory;

/**
 * 在庫数と金額、超過数を保持。
 */
class StockValue {
  public int quantity;
  public double bodyPrice;
  public double taxPrice;
  public int exceeds;
  public double carfare;

  @Override
  public String toString() {
    return "qty:"+quantity+", body:"+bodyPrice+", tax:"+taxPrice+", exc:"+exceeds;
  }

  public StockValue() {
  }
  public StockValue(int quantity, double bodyPrice, double taxPrice, double carfare) {
    this.quantity = quantity;
    this.bodyPrice = bodyPrice;
    this.taxPrice = taxPrice;
    this.carfare = carfare;
  }

  public StockValue(
    int quantity, double bodyPrice, double taxPrice, double carfare, int exceeds) {
    this(quantity, bodyPrice, taxPrice, carfare);
    this.exceeds = exceeds;
  }

  /**
   * 在庫数についてはthisから切り分ける。
   * 指定数量が十分にある場合は指定数量だけ切り出す。この際、exceeds=0。
   * 指定数量が不足する場合は、残り数量だけ切り出し、exceedsに不足分を設定する。
   * @param extQty 切り出す数量
   * @return 切り出した分
   */
  public StockValue split(int extQty) {
    // Also avoids dividing by zero below; the whole of extQty is reported as exceeds.
    if (quantity == 0) {
      // 在庫がゼロの場合、指定数量すべてを切り出し、
      // 本体、税額は0とする
      return new StockValue(extQty, 0, 0, 0, extQty);
    }

    // These are average unit prices; for 10 units with body 1000, split(4) returns body 400 and
    // leaves 6 units with body 600.
    double unitBody = bodyPrice/quantity;
    double unitTax = taxPrice/quantity;

    int avail = Math.min(extQty, quantity);

    StockValue result = new StockValue(
      avail,
      unitBody*avail,
      unitTax*avail,
      0
      );

    // 残りを計算
    this.quantity -= result.quantity;
    this.bodyPrice -= result.bodyPrice;
    this.taxPrice -= result.taxPrice;

    // 不足する場合、超過部分を設定する
    if (extQty > avail) {
      // The result reports the full request but carries priced value only for avail; with 10 on
      // hand, split(15) returns quantity 15 and exceeds 5, and leaves this at zero quantity.
      result.quantity = extQty;
      result.exceeds = extQty - avail;
    }
    return result;
  }

  public void add(StockValue qtyPrice) {
    this.quantity += qtyPrice.quantity;
    this.bodyPrice += qtyPrice.bodyPrice;
    this.taxPrice += qtyPrice.taxPrice;
    this.exceeds += qtyPrice.exceeds;
  }

}
