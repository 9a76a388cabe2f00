/*
 * Operation dialog that, when it closes, un-presses its panel's control button and clears
 * panel.dialog, so the next press builds a new dialog.
 */
package com.cm55.gs.swt.tree;

import org.eclipse.swt.widgets.Control;

/**
 * 閉じられたときに制御ボタンを戻す操作ダイアログ
 */
final class ControlDialog extends OperationPanel.OperationDialog {

  ControlDialog(OperationPanel panel,Control parentControl) {
    panel.super(parentControl);
    this.panel = panel;
  }

  final OperationPanel panel;

  @Override
  protected void onClosed() {
    panel.controlButton.setSelection(false);
    panel.dialog = null;
  }


}
