/*
 * Adds nothing to UDButton; it passes name, text and method straight through.
 */
package com.cm55.ui;

public class CommandButton extends UDButton {

  public CommandButton(String name, String text, String method) {
    super(name, text, method);
  }

}
