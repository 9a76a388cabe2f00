/*
 * Shows supplier items under each maker node, taken from the maker-to-supplier link map, where one
 * supplier may appear under many makers. Drops are limited to the root or to maker nodes.
 * Completed transfers are passed to the store's changeMaker with the source and destination maker
 * ids inside a savepoint.
 */
package com.cm55.gs.bl.maker.tree;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.ClassTree.TreeTransfer;
import com.cm55.gs.db.maker.MakerSupplier;
import com.cm55.gs.db.maker.MakerSupplier.MakerSupplierStore;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.List;
import java.util.Map;

/**
 * メーカー-仕入れ先-ツリーハンドラ
 *
 */
public class MakerSupplierTree extends MakerTreeBase {
    private static final Logger log = LogFactory2.getLogger(MakerSupplierTree.class);

    public MakerSupplierTree(ClassTree classTree) {
        super(classTree);
        // Duplicates must be allowed because a supplier can be linked to several makers at once.
        assert(classTree.allowsDuplicateItems());
        title = "メーカー/仕入先対応";
    }

    /**
     * 仕入先アイテムを付加する
     */
    @Override
    protected void adjustItems(Node thisRoot) {
        if (log.isTraceEnabled()) log.trace("adjustItems");
        //メーカーIDから仕入先IDリストへのマップを取得する
        MakerSupplierStore store = session.getStore(MakerSupplier.class);
        Map<Long, List<Long>> map = store.mapMakerToSuppliers();
        new Object() {
            public void traverse(Node node) {
                if (log.isTraceEnabled()) log.trace("traverse "+node.id);
                if (node.id != null) {
                    // Makers missing from the map get no items; category nodes, whose id is null,
                    // are passed over and only their children are visited.
                    if (map.containsKey(node.id)) { //メーカーに対応する仕入先状況を埋め込む
                        List<Long> supSet = map.get(node.id);
                        //仕入れ先を登録
                        for (Long id: supSet) {
                            Item item = new Item(tree, id);
                            node.getItemList().add(item);
                        }
                    }
                }
                for (Node child: node.children()) traverse(child);
            }
        }.traverse(thisRoot);
    }

    @Override
    public Item[] cloneItems(Node srcNode, Item[] items, Node dstNode) {
        // Same rule as the goods tree: any non-root node without a maker id is a category and
        // cannot receive suppliers.
        if (dstNode != tree.getRoot() && dstNode.id == null) {
            showMessage(false, "そこには移動できません");
            return null;
        }
        return super.cloneItems(srcNode, items, dstNode);
    }

    /**
     * アイテム移動を終了する。
     */
    @Override
    public void endTransferItems(TreeTransfer[] transfers) {
        if (log.isTraceEnabled()) log.trace("endTransferItem ");
        Transaction savePt = session.savePoint();
        try {
            MakerSupplierStore store = session.getStore(MakerSupplier.class);
            for (TreeTransfer transfer: transfers) {
                if (log.isTraceEnabled()) log.trace("  " + transfer);
                Long srcId = null, dstId = null;

                if (transfer.src != null) srcId = transfer.src.id;
                if (transfer.dst != null) dstId = transfer.dst.id;

                // A null on only one side is still passed through, so a move from the root or to
                // the root reaches changeMaker with one null id.
                if (srcId == null && dstId == null) {  //両方ともnullの時にスキップ
                    continue;
                } else store.changeMaker(transfer.item.id, srcId, dstId);
            }
            savePt.commit();
        } finally {
            savePt.rollback();
        }
    }
}
