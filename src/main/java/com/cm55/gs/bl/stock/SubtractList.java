/*
 * Base for stock-out lists in which each slot names a goods, a quantity and optionally a depot,
 * and each slot with a depot holds a matching allocation in a shared Availability. addSlot,
 * removeSlot and the slot setters release and allocate so those allocations follow each slot's
 * current depot and quantity. AvailableView wraps the per-depot entries of Availability for
 * display.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.bl.stock.Availability.DepotAvail;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;

/*****
 * 出庫処理のためのベースクラス
 *
 */
public abstract class SubtractList<T extends SubtractList.SubtractSlot> {

  private static final Logger log = LogFactory2.getLogger(SubtractList.class);

  /** セッション */
  protected Session session;
  
  /** スロットのリスト */
  protected ArrayList<T> slots = new ArrayList<>();

  /** 商品ごとの在庫リスト */
  protected Availability availability;
  
  /** コンストラクタ */
  protected SubtractList(Session session) {
    this.session = session;
    availability = new Availability(session);
  }

  /**
   * スロットを追加する
   */
  protected T addSlot(T slot) {
    // A slot without a depot reserves nothing; the allocation is made when setDepot gives it one.
    if (slot.depot != null) {
      availability.allocate(slot.goods.f_id, slot.depot.f_id, slot.quantity);
    }
    slots.add(slot);
    return slot;
  }

  /** スロット数を取得 */
  public int size() { return slots.size(); }

  /** スロットを取得 */
  public T getSlot(int index) { return slots.get(index); }

  /** 指定商品id用の在庫リストを取得 */
  public AvailableView[] getAvailability(Long goodsId) {
    return new ArrayConverter<DepotAvail,AvailableView>(AvailableView.class) {
      @Override
      public AvailableView convert(DepotAvail avail) {
        return new AvailableView(avail);
      }
    }.convertToArray(availability.getDepotAvails(goodsId));
  }
  
  public static class AvailableView {
    
    private DepotAvail depotAvail;
    
    private AvailableView(DepotAvail depotAvail) {
      this.depotAvail = depotAvail;
    }
    
    public Depot getDepot() {
      return depotAvail.getDepot();
    }
    
    public GsQuantity getQuantity() {
      return depotAvail.getQuantity();
    }
    
    @Override
    public String toString() {
      return depotAvail.toString();
    }
    
    /**
     * Joins the depot name and the quantity text with a full-width colon and appends the unit 個.
     */
    public String getSummary() {
      return getDepot().dpt_name + "：" + getQuantity() + "個";
    }
  }
  
  /**
   * 指定の行を削除する
   * @param row
   */
  public void removeSlot(int row) {
    // Releases what addSlot or the setters allocated for the removed slot.
    T goodsSlot = slots.remove(row);
    if (goodsSlot.getDepot() != null) {
      availability.release(goodsSlot.goods.f_id, goodsSlot.depot.f_id, goodsSlot.quantity);  
    }
  }

  /**
   * 在庫が無い状態か否かを返す。
   */
  public boolean isAvailabilityEmpty() {
    return !availability.hasAvailability();
  }
  
  /** 品目ごとのデポと在庫と数量 */
  public class SubtractSlot {

    /** 品目 */
    protected Goods goods;

    /** 数量 */
    protected GsQuantity quantity;

    /** デポ */
    protected Depot depot;

    /** コンストラクタ */
    protected SubtractSlot(Goods goods, GsQuantity quantity, Depot depot) {
      this.goods = goods;
      this.quantity = quantity;
      this.depot = depot;
    }

    /** 品目を取得 */
    public Goods getGoods() { return goods; }

    public GsQuantity getQuantity() { return quantity; }
    
    /** デポを取得 */
    public Depot getDepot() { return depot; }

    /**
     * Swaps the allocation at the current depot from the old quantity to the new one before
     * storing it. With no depot, only the field changes. Writing the protected fields directly
     * skips this bookkeeping.
     */
    public void setQuantity(GsQuantity value) {
      
      // 値が同じなら何もしない
      if (quantity.sameAs(value)) return;
      
      if (depot != null) {
        availability.release(goods.f_id, depot.f_id, quantity);
        availability.allocate(goods.f_id, depot.f_id, value);
      }
      quantity = value;
      if (log.isTraceEnabled()) {
        log.trace("SubtractSlot.setQuantity "  + value);
        availability.dump("  ", log);
      }
    }
    
    /**
     * Moves the reservation of the current quantity from the old depot to the new one. Depots are
     * compared by reference, and null on either side means there is nothing to release or allocate
     * on that side.
     */
    public void setDepot(Depot newDepot) {
      if (depot == newDepot)
        return;
      if (depot != null) {
        availability.release(goods.f_id, depot.f_id, quantity);
      }
      depot = newDepot;
      if (depot != null) {
        availability.allocate(goods.f_id, depot.f_id, quantity);
      }
      if (log.isTraceEnabled()) {
        log.trace("SubtractSlot.setDepot "  + newDepot);
        availability.dump("  ", log);
      }
    }

    
    public String getQuantityText() {
      return quantity.toString(getGoods().gds_frac_quantity);
    }
    
    /**
     * Zero when no depot is set; otherwise Availability's figure for this goods and depot.
     */
    public GsQuantity getAvailableQuantity() {
      if (depot == null)
        return GsQuantity.ZERO;
      return availability.getAvailable(goods.f_id, depot.f_id);
    }

    public String getAvailableText() {
      return getAvailableQuantity().toDisplayText(getGoods().gds_frac_quantity);
    }
  }

}
