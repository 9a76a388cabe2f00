/*
 * Splits a requested quantity of one goods item across that item's depot inventory records. The
 * constructor loads every depot inventory row for the goods and wraps each row in a Slot. It then
 * fills the slots greedily in query order and records how much of the request could be covered.
 * The accessors report the request, the covered amount and the per-slot allocations. The two
 * getAllocated arrays leave out zero slots and stay index-aligned, so they can be passed together
 * to a consumer such as UnderflowItem.allocate.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.inventory.DepotInventory.DepotInventoryStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;

/**
 * 割当データ
 */
public class Allocation {

  private static final Logger logger = LogFactory2.getLogger(Allocation.class);

  protected Session session;
  protected Long goodsId;
  protected GsQuantity requested;
  protected GsQuantity available;
  /**
   * One slot per depot inventory row, in the order the store returned them; that order decides
   * which depots are drawn from first.
   */
  protected Slot[] slots;

  /**
   * 指定の品物に関する全デポの在庫に関し、指定数量を満たすように割り当てを行う
   * 
   * @param session データベースセッション
   * @param goodsId 品物ID
   * @param quantity 要求数量
   */
  public Allocation(Session session, Long goodsId, GsQuantity quantity) {
    this.session = session;
    this.goodsId = goodsId;
    requested = quantity;

    // 品物のデポ在庫一覧を取り出す
    DepotInventoryStore store = session.getStore(DepotInventory.class);
    DepotInventory[] recs = store.getRecordsWhere(null, "div_goods_id=" + goodsId);

    // スロット配列を生成
    slots = new ArrayConverter<DepotInventory, Slot>(Slot.class) {
      @Override
      public Slot convert(DepotInventory rec) {
        return new Slot(rec);
      }
    }.convertToArray(recs);

    // 要求数量を満たすのに足りる分まで順に在庫を割り当てる
    for (Slot slot:slots) {
      if (quantity.isNotPositive()) break;
      slot.allocated = quantity.min(slot.record.div_quantity);
      quantity = quantity.subtract(slot.allocated);
    }

    // 可能数量を得る
    available = requested.subtract(quantity);
  }

  public int size() {
    return slots.length;
  }

  /**
   * デポ在庫データを取得する
   * 
   * @param index デポ在庫データのインデックス
   * @return デポ在庫データ
   */
  public Slot getSlot(int index) {
    return slots[index];
  }

  /**
   * 要求数量を取得する
   * 
   * @return 要求数量
   */
  public GsQuantity getRequested() {
    return requested;
  }

  /**
   * 可能数量を取得する
   * 
   * @return 可能数量
   */
  public GsQuantity getAvailable() {
    return available;
  }

  /**
   * 割り当て済数量を取得する
   * 
   * @return 割り当て済数量
   */
  public GsQuantity getAllocated() {
    // Sums the slots as they are now, so after a caller changes a slot through
    // setAllocatedQuantity this can differ from getAvailable, which is fixed at construction.
    GsQuantity value = GsQuantity.ZERO;
    for (Slot slot:slots) {
      value = value.add(slot.allocated);
    }
    return value;
  }

  public String describe() {
    return "要求数：" + getRequested() + "　可能数：" + getAvailable() + "　割当数：" + getAllocated();
  }
  
  /**
   * 割り当て済みのデポ在庫データを取得する
   * 
   * @return 割り当て済みのデポ在庫データ
   */
  public DepotInventory[] getAllocatedInventories() {
    // Uses the same positive-allocation filter as getAllocatedQuantities, so element i of both
    // arrays refers to the same slot.
    ArrayList<DepotInventory> list = new ArrayList<>();
    for (Slot slot:slots) {
      if (!slot.allocated.isPositive()) continue;
      list.add(slot.record);
    }
    return list.toArray(new DepotInventory[0]);
  }

  /**
   * 割り当て済みのデポ在庫の割り当て数量を取得する
   * 
   * @return 割り当て数量
   */
  public GsQuantity[] getAllocatedQuantities() {
    ArrayList<GsQuantity> list = new ArrayList<>();
    for (Slot slot:slots) {
      if (!slot.allocated.isPositive()) continue;
      list.add(slot.allocated);
    }
    return list.toArray(new GsQuantity[0]);
  }

  /**
   * デポ在庫とその割り当て済み在庫数をまとめる
   *
   */
  public class Slot {
    DepotInventory record;
    GsQuantity allocated = GsQuantity.ZERO;

    private Slot(DepotInventory rec) {
      record = rec;
    }

    public Depot getDepot() {
      return record.getDepot();
    }

    public GsQuantity getAllocatedQuantity() {
      return allocated;
    }
    public void setAllocatedQuantity(GsQuantity value) {
      // The new value is capped at the depot's stock, so asking for 12 from a depot holding 8
      // stores 8.
      this.allocated = value.min(record.div_quantity);
    }

    public GsQuantity getQuantity() {
      return record.div_quantity;
    }
  }
}
