/*
 * A spaced group whose items are read as consecutive pairs, such as a label and its field.
 */
package com.cm55.ui;

/**
 * UIのペアグループクラス。
 * <p>
 * アイテムは常に2つずつのペアになる。
 * </p>
 */
public class PairedGroup extends SpacedItem {

  public Item2[] items;

  public PairedGroup(Spacing spacing, Item2[] items) {
    super(spacing);
    // An odd count, for example 3 items, is rejected. A null array throws when its length is read.
    if ((items.length % 2) != 0)
      throw new IllegalArgumentException("Size of items is not even number");
    this.items = items;
  }

  /**
   * The varargs form uses null spacing.
   */
  public PairedGroup(Item2... items) {
    this(null, items);
  }
}
