/*
 * Spaced container for an ordered array of Item2; the varargs constructor passes null spacing.
 */
package com.cm55.ui;

/**
 * Item2のリスト。
 */
public class ItemList extends SpacedItem {

  public Item2[] items;
  
  public ItemList(Spacing spacing, Item2[] items) {
    super(spacing);
    this.items = items;
  }

  public ItemList(Item2... items) { this(null, items); }
  
}
