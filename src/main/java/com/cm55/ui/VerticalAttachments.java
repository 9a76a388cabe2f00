package com.cm55.ui;

/**
 * {@link BorderAttachments.VerticalAttachments} under its bare name: top, center, bottom.
 */
public class VerticalAttachments extends BorderAttachments.VerticalAttachments {
  public VerticalAttachments(Item2 top, Item2 center, Item2 bottom) {
    super(top, center, bottom);
  }
  /**
   * Same, with the spacing the supertype takes before the items.
   */
  public VerticalAttachments(Spacing spacing, Item2 top, Item2 center, Item2 bottom) {
    super(spacing, top, center, bottom);
  }
}
