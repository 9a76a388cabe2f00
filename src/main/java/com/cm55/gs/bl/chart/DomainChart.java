/*
 * Chart base that fixes one non-null domain at construction and exposes it through getDomain.
 */
package com.cm55.gs.bl.chart;

/**
 * 領域を持つチャートクラス
 */
abstract class DomainChart<D> extends ChartBase {

  /** 領域 */
  private Domain<D> domain;

  /**
   * 領域を指定して作成
   */
  protected DomainChart(String title, Domain<D> domain) {
    super(title);
    assert domain != null;
    this.domain = domain;
  }

  /**
   * 領域を取得
   * @return 領域
   */
  public Domain<D> getDomain() {
    return domain;
  }
}
