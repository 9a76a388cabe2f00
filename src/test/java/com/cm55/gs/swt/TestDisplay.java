package com.cm55.gs.swt;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.cm55.ui.ColorDefs;
import com.cm55.ui.SwtUtils;

/**
 * The display prepared as the program prepares it (SwtUtils.initDisplay, ColorDefs), for tests of its windows
 * (needs a display: run under Xvfb).
 */
public class TestDisplay {

  /** Prepares the display and gives a new shell to own the windows under test */
  public static Shell owner() {
    Display display = Display.getDefault();
    try {
      // An InternalError here is ignored, so every test in the run can call owner().
      SwtUtils.initDisplay(display);
    } catch (InternalError givenBefore) {
    }
    // Colours are prepared on every call, after the display.
    ColorDefs.initColors(display);
    return new Shell(display);
  }
}
