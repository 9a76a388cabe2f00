/*
 * Stacks child items as cards in a CardLayout panel, one shown at a time. Cards are named by their
 * index as a string, and select records the index and, once realize has built the panel, shows
 * that card.
 */
package com.cm55.swing;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;

import com.cm55.ui2.CardStack;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

class CardLayoutItem extends SpacedItem implements CardStack {

  private static final Logger log = LogFactory2.getLogger(CardLayoutItem.class);
  
  private Item[] items;
  
  private CardLayout cardLayout;
  
  private Container cardContainer;
  
  private int selection;
  
  public CardLayoutItem(Item... items) {
    this.items = items;
    // No null check is made here, so every item must be non-null.
    for (Item item: items) item.setParent(this);
  }
  
  @Override
  public Component realize() {
    if (log.isTraceEnabled()) log.trace("realize parent");

    Container parentContainer = new Panel();
    
    cardContainer = parentContainer;
    cardLayout = new CardLayout();
    parentContainer.setLayout(cardLayout);
    
    for (int i = 0; i < items.length; ++i) {
      if (log.isTraceEnabled()) log.trace("realizing " + items[i].getClass());
      parentContainer.add("" + i, items[i].realize());
    }
    
    // Applies a selection made before realize; with none made, selection is 0 and the first card
    // shows.
    cardLayout.show(parentContainer, ""+ selection);
    return parentContainer;
  }

  @Override
  public void select(int selection) {
    // Before realize only the index is stored. An index with no card makes CardLayout.show do
    // nothing, though getSelection still returns that index.
    if (cardLayout != null) cardLayout.show(cardContainer, "" + selection);
    this.selection = selection;    
  }

  @Override
  public int getSelection() {
    return selection;
  }
  
}
