/*
 * Spaced component whose items are selected and queried by integer position.
 */
package com.cm55.ui2;

public interface CardStack extends Spaced {
    
  /**
   * 項目を選択する。
   */
  void select(int position);
  
  /**
   * 選択している項目を戻す。
   */
  int getSelection();
}
