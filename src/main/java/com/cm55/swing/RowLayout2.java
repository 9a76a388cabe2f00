/*
 * Places items side by side in one GridLayout row, one cell per item, with the gaps taken from
 * spacing.
 */
package com.cm55.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;

import javax.swing.JComponent;

import com.cm55.ui2.Margin;
import com.cm55.ui2.Row;
import com.cm55.ui2.Spacing;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class RowLayout2 extends SpacedItem implements Row {

  private static final Logger log = LogFactory2.getLogger(RowLayout2.class);
    
  protected Item<?>[] items;
  
  /**
   * コンストラクタ。
   * @param spacing スペース
   * @param margin マージン
   * @param items 横一列に並ぶウィジェット
   */
  public RowLayout2(final Spacing spacing, final Margin margin, Item<?>... items) {
    this.spacing = spacing;
    this.margin = margin;
    this.items = items;
    for(Item<?> item: items) if (item != null) item.setParent(this);
  }
  
  @Override
  public Component realize() {
    if (log.isTraceEnabled()) log.trace("realize");
    
    Container parentContainer = new JComponent() {};
    // GridLayout gives every cell the same width, so narrow items are stretched to match the
    // widest; the vertical gap has no effect with one row.
    GridLayout layout = new GridLayout(1, items.length);    
    layout.setHgap(spacing.hSpacing);
    layout.setVgap(spacing.vSpacing);
    parentContainer.setLayout(layout);
    
    // Items are added in array order, which is left to right.
    for (Item<?> item: items) parentContainer.add(item.realize());
    
    return parentContainer;
  }

}
