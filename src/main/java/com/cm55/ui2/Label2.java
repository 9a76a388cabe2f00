package com.cm55.ui2;

/**
 * Label2.
 *
 */
public interface Label2 extends Control2 {
  
  /**
   * テキストを設定する。
   */
  Label2 setText(String text);
  
  /**
   * 横の配置
   */
  Label2 setAlignment(int alignment);
  
}
