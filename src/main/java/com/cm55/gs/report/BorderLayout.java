/*
 * Places each child box of a border layout into one of five slots, chosen by the child's position
 * keyword, and exposes each slot through its own getter. check() must run before the getters,
 * because it is the only code that fills the slots.
 */
package com.cm55.gs.report;

import com.cm55.third.tree.Node;
import com.cm55.third.tree.Tag;
import com.cm55.util.Logger;
import com.cm55.util.LogFactory2;
import com.cm55.util.TypeMarker;

@TypeMarker
@Tag(
    tagName="borderLayout"
)
public class BorderLayout extends Container {
  private static final Logger log = LogFactory2.getLogger(BorderLayout.class);
  
  public BorderLayout() {
    if (log.isTraceEnabled()) log.trace("BorderLayout");
  }

  /**
   * One slot per Position constant, indexed by ordinal; a slot stays null when no child names that
   * position.
   */
  private Box[] cells = new Box[Position.values().length];  
  public void check() {
    if (log.isTraceEnabled()) log.trace("check");
    for (Node child:children) {
      Box box = (Box)child;
      Position align = Position.forKeyword(box.getPosition());
      if (align==null) throw new LayoutException("No position specified");
      if (cells[align.ordinal()]!=null) throw new LayoutException(align + " already exists");
      cells[align.ordinal()] = box;
    }
  }

  public Box getTop() {return cells[Position.TOP.ordinal()];}
  public Box getLeft() {return cells[Position.LEFT.ordinal()];}
  public Box getCenter() {return cells[Position.CENTER.ordinal()];}
  public Box getRight() {return cells[Position.RIGHT.ordinal()];}
  public Box getBottom() {return cells[Position.BOTTOM.ordinal()];}
  
}
