package com.cm55.gs.db.label;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * A composite drawer's box covers all its children.
 */
public class DrawerTest {

  private static Drawer box(int x, int y, int w, int h) {
    return new Drawer(x, y, w, h) {
      public void paint(int offsetX, int offsetY, int copies) {
      }
    };
  }

  /** A second child left of and above the first widens the box to cover both */
  @Test
  void childAddedLeftAndAbove() {
    Drawer.CompositeDrawer composite = new Drawer.CompositeDrawer();
    composite.add(box(100, 50, 20, 10));
    composite.add(box(10, 5, 20, 10));
    assertEquals("Drawer 10, 5, 110, 55", composite.toString());
  }
}
