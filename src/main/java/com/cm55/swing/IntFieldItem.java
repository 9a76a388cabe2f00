/*
 * Text field that accepts only insertions that parse as an int, and reads its text back as an int,
 * giving 0 when it can't.
 */
package com.cm55.swing;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import com.cm55.ui2.Spinner2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 整数値入力フィールド
 */
class IntFieldItem extends ComponentItem<JTextField> implements Spinner2 {

  private static final Logger log = LogFactory2.getLogger(IntFieldItem.class);
  
  /**
   * コンストラクタ。
   */
  IntFieldItem() {
    if (log.isTraceEnabled()) log.trace("NIntFieldImpl()");
    component = new JTextField() {
      @Override
      protected Document createDefaultModel() {
        return new IntDocument();
      }
    };
  }
 
  private class IntDocument extends PlainDocument {
    @Override
    public void insertString(int offs, String s, AttributeSet as) throws BadLocationException { 
      if (s == null) return;
      try {
        Integer.parseInt(s);
        super.insertString(offs, s, as);
      } catch(Exception v) {}
    }    
  }
  
  public Spinner2 setValue(int value) {
    if (log.isTraceEnabled()) log.trace("setValue " + value);
    component.setText("" + value);
    return this;
  }

  public int getValue() {
    String s = component.getText();
    // The whole text can still fail to parse, e.g. digits typed one by one past Integer.MAX_VALUE,
    // so empty and failing text both give 0.
    if (s.length() == 0) return 0;
    try {
      return Integer.parseInt(s);
    } catch (Exception ex) {
      /** 何があっても0。 */
      return 0;
    }
  }

  @Override
  public JTextField realize() {
    return component;
  }
}
