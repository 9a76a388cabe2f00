package com.cm55.ui;

/**
 * マージンを持つアイテム。
 */
public class MarginItem extends BaseItem {

  /** マージン */
  public Size margin;

  /** アイテム */
  public Item2 item;

  /**
   * コンストラクタ
   *
   * @param margin
   * @param item
   */
  public MarginItem(Size margin, Item2 item) {
    this.margin = margin;
    this.item = item;
  }

  /**
   * コンストラクタ。デフォルトは無マージン
   *
   * @param item
   */
  public MarginItem(Item2 item) {
    // A null margin means no margin.
    this(null, item);
  }
}
