/*
 * Base for paintable label elements holding a position and size, with a do-nothing NONE instance
 * and a CompositeDrawer that groups children. The composite grows its bounds to the union of every
 * added child and paints each child in turn.
 */
package com.cm55.gs.db.label;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 描画オブジェクト
 */
public abstract class Drawer {

  private static final Logger LOG = LogFactory2.getLogger(Drawer.class);
  
  /** 左端位置 */
  protected int x;

  /** 上端位置 */
  protected int y;
  
  /** 幅 */
  protected int width;
  
  /** 高さ */
  protected int height;
  
  /** 左端位置 */
  public int getX() { return x; }

  /** 上端位置 */
  public int getY() { return y; }
  
  /** 幅 */
  public int getWidth() { return width; }
  
  /** 高さ */
  public int getHeight() { return height; }
  
  /**
   * Shifts the position by the deltas; width and height stay unchanged.
   */
  public void move(int dx, int dy) {
    x += dx;
    y += dy;
  }
  
  public Drawer() {
  }
  
  public Drawer(int x_, int y_) {
    x = x_;
    y = y_;
  }
  public Drawer(int x_, int y_, int w, int h) {
    this(x_, y_);
    
    width = w;
    height = h;
  }
  
  public abstract void paint(int offsetX, int offsetY, int copies);
  
  public String toString() {
    return "Drawer "+x+", "+y+", "+width+", "+height;
  }
  
  public static final Drawer NONE = new Drawer() {
    public void paint(int offsetX, int offsetY, int copies) {
    }
  };
  
  public static class CompositeDrawer extends Drawer {
    
    private List<Drawer> children = new ArrayList<Drawer>();
    
    public void add(Drawer drawer) {
      if (LOG.isTraceEnabled()) LOG.trace("add "+drawer);
      // The first child sets the bounds outright; later children widen them to the union
      // rectangle.
      if (children.size() == 0) {
        x = drawer.x;
        y = drawer.y;
        width = drawer.width;
        height = drawer.height;
      } else {
        // Right and bottom edges are computed before x and y change, since both depend on the old
        // values. Example: bounds (10,10,20,20) plus child (0,5,5,5) give right 30 and bottom 30,
        // then x 0, y 5, width 30, height 25.
        int right = Math.max(x+width, drawer.x+drawer.width);
        int bottom = Math.max(y+height, drawer.y+drawer.height);
        x = Math.min(x, drawer.x);
        y = Math.min(y, drawer.y);
        width = right-x;
        height = bottom-y;
      }
      children.add(drawer);
      if (LOG.isTraceEnabled()) LOG.trace(" ... "+this);
    }
    
    public void paint(int offsetX, int offsetY, int copies) {
      for (Drawer child: children) {
        // Each child is painted with the same offsets and a copies count of 1.
        child.paint(offsetX, offsetY, 1);
      }
    }
  }
}
