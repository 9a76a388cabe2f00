/*
 * Shows suppliers in the kana-grouped tree from SupplierGroupTree and fills each supplier node
 * with maker items taken from the supplier-to-maker mapping. Makers may be dropped only onto the
 * root or a supplier node. When transfers end, each move is written back through MakerSupplier
 * inside one transaction.
 */
package com.cm55.gs.bl.supplier.tree;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.ClassTree.TreeTransfer;
import com.cm55.gs.db.maker.MakerSupplier;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.List;
import java.util.Map;

/**
 * 仕入先グループとメーカーツリー
 *
 *
 */

public class MakerGoodsTree extends SupplierGroupTree {

  private static final Logger log = LogFactory2.getLogger(MakerGoodsTree.class);

  public MakerGoodsTree(ClassTree cTree) {
    super(cTree);
    assert cTree.isMakerTree();
    title = "仕入先/メーカー対応";
  }

  @Override
  protected void adjustItems(Node root) {

    if (log.isTraceEnabled()) log.trace("adjustItems");

    // 仕入先⇒メーカーリストを作成する
    MakerSupplier.MakerSupplierStore mTS = session.getStore(MakerSupplier.class);
    // Keys are supplier ids and values are the maker ids assigned to that supplier.
    Map<Long, List<Long>> map = mTS.mapSupplierToMakers();
    if (log.isTraceEnabled()) log.trace("map "+map.size());
    
    // 仕入先⇒メーカーリストの定義に基づいて、内容を作成する
    new Object() {      
      public void addItems(Node node) {
        if (log.isTraceEnabled()) log.trace("traverse "+node.id);
        // Root and kana nodes have a null id and receive no items. The walk still recurses into
        // their children, so every supplier node is reached.
        if (node.id != null && map.containsKey(node.id)) {
          List<Long> zIds = map.get(node.id);
          for (Long zId: zIds) {
            Item item = new Item(classTree, zId);
            node.items().add(item);
          }
        }
        for (Node child: node.children()) addItems(child);
      }
    }.addItems(root);
  }

  @Override  
  public Item[] transferItems(Node srcNode, Item[] items, Node dstNode) {

    // Kana nodes are the only other nodes and have a null id. A drop onto one returns null instead
    // of the superclass result.
    if (dstNode == classTree.getRoot() || dstNode.id != null) return super.transferItems(srcNode, items, dstNode);
    
    return null;
  }

  @Override
  public void endTransferItem(TreeTransfer[] ss) {
    
    if (log.isTraceEnabled()) log.trace("endTransferItem ");
    
    Transaction pt = session.beginTransaction();
    try {
      MakerSupplier.MakerSupplierStore mTS = session.getStore(MakerSupplier.class);
      
      for (TreeTransfer s: ss) {
        if (log.isTraceEnabled()) log.trace("  " + s);
        Long supplierIdFrom = null, supplierIdTo = null;
        if (s.source != null) supplierIdFrom = s.source.id;
        if (s.destination != null) supplierIdTo = s.destination.id;
        // A move with neither end on a supplier, such as root to root, is skipped. Otherwise
        // changeSupplier gets the maker id with the old and new supplier ids, either of which is
        // null when that end is the root.
        if (supplierIdFrom == null && supplierIdTo == null) continue;
        mTS.changeSupplier(s.item.id, supplierIdFrom, supplierIdTo);
      }
      pt.commit();
    } finally {
      pt.rollback();
    }
  }
}
