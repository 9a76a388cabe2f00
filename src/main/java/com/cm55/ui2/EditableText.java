/*
 * Control holding text that can be read, replaced and made editable.
 */
package com.cm55.ui2;

public interface EditableText extends Control2 {
  
  EditableText setEditable(boolean yes);
  
  boolean getEditable();
  
  EditableText setText(String text);
  
  String getText();
  
}
