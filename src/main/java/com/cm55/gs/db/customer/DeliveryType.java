/*
 * Delivery document kinds, each with a fixed Japanese label in desc for display.
 */
package com.cm55.gs.db.customer;

/**
 * 納品書種類
 */
public enum DeliveryType {
  NONE("未指定"),
  INVOICE("納品書"),
  BILL("納品請求書")
  ;

  private DeliveryType(String desc) {
    this.desc = desc;
  }

  /** 説明 */
  public final String desc;
}
