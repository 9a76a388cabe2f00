/*
 * An Item2 that carries an arbitrary controller object together with a wrapped child item.
 */
package com.cm55.ui;

public class ControllerItem<T> extends Item2 {
  
  public T controller;
  public Item2 item;
  
  public ControllerItem(T controller, Item2 item) {
    this.controller = controller;
    this.item = item;
  }
}
