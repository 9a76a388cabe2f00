package com.cm55.ui;

/**
 * ラジオボタンのコンポーネント定義
 */
public class RadioItem extends NamedValue {

  public String[] texts;
  public String method;
  public Object[] images;
  public boolean vertical;

  public RadioItem(String varname, String[] texts) {
    // Method is null.
    this(varname, texts, null);
  }
  
  public RadioItem(String varname, String[] texts, String method) {
    super(varname);
    this.texts = texts;
    this.method = method;
  }

  public RadioItem(String varname, String[] texts, String method, boolean vertical) {
    super(varname);
    this.texts = texts;
    this.method = method;
    this.vertical = vertical;
  }

  /**
   * vertical stays false here; makeVertical can set it afterwards.
   */
  public RadioItem(String varname, Object[] images, String[] texts, String method) {
    super(varname);
    this.texts = texts;
    this.method = method;
    this.images = images;
  }
  
  /**
   * Changes this instance and returns it for chaining.
   */
  public RadioItem makeVertical() {
    this.vertical = true;
    return this;
  }

  /**
   * Finishes the definition for a place beside other controls: the choices stand in a column, so
   * they take no more width than their longest label.
   */
  public RadioItem build() {
    return makeVertical();
  }

}
