/*
 * A named value that carries the name of the method to run.
 */
package com.cm55.ui;

public class MethodItem extends NamedValue {
  /** 実行されるメソッド */
  public String method;
  public MethodItem(String name, String method) {
    super(name);
    this.method = method;
  }
  
}
