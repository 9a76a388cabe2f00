/*
 * Wraps an Item2 with explicit x and y sizes and optional spacing; the three-argument constructor
 * passes null spacing.
 */
package com.cm55.ui;

/**
 * {@link Item2}を任意のサイズで表現する
 */
public class SizedItem extends SpacedItem {
  public int xSize, ySize;
  public Item2 item;
  
  public SizedItem(int xSize, int ySize, Item2 item) {
    this(null, xSize, ySize, item);
  }
  
  public SizedItem(Spacing spacing, int xSize, int ySize, Item2 item) {
    super(spacing);
    this.xSize = xSize;
    this.ySize = ySize;
    this.item = item;
  }
}
