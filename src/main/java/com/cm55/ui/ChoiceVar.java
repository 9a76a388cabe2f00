/*
 * Named item holding an array of choice texts and a method name string.
 */
package com.cm55.ui;

public class ChoiceVar extends NamedValue {
  
  public String[] texts;
  
  public String method;
  
  public ChoiceVar(String name, String[] texts, String method) {
    super(name);
    this.texts = texts;
    this.method = method;
  }

}
