/*
 * Control that is a button whose displayed text can be set.
 */
package com.cm55.ui2;

public interface Button2 extends Control2 {
  
  void setText(String text);
  
}
