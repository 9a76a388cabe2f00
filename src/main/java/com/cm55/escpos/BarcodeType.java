/*
 * Lists the GS k barcode systems with the number sent to the printer and whether that system's
 * data is preceded by its length; fromValue maps a received number back to its constant by
 * scanning all constants in order.
 */
package com.cm55.escpos;

/**
 * GS k のバーコードシステム。
 * 0から6はNULで終わるデータ（機能A），65から73はデータ長を前に置くデータ（機能B）。
 */
public enum BarcodeType {
  A_UPC_A(0, false),
  A_UPC_E(1, false),
  A_JAN13(2, false),
  A_JAN8(3, false),
  A_CODE39(4, false),
  A_ITF(5, false),
  A_CODABAR(6, false),
  B_UPC_A(65, true),
  B_UPC_E(66, true),
  B_JAN13(67, true),
  B_JAN8(68, true),
  B_CODE39(69, true),
  B_ITF(70, true),
  B_CODABAR(71, true),
  B_CODE93(72, true),
  B_CODE128(73, true);

  public final int value;
  /** データの前にデータ長を置くか */
  public final boolean lengthPrefixed;

  private BarcodeType(int value, boolean lengthPrefixed) {
    this.value = value;
    this.lengthPrefixed = lengthPrefixed;
  }

  /** 知らない値はnull */
  public static BarcodeType fromValue(int value) {
    for (BarcodeType t : values()) if (t.value == value) return t;
    return null;
  }
}
