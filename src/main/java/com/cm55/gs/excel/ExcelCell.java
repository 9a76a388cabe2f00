/*
 * Holds one cell value of any type. The setters return the cell for chaining, and getText and
 * toString show null as an empty string.
 */
package com.cm55.gs.excel;

/**
 * 表のセル一つ。値はそのまま（数値なら数値として）保持し、表示にはtoString()を使う。
 */
public class ExcelCell {

  private Object value;

  public ExcelCell setValue(Object value) {
    this.value = value;
    return this;
  }

  public ExcelCell setText(String text) {
    this.value = text;
    return this;
  }

  public Object getValue() {
    return value;
  }

  /** 表示文字列。nullなら空文字列 */
  public String getText() {
    return value == null? "":value.toString();
  }

  @Override public String toString() {
    return getText();
  }
}
