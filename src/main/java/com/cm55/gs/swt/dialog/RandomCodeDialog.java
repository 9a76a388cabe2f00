/*
 * Asks the user to retype a random hexadecimal code and returns true only when it matches, or
 * false if the prompt is cancelled.
 */
package com.cm55.gs.swt.dialog;

import com.cm55.ui.InputDialog;

import java.util.Random;

import org.eclipse.swt.widgets.Control;

public class RandomCodeDialog {
  public static boolean confirmCriticalOperation(Control parentControl) {

    Random r = new Random();
    String hex = Integer.toHexString(r.nextInt()).toUpperCase();
    while (true) {
      String s2 = InputDialog.promptText(parentControl,  "重大な操作のチェック",
          "「" + hex + "」を入力してください", "", 0);
      if (s2 == null) return false;
      // Upper-casing the entry makes the match case-insensitive; on a mismatch the loop prompts
      // again with the same code.
      s2 = s2.toUpperCase();      
      
      if (hex.equals(s2)) return true;
    }
  }
}
