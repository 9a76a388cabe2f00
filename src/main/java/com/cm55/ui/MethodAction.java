/*
 * A named text action bound to a method name.
 */
package com.cm55.ui;

/**
 * メソッド実行されるアイテム
 */
public class MethodAction extends NamedTextAction {

  public MethodAction(String varname, String text, String method) {
    super(varname, text, method);
  }

}
