/*
 * Component that accepts a Margin and a Spacing value.
 */
package com.cm55.ui2;

/**
 * マージン、スペーシングを設定できるようにする。
 *
 */
public interface Spaced extends Component2 {

  void setMargin(Margin margin);
  
  void setSpacing(Spacing spacing);
  
}
