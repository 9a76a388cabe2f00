/*
 * Keeps the staple kinds, each a name with a display order, and keeps a category tree in step with
 * them and with the staple id stored on each goods. The store reads kinds in display order and
 * maps staple ids to goods ids from gs_goods. StapleTreeHandler rebuilds tree nodes from existing
 * kind ids in adjustNodes, then adjustItems makes each node's items equal the goods of that staple
 * and the root's items equal the goods without one. endTransferItems writes the new staple id back
 * to each goods moved in the tree.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.LockException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@TableMapping(
  tableName="gs_staple_kind",
  keyClass=StapleKind.StapleKindStore.class,
  sequenceName="stk"
)
public class StapleKind extends Record {

  private static final Log log = LogFactory.getLog(StapleKind.class);  
    
  // 定番区分の名称
  @Column(size=80,description="定番区分の名称")
  public String stk_name;
  
  // メニュー等での表示順序
  @Column(description="メニュー等での表示順序")
  public int stk_order;
    
  static public class StapleKindStore extends RecordStore<StapleKind> {

    public StapleKindStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /**
     * 指定順序で読み出す
     */
    @Override
    public StapleKind[] getAllRecords(ProgressTracker progRoot) {
      // Rows come back sorted ascending by stk_order, lowest first.
      return queryRecords(null, "select f_id from gs_staple_kind order by stk_order");
    }
    
    /**
     * 各定番区分に含まれる商品IDを取得する
     */
    public Map<Long, Set<Long>> getStapleGoodsIds() {
      Map<Long, Set<Long>> rv = new HashMap<Long, Set<Long>>();
      // Goods with gds_system set are left out, and goods whose staple id is null are grouped
      // under a null key. Example: rows (5,100), (5,101), (null,102) give {5=[100,101],
      // null=[102]}.
      QueryResult qr = session.executeQuery("select gds_staple_id,f_id from gs_goods where gds_system is null");
      try {
        while (qr.next()) {
          Long staple_id = (Long)qr.getObject(0);
          Long goods_id = (Long)qr.getObject(1);
          Set<Long> set = rv.get(staple_id);
          if (set == null) {
            set = new HashSet<Long>();
            rv.put(staple_id, set);
          }
          set.add(goods_id);
        }
        return rv;
      } finally {
        qr.close();
      }
    }
    
    /**
     * 定番区分が属さない商品IDを取得する
     */
    public Set<Long> getNoStapleGoodsIds() {
      return session.queryIdSet("select f_id from gs_goods where gds_staple_id is null");
    }
  }
  
  // ********************************************************************
  /** 定番区分を処理するカテゴリツリーハンドラ */
  // ********************************************************************
  static public class StapleTreeHandler extends Goods.GoodsTargetHandler {
    public StapleTreeHandler(ClassTree tree) {
      super(tree);
      if (log.isTraceEnabled()) log.trace("CTHandler");
    }
    
    /**
     * 定番区分のレコードに現存するものをすべてノードとしてclassTreeに追加する。
     * このときitemsは付加しない。後の、adjustItemsにて行う。
     */
    @Override
    public ClassTree.Node adjustNodes(ClassTree.Node aRoot) {
      if (log.isTraceEnabled()) log.trace("CTHandler.adjustNodes ... ");
      
      // 現存する定番IDをセットする
      Set<Long> stapleIds = session.queryIdSet("select f_id from gs_staple_kind");
      
      // classTree中にあって現存する定番IDでないものは削除する（子供を持っているものは残す）
      class Dummy {        
        void prune(ClassTree.Node aNode) {
          // 子供からまずチェック
          for (ClassTree.Node child: aNode.createArray()) prune(child);

          if (aNode.id != null) {
            // 子供があれば無条件で当ノードを残す
            boolean childExists = aNode.createArray().length > 0;
            if (childExists) {
              // Removing the id even from a kept parent node stops the loop below from adding a
              // second node for that staple.
              stapleIds.remove(aNode.id);
              return;
            }

            // 現存する定番IDはノード作成済みとして除外し、存在しない定番IDであれば削除
            if (!stapleIds.remove(aNode.id)) aNode.delete();
          }
        }
      }
      new Dummy().prune(aRoot);
      
      // 残った現存する定番IDにノードを作成
      for (Long id: stapleIds) {
        // The remaining ids are staples with no node yet; each is added directly under the root,
        // in the set's iteration order.
        StapleKind stk = (StapleKind)session.getRecord(id);
        ClassTree.Node node = createNode();
        node.id = id;
        node.setName(stk.stk_name);
        aRoot.addChild(node);
      }
      return aRoot;
    }

    /**
     * 再帰的にitemsを確定させる
     * @param thisRoot 当ルートのノード
     */
    @Override
    protected void adjustItems(ClassTree.Node thisRoot) {
      if (log.isTraceEnabled()) log.trace("CTHandler.adjustItems");
      StapleKindStore stkStore = session.getStore(StapleKind.class);
      
      // 各定番IDに対して属する商品IDをセットする
      Map<Long, Set<Long>> stapleGoodsIds = stkStore.getStapleGoodsIds();

      // 再帰的に一致を確定させる
      new Object() {
        
        protected void visitChildren(ClassTree.Node anchor) {
          for (ClassTree.Node child: anchor.createArray()) {
            visit(child);
          }
        }
      
        protected void visit(ClassTree.Node thisNode) {
          // rootではないケース
          if (thisNode.id != null) {
            
            // 定番区分から本来あるべき商品IDリストを取得
            Set<Long> goodsIds = stapleGoodsIds.get(thisNode.id);
            // A staple with no goods gets an empty set, so any items left on its node are removed.
            if (goodsIds == null) {
              goodsIds = new HashSet<Long>(); 
            }            
            // 実際にノードにある商品IDリストを取得
            Set<Long> physical = thisNode.getItemIds();
            
            // 一致しなければ二つを一致させる
            if (!goodsIds.equals(physical)) {
              if (log.isTraceEnabled()) log.trace(
                  "difference between records and node:"+thisNode.getName());
              forceItemIds(thisNode, goodsIds);
            }
          }
          visitChildren(thisNode);
        }
      }.visitChildren(thisRoot);
      
      // 定番区分に属さない商品はルートに置く
      Set<Long> rootCheck = stkStore.getNoStapleGoodsIds();
      Set<Long> physical = thisRoot.getItemIds();
      if (!rootCheck.equals(physical)) {
        if (log.isTraceEnabled()) log.trace("difference between records and root");
        forceItemIds(thisRoot, rootCheck);
      }
    }
    
    protected void forceItemIds(ClassTree.Node thisNode, Set<Long> force) {
      if (log.isTraceEnabled()) log.trace("CTHandler.forceItemIds "+thisNode.getName());
      // The copy keeps the removals below from changing the caller's set, such as an entry of the
      // stapleGoodsIds map.
      force = new HashSet<Long>(force);
      ArrayList<ClassTree.Item> items = thisNode.getItems();
      // Walking backwards lets remove(i) run without skipping entries. Example: items 1,2,3 and
      // force {2,4}: 3 is removed, 2 is kept and taken out of force, 1 is removed, then 4 is
      // appended, giving 2,4. A repeated item id keeps only its last occurrence in the list.
      for (int i = items.size()-1; i>= 0; i--) {
        ClassTree.Item item = items.get(i);
        if (force.remove(item.id)) continue;
        items.remove(i);
      }
      for (Long id: force) {
        ClassTree.Item item = createItem();
        item.id = id;
        items.add(item);
      }
    }
    
    // 各転送に従って商品の所属する定番が変更される
    @Override
    protected void endTransferItems(ClassTree.TreeTransfer[] transfers) {
      
      if (log.isTraceEnabled()) {
        log.trace("CTHandler.endTranderItem");
        for (ClassTree.TreeTransfer item : transfers) {
          log.trace(" "+item);
        }
      }
      
      Session session = tree.getSession();
      for (ClassTree.TreeTransfer transfer: transfers) {
        switch (transfer.getKind()) {
        case APPEAR: {
          Goods gds = (Goods)session.getRecord(transfer.item.id);
          gds.gds_staple_id = transfer.newParent.id;
          // A LockException is caught and dropped, so the loop carries on with the next transfer.
          try {gds.write(null);} catch (LockException e) {};
          break;
        }
        case DISAPPEAR: {
          Goods gds = (Goods)session.getRecord(transfer.item.id);
          // With its staple id cleared, the goods is among those getNoStapleGoodsIds returns,
          // which adjustItems places on the root.
          gds.gds_staple_id = null;
          try {gds.write(null);} catch (LockException e) {};
          break;
        }
        case MOVED: {
          // The null-safe comparison skips a move between nodes with the same id, including two
          // nodes with null ids, so no write happens.
          if (transfer.oldParent.id == null ? transfer.newParent.id == null : transfer.oldParent.id.equals(transfer.newParent.id)) break;
          Goods gds = (Goods)session.getRecord(transfer.item.id);
          gds.gds_staple_id = transfer.newParent.id;
          try {gds.write(null);} catch (LockException e) {};
          break;
        }
        case NOTHING:
          break;
        default:
          // Fires only when assertions are enabled; otherwise an unknown kind is passed over.
          assert false;
        }
      }
    }
  }
}
