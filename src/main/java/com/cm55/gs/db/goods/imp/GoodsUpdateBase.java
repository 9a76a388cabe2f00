/*
 * Holds the shared state for goods updaters: the model that supplies the session and template, the
 * rows to process, a per-row selection flag array and a target class node. Subclasses implement
 * run, and callers use the selection accessors to narrow which rows a run should touch before it
 * starts.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressTracker;

/**
 * アップデーターの基本機能。
 * <p>
 * 選択商品はすべてselect trueである。
 * </p>
 */
public abstract class GoodsUpdateBase {

  /** アップデートテンプレートを持つモデル */
  protected GoodsUpdateImportModel<?> model;

  /** 商品行達 */
  protected GoodsUpdateImportModel.UpdateRow<?>[] rows;

  /** 処理されるべき商品か否か */
  protected boolean[] selected;

  /** 登録・更新先分類ノード */
  protected ClassTree.Node classNode;

  /**
   * コンストラクター
   * @param model 反映先となるテーブルを持つモデル
   * @param rows 元となる行データ達
   */
  protected GoodsUpdateBase(GoodsUpdateImportModel<?> model, GoodsUpdateImportModel.UpdateRow<?>[] rows) {
    this.model = model;
    this.rows = rows;
    // The flag array is sized to rows, so every index valid for getRow is valid here. Each row
    // starts selected, and callers clear flags with setSelected.
    selected = new boolean[rows.length];
    for (int i = 0; i < selected.length; i++) selected[i] = true;
  }

  public GoodsUpdateImportModel<?> getModel() { return model; }

  public Session getSession() { return model.getSession(); }

  public int getRowCount() { return rows.length; }


  public int countSelected() {
    int count = 0;
    for (boolean b: selected) {
      if (b) count++;
    }
    return count;
  }

  public GoodsUpdateImportModel.UpdateRow<?> getRow(int row) { return rows[row]; }

  public boolean isSelected(int row) { return selected[row]; }

  public void setSelected(int row, boolean value) { selected[row] = value; }

  public void setClassNode(ClassTree.Node classNode) { this.classNode = classNode; }

  /** 本体を実行する */
  public abstract void run(ProgressTracker progRoot);
}
