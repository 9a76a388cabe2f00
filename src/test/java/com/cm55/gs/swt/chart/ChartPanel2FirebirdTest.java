/*
 * Saves a chart setting with 3D turned on for the current terminal, then opens the ChartPanel2
 * window and hands it a one-series bar chart. It searches the Swing tree inside the window's
 * embedded AWT frame for the JFreeChart ChartPanel and checks that the plot's renderer is a
 * BarRenderer3D. The database, session and shell are made inside the case and released in finally.
 */
package com.cm55.gs.swt.chart;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;

import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Shell;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.junit.jupiter.api.Test;

import com.cm55.gs.bl.chart.ChartType;
import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.MultiChart;
import com.cm55.gs.bl.chart.SampleChart;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueDefs;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.TestDisplay;

/**
 * グラフ設定の3D表示がオンなら、ChartPanel2のウィンドウは棒を3Dで描く（Xvfb上で動かす）。
 */
public class ChartPanel2FirebirdTest {

  @Test
  void threeDSettingDrawsBarsIn3D() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("chart");
    Session session = fresh.database.getSession();
    Shell owner = TestDisplay.owner();
    try {
      // The setting below is stored per terminal, so a current terminal has to be set first.
      Terminal.setCurrent(terminal(session, depot(session, 0, null), null));
      ChartSetting setting = new ChartSetting();
      setting.threeD = true;
      TerminalPreference.setForCurrentTerminal(session, setting);

      // Two categories, 1月 and 2月; only the first cell gets a value, 100.
      Domain<String> domain = new Domain<>("月", new String[] { "1月", "2月" });
      SampleChart<String, String> sales = new SampleChart<>("売上", domain, new ValueDefs(new ValueDef("金額", "円")));
      sales.setSample(0, "売上");
      sales.addCellValueByIndex(0, 0, 0, 100);
      MultiChart<String> chart = new MultiChart<>("売上推移", domain);
      chart.addSeries(sales, ChartType.BAR);
      ChartPanel2.Factory window = new ChartPanel2.Factory(owner);
      window.open(session);
      window.getPanel().setChart(chart);
      // The JFreeChart panel lives in the AWT frame that SWT_AWT embeds in the panel's composite.
      ChartPanel shown = find(SWT_AWT.getFrame(window.getPanel().display.composite));
      assertTrue(shown.getChart().getCategoryPlot().getRenderer() instanceof BarRenderer3D);
    } finally {
      owner.dispose();
      session.close();
      fresh.drop();
    }
  }

  /** ウィンドウのSwing部分にあるJFreeChartのパネル */
  private static ChartPanel find(Component c) {
    // Depth-first: the component itself comes first, then each child in order.
    if (c instanceof ChartPanel) return (ChartPanel)c;
    ChartPanel found = null;
    // Once a match is found, the remaining children are skipped, so the first panel in tree order
    // wins.
    if (c instanceof Container) for (Component child : ((Container)c).getComponents()) if (found == null) found = find(child);
    // null when the tree holds no ChartPanel.
    return found;
  }
}
