/*
 * Label item whose name and text go unchanged to LabelItem; the nested subclass adds only a
 * distinct type.
 */
package com.cm55.ui;

/**
 * ラベル。
 */
public class NamedLabel extends LabelItem {
  
  public NamedLabel(String name, String text) {
    super(name, text);
  }

  public static class DefaultNamedLabel extends NamedLabel {
    public DefaultNamedLabel(String name, String text) {
      super(name, text);
    }
  }
  
}
