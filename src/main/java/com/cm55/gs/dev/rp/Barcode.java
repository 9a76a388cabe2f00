/*
 * Pairs each of the three barcode kinds with a scale from 0 to 3, giving small, medium, big and
 * huge variants.
 */
package com.cm55.gs.dev.rp;

/**
 * バーコードの種類を示す。
 * 
 * 
 */
public enum Barcode {
  SMALL_JAN13(BarcodeKind.JAN13,0), MEDIUM_JAN13(BarcodeKind.JAN13, 1), BIG_JAN13(BarcodeKind.JAN13, 2), HUGE_JAN13(BarcodeKind.JAN13,3),
  SMALL_JAN8(BarcodeKind.JAN8,0), MEDIUM_JAN8(BarcodeKind.JAN8, 1), BIG_JAN8(BarcodeKind.JAN8, 2), HUGE_JAN8(BarcodeKind.JAN8,3),
  SMALL_UPC_A(BarcodeKind.UPC_A,0), MEDIUM_UPC_A(BarcodeKind.UPC_A, 1), BIG_UPC_A(BarcodeKind.UPC_A, 2), HUGE_UPC_A(BarcodeKind.UPC_A,3),
  ;
  public final BarcodeKind kind;
  public final int scale;

  private Barcode(BarcodeKind kind, int scale) {
    this.kind = kind;
    this.scale = scale;
  }
}
