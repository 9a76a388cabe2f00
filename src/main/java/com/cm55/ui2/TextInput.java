package com.cm55.ui2;

public interface TextInput extends Control2 {
  
  void setText(String text);
  
  String getText();
  
  boolean getEditable();
  
  /**
   * Selects all of the text.
   */
  void selectAll();
}
