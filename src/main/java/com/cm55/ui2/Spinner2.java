/*
 * Control holding an integer value that can be set, with chaining, and read.
 */
package com.cm55.ui2;

public interface Spinner2 extends Control2 {
  
  Spinner2 setValue(int value);
  
  int getValue();

}
