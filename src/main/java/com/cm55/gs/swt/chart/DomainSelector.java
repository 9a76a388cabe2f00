/*
 * Fills the inherited combo from a domain, and clears it for a null domain. With withTotal set,
 * getNamesWithTotal supplies the list, so selected index 3 stands for domain position 2.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.bl.chart.Domain;

/**
 * チャートの領域（期間等）を一つ選ぶパネル。withTotal なら先頭に「合計」を置くので、位置は領域の位置より
 * 一つ大きい。
 */
public class DomainSelector extends ChartSelector {

  protected final boolean withTotal;

  public DomainSelector(boolean withTotal) {
    super("期間");
    this.withTotal = withTotal;
  }

  @SuppressWarnings("rawtypes")
  public void setDomain(Domain domain) {
    if (domain == null) {
      setNames(new String[0]);
      return;
    }
    setNames(withTotal? domain.getNamesWithTotal():domain.getNames());
  }
}
