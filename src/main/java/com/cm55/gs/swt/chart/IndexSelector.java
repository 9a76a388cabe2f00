/*
 * Forwards ChartSelector's onChanged to an onIndexChanged hook, so subclasses override that hook
 * instead.
 */
package com.cm55.gs.swt.chart;

/**
 * 表示する値の定義を選ぶ{@link ChartSelector}。選択が変わると{@link #onIndexChanged()}を呼ぶ。
 */
public class IndexSelector extends ChartSelector {

  @Override
  protected void onChanged() {
    onIndexChanged();
  }

  /** 選択が変わった */
  protected void onIndexChanged() {
  }
}
