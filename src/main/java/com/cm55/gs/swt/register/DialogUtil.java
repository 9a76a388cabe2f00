/*
 * Sets one font on a shell and, recursively, on every control below it.
 */
package com.cm55.gs.swt.register;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * レジスター画面のダイアログ用ユーティリティ。
 */
public class DialogUtil {

  /**
   * ダイアログ内のすべてのコントロールにレジスター画面のフォントを適用する。大きさは呼び出し側が決める。
   * フォントがnullの場合は既定のフォントのままにする。
   */
  public static void applyFont(Shell shell, Font font) {
    // The cast selects the private Control overload; without it, the call would resolve to this
    // method again.
    if (font != null) applyFont((Control) shell, font);
  }

  private static void applyFont(Control control, Font font) {
    control.setFont(font);
    if (!(control instanceof Composite)) return;
    for (Control child : ((Composite) control).getChildren()) applyFont(child, font);
  }
}
