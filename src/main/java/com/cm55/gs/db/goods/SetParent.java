/*
 * Defines a set as one parent goods whose children are SetChild rows, plus two flags for automatic
 * breakup on incoming and on store display. splitCost apportions a parent cost over the children
 * using each child's prices from the PriceSlot store for a date. checkGoodsDuplicate guards adding
 * a child by first rejecting an existing pairing and then walking parent/child chains for a cycle.
 * The store looks up sets by parent goods or child goods and builds a tree of all parent goods
 * through Gojuon.buildTree.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.gs.db.br.Gojuon;
import com.cm55.gs.db.inventory.PriceSet;
import com.cm55.gs.db.value.PriceValue;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// ****************************************************************************
/**
 * 
 * セットのルートとなる部分
 * 親商品に対して子商品が存在する
 * 
 */
// ****************************************************************************
@TableMapping(
  tableName="gs_set_parent",
  keyClass=SetParent.SetParentStore.class,
  sequenceName="spr"
)
public class SetParent extends Record {
  
  @Column(referenceClass=Goods.class,indexed=true,description="セット親商品のＩＤ")
  public Long spr_goods_id;
  
  @Column(description="入荷時自動分割")
  public boolean spr_breakup_on_incoming;
  
  @Column(description="店頭陳列時自動分割")
  public boolean spr_breakup_on_store;
  
  /**
   * Builds a one-line summary with ○ for a set flag and × for a clear one; both flags false give ×
   * twice.
   */
  public String describeBreakup() {
    return "入荷時自動分割："+(spr_breakup_on_incoming ? "○":"×")+"　　"+
           "店頭陳列時自動分割："+(spr_breakup_on_store ? "○":"×");
  }
    
  // この親商品を取得
  public Goods getGoods() {
    Goods.GoodsStore store = getSession().getStore(Goods.class);
    return store.findRecord(spr_goods_id);
  }
  
  // 子商品を配列で取得する
  public SetChild[] getChildren() {
    SetChild.SetChildStore store = getSession().getStore(SetChild.class);
    // f_id is this parent's own record id, which SetChild rows hold in scd_parent_id.
    return store.findByParentId(f_id);
  }
  
  /**
   * 親商品の原価等から、子商品の原価等への按分処理
   */
  public PriceSet[] splitCost(EDate date, PriceSet parentCost) {
    // The stds, cars and returned arrays stay parallel to kids, so result i belongs to kids[i]; a
    // set with no children returns an empty array.
    SetChild[] kids = getChildren();
    PriceValue[] stds = new PriceValue[kids.length];
    PriceValue[] cars = new PriceValue[kids.length];
    
    double stdSum = 0;
    double carSum = 0;
    {
      PriceSlot.PriceSlotDao dao = getSession().getStore(PriceSlot.class);
      for (int i = 0; i < kids.length; i++) {
        SetChild child = kids[i];
        stds[i] = dao.priceOfKind(child.getGoods(), PriceSlot.PriceKind.StdPurchase, date);
        cars[i] = dao.priceOfKind(child.getGoods(), PriceSlot.PriceKind.Carfare, date);
        stdSum += stds[i].getPrice().getValue().doubleValue();
        carSum += cars[i].getPrice().getValue().doubleValue();
      }
    }
    PriceSet[] rv = new PriceSet[kids.length];
    // Each child gets a share proportional to its standard purchase price; carfare is shared by
    // carfare price instead. Example: body 1000 and child standard prices 300 and 700 give 300 and
    // 700. A zero carfare sum falls back to the standard price shares; a zero standard sum divides
    // by zero.
    for (int i = 0; i < kids.length; i++) {
      rv[i] = new PriceSet(
          parentCost.bodyPrice.getValue()*stds[i].getPrice().getValue()/stdSum,
          parentCost.taxPrice.getValue() *stds[i].getPrice().getValue()/stdSum,
          carSum == 0 ?
            parentCost.carfare.getValue()*stds[i].getPrice().getValue()/stdSum :
            parentCost.carfare.getValue()*cars[i].getPrice().getValue()/carSum);
    }
    return rv;
  }
  
  
  /**
   * 指定された商品が、循環参照あるいは重複になるか判断する
   */
  public String checkGoodsDuplicate(Goods aGoods) {
    
    class Dummy {
      
      // 登録判定。nullでなければ登録できない理由を返す。
      protected String checkCircular(Long check_goods_id) {
        
        // 開始ポイント商品と循環参照なら終わり
        if (spr_goods_id.equals(check_goods_id)) {
          return "循環参照です";
        }
        SetParent parent = store.getRecordWhere("spr_goods_id="+check_goods_id);
        // A goods that heads no set ends this branch, since it has no children to follow.
        if (parent == null) return null;
        SetChild[] children = parent.getChildren();
        for (SetChild child: children) {
          String rv = checkCircular(child.scd_goods_id);
          if (rv != null) return rv;
        }
        return null;
      }
      
      SetParentStore store;
      
      // セット親のストアを取得する
      Dummy() {
        // The store is fetched once when the walker is built and reused by every recursive call.
        this.store = (SetParentStore)getSession().getStore(SetParent.class);
      }
    }
    
    // 既に登録済みかどうかチェック
    SetChild.SetChildStore csd = getSession().getStore(SetChild.class);
    // This check runs before the cycle walk, so an existing pairing returns the registered message
    // even if it would also be circular.
    if (csd.getRecordsWhere(null, "scd_parent_id="+f_id+" and scd_goods_id="+aGoods.f_id).length > 0) {
      return "既に登録されています";
    }
    
    // このセット親から更に辿ってゆき、正規の親子同士チェックする。
    Dummy d = new Dummy();
    return d.checkCircular(aGoods.f_id);
  }
  
  public void deleteWithChildren(Object pt) {
    SetChild.SetChildStore scds = getSession().getStore(SetChild.class);
    for (SetChild rec: scds.findByParentId(f_id)) {
      // Children are deleted before the parent, each with the same pt, so no step leaves a child
      // row pointing at an already removed parent.
      rec.deleteRecord(pt);
    }
    deleteRecord(pt);
  }
  
  public static class SetParentStore extends RecordStore<SetParent> {
    public SetParentStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    // 商品IDからセット親商品を検索する
    public SetParent findByGoodsId(Long goods_id) {
      return getRecordWhere("spr_goods_id="+goods_id);
    }
    
    // 商品を親あるいは子供として含む親セット商品リストを取得する
    public SetParent[] findParentsOfChildGoods(Long goods_id) {
      List<SetParent> list = new ArrayList<SetParent>(Arrays.asList(getRecordsWhere(null, "spr_goods_id="+goods_id)));
      // The WHERE on C.scd_goods_id keeps only parents with a matching child row; these are
      // appended after the sets found by spr_goods_id above, so a goods that heads one set and is
      // a child in another yields both.
      QueryResult qr = session.executeQuery("select P.* from gs_set_parent P left outer join gs_set_child C on C.scd_parent_id=P.f_id where C.scd_goods_id="+goods_id);
      try {
        while (qr.next()) {
          list.add(readRecord(qr));
        }
      } finally {
        qr.close();
      }
      return list.toArray(new SetParent[0]);
    }

    // 商品を子供として含む親セット商品リストを取得する
    public SetParent[] findParentsContainingGoods(Long goods_id) {
      List<SetParent> list = new ArrayList<SetParent>();
      // Unlike findParentsOfChildGoods, the set headed by goods_id itself is not included; one
      // parent is added per matching child row.
      QueryResult qr = session.executeQuery("select P.* from gs_set_child C left outer join gs_set_parent P on C.scd_parent_id=P.f_id where C.scd_goods_id="+goods_id);
      try {
        while (qr.next()) {
          list.add(readRecord(qr));
        }
      } finally {
        qr.close();
      }
      return list.toArray(new SetParent[0]);
    }
    
    /**
     * セット親商品のツリーを作成して返す
     */
    public ObjectTreeNode buildGoodsTree() {
      
      // 親リスト
      Goods.GoodsStore gdsStore = getSession().getStore(Goods.class);
      // B.* returns the goods columns, so each row is read as a Goods and cached in the goods
      // store before being grouped into the tree.
      QueryResult qr = getSession().executeQuery("select B.* from gs_set_parent A left outer join gs_goods B on A.spr_goods_id=B.f_id ");
      List<Goods> list = new ArrayList<Goods>();
      try {
        while (qr.next()) list.add(gdsStore.cacheRecord(gdsStore.readRecord(qr)));
      } finally {
        qr.close();
      }
      return Gojuon.buildTree(list.toArray(new Goods[0]), "セット仕入商品親");
    }
    
  }
  
}
