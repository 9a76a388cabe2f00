/*
 * Definition of a label: a variable name plus either a text or an image. The constructor used
 * decides which of the public fields `text` and `image` is set, and the other stays null.
 */
package com.cm55.ui;

import org.eclipse.swt.graphics.Image;

/**
 * ラベルコンポーネント定義
 */
public class LabelItem extends NamedValue {

  public LabelItem(String varname) {
    super(varname);
  }
  
  public LabelItem(String varname, String text) {
    super(varname);
    this.text = text;
  }

  public LabelItem(String varname, Image image) {
    super(varname);
    this.image = image;
  }

  /**
   * Same as the name-and-text constructor, only under its own type.
   */
  public static class TextLabelDefinition extends LabelItem {
    public TextLabelDefinition(String varname, String text) {
      super(varname, text);
    }
  }
  
  public String text;
  public Image image;

}
