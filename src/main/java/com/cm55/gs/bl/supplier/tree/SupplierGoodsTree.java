/*
 * Shows the kana-grouped supplier tree and fills each supplier node with the goods whose main
 * supplier it is; goods without one go under the root. Drops onto the root or a supplier node are
 * passed to the superclass. When transfers end, each moved goods record gets its main supplier set
 * to the destination node's id, all inside one transaction. The session field declared here is
 * filled from the same ClassTree as the inherited one.
 */
package com.cm55.gs.bl.supplier.tree;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.ClassTree.TreeTransfer;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Map;

/**
 * 仕入先グループと商品ツリー
 *
 */

public class SupplierGoodsTree extends SupplierGroupTree {

  private static final Logger log = LogFactory2.getLogger(SupplierGoodsTree.class);

  protected Session session;

  public SupplierGoodsTree(ClassTree cTree) {
    super(cTree);

    // Only a non-maker tree is accepted here, the opposite of the check in MakerGoodsTree.
    assert !cTree.isMakerTree();

    this.session = cTree.getSession();
    title = "仕入先別商品分類";
  }

  @Override
  protected void adjustItems(Node root) {

    if (log.isTraceEnabled()) log.trace("adjustItems");

    // 仕入先⇒商品リストを作成する
    Goods.GoodsStore goodsS = session.getStore(Goods.class);
    Map<Long, ArrayList<Long>> supplier2Goods = goodsS.mapIdsBySupplier();
    if (log.isTraceEnabled()) log.trace("supplier2Goods "+supplier2Goods.size());
    
    // 仕入先⇒商品リストの定義に基づいて、内容を作成する
    new Object() {      
      public void addItems(Node node) {
        if (node.id != null && supplier2Goods.containsKey(node.id)) {
          ArrayList<Long> gIds = supplier2Goods.get(node.id);
          // The list is copied to an array first, so the loop walks a snapshot of it.
          for (Long gId: gIds.toArray(new Long[0])) {
            Item item = new Item(classTree, gId);
            node.items().add(item);
          }
        }
        for (Node child: node.children()) addItems(child);
      }
    }.addItems(root);

    // 仕入先が無指定の商品を、ルートに追加する
    ArrayList<Long> gIds = supplier2Goods.get(null);
    // Goods without a main supplier sit under the null key and are shown directly on the root. If
    // there are none, the tree is left as built.
    if (gIds == null) return;
    
    for (Long gId: gIds) {
      Item item = new Item(classTree, gId);
      root.items().add(item);
    }
  }

  @Override  
  public Item[] transferItems(Node srcNode, Item[] items, Node dstNode) {

    // Only the root or a supplier node, which has an id, accepts a drop. Kana nodes have a null id
    // and get null back.
    if (dstNode == classTree.getRoot() || dstNode.id != null) return super.transferItems(srcNode, items, dstNode);
    
    return null;
  }

  @Override
  public void endTransferItem(TreeTransfer[] ss) {
    
    if (log.isTraceEnabled()) log.trace("endTransferItem ");
    
    Transaction pt = session.beginTransaction();
    try {      
      Goods.GoodsStore goodsS = session.getStore(Goods.class);
      
      for (TreeTransfer s: ss) {
        if (log.isTraceEnabled()) log.trace("  " + s);
        Long srcSupplierId = null, dstSupplierId = null;
        if (s.destination != null) dstSupplierId = s.destination.id;
        // The source supplier is read from the stored goods record, not from the transfer's source
        // node. Goods that copyGoods does not return are skipped.
        Goods od = goodsS.copyGoods(s.item.id);
        if (od == null) continue;
        srcSupplierId = od.gds_main_supplier_id;
        if (log.isTraceEnabled()) log.trace("change supplier src:"+srcSupplierId+" dst:"+dstSupplierId);
        if (srcSupplierId == null && dstSupplierId == null) continue;
        
        // A drop on the root gives a null destination id, which clears the main supplier. For
        // example, goods moved from supplier 12 to the root end with gds_main_supplier_id null.
        od.gds_main_supplier_id = dstSupplierId;
        od.write(null);
      }
      pt.commit();
    } finally {
      pt.rollback();
    }
  }
}
