package com.cm55.ui;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * ページを切り替えて一つだけ表示するコンテナ。
 * Each child control is one page; select(index) shows that page, select(-1) shows none.
 */
public class Notebook extends Composite {

  private final StackLayout stack = new StackLayout();
  private int selection = -1;

  public Notebook(Composite parent, int style) {
    super(parent, style);
    setLayout(stack);
  }

  /** Shows the page at index; an index out of range shows no page. */
  public void select(int index) {
    checkWidget();
    Control[] pages = getChildren();
    if (index < 0 || index >= pages.length) {
      index = -1;
      stack.topControl = null;
    } else {
      stack.topControl = pages[index];
    }
    selection = index;
    layout();
    // callers fill the page after selecting it, so its rows are laid out again once they have their text
    getDisplay().asyncExec(() -> { if (!isDisposed()) layout(true, true); });
  }

  /** The index of the page shown, or -1 when none is. */
  public int getSelectionIndex() {
    checkWidget();
    return selection;
  }
}
