/*
 * Holds one editable slot per goods record, each carrying the goods' main supplier and that
 * supplier's goods code as read from the purchase price store. The constructor builds the slots
 * from the given IDs. Callers edit them through the slot setters or setMainSupplierToAll, and each
 * edit flags the slot as modified. write() then saves only the flagged slots to the goods and
 * purchase price records and commits the session once.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品ごとの主仕入先と、その仕入先での貴社品番の編集。write()で商品と仕入価格（品番）に書く。
 */
public class SupplierSlots {

  /** 商品一件 */
  public class SupplierSlot {
    private final Goods goods;
    private Supplier mainSupplier;
    private String goodsCode;
    private boolean modified;

    SupplierSlot(Goods goods) {
      this.goods = goods;
      // A null supplier ID leaves no main supplier, and the goods code then starts as an empty
      // string instead of coming from a lookup.
      this.mainSupplier = goods.gds_main_supplier_id == null? null:(Supplier)session.getRecord(goods.gds_main_supplier_id);
      this.goodsCode = mainSupplier == null? "":priceStore.getGoodsCode(mainSupplier.f_id, goods.f_id);
    }

    public Goods getGoods() {
      return goods;
    }

    public Supplier getMainSupplier() {
      return mainSupplier;
    }

    /** 主仕入先を変える。品番はその仕入先で登録されているものになる */
    public void setMainSupplier(Supplier supplier) {
      mainSupplier = supplier;
      // Changing the supplier replaces any goods code set earlier with the one stored for the new
      // supplier, so a caller must set the supplier before the code.
      goodsCode = supplier == null? "":priceStore.getGoodsCode(supplier.f_id, goods.f_id);
      modified = true;
    }

    /** 主仕入先での貴社品番 */
    public String getGoodsCode() {
      return goodsCode;
    }

    public void setGoodsCode(String code) {
      // Null is stored as an empty string, so getGoodsCode and write() always see a non-null code.
      goodsCode = code == null? "":code;
      modified = true;
    }
  }

  private final Session session;
  private final PurchasePrice.PurchasePriceStore priceStore;
  private final List<SupplierSlot> slots = new ArrayList<>();

  public SupplierSlots(Session session, Long[] goodsIds) {
    this.session = session;
    this.priceStore = session.getStore(PurchasePrice.class);
    for (Long id: goodsIds) {
      Goods goods = session.getRecord(id);
      // IDs with no goods record are skipped, so the slot list can be shorter than goodsIds and
      // its indexes may not match positions in that array.
      if (goods != null) slots.add(new SupplierSlot(goods));
    }
  }

  public int size() {
    return slots.size();
  }

  public SupplierSlot getSlot(int index) {
    return slots.get(index);
  }

  /** 全ての商品の主仕入先を変える */
  public void setMainSupplierToAll(Supplier supplier) {
    for (SupplierSlot slot: slots) slot.setMainSupplier(supplier);
  }

  /** 変えた商品の主仕入先と品番を書き、コミットする */
  public void write() {
    for (SupplierSlot slot: slots) {
      if (!slot.modified) continue;
      slot.goods.gds_main_supplier_id = slot.mainSupplier == null? null:slot.mainSupplier.f_id;
      slot.goods.write(null);
      // With no main supplier, the goods is saved with a null supplier ID and no purchase price
      // record is touched.
      if (slot.mainSupplier != null) {
        // getOrCreate lets a code be saved for a supplier that has no price record for this goods
        // yet.
        PurchasePrice price = priceStore.getOrCreate(slot.mainSupplier.f_id, slot.goods.f_id);
        price.pcp_goods_code = slot.goodsCode;
        price.write(null);
      }
      slot.modified = false;
    }
    // The commit runs once after all slots, even when no slot was modified.
    session.commit();
  }
}
