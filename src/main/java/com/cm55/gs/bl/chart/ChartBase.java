package com.cm55.gs.bl.chart;

/**
 * チャートの基底クラス
 */
abstract class ChartBase {

  /** チャートのタイトル */
  private String title;

  /** これ以上データを読み込めない */
	protected boolean full;

  /**
   * タイトルを指定して作成
   * @param title チャートタイトル
   */
  protected ChartBase(String title) {
    this.title = title;
  }

  /** チャートのタイトルを取得 */
  public String getTitle() {
    return title;
  }

  /** これ以上データをセットできない（Chart値が不正となることを考慮） */
	public boolean isFull() {
		return full;
	}

	/**
	 * データが空だとtrue
	 */
  public abstract boolean isEmpty();
}
