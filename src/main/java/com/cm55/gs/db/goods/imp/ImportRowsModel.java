/*
 * Base for goods import registration: it keeps the rows, an enabled flag per row seeded from each
 * row's ENABLED state, and the target class node, while subclasses supply the warnings and the
 * execute step.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.imp.ImportModel;
import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressTracker;

import java.util.List;

/**
 * 商品インポートで登録する行の集まり。行ごとに登録の有効・無効を持つ。
 */
public abstract class ImportRowsModel {

  protected final GoodsImportModel dataModel;

  protected final GoodsImportModel.Row[] rows;

  /** 登録する行 */
  protected final boolean[] enabledFlags;

  /** 登録先分類ノード */
  protected ClassTree.Node classNode;

  /** 読込有効な行は最初から登録する */
  protected ImportRowsModel(GoodsImportModel dataModel, GoodsImportModel.Row[] rows) {
    this.dataModel = dataModel;
    this.rows = rows;
    enabledFlags = new boolean[rows.length];
    // Only ENABLED rows start flagged; DISABLED and INHIBITED rows start false.
    for (int i = 0; i < rows.length; i++) enabledFlags[i] = rows[i].getState() == ImportModel.RowState.ENABLED;
  }

  public GoodsImportModel getDataModel() { return dataModel; }

  public Session getSession() { return dataModel.getSession(); }

  public int getRowCount() { return rows.length; }

  public GoodsImportModel.Row getRow(int index) { return rows[index]; }

  public boolean isEnabled(int index) { return enabledFlags[index]; }

  /**
   * Only the flag changes; the row's own state is left as it was, and no state check is made here.
   */
  public void setEnabled(int index, boolean enabled) { enabledFlags[index] = enabled; }

  public int getEnabledCount() {
    int count = 0;
    for (boolean b : enabledFlags) if (b) count++;
    return count;
  }

  public void setClassNode(ClassTree.Node classNode) { this.classNode = classNode; }

  /** 行の警告 */
  public abstract List<String> getWarnings(int index);

  /** 登録を実行する */
  public abstract void execute(ProgressTracker progress);
}
