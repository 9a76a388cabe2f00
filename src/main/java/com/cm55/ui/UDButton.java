/*
 * Holds a named button's label and, depending on which constructor is used, either a method name
 * or a listener object to use when it is selected.
 */
package com.cm55.ui;

/**
 * 定義ボタン
 */
public class UDButton extends NamedValue {

  /** ボタン名称表示 */
  public String text;

  /** ボタン選択時に呼ぶメソッド名称 */
  public String method;

  /** ボタン選択時に呼ぶリスナ */
  public Object listener;

  /** コンストラクタ */
  public UDButton(String varname, String text, String method) {
    super(varname);
    this.text = text;
    this.method = method;
  }

  /** コンストラクタ */
  public UDButton(String varname, String text, Object listener) {
    super(varname);
    this.text = text;
    // Here method stays null, as listener does in the other constructor.
    this.listener = listener;
  }

  @Override
  public String toString() {
    return "UDButton:" + text;
  }

}
