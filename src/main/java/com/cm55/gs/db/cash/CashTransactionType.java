/*
 * Two directions, received and disbursed; records store the ordinal, and toString returns the
 * label.
 */
package com.cm55.gs.db.cash;

/**
 * レジの入出金の種類。順序は序数として格納されるので変更しないこと。
 */
public enum CashTransactionType {
  /** 入金 */
  RECEIVED("入金"),
  /** 出金 */
  DISBURSED("出金");

  public final String desc;

  private CashTransactionType(String desc) {
    this.desc = desc;
  }

  @Override
  public String toString() {
    return desc;
  }
}
