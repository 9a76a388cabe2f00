package com.cm55.gs.swt.dialog;

import org.eclipse.swt.widgets.Control;

/**
 * 画面が使う名前の{@link com.cm55.ui.ProgressDialog}。処理はすべてそちらにある。
 */
public class ProgressDialog extends com.cm55.ui.ProgressDialog {

  public ProgressDialog(Control owner, String message) {
    super(owner, message);
  }

  public ProgressDialog(Control owner, String message, boolean canCancel) {
    super(owner, message, canCancel);
  }
}
