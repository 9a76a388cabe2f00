/*
 * Puts a child item in a panel with an etched titled border outside and an empty margin border
 * inside, and lets the title change after the panel is built.
 */
package com.cm55.swing;

import java.awt.BorderLayout;

import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import com.cm55.ui2.Caption;
import com.cm55.ui2.Margin;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

class TitledItem extends MarginItem<Panel> implements Caption {
  
  @SuppressWarnings("unused")
  private static final Logger log = LogFactory2.getLogger(TitledItem.class);
  
  /**
   * Set only by realize; setCaption uses it being non-null to tell whether a built panel exists to
   * update.
   */
  private TitledBorder border;

  private String text;
  
  private Item item;
  
  TitledItem(Margin margin, String text, Item item) {
    this.margin = margin;
    this.text = text;
    this.item = item;
    item.setParent(this);
  }
  
  @Override
  public Panel realize() {
    EtchedBorder etchedBorder = new EtchedBorder(EtchedBorder.LOWERED);
    border = new TitledBorder(etchedBorder, this.text, TitledBorder.LEFT, TitledBorder.TOP);    
    
    EmptyBorder emptyBorder = new EmptyBorder(margin.height, margin.width, margin.height, margin.width);
    
    component = new Panel();
    component.setBorder(new CompoundBorder(border, emptyBorder));    
    component.setLayout(new BorderLayout());
    // The child fills the panel's center region.
    component.add("Center", item.realize());

    return component;
  }

  @Override
  public Caption setCaption(String text) {
    this.text = text;
    // Before realize only the text is stored for realize to use; afterwards the border title
    // changes in place and a repaint shows it.
    if (border != null) {
      border.setTitle(text);
      component.repaint();
    }
    return this;
  }
}
