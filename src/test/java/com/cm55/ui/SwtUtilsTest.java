package com.cm55.ui;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * SwtUtilsのディスプレイ座標。Needs a display (run under Xvfb).
 */
public class SwtUtilsTest {

  /** A control in the second row and column of a grid panel inside the shell is found where it is shown */
  @Test
  public void absolutePositionInGridPanel() {
    Shell shell = new Shell(Display.getDefault());
    shell.setLayout(new FillLayout());
    Composite panel = new Composite(shell, SWT.NONE);
    GridLayout grid = new GridLayout(2, false);
    grid.marginWidth = 7;
    grid.marginHeight = 9;
    panel.setLayout(grid);
    Button[] buttons = new Button[4];
    for (int i = 0; i < buttons.length; i++) {
      buttons[i] = new Button(panel, SWT.PUSH);
      buttons[i].setText("ボタン" + i);
    }
    shell.setBounds(100, 100, 400, 300);
    shell.layout(true, true);
    assertEquals(buttons[3].toDisplay(3, 4), SwtUtils.getAbsolutePosition(buttons[3], 3, 4));
    shell.dispose();
  }
}
