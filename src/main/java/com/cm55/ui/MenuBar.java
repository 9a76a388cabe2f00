/*
 * Marks a menu description as a top-level bar, which Binder installs on a shell.
 */
package com.cm55.ui;

public class MenuBar extends UDChoice {

  public MenuBar(String name, NamedTextAction[] items) {
    super(name, items);
  }

}
