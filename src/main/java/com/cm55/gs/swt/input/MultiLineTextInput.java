/*
 * Sets up TextInput as a bordered, wrapping, vertically scrolling multi-line field with traversal
 * turned off. It supplies a Text subclass whose preferred height is never less than that of a
 * single-line bordered field using the same font.
 */
package com.cm55.gs.swt.input;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import com.cm55.ui.TextInput;

/**
 * 複数行のテキスト入力欄。折り返し、縦スクロールする。Binder の Bind で作られる。
 */
public class MultiLineTextInput extends TextInput {
  {
    style = SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL;
    // 改行を入力できるよう、タブ等による移動はしない
    traverseEnabled = false;
  }

  /**
   * GTK では複数行の Text が本文の高さ（16 ピクセル程）しか求めず、縦スクロールバー付きの欄には足りずに下が欠けるので、
   * 一行入力欄の高さを下限とする。
   */
  @Override
  protected Text createText(Composite parent) {
    return new Text(parent, style) {
      int lineFieldHeight;

      @Override
      protected void checkSubclass() {
      }

      @Override
      public Point computeSize(int wHint, int hHint, boolean changed) {
        Point size = super.computeSize(wHint, hHint, changed);
        // An explicit height hint is returned as computed.
        if (hHint != SWT.DEFAULT) return size;
        // The single-line height is measured once and cached; 0 means not yet measured.
        if (lineFieldHeight == 0) {
          // A temporary single-line field with the same parent and font is measured, then
          // disposed.
          Text line = new Text(getParent(), SWT.BORDER);
          line.setFont(getFont());
          lineFieldHeight = line.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
          line.dispose();
        }
        // For example, a text height of 16 with a single-line height of 24 gives 24.
        return new Point(size.x, Math.max(size.y, lineFieldHeight));
      }
    };
  }
}
