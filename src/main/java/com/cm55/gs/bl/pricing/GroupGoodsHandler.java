/*
 * Supplies a goods-group view to a class tree, and refuses drops. adjustNodes ignores the old tree
 * and builds a fresh root with one child per goods group, labelled code:name, with the group id as
 * node id. adjustItems then reads every non-system goods with its group id and puts an item under
 * the matching child.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeHandler;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * グループ別商品分類のツリーハンドラ。商品グループごとのノードに、そのグループの商品を置く。
 * グループに属さない商品はルートに置く。ツリーは仮想で、表示のたびに作り直す。
 */
public class GroupGoodsHandler extends ClassTreeHandler {

  private static final Logger log = LogFactory2.getLogger(GroupGoodsHandler.class);

  private final Session session;

  public GroupGoodsHandler(ClassTree classTree) {
    super(classTree);
    this.session = classTree.getSession();
  }

  @Override
  public boolean acceptsDrop() {
    return false;
  }

  @Override
  public Node adjustNodes(Node oldRoot) {
    GroupNode root = new GroupNode(tree, null, "グループ別商品分類");
    GoodsGroup.GoodsGroupStore store = session.getStore(GoodsGroup.class);
    for (GoodsGroup group: store.getAllRecords(null)) {
      root.addChild(new GroupNode(tree, group.f_id, group.ggr_code + ":" + group.ggr_name));
    }
    return root;
  }

  @Override
  protected void adjustItems(Node root) {
    Map<Long, Node> nodes = new HashMap<>();
    // Group id to node; only the root's direct children are group nodes.
    for (Node node: root.children()) nodes.put(node.id, node);
    // gds_system is null selects the non-system goods.
    QueryResult qr = session.query("select f_id, gds_goods_group_id from gs_goods where gds_system is null");
    try {
      while (qr.next()) {
        Long goodsId = (Long)qr.getObject(0);
        Node node = nodes.get((Long)qr.getObject(1));
        // Goods with a null group id or a group lacking a node go under the root.
        if (node == null) node = root;
        node.getItemList().add(new Item(tree, goodsId));
      }
    } finally {
      qr.close();
    }
    if (log.isTraceEnabled()) log.trace("adjustItems groups:" + nodes.size());
  }

  public static class GroupNode extends Node {
    private GroupNode(ClassTree tree, Long id, String name) {
      super(tree);
      this.id = id;
      this.name = name;
    }
  }
}
