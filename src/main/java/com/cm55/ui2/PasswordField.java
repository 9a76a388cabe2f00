/*
 * Control whose password is set as a String but read back as a char array.
 */
package com.cm55.ui2;

/** パスワード入力のためのインターフェース。
 */
public interface PasswordField extends Control2 {
  
  PasswordField setPassword(String word);
  
  char[] getPassword();
  
}
