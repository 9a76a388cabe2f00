package com.cm55.ui;

/**
 * {@link AlignedItem.RightAligned} under its bare name.
 */
public class RightAligned extends AlignedItem.RightAligned {
  /**
   * Passes item straight to AlignedItem.RightAligned and adds nothing.
   */
  public RightAligned(Item2 item) {
    super(item);
  }
}
