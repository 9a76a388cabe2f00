/*
 * Fills a maker tree with goods: each maker node receives the goods whose maker id matches it, and
 * goods with no maker sit on the root. Drops are accepted only onto the root or a maker node.
 * Finished transfers set each moved goods row's maker id to the destination node's id inside a
 * savepoint, so goods dropped on the root lose their maker.
 */
package com.cm55.gs.bl.maker.tree;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.ClassTree.TreeTransfer;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Map;

/**
 * メーカー-商品-ツリーハンドラ
 * ルートには既存フリー商品が存在する。
 */
public class MakerGoodsTree extends MakerTreeBase {
    private static final Logger log = LogFactory2.getLogger(MakerGoodsTree.class);

    public MakerGoodsTree(ClassTree classTree) {
        super(classTree);
        // The tree must not allow duplicate items, since each goods row belongs to one maker or to
        // none.
        assert(!classTree.allowsDuplicateItems());
        title = "メーカー別商品分類";
    }

    /**
     * adjustItemsを実装する。ここではノードへの商品アイテムの付加が行われる。
     */
    @Override
    protected void adjustItems(Node thisRoot) {
        if (log.isTraceEnabled()) log.trace("adjustItems");
        //メーカーIDから商品IDリストへのマップを取得する
        Goods.GoodsStore goodsStore = session.getStore(Goods.class);
        // Keys are maker ids; goods without a maker are looked up under the null key, which is
        // read after the traversal.
        Map<Long, ArrayList<Long>> maker2Goods = goodsStore.mapIdsByMaker();
        if (log.isTraceEnabled()) log.trace("maker2Goods " + maker2Goods.size());

        new Object() {
            public void traverse(Node node) {
                // Category nodes have a null id and receive no goods; only maker nodes created
                // from tree items carry an id.
                if (node.id != null) {
                    if (maker2Goods.containsKey(node.id)) { //メーカー枝に商品を追加
                        ArrayList<Long> goodsList = maker2Goods.get(node.id);
                        Long[] goodsArray = goodsList.toArray(new Long[0]);
                        for (Long id: goodsArray) {
                            Item item = new Item(tree, id);
                            node.getItemList().add(item);
                        }
                    }
                }
                for (Node child: node.children()) traverse(child);
            }
        }.traverse(thisRoot);
        ArrayList<Long> goodsList = maker2Goods.get(null); 
        if (goodsList != null) { //フリー商品をルートに追加する
            for (Long id: goodsList) {
                Item item = new Item(tree, id);
                thisRoot.getItemList().add(item);
            }
        }
    }

    @Override
    public Item[] cloneItems(Node srcNode, Item[] items, Node dstNode) {
        if (log.isTraceEnabled()) log.trace("cloneItems " + srcNode + "," + items + "," + dstNode);
        //ルート(自由商品枝)以外の商品移動先はメーカー枝である必要がある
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
            Goods.GoodsStore store = session.getStore(Goods.class);
            for (TreeTransfer transfer: transfers) {
                if (log.isTraceEnabled()) log.trace("  " + transfer);
                Long srcId = null, dstId = null;
                
                if (transfer.src != null) srcId = transfer.src.id;
                if (transfer.dst != null) dstId = transfer.dst.id;
                if (log.isTraceEnabled()) log.trace("change maker src:" + srcId + " dst:" + dstId);
                // A move between two null-id nodes, such as root to root, leaves the maker
                // unchanged and is skipped.
                if (srcId == null && dstId == null) continue; //両方ともnullの時にスキップ
                else {
                  Goods goods = (Goods) store.findById(transfer.item.id);
                  if (goods != null) {
                    // A null destination id clears the maker, which makes the goods free again.
                    goods.gds_maker_id = dstId;
                    goods.write(null);
                  }                              
                }
            }
            savePt.commit();
        } finally {
            savePt.rollback();
        }
    }

}
