/*
 * Pairs an item with a describing text, an optional name and an optional margin.
 */
package com.cm55.ui;

/**
 * 文字が割り当てられたItem2
 * <p>
 * そのItem2が果たす意味を表す追加の文字を持つ。
 * </p>
 *
 */
public class TextItem extends NamedValue {

  public String text;

  public Item2 item;

  public Size margin;

  public TextItem(String text, Item2 item) {
    // Leaves both the name and the margin null.
    this(null, text, item, null);
  }
  
  public TextItem(String varname, String text, Item2 item) {
    this(varname, text, item, null);
  }  
  /**
   * All other constructors delegate here. Null values pass through unchecked.
   */
  public TextItem(String varname, String text, Item2 item, Size margin) {
    super(varname);
    this.text = text;
    this.item = item;
    this.margin = margin;
  }
}
