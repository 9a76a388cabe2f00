/*
 * Stacks items in one GridLayout column, top to bottom in array order, with the gaps taken from
 * spacing; a new panel is built on each realize.
 */
package com.cm55.swing;

import java.awt.Component;
import java.awt.GridLayout;

import com.cm55.ui2.Margin;
import com.cm55.ui2.Spacing;
import com.cm55.ui2.Column;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * コンテナに縦一列に並べるレイアウト。
 */
class VerticalLayout extends SpacedItem implements Column {
  
  private static final Logger log = LogFactory2.getLogger(VerticalLayout.class);

  /** 縦Itemのすべてが縦に並ぶ。 */
  private Item<?>[] items;

  /**
   * コンストラクタ。
   * @param spacing スペース
   * @param margin マージン
   * @param items 縦一列に並ぶWidget
   */
  public VerticalLayout(final Spacing spacing, final Margin margin, Item<?>...items) {
    if (log.isTraceEnabled()) log.trace("NVerLayoutImpl " + spacing + ", " + margin + ", " + items.length);
    this.spacing = spacing;
    this.margin = margin;
    this.items = items;
    for (Item<?> item: items) if (item != null) item.setParent(this);
  }

  @Override
  public Component realize() {
    if (log.isTraceEnabled()) log.trace("realize parent:" + spacing + ", " + margin);
    
    Panel parentContainer = new Panel();
    // GridLayout gives each row the same height, so every item gets the tallest item's height; the
    // horizontal gap has no effect with one column.
    GridLayout layout = new GridLayout(items.length, 1, spacing.hSpacing, spacing.vSpacing);
    
    parentContainer.setLayout(layout);
    
    for (Item<?> item: items) parentContainer.add(item.realize());
    
    return parentContainer;
  }
  
}
