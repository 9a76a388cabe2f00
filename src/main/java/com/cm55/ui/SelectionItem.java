/*
 * Toggle button built on ButtonControl with the SWT.TOGGLE style. Each press reaches
 * onSelection(SelectionEvent), which reads the button's state after the flip and passes it to
 * onSelection(boolean), an empty hook for subclasses.
 */
package com.cm55.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 選択状態を持つトグルボタン。
 * A press flips the selection and calls onSelection with the new state.
 */
public class SelectionItem extends ButtonControl {

  public SelectionItem() {
    style = SWT.TOGGLE;
  }

  public void setText(String text) {
    button.setText(text);
  }

  public void setSelection(boolean value) {
    button.setSelection(value);
  }

  public boolean getSelection() {
    return button.getSelection();
  }

  /** 押された後にフォーカスを移すコントロール */
  public void setFocusControl(Control control) {
    setFocusTarget(control);
  }

  @Override
  protected void onSelection(SelectionEvent e) {
    onSelection(button.getSelection());
  }

  /**
   * Does nothing here; override to react to the new state.
   */
  protected void onSelection(boolean selection) {
  }
}
