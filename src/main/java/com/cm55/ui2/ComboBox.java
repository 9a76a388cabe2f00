package com.cm55.ui2;

/**
 * コンボボックスである。
 *
 */
public interface ComboBox extends Control2 {
  /**
   * 編集可能とする。
   */
  ComboBox setEditable(boolean editable);
  
  /**
   * Returns the index of the selected item.
   */
  int getSelectionIndex();
  
  void select(int which);
}
