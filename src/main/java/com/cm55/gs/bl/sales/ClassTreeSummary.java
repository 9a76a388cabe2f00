/*
 * Builds the rows of a goods classification summary table. fillRows makes a GoodsRowCounter from
 * the selected node, or the tree root when none is selected, down to the configured level. It
 * hands that counter to the subclass's loadData to be filled, then takes the counter's rows as the
 * table rows. Changing the selected node or the level sets rows to null so they are rebuilt;
 * setting the class tree does not.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.EnumSet;

/**
 * 商品分類集計テーブル。
 */
public abstract class ClassTreeSummary extends SumTable {

  private static final Logger logger = LogFactory2.getLogger(ClassTreeSummary.class);

  /** 分類表 */
  protected ClassTree classTree;

  /** 選択ノード */
  protected ClassTree.Node selectedNode;

  /** レベル */
  protected int level = 1;

  protected ClassTreeSummary(Session session, EnumSet<SummaryItem> elements, String title)
  {
    super(session, elements, title);
  }

  /**
   * 分類表を設定する。
   * @param classTree
   */
  public void setClassTree(ClassTree classTree)
  {
    // Unlike setSelectedNode and setLevel, this leaves the current rows in place, so a rebuild
    // needs a later node or level change.
    this.classTree = classTree;
  }

  public ClassTree getClassTree() { return classTree; }

  /**
   * 選択ノードを設定する。
   * <p>選択ノードに対する分類を対象とする。
   * @param node
   */
  public final void setSelectedNode(ClassTree.Node node)
  {
    // Selecting the same node again keeps the rows already built instead of discarding them.
    if (this.selectedNode == node) return;
    this.selectedNode = node;
    this.rows = null;
  }

  public final ClassTree.Node getSelectedNode() { return selectedNode; }

  /** レベルを取得する */
  public final int getLevel() { return level; }
  /**
   * レベルを設定する（この表示上の）
   * @param level
   */
  public final void setLevel(int level) { if (this.level == level) return; this.level = level; this.rows = null; }

  @Override
  protected void fillRows(ProgressTracker progRoot) {

    // nullの場合はルートとする。
    if (progRoot ==null) progRoot = new ProgressTracker();

    // With no tree there is nothing to count, so rows are cleared and progress is finished without
    // calling loadData.
    if (classTree == null) {
      clearRows();
      progRoot.done();
      return;
    }

    // 進捗を設定する
    ProgressTracker progArray = progRoot.createChild("分類別集計", 3);
    if (logger.isTraceEnabled()) logger.trace("doEnsure");

    // 商品分類表の行を生成する
    GoodsRowCounter nodeCounter = new GoodsRowCounter(
        selectedNode == null ? classTree.getRoot() : selectedNode,
            level);
    progArray.inc();

    // データをロードする
    loadData(progArray.createChild("集計データ取得", 1), nodeCounter);

    // 結果として行を設定する
    this.rows = nodeCounter.getRows();
    progRoot.done();
  }

  /**
   * データをロードする。
   */
  protected abstract void loadData(ProgressTracker progress, GoodsRowCounter nodeCounter);

}
