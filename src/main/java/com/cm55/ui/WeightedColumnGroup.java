/*
 * A weighted group for columns. It adds nothing to WeightedGroup except constructors.
 */
package com.cm55.ui;

public class WeightedColumnGroup extends WeightedGroup {

  public WeightedColumnGroup(String varname, Item2... items) {
    // No weights are given, so the weights field stays null.
    super(varname, items);
  }

  public WeightedColumnGroup(String varname, Item2[] items, int weights[]) {
    super(varname, items, weights);
  }

  /**
   * Leaves the group unnamed.
   */
  public WeightedColumnGroup(Item2[] items, int[] weights) {
    super(null, items, weights);
  }
}
