package com.cm55.ui;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * トグルボタンのグループの押下状態と選択インデックス。Needs a display (run under Xvfb).
 */
public class SegmentedButtonsTest {

  private Shell shell;
  private SegmentedButtons toggles;

  @BeforeEach
  public void open() {
    shell = new Shell(Display.getDefault());
    toggles = new SegmentedButtons(shell);
    toggles.setItems(new String[] { "日", "週", "月" });
  }

  @AfterEach
  public void close() {
    shell.dispose();
  }

  private boolean pressed(int index) {
    return ((Button) toggles.getChildren()[index]).getSelection();
  }

  /** Selecting another index releases the button pressed before */
  @Test
  public void selectReleasesPreviousButton() {
    toggles.select(0);
    toggles.select(2);
    assertFalse(pressed(0));
    assertTrue(pressed(2));
    assertEquals(2, toggles.getSelectionIndex());
  }

  /** Clicking the pressed toggle again releases it and leaves nothing selected */
  @Test
  public void clickOnPressedButtonUnselects() {
    Button day = (Button) toggles.getChildren()[0];
    day.setSelection(true);
    day.notifyListeners(SWT.Selection, new Event());
    assertEquals(0, toggles.getSelectionIndex());
    // A second click on the pressed toggle: the button turns unpressed before listeners run
    day.setSelection(false);
    day.notifyListeners(SWT.Selection, new Event());
    assertEquals(-1, toggles.getSelectionIndex());
  }
}
