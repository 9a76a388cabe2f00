/*
 * Builds hierarchical report rows for a subtree of the class tree, keyed by goods item id. The
 * constructor walks the subtree once, recording every item id and the nodes that list it. Callers
 * then fetch per-item rows through getRowsForItem and add values into their cells. On its first
 * call, getRows rolls child rows up into their parents and lists the rows in tree order down to
 * the expand level. Rows filled after that first getRows call are not rolled up again, so all
 * filling must come first.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MultiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ツリー上の商品IDに対する{@link ReportRow}を取得するものです。
 *
 *
 */
class GoodsRowCounter {

  private static final Logger LOG = LogFactory2.getLogger(GoodsRowCounter.class);

  /** 開始ノード */
  private Node topNode;

  /** 展開されるレベル */
  private int expandLevel;

  /** 開始ノード以下の全商品ID */
  private Set<Long> itemIds;

  /** 商品ID上にあるノードを返すもの */
  private MultiMap<Long, Node> nodeByItemId;

  /** ノード上の{@link ReportRow}を保守するもの */
  private Map<Node, ReportRow> rowByNode;

  /** ノード上の[他]{@link ReportRow}を保守するもの */
  private Map<Node, ReportRow> otherRowByNode;

  /** 合計が行われたか */
  private boolean summed;

  /**
   * コンストラクタ
   * @param topNode 集計を開始するノード
   * @param expandLevel 展開されるレベル数。0は開始ノードのみ、負の値はすべてのレベルです。
   */
  GoodsRowCounter(Node topNode, int expandLevel) {
    itemIds = new HashSet<>();
    nodeByItemId = new MultiMap<>(Node.class);
    rowByNode = new HashMap<>();
    otherRowByNode = new HashMap<>();

    if (LOG.isTraceEnabled()) LOG.trace("NodeCounter " +topNode+", "+expandLevel);

    this.topNode = topNode;
    this.expandLevel = expandLevel;

    // 自分以下の商品IDを収集し、itemIdsを作成します。同時にitemIdからノードを逆引けるmapを作ります
    new Object() {
      // Recurses depth-first from the start node. An item listed on several nodes appears once in
      // itemIds but maps to each of those nodes, so it later gets one row per node.
      void collectItems(Node node) {
        Set<Long>itemIds = node.getItemIds();
        GoodsRowCounter.this.itemIds.addAll(itemIds);
        for (Long itemId: itemIds) nodeByItemId.put(itemId, node);
        for (Node child: node.getChildren()) collectItems(child);
      }
    }.collectItems(topNode);
  }

  /**
   * 対象となる商品IDを取得されます。
   */
  public Set<Long> getItemIds() {
    // The field itself is returned. SessionDomain reads its size to decide whether the ids fit in
    // one IN list.
    return itemIds;
  }

  /**
   * 商品に対する合計行を取得します。
   * @param itemId 商品ID
   * @return 行（ReportRow）
   */
  ReportRow[] getRowsForItem(Long itemId) {
    // Each node listing the item yields its own row, created on first request. Callers treat an
    // empty result as an item outside the subtree and skip it.
    Node[]nodes = nodeByItemId.getValues(itemId);
    ReportRow[]rows = new ReportRow[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      Node node = nodes[i];
      rows[i] = getOrCreateRow(node);
    }
    return rows;
  }

  /**
   * 指定ノードに対する集計行を取得します。既にあればそれを返します。無ければ作成します。
   */
  private ReportRow getOrCreateRow(Node node) {
    ReportRow row = rowByNode.get(node);
    if (row == null) {
      // The row name is the node's level plus one, a dot and the node name, so a level-0 node
      // named A becomes "1.A". The row level is relative to topNode, so the start node's row is
      // level 0.
      row = new ReportRow((node.getLevel()+1) + "." + node.getName());
      row.withLevel(node.getLevel()-topNode.getLevel());
      rowByNode.put(node,  row);
    }
    return row;
  }

  /**
   * 各行を合計加算します。
   */
  private void sumRows() {

    // The flag makes summing run once; a second run would add child totals into their parents
    // again.
    if (summed) return;
    summed = true;

    if (LOG.isTraceEnabled()) LOG.trace("sumRows");

    // 葉から走査し、ノードを登る
    // rowByNodeは葉ノードに対する集計済み行のマップです。これを葉ノードから根ノードへ辿り、すべての行に合算してゆきます
    new Object() {
      // Works in post-order, so each child row already holds its whole subtree's total before it
      // is added here. Returns true when this node or any descendant has a row.
      boolean sumNode(Node node) {

        if (LOG.isTraceEnabled()) LOG.trace("sum "+node.getName());

        // ノードに対する合計行を取り出す。これにすべてのsum加算が行われる
        ReportRow thisRow = rowByNode.get(node);

        // 子ノード以下に値があるか
        boolean childValueExists = false;

        for (Node child: node.getChildren()) {
          childValueExists |= sumNode(child);
        }

        if (LOG.isTraceEnabled()) LOG.trace("row:"+thisRow+", child:"+childValueExists);

        //row加算ができるか

        if (thisRow == null && !childValueExists) return false;

        //行を作成する
        if (thisRow == null) {
          // An intermediate node with values only below it still needs a row to carry its
          // children's total.
          thisRow = new ReportRow((node.getLevel()+1) + "." + node.getName());
          thisRow.withLevel(node.getLevel() - topNode.getLevel());
          rowByNode.put(node, thisRow);
        } else {
          if (childValueExists) {
            // The clone is taken before the children are accumulated, so the 【他】 row holds only
            // the values booked directly on this node. It is shown one level deeper and numbered
            // as if it were a child.
            ReportRow clone = (ReportRow)thisRow.clone();
            clone.setName((node.getLevel()+2)+ ".【他】" + node.getName());
            clone.withLevel(clone.getLevel()+1);
            otherRowByNode.put(node, clone);
          }
        }

        // 子ノードが存在する場合、それが合計されているのでそれを加算する
        if (childValueExists) {

          for (Node child: node.getChildren()) {
            ReportRow childRow = rowByNode.get(child);
            // Children that returned false have no row and are skipped.
            if (childRow == null) continue;

            if (LOG.isTraceEnabled()) LOG.trace(thisRow.getCell(0).get(SummaryItem.SALES_INC)+" append "+childRow.getCell(0).get(SummaryItem.SALES_INC));
            thisRow.accumulate(childRow);
            if (LOG.isTraceEnabled()) LOG.trace("result "+thisRow.getCell(0).get(SummaryItem.SALES_INC));

          }
          return true;
        }
        return true;

      }
    }.sumNode(topNode);
  }

  /**
   * Lists rows in pre-order: each node's row, then its children's rows, then its 【他】 row. With
   * expandLevel 1, the start node (level 0) and its children (level 1) are listed, and
   * grandchildren are cut by the first check. Only the start node's 【他】 row passes, since 0+1 ≤ 1
   * but 1+1 > 1. Totals are unaffected by the cut because summing covered the whole subtree.
   */
  public List<ReportRow> getRows() {
    sumRows();
    final ArrayList<ReportRow>rowList = new ArrayList<ReportRow>();


    new Object() {
      void collectRows(Node node, int level) {
        if (expandLevel >= 0 && expandLevel < level) return;
        ReportRow row = rowByNode.get(node);
        if (row != null) rowList.add(row);
        for (Node child: node.getChildren()) {
          collectRows(child, level+1);
        }
        if (expandLevel < 0 || level+1 <= expandLevel) {
          row = otherRowByNode.get(node);
          if (row != null) rowList.add(row);
        }
      }
    }.collectRows(topNode, 0);

    return rowList;
  }

}
