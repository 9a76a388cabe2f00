/*
 * Concrete NamedTextAction that only passes name, text and method to it.
 */
package com.cm55.ui;

/**
 * アクションのための構成情報 
 */
public class TextAction extends NamedTextAction {

  public TextAction(String name, String text, String method) {
    super(name, text, method);
  }

}
