/*
 * Their ordinals index PrinterModel's font width and height arrays, so the constant order matters.
 */
package com.cm55.escpos;

/**
 * 印字に使う文字フォントの種類
 */
public enum FontType {
  FONT_A_0,
  FONT_B_1;
}
