package com.cm55.ui;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * 待機カーソルの解放。Needs a display (run under Xvfb).
 */
public class WaitCursorTest {

  /** A wait cursor never disposed and finalized off the UI thread still gives the shell its normal cursor back */
  @Test
  public void finalizedOffUiThreadRestoresCursor() throws Exception {
    Display display = Display.getDefault();
    Shell shell = new Shell(display);
    WaitCursor forgotten = new WaitCursor(shell);
    Cursor waiting = shell.getCursor();
    Thread finalizer = new Thread(() -> {
      try {
        forgotten.finalize();
      } catch (Throwable ignoredAsByTheFinalizer) {
      }
    });
    finalizer.start();
    finalizer.join();
    while (display.readAndDispatch()) {
    }
    assertNotSame(waiting, shell.getCursor());
    shell.dispose();
  }
}
