/*
 * Subclasses the library progress dialog only to hold back painting of the owner shell while a
 * task runs.
 */
package com.cm55.gs.swt.dialog;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;

/**
 * 画面が使う名前の{@link com.cm55.ui.ProgressDialog}。処理の実行と進捗表示はそちらにある。
 */
public class ProgressDialog extends com.cm55.ui.ProgressDialog {

  public ProgressDialog(Control owner, String message) {
    super(owner, message);
  }

  public ProgressDialog(Control owner, String message, boolean canCancel) {
    super(owner, message, canCancel);
  }

  /**
   * 処理中は持ち主のウィンドウを描かない。処理は画面の表が読むデータを読み直し、表の行数は戻ってから
   * 合わせられるので、待つ間のイベントループで描くと古い行数で新しいデータを読む。描かなかったものは戻る時に描き直す。
   */
  @Override
  public <T> T run2(Task runnable) throws RuntimeException {
    Set<Control> unpainted = new HashSet<Control>();
    // For each control in the owner shell, the paint is recorded and the event type is set to
    // None, so no paint listener runs.
    Listener holdPaint = e -> {
      if (e.widget instanceof Control && ((Control) e.widget).getShell() == parentShell) {
        unpainted.add((Control) e.widget);
        e.type = SWT.None;
      }
    };
    Display display = getShell().getDisplay();
    // A display filter sees each event before the widget's own listeners do.
    display.addFilter(SWT.Paint, holdPaint);
    try {
      return super.run2(runnable);
    } finally {
      // Removed in finally so painting resumes even if the task throws; each held control that is
      // not disposed is redrawn once.
      display.removeFilter(SWT.Paint, holdPaint);
      for (Control control : unpainted) {
        if (!control.isDisposed()) control.redraw();
      }
    }
  }
}
