package com.cm55.ui;

/**
 * {@link AlignedItem.TopAligned} under its bare name.
 */
public class TopAligned extends AlignedItem.TopAligned {
  /**
   * Passes item straight to AlignedItem.TopAligned and adds nothing.
   */
  public TopAligned(Item2 item) {
    super(item);
  }
}
