/*
 * Wraps an SWT button as a BaseControl. The button is a toggle by default, or whatever `style`
 * holds when `createControl` runs, and `createControl` must run before `setSelection` or `setText`
 * because both use the button it creates. Focus changes go to the overridable `focusGained` and
 * `focusLost` hooks. Each selection calls `notifyModified` and then `onSelected` with the new
 * state. A mouse release with no other mouse button still held moves focus to the control given to
 * `setFocusTarget`.
 */
package com.cm55.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * ボタンフィールド
 *
 */
public class ButtonField extends BaseControl {

  protected Button button;
  /**
   * Read only when `createControl` builds the button, so a subclass must change it before that
   * call.
   */
  protected int style = SWT.TOGGLE;

  @Override
  public Control createControl(Composite parent) {
    button = new Button(parent, style) ;
    button.addFocusListener(new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) {
        ButtonField.this.focusGained(e);
      }
      @Override
      public void focusLost(FocusEvent e) {
        ButtonField.this.focusLost(e);
      }
    });
    button.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        notifyModified();
        onSelected(button.getSelection());
      }
    });
    button.addMouseListener(new MouseAdapter() {
      public void mouseUp(MouseEvent e) {
        // SWT reports mouse button n as the state bit `1 << (n + 18)`, so this clears the bit of
        // the button just released. For example, releasing button 1 clears `1 << 19`
        // (`SWT.BUTTON1`), and if no other button is down the masked state below is 0.
        int stateMask = e.stateMask & ~( 1 << (e.button + 18));          
        int maskedStateMask= stateMask & SWT.BUTTON_MASK;
        // Focus moves only when no mouse button remains pressed and a target has been set.
        if (maskedStateMask == 0 && focusTarget != null) {
          focusTarget.setFocus();
        } 
      }
    });
    return button;
  }

  /**
   * Null until `setFocusTarget` is called; while it is null, the mouse handler does not move
   * focus.
   */
  protected Control focusTarget;

  @Override
  public void setFocusTarget(Control control) {
    this.focusTarget = control;
  }

  /**
   * Empty hooks for subclasses; the listeners in `createControl` call them on every focus or
   * selection change.
   */
  protected void focusGained(FocusEvent e){}
  protected void focusLost(FocusEvent e) {}
  protected void onSelected(boolean selection) {}


  /** 選択状態を設定する */
  public void setSelection(boolean value) {
    button.setSelection(value);
  }

  /** テキストを設定する */
  public void setText(String s) {
    button.setText(s);
  }
}
