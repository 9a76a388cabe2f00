package com.cm55.gs.swt.input;

import org.eclipse.swt.SWT;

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
}
