/*
 * Builds a quantity field on a plain shell, sets a per-case count of 12 before a quantity of 30,
 * and checks that the text still reads "30" and that the same quantity reads back; the shell is
 * disposed even if an assertion fails.
 */
package com.cm55.gs.swt.input;

import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.db.value.GsQuantity;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * 個数の入力欄（表示が要る：Xvfbで動かす）。
 */
class QuantityFieldTest {

  /** 入数のある欄でも、設定した個数を示し、読み戻せる */
  @Test
  void quantityIsShownWithAQuantityPerCase() {
    Shell shell = new Shell(Display.getDefault());
    try {
      QuantityField field = new QuantityField();
      field.create(shell);
      field.setQtyPerCase(12);
      field.setQuantity(new GsQuantity(30));
      assertEquals("30", field.getText());
      assertEquals(new GsQuantity(30), field.getQuantity());
    } finally {
      shell.dispose();
    }
  }
}
