package com.cm55.ui;

/**
 * The BorderAttachments forms under the names the screens import as Layouts.X.
 */
public class Layouts {

  /**
   * Never instantiated; it only holds the nested forms.
   */
  private Layouts() {}

  /** top, center, bottom */
  public static class VerticalAttachments extends BorderAttachments.VerticalAttachments {
    public VerticalAttachments(Item2 top, Item2 center, Item2 bottom) {
      super(top, center, bottom);
    }
    /**
     * Spacing comes before the items, as in the supertype.
     */
    public VerticalAttachments(Spacing spacing, Item2 top, Item2 center, Item2 bottom) {
      super(spacing, top, center, bottom);
    }
  }

  /** left, center, right */
  public static class HorizontalAttachments extends BorderAttachments.HorizontalAttachments {
    public HorizontalAttachments(Item2 left, Item2 center, Item2 right) {
      super(left, center, right);
    }
    public HorizontalAttachments(Spacing spacing, Item2 left, Item2 center, Item2 right) {
      super(spacing, left, center, right);
    }
  }
}
