package com.cm55.ui;

/**
 * The BorderAttachments forms under the names the screens import as Attachments.X.
 */
public class Attachments {

  /**
   * Never instantiated; it only holds the nested forms. Their supertypes are named in full because
   * the nested BorderAttachments hides com.cm55.ui.BorderAttachments inside this class.
   */
  private Attachments() {}

  /** top, center, bottom */
  public static class VerticalAttachments extends com.cm55.ui.BorderAttachments.VerticalAttachments {
    public VerticalAttachments(Item2 top, Item2 center, Item2 bottom) {
      super(top, center, bottom);
    }
    public VerticalAttachments(Spacing spacing, Item2 top, Item2 center, Item2 bottom) {
      super(spacing, top, center, bottom);
    }
  }

  /** left, center, right */
  public static class HorizontalAttachments extends com.cm55.ui.BorderAttachments.HorizontalAttachments {
    public HorizontalAttachments(Item2 left, Item2 center, Item2 right) {
      super(left, center, right);
    }
    public HorizontalAttachments(Spacing spacing, Item2 left, Item2 center, Item2 right) {
      super(spacing, left, center, right);
    }
  }

  /** The three-item form places left, center and right. */
  public static class BorderAttachments extends com.cm55.ui.BorderAttachments.HorizontalAttachments {
    /**
     * A horizontal form with no spacing overload.
     */
    public BorderAttachments(Item2 left, Item2 center, Item2 right) {
      super(left, center, right);
    }
  }
}
