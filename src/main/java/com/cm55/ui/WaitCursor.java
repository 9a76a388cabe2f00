package com.cm55.ui;

import java.util.HashMap;
import java.util.Map;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 待機マウスカーソルを表示する。
 * マウスカーソルは、表示していたWindowのシェルのカーソルである。
 * 同じシェルに複数回表示している場合、disposeの回数と一致していないと通常には戻らない。
 */
public class WaitCursor {

  /** ロガー */
  private static final Logger log = LogFactory2.getLogger(WaitCursor.class);

  /** 待機カーソル */
  private static final Cursor waitCursor = new Cursor(null, SWT.CURSOR_WAIT);

  /** 通常カーソル */
  private static final Cursor arrowCursor = new Cursor(null, SWT.CURSOR_ARROW);

  /** Shell毎に待機カーソル表示カウントを保持する */
  private static final Map shellCounts = new HashMap();

  /** 現在のシェル */
  protected Shell shell;

  /**
   * コンストラクタである。コントロールを指定する必要があるのはシェルを取得するためである。
   * @param control　コントロール
   */
  public WaitCursor(Control control) {
    if (log.isTraceEnabled()) log.trace("WaitCursor " + control.getClass());
    shell = control.getShell();

    // 同じシェルで待機カーソルを出したままの場合回数をカウントする。
    Integer count =  (Integer)shellCounts.get(shell);
    if (log.isTraceEnabled()) log.trace("shell " + shell + " count " + count);
    // Only the first request on a shell switches it to the wait cursor; later requests only raise
    // the count, so nested waits share one cursor change.
    if (count == null) {
      shell.setCursor(waitCursor);
      shellCounts.put(shell, new Integer(1));
    } else {
      shellCounts.put(shell, new Integer(count.intValue() + 1));
    }
  }

  /**
   * 待機カーソルを元に戻す。
   */
  public synchronized void dispose() {
    if (log.isTraceEnabled()) log.trace("dispose " + shell);
    // A second dispose on the same instance returns here, so each instance lowers the shell's
    // count at most once.
    if (shell == null) return;

    try {
      // シェルの待機カウントを取得し、最後まで来ていれば、元のカーソルに戻す。
      Integer count = (Integer)shellCounts.remove(shell);
      if (count == null) return;

      // The arrow cursor is restored only when the last outstanding request is released; otherwise
      // the decremented count is put back.
      if (count.intValue() <= 1) {
        shell.setCursor(arrowCursor);
      } else {
        shellCounts.put(shell, new Integer(count.intValue() - 1));
      }
    } finally {
      // Cleared even on early return, so this instance never touches the count again.
      shell = null;
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // A wait cursor that is never disposed is still released when this object is finalized, on the
    // shell's UI thread, which alone may change the counts and the cursor.
    final Shell waiting = shell;
    if (waiting != null) {
      waiting.getDisplay().asyncExec(new Runnable() {
        public void run() {
          if (!waiting.isDisposed()) dispose();
        }
      });
    }
    super.finalize();
  }

}
