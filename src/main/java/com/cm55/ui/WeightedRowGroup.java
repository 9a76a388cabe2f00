/*
 * A weighted group for rows. It adds nothing to WeightedGroup except constructors.
 */
package com.cm55.ui;

/**
 * 行の幅が指定された割合による行グループ。
 */
public class WeightedRowGroup extends WeightedGroup {

  public WeightedRowGroup(String varname, Item2... items) {
    // Varargs without weights leave the weights field null.
    super(varname, items);
  }

  public WeightedRowGroup(String varname, Item2[] items, int[] weights) {
    super(varname, items, weights);
  }

  /**
   * Leaves the group unnamed.
   */
  public WeightedRowGroup(Item2[] items, int[] weights) {
    super(null, items, weights);
  }
}
