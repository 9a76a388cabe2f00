/*
 * Lists the three symbologies that Barcode combines with a scale.
 */
package com.cm55.gs.dev.rp;

/**
 * バーコードの種類。
 * 
 * <p>バーコードはスケール（大中小）と種類とがあるが、それらを組み合わせた印刷リソース種別を要求することとしたので
 * そのための列挙型を用意した。
 * 
 *
 */
public enum BarcodeKind {
  JAN13,
  JAN8,
  UPC_A;
}
