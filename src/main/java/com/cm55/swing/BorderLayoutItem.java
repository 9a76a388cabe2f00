/*
 * Lays out up to five child items in the north, west, center, east and south regions of a
 * BorderLayout panel, with the gaps taken from spacing. Null children are allowed and leave their
 * region empty.
 */
package com.cm55.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import com.cm55.ui2.Margin;
import com.cm55.ui2.Section;
import com.cm55.ui2.Spacing;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * BorderLayoutを利用して、UIをレイアウトする。
 */
class BorderLayoutItem extends SpacedItem implements Section {

  private static final Logger log = LogFactory2.getLogger(BorderLayoutItem.class);
  
  private Item[] items;
  
  /**
   * Parallel to items: top goes to NORTH, left to WEST, center to CENTER, right to EAST, bottom to
   * SOUTH, so the constructor's argument order must match this order.
   */
  private String[] positionNames = {
    BorderLayout.NORTH, BorderLayout.WEST, BorderLayout.CENTER, BorderLayout.EAST, BorderLayout.SOUTH
  };
  
  BorderLayoutItem(Spacing spacing, Margin margin, Item top, Item left, Item center, Item right, Item bottom) {
    this.spacing = spacing;
    this.margin = margin;
    items =  new Item[] {top, left, center, right, bottom};
    for (Item item: items) if (item != null) item.setParent(this);
  }

  @Override
  public Component realize() {
    Container container = new Panel();
    BorderLayout layout = new BorderLayout();
    layout.setHgap(spacing.hSpacing);
    layout.setVgap(spacing.vSpacing);
    container.setLayout(layout);
    for (int i = 0; i < items.length; ++i) {
      if (items[i] == null) continue;
      container.add(positionNames[i], items[i].realize());
    }
    return container;
  }

}
