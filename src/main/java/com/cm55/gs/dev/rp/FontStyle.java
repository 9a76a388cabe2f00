/*
 * Names the four text styles that PrinterDevice subclasses map to font definitions.
 */
package com.cm55.gs.dev.rp;

public enum FontStyle {
  NORMAL,
  WIDE,
  TALL,
  BIG
  ;
}
