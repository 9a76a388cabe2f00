/*
 * Widget whose caption text is set by a call that returns the widget itself.
 */
package com.cm55.ui2;

/**
 * NCaption.
 *
 */
public interface Caption extends Widget2 {
  
  Caption setCaption(String text);

}
