package com.cm55.gs.db.label;

/**
 * ラベルの印刷を行う。
 * 処理系がcontrol設定とテンプレート（Layout）から構築し、取り出し元から得たモデルを順に印刷する。
 */
public abstract class LabelRenderer {

  /** 印刷制御の設定 */
  protected final LabelControl labelControl;

  /** 要素ツリーの生成 */
  protected final Layout generator;

  protected LabelRenderer(LabelControl labelControl, Layout generator) {
    this.labelControl = labelControl;
    this.generator = generator;
  }

  /**
   * ラベル印刷を行う
   * @param printerName プリンタ名
   * @param offsetX オフセットX (mm)
   * @param offsetY オフセットY (mm)
   * @param fetcher 印刷対象の取り出し元。nullを返すと終了
   */
  public abstract void print(String printerName, float offsetX, float offsetY, Fetcher fetcher);

  /**
   * 印刷対象を一つずつ返す。終わりならnull。
   */
  public interface Fetcher {
    /**
     * Returning null ends printing, so the first null stops the whole job.
     */
    PrintObject next();
  }

  /**
   * 印刷対象のモデルとその枚数
   */
  public static class PrintObject {
    public final Object model;
    /**
     * How many copies of the model to print.
     */
    public final int copies;
    public PrintObject(Object model, int copies) {
      this.model = model;
      this.copies = copies;
    }
  }
}
