package com.cm55.ui;

/**
 * Pairs an item with the controller object it belongs to.
 */
public class ControllerItem extends Item2 {
  
  public Object controller;
  public Item2 item;
  
  public ControllerItem(Object controller, Item2 item) {
    this.controller = controller;
    this.item = item;
  }
}
