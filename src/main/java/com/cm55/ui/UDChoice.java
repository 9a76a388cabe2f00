/*
 * Abstract holder pairing a choice's name with its array of named text actions.
 */
package com.cm55.ui;

public abstract class UDChoice {
  
  public String name;

  public UDChoice(String name, NamedTextAction[] items) {
    this.name = name;
    this.items = items;
  }
  
  public NamedTextAction[] items;

}
