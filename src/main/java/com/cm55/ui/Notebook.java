package com.cm55.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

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
    // Any out-of-range index, not just -1, clears the page and is kept as -1.
    if (index < 0 || index >= pages.length) {
      index = -1;
      stack.topControl = null;
    } else {
      stack.topControl = pages[index];
    }
    selection = index;
    layout();
    // callers fill the page after selecting it, so its rows are laid out again once they have their text
    // and the window around it gives the notebook the size of the page now shown, growing (within the screen) if it must
    // and moving back onto the screen if it grew past its edge
    getDisplay().asyncExec(() -> {
      // Runs after the caller has filled the page; the notebook may be disposed by then.
      if (isDisposed()) return;
      Shell shell = getShell();
      Rectangle area = getDisplay().getClientArea();
      // a window too tall for the screen gives each of its grids fewer rows, rather than the grid that fills its place none
      shell.setData(GridControl.ROWS, null);
      for (int rows = 9; rows > 0 && shell.computeSize(SWT.DEFAULT, SWT.DEFAULT).y > area.height; rows--) shell.setData(GridControl.ROWS, rows);
      layout(true, true);
      Point want = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT), have = shell.getSize();
      // Never shrinks the window; it grows toward its preferred size but not past the screen.
      shell.setSize(Math.max(have.x, Math.min(want.x, area.width)), Math.max(have.y, Math.min(want.y, area.height)));
      Rectangle b = shell.getBounds();
      // Clamps so the window lies on the screen; a window larger than the screen keeps its left or
      // top edge on it.
      shell.setLocation(Math.max(area.x, Math.min(b.x, area.x + area.width - b.width)),
          Math.max(area.y, Math.min(b.y, area.y + area.height - b.height)));
      shell.layout(new Control[] { this });
    });
  }

  /** The size of the page shown, not of the largest page, so what stands beside the notebook keeps its room. */
  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    checkWidget();
    // With no page shown, only the trim is measured.
    Point size = stack.topControl == null ? new Point(0, 0) : stack.topControl.computeSize(wHint, hHint, changed);
    Rectangle trim = computeTrim(0, 0, size.x, size.y);
    return new Point(trim.width, trim.height);
  }

  /** The index of the page shown, or -1 when none is. */
  public int getSelectionIndex() {
    checkWidget();
    return selection;
  }
}
