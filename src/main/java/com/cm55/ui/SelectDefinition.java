/*
 * Definition of a selection control: a variable name, option texts, a method name and, optionally,
 * images given alongside the texts. The constructor without images leaves `images` null.
 */
package com.cm55.ui;

/**
 * 選択コンポーネント定義
 */
public class SelectDefinition extends NamedValue {

  public String[] texts;
  public String method;
  public Object[] images;
  
  public SelectDefinition(String varname, String[] texts, String method) {
    super(varname);
    this.texts = texts;
    this.method = method;
  }

  public SelectDefinition(String varname, Object[] images, String[] texts, String method) {
    super(varname);
    this.texts = texts;
    this.method = method;
    this.images = images; 
  }

}
