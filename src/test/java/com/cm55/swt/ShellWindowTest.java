package com.cm55.swt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cm55.ui2.DialogShell;

/**
 * ShellWindowのモーダルモードとフレーム属性。Needs a display (run under Xvfb).
 */
public class ShellWindowTest {

  /** A new window takes its modality and styles, and its Shell is built with them */
  @Test
  public void newWindowTakesModalityAndStyles() {
    ShellWindow window = new ShellWindow(Display.getDefault(), "test", new SinglePanel(new TextLabel("x")));
    window.setModality(DialogShell.ModalType.APPLICATION_MODAL)
        .setStyles(EnumSet.of(DialogShell.ShellStyle.HAS_TITLE, DialogShell.ShellStyle.CLOSE_BUTTON));
    Shell shell = window.getControl();
    assertEquals(SWT.APPLICATION_MODAL, shell.getStyle() & SWT.APPLICATION_MODAL);
    assertEquals(0, shell.getStyle() & SWT.RESIZE);
    shell.dispose();
  }
}
