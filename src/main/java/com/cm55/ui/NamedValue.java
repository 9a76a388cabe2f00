/*
 * Item with a public name and an arbitrary data object attached via withData.
 */
package com.cm55.ui;

/**
 * 名前と付随するデータを持つ項目。
 */
public abstract class NamedValue extends Item2 {
  
  public String name;
  
  public Object data;
  
  protected NamedValue() {};
  
  public NamedValue(String name) {
    this.name = name;
  }
  
  /**
   * Sets data and returns this with an unchecked cast to the caller's type, for chaining.
   */
  public <T> T withData(Object data) {
    this.data = data;
    return (T)this;
  }

}
