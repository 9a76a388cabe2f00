package com.cm55.ui;

/**
 * {@link BorderAttachments.HorizontalAttachments} under its bare name: left, center, right.
 */
public class HorizontalAttachments extends BorderAttachments.HorizontalAttachments {
  public HorizontalAttachments(Item2 left, Item2 center, Item2 right) {
    super(left, center, right);
  }
  /**
   * Same, with the spacing the supertype takes before the items.
   */
  public HorizontalAttachments(Spacing spacing, Item2 left, Item2 center, Item2 right) {
    super(spacing, left, center, right);
  }
}
