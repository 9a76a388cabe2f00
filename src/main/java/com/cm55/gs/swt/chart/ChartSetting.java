/*
 * Holds per-terminal chart options, currently only the 3D flag, read from the current terminal's
 * preferences. load and get are the same call, and when nothing is stored they return a new
 * default with threeD false, so they never return null.
 */
package com.cm55.gs.swt.chart;

import java.io.Serializable;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.orm.Session;

/**
 * 端末ごとのグラフ設定。端末設定（TerminalPreference）に保存され、{@link ChartSettingPanel}で変える。
 */
public class ChartSetting implements Serializable {
  private static final long serialVersionUID = 1L;

  /** 3D表示するか */
  public boolean threeD;

  /** 現在の端末の設定を読む。無ければ既定の設定 */
  public static ChartSetting load(Session session) {
    ChartSetting setting = TerminalPreference.getForCurrentTerminal(session, ChartSetting.class);
    return setting == null? new ChartSetting():setting;
  }

  public static ChartSetting get(Session session) {
    return load(session);
  }
}
