/*
 * Another UDButton subtype that only forwards name, text and method.
 */
package com.cm55.ui;

public class CommandItem extends UDButton {

  public CommandItem(String name, String text, String method) {
    super(name, text, method);
  }

}
