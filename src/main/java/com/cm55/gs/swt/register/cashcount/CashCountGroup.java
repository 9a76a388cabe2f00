/*
 * Counts one group of money: fixed slot names and unit values, with an editable count per slot
 * from which each slot amount and the group total are derived. A calculated balance is set from
 * outside, and the shortage is the counted total minus that value. CashCountCollection sums
 * totals, calculated values and shortages over several groups.
 */
package com.cm55.gs.swt.register.cashcount;

import com.cm55.gs.db.value.GsMoney;

import java.util.ArrayList;

/**
 * 現金類在高確認の一つのグループ（現金、金券など）。金種ごとの単価と枚数から在高を求め、計算値との過不足を出す。
 */
public class CashCountGroup {

  /** グループの表題 */
  public final String title;

  /** 金種名 */
  private final String[] names;

  /** 金種の単価 */
  private final GsMoney[] unitValues;

  /** 金種ごとの枚数 */
  private final int[] counts;

  /** 計算上の在高 */
  private GsMoney calculated = GsMoney.ZERO;

  public CashCountGroup(String title, String[] names, GsMoney[] unitValues) {
    // Names and unit values are matched by index, so their lengths must agree; counts start at
    // zero for every slot.
    if (names.length != unitValues.length) throw new IllegalArgumentException();
    this.title = title;
    this.names = names;
    this.unitValues = unitValues;
    this.counts = new int[names.length];
  }

  public int getSlotCount() {
    return names.length;
  }

  public String getName(int index) {
    return names[index];
  }

  public int getCount(int index) {
    return counts[index];
  }

  public void setCount(int index, int count) {
    counts[index] = count;
  }

  /** 金種の金額。単価×枚数 */
  public GsMoney getAmount(int index) {
    // For example, a unit value of 1,000 with a count of 3 gives 3,000.
    return unitValues[index].multiply(counts[index]);
  }

  /** 在高の合計 */
  public GsMoney getTotal() {
    GsMoney total = GsMoney.ZERO;
    // Sums every slot amount; with zero slots the total stays ZERO.
    for (int i = 0; i < names.length; i++) total = total.add(getAmount(i));
    return total;
  }

  public GsMoney getCalculated() {
    return calculated;
  }

  public void setCalculated(GsMoney calculated) {
    this.calculated = calculated;
  }

  /** 過不足。在高－計算値 */
  public GsMoney getShortage() {
    // Positive means more counted than calculated; e.g. a total of 10,500 against 10,000
    // calculated gives 500, and 9,800 gives -200.
    return getTotal().subtract(calculated);
  }

  /**
   * 確認するグループの並び。合計はすべてのグループの和。
   */
  public static class CashCountCollection extends ArrayList<CashCountGroup> {

    private static final long serialVersionUID = 1L;

    public GsMoney getTotal() {
      GsMoney total = GsMoney.ZERO;
      for (CashCountGroup group: this) total = total.add(group.getTotal());
      return total;
    }

    public GsMoney getCalculated() {
      GsMoney total = GsMoney.ZERO;
      for (CashCountGroup group: this) total = total.add(group.getCalculated());
      return total;
    }

    public GsMoney getShortage() {
      // Equals the sum of each group's shortage, since both sums run over the same groups.
      return getTotal().subtract(getCalculated());
    }
  }
}
