package com.cm55.swt;

import com.cm55.ui2.LogArea;
import com.cm55.ui2.ControlHolder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A multi-line wrapping Text widget that is exposed as a LogArea.
 */
public class LogText extends ControlWrapper<Text> implements LogArea {

  @Override
  public Text createControl(Composite parent, boolean layouting) {
    // Checked only when assertions are enabled; otherwise a false value passes silently.
    assert layouting;
    int style = SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER;
    control = new Text(parent, style);
    control.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Any selection in the text posts a ControlHolder wrapping this widget.
        post(new ControlHolder(LogText.this));
      }
    });
    return control;
  }
  
  @Override
  public Text getControl() { return super.getControl(); }
  
  @Override
  public LogArea clear() { 
    // Returns this for chaining, like the other LogArea setters.
    return this;
  }
  

  /**
   * The line is ignored, and this method has no effect on the widget.
   */
  @Override
  public LogArea appendLine(String line) {
    return this;
  }

  /**
   * Starts at 0 until setMaxLines() is called.
   */
  private int limit;
  
  /**
   * The value is only stored, to be returned by getMaxLines(); it is not applied to the widget.
   */
  @Override
  public LogArea setMaxLines(int limit) {
    this.limit = limit;
    return this;
  }

  @Override
  public int getMaxLines() { return limit; }
  
}
