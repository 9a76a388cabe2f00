/*
 * Axis codes and a fixed set of preset pairs for placing an item. The private constructor means
 * the only instances are the twelve static presets. Their fields are public and not final, so
 * changing a preset changes it for every holder.
 */
package com.cm55.ui;

public class Alignment {

  public static final int CENTER = 0;
  public static final int LEFT = 1;
  public static final int RIGHT = 2;
  /**
   * TOP and LEFT share 1, and BOTTOM and RIGHT share 2, so the value means the near or far edge
   * depending on which axis reads it.
   */
  public static final int TOP = 1;
  public static final int BOTTOM = 2;
  public static final int FILL = 3;
  
  public int horizontal;
  public int vertical;
  
  /**
   * Arguments go vertical first, matching preset names such as TOP_LEFT (vertical TOP, horizontal
   * LEFT).
   */
  private Alignment(int vertical, int horizontal) {
    this.vertical = vertical;
    this.horizontal = horizontal;
  }
  
  public static final Alignment CENTER_CENTER = new Alignment(CENTER, CENTER);
  public static final Alignment CENTER_FILL = new Alignment(CENTER, FILL);
  public static final Alignment CENTER_LEFT = new Alignment(CENTER, LEFT);
  public static final Alignment CENTER_RIGHT = new Alignment(CENTER, RIGHT);
  public static final Alignment TOP_CENTER = new Alignment(TOP, CENTER);
  public static final Alignment TOP_FILL = new Alignment(TOP, FILL);
  public static final Alignment BOTTOM_CENTER = new Alignment(BOTTOM, CENTER);
  public static final Alignment BOTTOM_FILL = new Alignment(BOTTOM, FILL);
  public static final Alignment BOTTOM_LEFT = new Alignment(BOTTOM, LEFT);
  public static final Alignment BOTTOM_RIGHT = new Alignment(BOTTOM, RIGHT);  
  public static final Alignment TOP_LEFT = new Alignment(TOP, LEFT);
  public static final Alignment FILL_CENTER = new Alignment(FILL, CENTER);

}
