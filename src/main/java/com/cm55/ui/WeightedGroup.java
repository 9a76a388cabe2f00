/*
 * Holds a group's items and their optional relative weights.
 */
package com.cm55.ui;

/**
 * 重みつきのグループ抽象クラス。
 */
public abstract class WeightedGroup extends NamedValue {

  /** アイテム */
  public Item2[] items;

  /** 重み。指定しない場合はnull。 */
  public int[] weights;

  /**
   * The lengths of items and weights are not compared.
   */
  public WeightedGroup(String varname, Item2[] items, int[] weights) {
    super(varname);
    this.items = items;
    this.weights = weights;
  }

  /**
   * Weights are left null when none are given.
   */
  public WeightedGroup(String varname, Item2[] items) {
    this(varname, items, null);
  }
}
