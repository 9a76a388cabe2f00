/*
 * Holds up to five Item2 slots (top, left, center, right, bottom) plus an optional Spacing passed
 * to SpacedItem; it only stores them. Constructors without a Spacing pass null. The nested
 * vertical and horizontal variants leave the unused side slots null, and the short-named classes
 * just forward to them.
 */
package com.cm55.ui;

/**
 * 上下左右と中央に項目を配置するためのクラス。
 */
public class BorderAttachments extends SpacedItem {

  /**
   * Public and mutable; any slot may be null, as the vertical and horizontal constructors show.
   */
  public Item2 centerItem;
  public Item2 leftItem;
  public Item2 rightItem;
  public Item2 topItem;
  public Item2 bottomItem;
  
  public BorderAttachments(Spacing spacing, Item2 top, Item2 left, Item2 center, Item2 right, Item2 bottom) {
    super(spacing);
    this.centerItem  = center;
    this.leftItem   = left;
    this.rightItem  = right;
    this.topItem    = top;
    this.bottomItem = bottom;
  }
 
  public BorderAttachments(Item2 top, Item2 left, Item2 center, Item2 right, Item2 bottom) {
    this(null, top, left, center, right, bottom);
  }
  
  public static class VerticalAttachments extends BorderAttachments {
    public VerticalAttachments(Item2 top, Item2 center, Item2 bottom) {
      this(null, top, center, bottom);
    }
    public VerticalAttachments(Spacing spacing, Item2 top, Item2 center, Item2 bottom) {
      // Left and right are null; only top, center and bottom are filled.
      super(spacing, top, null, center, null, bottom);
    }
  }

  public static class HorizontalAttachments extends BorderAttachments {
    public HorizontalAttachments(Item2 left, Item2 center, Item2 right) {
      this(null, left, center, right);
    }
    public HorizontalAttachments(Spacing spacing, Item2 left, Item2 center, Item2 right) {
      // Top and bottom are null; only left, center and right are filled.
      super(spacing, null, left, center, right, null);
    }
  }

  /** Short name of VerticalAttachments. */
  public static class Vertical extends VerticalAttachments {
    public Vertical(Item2 top, Item2 center, Item2 bottom) {
      super(top, center, bottom);
    }
    public Vertical(Spacing spacing, Item2 top, Item2 center, Item2 bottom) {
      super(spacing, top, center, bottom);
    }
  }

  /** Short name of HorizontalAttachments. */
  public static class Horizontal extends HorizontalAttachments {
    public Horizontal(Item2 left, Item2 center, Item2 right) {
      super(left, center, right);
    }
    public Horizontal(Spacing spacing, Item2 left, Item2 center, Item2 right) {
      super(spacing, left, center, right);
    }
  }
}
