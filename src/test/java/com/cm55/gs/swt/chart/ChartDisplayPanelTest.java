/*
 * Builds a panel with two tab pages whose second page holds a ChartDisplayPanel, opens it on a
 * real display, then switches to the second page. The test polls for up to 5 s, pumping events
 * between checks, until the AWT frame embedded in the chart's composite is showing and its screen
 * position falls inside the composite's client area mapped to display coordinates.
 */
package com.cm55.gs.swt.chart;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Point;

import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.junit.jupiter.api.Test;

import com.cm55.gs.swt.TestDisplay;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MultiChoiceDefinition;
import com.cm55.util.FieldMarker;

/**
 * A chart on a tab page that is not shown at first (商品編集's 集計値) draws inside its pane once the page is
 * shown (needs a display: run under Xvfb).
 */
class ChartDisplayPanelTest {

  /** Two tab pages, the chart on the second, as GoodsEditPanel has them */
  public static class Pages extends BasePanel {
    /**
     * Named like the "tabFolder" of the choice definition below; the test reads it after
     * createControl to select the page.
     */
    @FieldMarker
    public TabFolder tabFolder;

    final ChartDisplayPanel chart = addChild(new ChartDisplayPanel());

    Pages() {
      // The first page is only a label; the chart's panel item is the second page.
      panelItem = new ControllerItem(this, new MultiChoiceDefinition("tabFolder", new String[] { "基本情報", "集計値" },
        null, new Item2[] { new LabelItem(null, "基本情報"), chart.getPanelItem() }));
    }
  }

  @Test
  void chartOnAPageNotYetShownDrawsInsideItsPane() throws InterruptedException {
    Shell shell = TestDisplay.owner();
    Display display = shell.getDisplay();
    try {
      shell.setLayout(new FillLayout());
      Pages pages = new Pages();
      pages.createControl(shell);
      // A null session is enough, as no data is loaded.
      pages.bindSession(null, shell);
      shell.setBounds(100, 100, 600, 400);
      shell.open();
      // The second page is chosen only after the shell is open, so the chart was built on a hidden
      // page.
      pages.tabFolder.setSelection(1);

      Frame frame = SWT_AWT.getFrame(pages.chart.composite);
      Rectangle pane = null;
      Point at = null;
      // Loops until the frame's top-left lies within the pane or 5 s pass.
      for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !(at != null && pane.contains(at.x, at.y));) {
        while (display.readAndDispatch()) {
        }
        Thread.sleep(20);
        // Mapping to null gives display coordinates, which are compared with the screen location
        // AWT reports.
        pane = display.map(pages.chart.composite, null, pages.chart.composite.getClientArea());
        // getLocationOnScreen throws while a component is not showing, hence the guard.
        if (frame.isShowing()) at = frame.getLocationOnScreen();
      }
      assertTrue(at != null && pane.contains(at.x, at.y), "frame at " + at + ", pane " + pane);
    } finally {
      shell.dispose();
    }
  }
}
