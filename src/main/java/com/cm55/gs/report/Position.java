/*
 * The five layout positions, each tied to a lowercase keyword; forKeyword maps a keyword back to
 * its constant and gives null for any keyword not in the map.
 */
package com.cm55.gs.report;

import java.util.HashMap;
import java.util.Map;

public enum Position {
  TOP("top"), LEFT("left"), CENTER("center"), RIGHT("right"), BOTTOM("bottom");

  public final String name;
  
  private static Map<String, Position> byName = new HashMap<String, Position>();

  static {
    for (Position align : Position.values()) {
      byName.put(align.name, align);
    }
  }

  Position(String name) {
    this.name = name;
  }

  public static Position forKeyword(String name) {
    return byName.get(name);
  }

  @Override
  public String toString() {
    // Returns the keyword, so a message reads "top already exists".
    return name;
  }
}
