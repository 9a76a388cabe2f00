/*
 * Sets fieldFlags to 42; any text longer than zero characters, spaces included, counts as valid.
 */
package com.cm55.gs.swt.input;

/**
 * テキストが何もない場合にエラーとなるテキストフィールド。
 */
public class RequiredTextField extends com.cm55.ui.TextInput {

  public RequiredTextField() {
    fieldFlags = 42;
  }

  @Override
  public boolean isValid() {
    return getText().length() > 0;
  }

}
