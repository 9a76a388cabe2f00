/*
 * Lists the GS V cut modes with their number and whether a feed byte follows; fromValue matches a
 * number exactly by scanning all six constants.
 */
package com.cm55.escpos;

/**
 * GS V の用紙カットのモード。65,66は送り量のバイトが続き，その分紙送りしてからカットする
 */
public enum PaperCutMode {
  FULL_CUT_0(0, false),
  PARTIAL_CUT_1(1, false),
  FULL_CUT_48(48, false),
  PARTIAL_CUT_49(49, false),
  FEED_FULL_CUT_65(65, true),
  FEED_PARTIAL_CUT_66(66, true);

  public final int value;
  /** 送り量のバイトが続くか */
  public final boolean hasFeed;

  private PaperCutMode(int value, boolean hasFeed) {
    this.value = value;
    this.hasFeed = hasFeed;
  }

  /** 知らない値はnull */
  public static PaperCutMode fromValue(int value) {
    for (PaperCutMode m : values()) if (m.value == value) return m;
    return null;
  }
}
