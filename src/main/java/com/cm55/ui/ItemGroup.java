/*
 * An ordered array of child items with optional spacing; the varargs constructor leaves spacing
 * null.
 */
package com.cm55.ui;

public class ItemGroup extends SpacedItem {
  public Item2[] items;

  public ItemGroup(Spacing spacing, Item2[] items) {
    super(spacing);
    this.items = items;
  }

  public ItemGroup(Item2... items) {
    super(null);
    this.items = items;
  }

}
