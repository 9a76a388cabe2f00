/*
 * Holds, per goods of one supplier, what has been bought or ordered but not yet received, and
 * tracks the incoming slots cut from it. GoodsUndelivered entries are built on first request and
 * kept in goodsMap. Remaining amounts are computed in memory: each UndeliveredInfo keeps its
 * loaded quantity and subtracts the current quantity of every slot made from it. createArrival
 * makes a NormalSlot, or a ParentSlot with ChildSlots for sets split on incoming. When dividing is
 * requested, the shared IncomingDivider gives a slot a Division, and changing the slot's quantity
 * rebuilds it.
 */
package com.cm55.gs.bl.supplier.adjust;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.SetChild;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * 一つの仕入先の未配送（未入荷）情報。仕入済で未入荷の仕入商品と、発注済で仕入も入荷もされていない
 * 発注商品を、商品ごとに未配送情報として保持する。入荷スロットを作ると、その数量だけ未配送情報の残数が減る。
 */
public class UndeliveredModel {

  /** 入荷スロットの種類 */
  public enum SlotKind {
    /** 未配送情報に基づく通常の入荷 */
    NORMAL,
    /** 未配送情報の無い保留入荷 */
    SUSPEND,
    /** 入荷時自動分割されるセット商品の親 */
    PARENT,
    /** 自動分割による子 */
    CHILD
  }

  private final Session session;
  private final Supplier supplier;
  private final IncomingDivider divider;
  /**
   * Goods id → loaded entry. Entries are never refreshed, so database changes made after loading
   * are not seen.
   */
  private final Map<Long, GoodsUndelivered> goodsMap = new HashMap<>();

  public UndeliveredModel(Supplier supplier, IncomingDivider divider) {
    this.supplier = supplier;
    this.divider = divider;
    this.session = supplier.getSession();
  }

  public Supplier getSupplier() {
    return supplier;
  }

  /** 商品の未配送情報を得る。一度読み込んだものは保持する */
  public GoodsUndelivered getGoodsUndelivered(Long goodsId) {
    GoodsUndelivered result = goodsMap.get(goodsId);
    if (result == null) {
      result = new GoodsUndelivered(goodsId);
      goodsMap.put(goodsId, result);
    }
    return result;
  }

  /** 未入荷の仕入商品のある仕入グループを、納品日順に得る */
  public BuyingGroup[] getBuyingGroups() {
    // Only groups of this supplier with sbp_deleted 0 and the NORMAL type are returned, and each
    // must have a line whose done is below its quantity. They are sorted by delivery date, then
    // id.
    List<Long> ids = session.queryColumn(Long.class,
      "select distinct SBP.f_id, SBP.sbp_delivery_date from gs_supp_buying_goods SBG"
      + " join gs_supp_buying_group SBP on SBP.f_id=SBG.sbg_buying_group_id"
      + " where SBP.sbp_supplier_id=? and SBP.sbp_deleted=? and SBP.sbp_buying_type=? and SBG.sbg_done<SBG.sbg_quantity"
      + " order by SBP.sbp_delivery_date, SBP.f_id",
      supplier.f_id, 0, BuyingGroup.BuyingType.NORMAL.ordinal());
    ArrayList<BuyingGroup> groups = new ArrayList<>();
    // LinkedHashSet drops any repeated id while keeping the delivery-date order.
    for (Long id: new LinkedHashSet<>(ids)) groups.add(session.getRecord(id));
    return groups.toArray(new BuyingGroup[0]);
  }

  /** 仕入グループに属する未配送情報を得る */
  public UndeliveredInfo[] getInfosForGroup(BuyingGroup buyingGroup) {
    ArrayList<UndeliveredInfo> list = new ArrayList<>();
    for (BuyingGoods buyingGoods: buyingGroup.getBuyingGoods()) {
      for (UndeliveredInfo info: getGoodsUndelivered(buyingGoods.sbg_goods_id).infos) {
        // Matches by buying goods id, which excludes order-only infos of the same goods and infos
        // whose remaining is fully taken by slots.
        if (info.buyingGoods != null && info.buyingGoods.f_id.equals(buyingGoods.f_id) && info.getRemaining().isPositive())
          list.add(info);
      }
    }
    return list.toArray(new UndeliveredInfo[0]);
  }

  /** 一つの商品の未配送情報。仕入に基づくもの（古い順）の後に、発注のみのもの（古い順）が並ぶ */
  public class GoodsUndelivered {
    public final UndeliveredInfo[] infos;

    GoodsUndelivered(Long goodsId) {
      ArrayList<UndeliveredInfo> list = new ArrayList<>();
      Map<Long, GsQuantity> boughtByOrder = new HashMap<>();

      BuyingGoods.BuyingGoodsStore buyingStore = session.getStore(BuyingGoods.class);
      // Buying lines use the same group filters as getBuyingGroups, restricted to this goods,
      // oldest delivery first.
      BuyingGoods[] buyings = buyingStore.queryRecordsWithParams(null,
        "select SBG.f_id from gs_supp_buying_goods SBG"
        + " join gs_supp_buying_group SBP on SBP.f_id=SBG.sbg_buying_group_id"
        + " where SBP.sbp_supplier_id=? and SBP.sbp_deleted=? and SBP.sbp_buying_type=? and SBG.sbg_goods_id=?"
        + " and SBG.sbg_done<SBG.sbg_quantity order by SBP.sbp_delivery_date, SBG.f_id",
        supplier.f_id, 0, BuyingGroup.BuyingType.NORMAL.ordinal(), goodsId);
      for (BuyingGoods buyingGoods: buyings) {
        SuppOrderGoods orderGoods = buyingGoods.getOrderGoods();
        GsQuantity remaining = buyingGoods.getRemainingQuantity();
        if (orderGoods != null) {
          // 発注の残数を超えては入荷できない
          remaining = remaining.min(orderGoods.getRemainingQty());
          GsQuantity bought = boughtByOrder.get(orderGoods.f_id);
          boughtByOrder.put(orderGoods.f_id, bought == null? remaining:bought.add(remaining));
        }
        // A line with nothing left, including one capped to zero, is not listed but was still
        // added to boughtByOrder.
        if (remaining.isPositive()) list.add(new UndeliveredInfo(buyingGoods.getGoods(), buyingGoods, orderGoods, remaining));
      }

      SuppOrderGoods.Store orderStore = session.getStore(SuppOrderGoods.class);
      // Open orders: this supplier and goods, PROCESSING status, no return reason, and done below
      // the adjusted quantity, sorted by id.
      SuppOrderGoods[] orders = orderStore.queryRecordsWithParams(null,
        "select SOG.f_id from gs_supp_order_goods SOG"
        + " join gs_supp_order SOR on SOR.f_id=SOG.sog_supp_order_id"
        + " where SOR.sor_supplier_id=? and SOR.sor_return_reason_id is null and SOR.sor_status=? and SOG.sog_goods_id=?"
        + " and SOG.sog_done<SOG.sog_adjust_qty order by SOG.f_id",
        supplier.f_id, SupplierOrder.OrderStatus.PROCESSING.ordinal(), goodsId);
      for (SuppOrderGoods orderGoods: orders) {
        // 仕入済の分は仕入の未配送情報で扱われている
        GsQuantity remaining = orderGoods.getRemainingQty();
        GsQuantity bought = boughtByOrder.get(orderGoods.f_id);
        // Continuing the example, the order adds 10 − 7 = 3 as an order-only info. If bought
        // reaches or passes the remaining, nothing is listed.
        if (bought != null) remaining = remaining.subtract(bought);
        if (remaining.isPositive()) list.add(new UndeliveredInfo(orderGoods.getGoods(), null, orderGoods, remaining));
      }
      infos = list.toArray(new UndeliveredInfo[0]);
    }
  }

  /** 未配送情報一件。仕入商品・発注商品の少なくとも一方を持つ */
  public class UndeliveredInfo {
    private final Goods goods;
    private final BuyingGoods buyingGoods;
    private final SuppOrderGoods orderGoods;
    /** 読込時の未配送数 */
    private final GsQuantity undelivered;
    /** この情報から作られた入荷スロット */
    private final List<ArrivalSlot> arrivals = new ArrayList<>();

    UndeliveredInfo(Goods goods, BuyingGoods buyingGoods, SuppOrderGoods orderGoods, GsQuantity undelivered) {
      this.goods = goods;
      this.buyingGoods = buyingGoods;
      this.orderGoods = orderGoods;
      this.undelivered = undelivered;
    }

    public Goods getGoods() {
      return goods;
    }

    public BuyingGoods getBuyingGoods() {
      return buyingGoods;
    }

    public SuppOrderGoods getOrderGoods() {
      return orderGoods;
    }

    /** 入荷スロットに割り当てた分を除いた残数 */
    public GsQuantity getRemaining() {
      // Reads current slot quantities, so setQuantity on a slot changes this immediately.
      // Undelivered 10 with slots of 3 and 4 leaves 3. Nothing here keeps it from going negative.
      GsQuantity rest = undelivered;
      for (ArrivalSlot slot: arrivals) rest = rest.subtract(slot.quantity);
      return rest;
    }

    /** スロットに割り当て可能な数量。スロットの現数量と残数の合計 */
    GsQuantity getAvailable(ArrivalSlot slot) {
      // Adds the slot's own quantity back so the slot is not counted against itself: with 3
      // remaining, a slot of 4 may hold up to 7.
      return getRemaining().add(slot.quantity);
    }

    /**
     * 入荷スロットを作成する。入荷時自動分割のセット商品なら親スロット（子スロット付き）となる。
     * @param divide 振分（顧客注文への引当・在庫デポ）を行うか
     */
    public ArrivalSlot createArrival(GsQuantity quantity, boolean divide) {
      SetParent.SetParentStore setStore = session.getStore(SetParent.class);
      SetParent setParent = setStore.findByGoodsId(goods.f_id);
      ArrivalSlot slot;
      if (setParent != null && setParent.spr_breakup_on_incoming) {
        slot = new ParentSlot(this, setParent, quantity, divide);
      } else {
        slot = new NormalSlot(this, quantity, divide);
      }
      // Registering the slot is what lowers getRemaining. The quantity is not checked against the
      // remaining amount here; getMaxQuantity reports that limit.
      arrivals.add(slot);
      return slot;
    }

    @Override
    public String toString() {
      return "UndeliveredInfo " + goods.f_id + ", buying:" + (buyingGoods == null? null:buyingGoods.f_id)
          + ", order:" + (orderGoods == null? null:orderGoods.f_id) + ", remaining:" + getRemaining();
    }
  }

  /** 入荷スロット */
  public abstract class ArrivalSlot {
    protected final Supplier slotSupplier;
    protected final Goods goods;
    /**
     * Changed through setQuantity; UndeliveredInfo reads it live for its remaining count.
     */
    protected GsQuantity quantity;
    protected EDate earliestLimit;
    /** 元になった中断入庫（保留）レコード。無ければnull */
    protected SupplierIncoming suspending;
    /** 振分。無ければnull */
    protected IncomingDivider.Division division;

    protected ArrivalSlot(Supplier slotSupplier, Goods goods, GsQuantity quantity) {
      this.slotSupplier = slotSupplier;
      this.goods = goods;
      this.quantity = quantity;
    }

    public abstract SlotKind getKind();

    public Supplier getSupplier() {
      return slotSupplier;
    }

    public Goods getGoods() {
      return goods;
    }

    public GsQuantity getQuantity() {
      return quantity;
    }

    /** 数量を設定する。振分は新しい数量で作り直される */
    public void setQuantity(GsQuantity quantity) {
      this.quantity = quantity;
      // Only a slot that already has a division gets a new one, so a slot created without dividing
      // stays undivided. getOrderGoods returns null in this base class and in ChildSlot, so for
      // those slots divide skips the chain loop entirely.
      if (division != null) division = divider.divide(goods, getOrderGoods(), quantity);
    }

    /** 未配送情報に基づく場合、設定できる最大数量。制限なしならnull */
    public GsQuantity getMaxQuantity() {
      // ChildSlot and SuspendedSlot keep this null. NormalSlot, and ParentSlot through it, return
      // the info's available amount.
      return null;
    }

    public EDate getEarliestLimit() {
      return earliestLimit;
    }

    public void setEarliestLimit(EDate earliestLimit) {
      this.earliestLimit = earliestLimit;
    }

    public SupplierIncoming getSuspending() {
      return suspending;
    }

    public void setSuspending(SupplierIncoming suspending) {
      this.suspending = suspending;
    }

    public BuyingGoods getBuyingGoods() {
      return null;
    }

    public SuppOrderGoods getOrderGoods() {
      return null;
    }

    public Long getGoodsExtraId() {
      // Buying goods take precedence. With neither, as for child and suspended slots, the result
      // is null.
      BuyingGoods buyingGoods = getBuyingGoods();
      if (buyingGoods != null) return buyingGoods.sbg_goods_extra_id;
      SuppOrderGoods orderGoods = getOrderGoods();
      if (orderGoods != null) return orderGoods.sog_goods_extra_id;
      return null;
    }

    /** 入荷レコードの種類 */
    public SupplierIncoming.IncomingType getIncomingType() {
      return SupplierIncoming.IncomingType.NORMAL;
    }

    public IncomingDivider.Division getDivision() {
      return division;
    }

    @Override
    public String toString() {
      return getKind() + " " + goods.f_id + " " + quantity;
    }
  }

  /** 未配送情報に基づく通常の入荷 */
  public class NormalSlot extends ArrivalSlot {
    protected final UndeliveredInfo info;

    NormalSlot(UndeliveredInfo info, GsQuantity quantity, boolean divide) {
      // Uses the model's own supplier, so every slot made from an info belongs to it.
      super(supplier, info.getGoods(), quantity);
      this.info = info;
      // Divides with the info's order goods, so chains of that order can be served.
      if (divide) division = divider.divide(goods, info.getOrderGoods(), quantity);
    }

    @Override public SlotKind getKind() {
      return SlotKind.NORMAL;
    }

    public UndeliveredInfo getInfo() {
      return info;
    }

    @Override public GsQuantity getMaxQuantity() {
      return info.getAvailable(this);
    }

    @Override public BuyingGoods getBuyingGoods() {
      return info.getBuyingGoods();
    }

    @Override public SuppOrderGoods getOrderGoods() {
      return info.getOrderGoods();
    }
  }

  /** 入荷時自動分割されるセット商品の親。在庫は子に振り分けられる */
  public class ParentSlot extends NormalSlot {
    private final ArrayList<ChildSlot> children = new ArrayList<>();

    ParentSlot(UndeliveredInfo info, SetParent setParent, GsQuantity quantity, boolean divide) {
      // Passes false so the parent itself never gets a division; when divide is set, each child is
      // divided instead.
      super(info, quantity, false);
      for (SetChild child: setParent.getChildren()) {
        children.add(new ChildSlot(this, child, divide));
      }
    }

    @Override public SlotKind getKind() {
      return SlotKind.PARENT;
    }

    @Override public SupplierIncoming.IncomingType getIncomingType() {
      return SupplierIncoming.IncomingType.PARENT;
    }

    public List<ChildSlot> getChildren() {
      return children;
    }

    @Override public void setQuantity(GsQuantity quantity) {
      super.setQuantity(quantity);
      // Children are resized after the parent: a parent of 3 with a child ratio of 2 gives 6.
      // ChildSlot.setQuantity then rebuilds the child's division if it has one.
      for (ChildSlot child: children) child.setQuantity(child.childQuantity.multiply(quantity));
    }
  }

  /** セット商品の子。数量は親の数量×子の構成数 */
  public class ChildSlot extends ArrivalSlot {
    private final ParentSlot parent;
    private final GsQuantity childQuantity;

    ChildSlot(ParentSlot parent, SetChild child, boolean divide) {
      // The initial quantity is the ratio × the parent's quantity as it is at construction.
      super(parent.getSupplier(), child.getGoods(), child.scd_quantity.multiply(parent.getQuantity()));
      this.parent = parent;
      this.childQuantity = child.scd_quantity;
      // Divided with null order goods, so no chain is served. IncomingDivider's unit cost also
      // finds no buying or order goods for a child slot and moves quantity only.
      if (divide) division = divider.divide(goods, null, quantity);
    }

    @Override public SlotKind getKind() {
      return SlotKind.CHILD;
    }

    @Override public SupplierIncoming.IncomingType getIncomingType() {
      return SupplierIncoming.IncomingType.CHILD;
    }

    public ParentSlot getParent() {
      return parent;
    }
  }

  /** 未配送情報の無い保留入荷 */
  public class SuspendedSlot extends ArrivalSlot {
    public SuspendedSlot(Supplier slotSupplier, Goods goods, GsQuantity quantity) {
      // Callers build this directly, not through an UndeliveredInfo, so it counts against no
      // remaining amount and gets no division here.
      super(slotSupplier, goods, quantity);
    }

    @Override public SlotKind getKind() {
      return SlotKind.SUSPEND;
    }
  }
}
