/*
 * Abstract holder of three public strings (name, text and method) set by the constructor.
 */
package com.cm55.ui;

public abstract class NamedTextAction {

  public String name, text, method;
  
  public NamedTextAction(String name, String text, String method) {
    this.name = name;
    this.text = text;
    this.method = method;
  }
  
  
}
