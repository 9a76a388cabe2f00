/*
 * Width and height pair with public writable fields. ZERO and DEFAULT (5 by 5) are shared
 * instances, so writes to their fields reach every holder.
 */
package com.cm55.ui2;

public class Margin {
  
  public int width;
  public int height;
  
  public Margin(int width, int height) {
    this.width = width;
    this.height = height;
  }
  
  public static final Margin ZERO = new Margin(0,0);
  public static final Margin DEFAULT = new Margin(5, 5);
  
  public String toString() {
    return "NMargin(" + width + "," + height + ")";
  }

}
