/*
 * Loads every SetParent record once at construction into a list of ParentEntry objects. It then
 * lets a caller add and remove set parents and, through each entry, the child goods and their
 * quantities, writing each change to the session's stores at once. Row indexes passed to the
 * getters and removers are positions in these in-memory lists, which match the database only
 * through these methods. Each entry loads its children on first use and can sum their prices for a
 * date into a PriceTotal.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.goods.SetChild;
import com.cm55.gs.db.goods.SetChild.SetChildStore;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.goods.SetParent.SetParentStore;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * セット設定を操作する
 */
public class ChildGoodsManager {

  private Session session;
  /**
   * Kept in load order: addParent appends and removeParent removes, so the rows after a removed
   * one shift down by one.
   */
  private List<ParentEntry> parents;
  
  public ChildGoodsManager(Session session) {
    this.session = session;
    SetParentStore pStore = session.getStore(SetParent.class);

    // すべてのSetParentを読む
    parents = new ArrayList<>();
    // The list is filled only here, so parent records written by other code after construction do
    // not appear.
    for (var parent: pStore.getAllRecords(null)) {
      parents.add(new ParentEntry(parent));
    }
  }

  /** 親商品数 */
  public int getParentCount() {
    return parents.size();
  }

  /** 指定行の親エントリを得る */
  public ParentEntry getParent(int index) {
    return parents.get(index);
  }

  /** 親商品追加。すでに同じ親商品があればエラー */
  public String addParent(Goods goods) {
    SetParentStore parentStore = session.getStore(SetParent.class);

    //すでに同じエントリがあるか
    if (parentStore.getRecordWhere("spr_goods_id=" + goods.f_id) != null) {
      return "既にこの商品を親とする設定が存在します";
    }

    var parentRec = parentStore.newRecord();
    parentRec.spr_goods_id = goods.f_id;
    // The record is written before it is cached, so an exception from write leaves the list
    // unchanged.
    parentRec.write(null);
    parents.add(new ParentEntry(parentRec));
    return null;
  }
  
  /** 指定行の親商品エントリを削除 */
  public String removeParent(int row) {
    String error = parents.get(row).delete();
    if (error != null) return error;
    // The entry leaves the list only after delete succeeds; on an error the row stays and the
    // message is returned.
    parents.remove(row);
    return null;
  }

  /**
   * 親エントリ。つまり親商品。子供商品を保持する
   */
  public class ParentEntry {

    public SetParent record;
    private List<SetChild> children;
    
    private ParentEntry(SetParent parent) {
      record = parent;
    }
    
    /** 親エントリを削除 */
    public String delete() {
      // fetch re-reads the record first; a non-null result becomes the returned error and nothing
      // is deleted.
      Object o = record.fetch(null); // Excuseを返すかも
      if (o != null) return o.toString();
      // Children are loaded first so every child row is deleted before the parent row.
      loadChildren();
      // すべての子供を削除
      for (SetChild child : children) {
        child.deleteRecord(null); // 削除理由を返すかも
      }
      record.deleteRecord(null);
      // With record and children nulled this entry cannot be used again, which is why removeParent
      // drops it from the list.
      record = null;
      children = null;
      return null;
    }

    public SetParent getRecord() {
      return record;
    }

    /** 子供商品の数 */
    public int childCount() {
      loadChildren();
      return children.size();
    }

    /** 指定行の子供商品を得る */
    public SetChild getChild(int index) {
      loadChildren();
      return children.get(index);
    }

    /** 子供商品を追加 */
    public String addChild(Goods goods) {
      
      //すでに同一の商品が親・ネストして存在していたらエラー
      String error = record.checkGoodsDuplicate(goods);
      // The duplicate checker's message is passed through unchanged, and no child is written.
      if (error != null) return error;
      
      loadChildren();
      SetChildStore childStore = session.getStore(SetChild.class);
      SetChild child = childStore.newRecord();
      child.scd_goods_id = goods.f_id;
      child.scd_parent_id = record.f_id;
      // A new child always starts with a quantity of one; setChildQuantity changes it later.
      child.scd_quantity = GsQuantity.ONE;
      child.write(null);
      // Appended after the write so that childCount and getChild see the new child without a
      // reload.
      children.add(child);
      return null;
    }

    /** 指定行の子供商品を削除する */
    public void removeChild(int index) {
      children.get(index).deleteRecord(null);
      children.remove(index);
    }

    public String setChildQuantity(int index, GsQuantity quantity) {
      
      SetChild child = getChild(index);
      // Re-reads the child before changing it; a non-null result from fetch becomes the returned
      // error and the quantity is left as it was.
      Object o = child.fetch(null);
      if (o != null) return o + "";
      child.scd_quantity = quantity;
      child.write(null);
      return null;
    }
    
    /** 子供をロードする */
    private void loadChildren() {
      // Children are loaded once per entry; after that addChild and removeChild keep the cached
      // list in step with the records.
      if (children != null)
        return;
      // Copied into a new ArrayList because Arrays.asList is fixed-size, and addChild and
      // removeChild change the list.
      children = new ArrayList<>(Arrays.asList(record.getChildren()));
    }

    public PriceTotal calcTotal(EDate date) {
      loadChildren();
      PriceTotal total = new PriceTotal();
      // For each child, the Selling-kind price for the date times the quantity is added to
      // sellingTotal, and the StdPurchase plus Carfare prices times the quantity to costTotal. For
      // example, children priced 100 with quantity 2 and 50 with quantity 1 give sellingTotal 250.
      // With no children both totals stay zero.
      for (SetChild child : children) {
        Goods goods = child.getGoods();
        // 子供の単価x個数を得て英合計する
        total.sellingTotal = total.sellingTotal.add(goods.getPurchasePrice(date, PriceKind.Selling).multiply(child.scd_quantity));

        // 子供の原価(標準仕入 + 運賃)x個数を合計する
        GsPrice cost = goods.getSellingPrice(date, PriceKind.StdPurchase)
            .add(goods.getSellingPrice(date, PriceKind.Carfare));
        total.costTotal = total.costTotal.add(cost.multiply(child.scd_quantity));
      }
      return total;
    }
  }

  /**
   * Both sums start at zero and are filled only by calcTotal; toString formats them for display.
   */
  public class PriceTotal {
    GsPrice sellingTotal = GsPrice.ZERO;
    GsPrice costTotal = GsPrice.ZERO;
    @Override
    public String toString() {
      return "売価合計(込)：" + sellingTotal + "　　原価合計(別)：" + costTotal;
    }
  }
}
