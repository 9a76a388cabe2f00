/*
 * Control with a boolean selection that can be set and read.
 */
package com.cm55.ui2;

/**
 * Checkbox.
 *
 */
public interface CheckBox extends Control2 {
  
  void setSelection(boolean on);
  
  boolean getSelection();
  
}
