package com.cm55.ui;

/**
 * {@link AlignedItem.CenterAligned} under its bare name.
 */
public class CenterAligned extends AlignedItem.CenterAligned {
  /**
   * Passes item straight to AlignedItem.CenterAligned and adds nothing.
   */
  public CenterAligned(Item2 item) {
    super(item);
  }
}
