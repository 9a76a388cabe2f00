/*
 * Pairs an Item2 with an Alignment preset that says how it is placed vertically and horizontally;
 * a null alignment becomes CENTER_CENTER. The nested subclasses only fix the preset. Alignment
 * constants name the vertical part first, so VerticalFillAligned uses FILL_CENTER (vertical fill)
 * and HorizontalFillAligned uses CENTER_FILL (horizontal fill).
 */
package com.cm55.ui;

/**
 * Item2を垂直、水平方向にアラインメントするアイテム。
 */
public class AlignedItem extends BaseItem {

  /**
   * Shared preset instances are stored here, so changing this object's fields would change the
   * preset for every item that uses it.
   */
  public Alignment align;
  public Item2 item;

  public AlignedItem(Alignment align, Item2 item) {
    // The null check lets the one-argument constructor pass null and get both axes centered.
    if (align == null) align = Alignment.CENTER_CENTER;
    this.align = align;
    this.item = item;
  }

  /** 縦横とも中央に配置する */
  public AlignedItem(Item2 item) {
    this(null, item);
  }

  /**
   * 便利なサブクラス群
   */
  public static class CenterAligned extends AlignedItem {
    public CenterAligned(Item2 item) {
      super(Alignment.CENTER_CENTER, item);
    }
  }

  public static class VerticalFillAligned extends AlignedItem {
    public VerticalFillAligned(Item2 item) {
      super(Alignment.FILL_CENTER, item);
    }
  }

  public static class HorizontalFillAligned extends AlignedItem {
    public HorizontalFillAligned(Item2 item) {
      super(Alignment.CENTER_FILL, item);
    }
  }

  /**
   * Only the horizontal axis goes to the left edge; the vertical axis stays centered, as
   * CENTER_LEFT says.
   */
  public static class LeftAligned extends AlignedItem {
    public LeftAligned(Item2 item) {
      super(Alignment.CENTER_LEFT, item);
    }
  }

  public static class RightAligned extends AlignedItem {
    public RightAligned(Item2 item) {
      super(Alignment.CENTER_RIGHT, item);
    }
  }

  public static class TopAligned extends AlignedItem {
    public TopAligned(Item2 item) {
      super(Alignment.TOP_CENTER, item);
    }
  }

  /** Short name of TopAligned. */
  public static class Top extends TopAligned {
    /**
     * Same TOP_CENTER alignment as TopAligned, under a shorter name.
     */
    public Top(Item2 item) {
      super(item);
    }
  }

  public static class TopFillAligned extends AlignedItem {
    public TopFillAligned(Item2 item) {
      super(Alignment.TOP_FILL, item);
    }
  }

  public static class BottomAligned extends AlignedItem {
    public BottomAligned(Item2 item) {
      super(Alignment.BOTTOM_CENTER, item);
    }
  }

  public static class BottomFillAligned extends AlignedItem {
    public BottomFillAligned(Item2 item) {
      super(Alignment.BOTTOM_FILL, item);
    }
  }

  public static class BottomLeftAligned extends AlignedItem {
    public BottomLeftAligned(Item2 item) {
      super(Alignment.BOTTOM_LEFT, item);
    }
  }

  public static class BottomRightAligned extends AlignedItem {
    public BottomRightAligned(Item2 item) {
      super(Alignment.BOTTOM_RIGHT, item);
    }
  }

  public static class TopLeftAligned extends AlignedItem {
    public TopLeftAligned(Item2 item) {
      super(Alignment.TOP_LEFT, item);
    }
  }
}
