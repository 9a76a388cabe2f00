package com.cm55.ui2;

/**
 * NTextField.
 *
 */
public interface TextField extends Control2 {
  
  /**
   * プレースホルダーを設定する。
   */
  TextField setMessage(String message);
  
  /**
   * 最大長
   */
  TextField setLimit(int limit);
  
}
