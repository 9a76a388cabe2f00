/*
 * Shows a fixed list of labels as an SWT pop-up menu beside a control and reports the chosen
 * position. The style overloads turn a side into a point with below and call the point overloads.
 * All of those build the menu through popupAt and wrap the callback so that a null callback is
 * ignored. popup and open are other names for the IndexCallback show.
 */
package com.cm55.gs.swt.menu;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import com.cm55.gs.swt.popup.PopupSelector;

/**
 * 文字列の並びをポップアップメニューとしてコントロールの脇に出し、選ばれた位置（0から）をコールバックに渡す。
 * 選ばずに閉じた時は何もしない。
 */
public class ContextMenu {

  protected final Shell shell;

  protected final String[] labels;

  public ContextMenu(Shell shell, String[] labels) {
    this.shell = shell;
    this.labels = labels;
  }

  /** 出しているメニュー。次に出す時に捨てる */
  protected Menu menu;

  public String[] getLabels() {
    return labels;
  }

  /** コントロールの下（SWT.RIGHT なら右）に出し、選ばれた位置をコールバックに渡す */
  public void show(Control control, int style, PopupMenu.IndexCallback<?> callback) {
    // Example: for a control 120 wide and 30 high, SWT.RIGHT places the menu at (120, 0) and any
    // other style at (0, 30), both relative to the control.
    show(control, below(control, style), callback);
  }

  /** 選ばれた位置を、位置を項目とするコールバックに渡す */
  public void show(Control control, int style, PopupSelector.Callback<Integer> callback) {
    show(control, below(control, style), callback);
  }

  public void popup(Control control, int style, PopupMenu.IndexCallback<?> callback) {
    show(control, style, callback);
  }

  public void open(Control control, int style, PopupMenu.IndexCallback<?> callback) {
    show(control, style, callback);
  }

  public void show(Control control, Point location, PopupSelector.Callback<Integer> callback) {
    popupAt(control, location, index -> {
      if (callback != null) callback.fireObject(index);
    });
  }

  /** コントロール上の位置に出す */
  public void show(Control control, Point location, PopupMenu.IndexCallback<?> callback) {
    popupAt(control, location, index -> {
      // fireIndex calls every hook of the IndexCallback with the same position.
      if (callback != null) callback.fireIndex(index);
    });
  }

  private static Point below(Control control, int style) {
    Rectangle b = control.getBounds();
    return (style & SWT.RIGHT) != 0? new Point(b.width, 0):new Point(0, b.height);
  }

  /** コントロール上の位置に出し、選ばれた位置を渡す */
  protected void popupAt(Control control, Point location, java.util.function.IntConsumer selected) {
    // 選択は隠れた後に届くことがあるので、前のメニューはここで捨てる
    if (menu != null && !menu.isDisposed()) menu.dispose();
    menu = new Menu(shell, SWT.POP_UP);
    for (int i = 0; i < labels.length; i++) {
      final int index = i;
      MenuItem item = new MenuItem(menu, SWT.PUSH);
      // A null label becomes an empty item, so the positions still line up with the labels array.
      item.setText(labels[i] == null? "":labels[i]);
      item.addListener(SWT.Selection, e -> selected.accept(index));
    }
    // The point is relative to the control and is converted to display coordinates before the menu
    // is placed.
    Point p = control.toDisplay(location);
    menu.setLocation(p);
    menu.setVisible(true);
  }
}
