/*
 * Control whose choice is selected and read by integer index.
 */
package com.cm55.ui2;

/**
 * ラジオボタンのグループである。
 *
 */
public interface RadioButtonGroup extends Control2 {
  /**
   * 編集可能とする。
   */
  RadioButtonGroup setEditable(boolean editable);
  
  int getSelectionIndex();
  
  void select(int which);
}
