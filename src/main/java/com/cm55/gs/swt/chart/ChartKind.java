/*
 * Lists the three chart styles the chart panels can draw, each with its display label, and builds
 * from them the label array used for the radio buttons.
 */
package com.cm55.gs.swt.chart;

import com.cm55.util.ArrayConverter;

/**
 * チャート種類列挙型。<br>
 * 折線、積層エリア、積層棒グラフの種別を定義する。
 */
public enum ChartKind {

  /**
   * 折線
   */
  LINE("折線ｸﾞﾗﾌ"),
  /**
   * 積層
   */
  STACKED_AREA("積層ｴﾘｱ"),
  /**
   * 積層棒
   */
  STACKED_BAR("積層棒ｸﾞﾗﾌ");

  /**
   * 説明文字列
   */
  public final String desc;

  /**
   * コンストラクタ。
   */
  ChartKind(String desc) {
    this.desc = desc;
  }

  /**
   * チャート種類ラベルリスト。
   */
  public final static String[] kindLabels =
      new ArrayConverter<ChartKind, String>(
          String.class) {
        // Labels are converted from values() in declaration order, so label index i always names
        // ChartKind.values()[i]; ChartKindListPanel relies on this when it turns a selection index
        // back into a kind.
        @Override
        public String convert(ChartKind data) {
          return data.desc;
        }
      }.convertToArray(ChartKind.values());
}
