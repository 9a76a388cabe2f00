/*
 * Named item with no added state; it only passes its name to NamedValue.
 */
package com.cm55.ui;

/**
 * 名前付き変数情報。
 */
public class NamedVar extends NamedValue {

  public NamedVar(String name) {
    super(name);
  }

}
