/*
 * A borderless top-level shell that closes when Escape traverses it or when it loses activation.
 * close disposes the shell and drops the reference, so each instance opens at most once. After
 * close, openBeside and openAt fail in checkShell. Both open methods convert a position into
 * display coordinates before placing and opening the shell.
 */
package com.cm55.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * ポップアップダイアログ。
 * <p>
 * ESCキーが押されるか、非アクティブになると閉じる。
 * </p>
 */
public abstract class PopupDialog {
  private static final Logger LOG = LogFactory2.getLogger(PopupDialog.class);

  /**
   * 親ウィンドウのシェル
   */
  protected Shell parentShell;

  /**
   * ダイアログのシェル
   */
  protected Shell shell;

  /**
   * コンストラクタ
   */
  protected PopupDialog(Control parentControl, String title) {
    // Only the parent's shell and display are used, and the popup shell is created on the display
    // rather than as a child shell.
    parentShell = parentControl.getShell();

    // 親ウィンドウからDisplayを取得している。
    Display display = parentShell.getDisplay();

    shell = new Shell(display, SWT.NONE);
    shell.setText(title);

    // Escape arrives as a traverse event on the shell, not as a key event.
    shell.addTraverseListener(new TraverseListener() {
      public void keyTraversed(TraverseEvent e) {
        if (LOG.isTraceEnabled())
          LOG.trace("keyTraversed " + SwtUtils.describeTraverse(e));

        if (e.detail == SWT.TRAVERSE_ESCAPE) {
          close();
        }
      }
    });

    shell.addShellListener(new ShellAdapter() {

      @Override
      public void shellActivated(ShellEvent e) {
        if (LOG.isTraceEnabled())
          LOG.trace("shellActivated");
      }

      // Clicking anywhere else deactivates the popup, which closes it.
      @Override
      public void shellDeactivated(ShellEvent e) {
        if (LOG.isTraceEnabled())
          LOG.trace("shellDeactivated");
        // 他のところがアクティブになった
        close();
      }
    });
  }

  /**
   * クローズ。
   */
  protected void close() {
    // The null check makes repeated close calls harmless.
    if (shell != null)
      shell.dispose();
    shell = null;
  }

  protected void openBeside(Control control, int controlSide) {
    checkShell();
    // getLocation is relative to the parent, which is why the conversion below goes through
    // control.getParent().
    Point position = control.getLocation();
    Point size = control.getSize();
    // A control at (10,20) with size (100,30) puts the popup at (110,20) for SWT.RIGHT, and at
    // (10,50), below it, for any other side.
    switch (controlSide) {
    case SWT.RIGHT:
      position.x += size.x;
      break;
    default:
      position.y += size.y;
    }

    position = SwtUtils.getAbsolutePosition(control.getParent(), position.x, position.y);

    shell.setLocation(position.x, position.y);
    shell.open();
  }

  public void openAt(Control control, Point position) {
    checkShell();
    // Here the position is relative to the control itself, so it is converted through the control,
    // not its parent.
    position = SwtUtils.getAbsolutePosition(control, position.x, position.y);
    shell.setLocation(position.x, position.y);
    shell.open();
  }

  public void checkShell() {
    // Thrown after close, because the shell has been disposed and cleared.
    if (shell == null)
      throw new InternalError();
  }
}
