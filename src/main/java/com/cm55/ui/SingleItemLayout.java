/*
 * An item wrapper whose layout holds exactly one child item.
 */
package com.cm55.ui;

/**
 * 単一アイテムレイアウト。
 * <p>
 * 単一コントロールを持つレイアウト。
 */
public class SingleItemLayout extends BaseItem {
  
  /** レイアウトされる、単一のアイテム */
  public Item2 item;

  public SingleItemLayout(Spacing spacing, Item2 item) {
    this.item = item;
  }
  
  public SingleItemLayout(Item2 item) {
    this.item = item;
  }
}
