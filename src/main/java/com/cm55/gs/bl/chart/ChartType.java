/*
 * Kinds of graph that a chart series can be drawn as.
 */
package com.cm55.gs.bl.chart;

/**
 * グラフ種類
 */
public enum ChartType {

  PIE,
  BAR,
  LINE
}
