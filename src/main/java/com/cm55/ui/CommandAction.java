/*
 * A UDButton subtype that forwards name, text and method unchanged.
 */
package com.cm55.ui;

public class CommandAction extends UDButton {

  public CommandAction(String name, String text, String method) {
    super(name, text, method);
  }

}
