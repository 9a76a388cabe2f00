/*
 * The base for items that carry an optional Spacing, which is null when absent.
 */
package com.cm55.ui;

/**
 * 指定されたInsets内にItem2の表示をする。
 */
public abstract class SpacedItem extends BaseItem {

  public Spacing spacing;

  protected SpacedItem(Spacing spacing) {
    this.spacing = spacing;
  }

}
