/*
 * A plain NamedValue with an optional name and no other state.
 */
package com.cm55.ui;

public class NamedItem extends NamedValue {
  public NamedItem() {}
  public NamedItem(String name) {super(name);}
}
