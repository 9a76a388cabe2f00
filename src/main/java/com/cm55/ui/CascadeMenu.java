/*
 * A menu entry that holds no method and carries an array of sub-entries for its cascade.
 */
package com.cm55.ui;

/**
 * カスケードメニュー
 */
public class CascadeMenu extends NamedTextAction {

  /**
   * Public and unchecked, so null or an empty array is passed through unchanged.
   */
  public NamedTextAction[] cascadeItems;

  public CascadeMenu(String varname, String text, NamedTextAction[] cascadeItems) {
    super(varname, text, null);
    this.cascadeItems = cascadeItems;
  }

}
