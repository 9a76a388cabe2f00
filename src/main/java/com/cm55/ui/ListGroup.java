/*
 * A named group whose child items are laid out as a list.
 */
package com.cm55.ui;

/**
 * リストグループ。
 * <p>
 * 子アイテムがリストになるようなグループ。
 */
public class ListGroup extends NamedValue {

  /** リストに対応するアイテム */
  public Item2[] items;

  public ListGroup(String varname, Item2[] items) {
    super(varname);
    this.items = items;
  }

}
