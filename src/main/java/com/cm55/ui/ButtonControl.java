/*
 * Wraps an SWT Button built with the style field: focus events go to overridable hooks, a
 * selection marks the control modified and calls onSelection, and a mouse release with no other
 * button held moves focus to a peer. Because setFocusTarget is overridden to store the peer in
 * focusPeer rather than focusTarget, the base class's focus redirect does not use this peer; it
 * gets focus only after a click ends.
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
 * ボタンのためのコントロール。
 */
public class ButtonControl extends BaseControl {

  /** ボタン */
  protected Button button;

  /** スタイル */
  protected int style = 0;

  /**
   * コントロールを作る。
   */
  @Override
  public Control createControl(Composite parent) {
    // style is read here, so a subclass must set it before create.
    button = new Button(parent, style);
    button.addFocusListener(new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) {
        ButtonControl.this.focusGained(e);
      }
      @Override
      public void focusLost(FocusEvent e) {
        ButtonControl.this.focusLost(e);
      }
    });
    button.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        notifyModified();
        onSelection(e);
      }
    });
    button.addMouseListener(new MouseAdapter() {
      public void mouseUp(MouseEvent e) {
        // 離されたボタン以外のマウスボタンが押されていなければフォーカスを移す
        int stateMask = e.stateMask & ~(1 << (e.button + 18));
        stateMask = stateMask & SWT.BUTTON_MASK;
        if (stateMask == 0) {
          // With no peer set, the click leaves focus where SWT put it.
          if (focusPeer != null) {
            focusPeer.setFocus();
          }
        }
      }
    });
    return button;
  }
  
  
  
  protected Control focusPeer;
  @Override
  public void setFocusTarget(Control c) {
    this.focusPeer = c;
  }
  
  protected void focusGained(FocusEvent e) {}
  protected void focusLost(FocusEvent e) {}

  /** ボタンが選択されたときのイベントリスナ */
  protected void onSelection(SelectionEvent e) {}

}
