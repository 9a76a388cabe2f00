/*
 * A named text action, such as a button, bound to a method name.
 */
package com.cm55.ui;

/**
 * 文字による実行アイテム。
 * <p>
 * ボタンなどで表示される。名前があるので、それに対するイベントが対応する。
 * </p>
 *
 */
public class TextAction2 extends NamedTextAction {

  public TextAction2(String varname, String text, String method) {
    super(varname, text, method);
  }
}
