package com.cm55.ui;

/**
 * {@link AlignedItem.LeftAligned} under its bare name.
 */
public class LeftAligned extends AlignedItem.LeftAligned {
  /**
   * Passes item straight to AlignedItem.LeftAligned and adds nothing.
   */
  public LeftAligned(Item2 item) {
    super(item);
  }
}
