/*
 * Wraps a line-wrapping JTextArea in a JScrollPane; the scroll pane is the component handed to
 * layouts, while text and editability go to the inner area.
 */
package com.cm55.swing;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.cm55.ui2.EditableText;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class TextAreaItem extends ComponentItem<JScrollPane> implements EditableText  {
  
  private static final Logger log = LogFactory2.getLogger(TextAreaItem.class);
  
  private JTextArea textArea;
  
  public TextAreaItem() {
    
    // Preferred size is always 40 by 40 whatever the text, so long text does not make the
    // surrounding layout grow.
    textArea = new JTextArea() {
      @Override
      public Dimension getPreferredSize() {
        return new Dimension(40, 40);
      }
    };
    textArea.setLineWrap(true);
    
    component = new JScrollPane(textArea);
  }
  
  public boolean getEditable() {
    return textArea.isEditable();
  }

  public EditableText setEditable(boolean v) {
    textArea.setEditable(v);
    return this;
  }

  public EditableText setText(String s) {
    textArea.setText(s);
    return this;
  }

  public String getText() {
    return textArea.getText();
  }

  @Override
  public JScrollPane realize() {
    if (log.isTraceEnabled()) log.trace("realize");
    return component;
  }


}
