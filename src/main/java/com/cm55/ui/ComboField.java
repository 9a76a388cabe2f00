/*
 * Wraps an SWT combo box, read-only by default, as a BaseControl. On each selection it moves focus
 * to the control passed to `setFocusTarget` if one is set, then calls `notifyModified`, then the
 * `onIndexSelected` hook, then fires a `ComboSelectEvent` with the chosen index, in that order.
 * The item, count and selection methods delegate to the combo, so `createControl` must run first.
 */
package com.cm55.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * コンボボックスコンポーネント。
 * 
 */
public class ComboField extends BaseControl {

  /**
   * Read only when `createControl` builds the combo, so a subclass must change it before that
   * call.
   */
  protected int style = SWT.READ_ONLY;
  protected Combo combo;

  @Override
  protected Control createControl(Composite parent) {
    combo = new Combo(parent, style);
    combo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (focusTarget2 != null) focusTarget2.setFocus();
        notifyModified();
        // SWT returns -1 here when no item is selected, and that -1 is passed unchanged to both
        // the hook and the event.
        int index = combo.getSelectionIndex();
        onIndexSelected(index);
        fire(new ComboSelectEvent(index));
      }
    });
    return combo;
  }

  /**
   * Null until `setFocusTarget` is called; while it is null, a selection leaves focus where it is.
   */
  protected Control focusTarget2;

  @Override
  public void setFocusTarget(Control control) {
    this.focusTarget2 = control;
  }

  protected void onIndexSelected(int index) {
  }

  /** アイテムリストを設定する */
  public void setItems(String[] items) {
    combo.setItems(items);
  }

  public int getItemCount() {
    return combo.getItemCount();
  }

  /** 指定番号を選択状態とする */
  public void select(int index) {
    combo.select(index);
  }

  public int getSelectionIndex() {
    return combo.getSelectionIndex();
  }

  /**
   * Payload handed to listeners through `fire`; its constructor is private, so only the selection
   * listener creates one.
   */
  public static class ComboSelectEvent {
    public int index;

    private ComboSelectEvent(int index) {
      this.index = index;
    }
  }

}
