package com.cm55.gs.swt.lock;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cm55.ui.Notebook;

/**
 * How a window sizes itself to what it shows (needs a display: run under Xvfb).
 */
class WindowSizingP3Test {

  Display display;
  Shell owner;

  @BeforeEach
  void setUp() {
    display = Display.getDefault();
    owner = new Shell(display);
  }

  @AfterEach
  void tearDown() {
    owner.dispose();
  }

  /** 電話番号検索, 顧客取引表示: a window placed low on the screen grows for a taller page and moves back onto the screen */
  @Test
  void windowGrownForAPageStaysOnTheScreen() {
    Rectangle area = display.getClientArea();
    Shell shell = new Shell(owner, SWT.DIALOG_TRIM | SWT.RESIZE);
    shell.setLayout(new FillLayout());
    Notebook notebook = new Notebook(shell, SWT.NONE);
    Composite page = new Composite(notebook, SWT.NONE);
    page.setLayout(new GridLayout());
    GridData tall = new GridData(SWT.FILL, SWT.FILL, true, true);
    tall.heightHint = area.height * 2 / 3;
    new Label(page, SWT.NONE).setLayoutData(tall);
    Button close = new Button(page, SWT.PUSH);
    close.setText("閉じる");
    shell.setBounds(area.x + 10, area.y + area.height - 200, 300, 150);
    shell.open();

    notebook.select(0);
    while (display.readAndDispatch()) {}

    Rectangle bounds = shell.getBounds();
    assertTrue(bounds.height > area.height / 2, "grown: " + bounds);
    assertTrue(area.contains(bounds.x, bounds.y) && bounds.y + bounds.height <= area.y + area.height, "on the screen: " + bounds);
    Point button = close.toDisplay(0, 0);
    assertTrue(button.y + close.getSize().y <= area.y + area.height, "閉じる at " + button);
  }
}
