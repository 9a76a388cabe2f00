/*
 * Holds one process-wide boolean in a static field with static accessors.
 */
package com.cm55.gs.swt.panels;

public class GlobalFlag {

  static boolean value;
  
  public static boolean getValue() {
    return value;
  }
  
  public static void setValue(boolean value) {
    GlobalFlag.value = value;
  }

}
