/*
 * Checks that SampleChart.addValue accumulates: adding 100 and then 50 to the same sample row and
 * value gives a row value of 150.
 */
package com.cm55.gs.bl.chart;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * サンプル（行）ごとの値の加算。
 */
public class SampleChartTest {

  @Test
  void addValueAddsToRowValue() {
    ValueDef amount = new ValueDef("金額", "円");
    // The chart has one domain column and a single value definition, which both addValue calls
    // use.
    SampleChart<String, String> chart = new SampleChart<>("売上", new Domain<>("月", new String[] { "1月" }), new ValueDefs(amount));
    chart.setSample(0, "りんご");
    chart.addValue(0, amount, 100);
    chart.addValue(0, amount, 50);
    assertEquals(150.0, chart.getRowValue(0, amount, false));
  }
}
