package com.cm55.ui2;

/**
 * ButtonIntrf.
 *
 */
public interface Button2 extends Control2 {
  
  /**
   * Returns this, so calls can be chained.
   */
  Button2 setDefault();
  
  Button2 setLabel(String caption);
  
  Button2 setStyle(int style);
  
  int getStyle();
  
}
