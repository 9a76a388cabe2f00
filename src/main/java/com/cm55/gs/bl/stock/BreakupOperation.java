/*
 * Breaks a set (parent) goods item into its component (child) goods at one depot, or composes
 * children back into the parent, and moves the matching stock and unit costs. setDepot and
 * setParent must both be called first. setParent loads the children and their standard purchase
 * prices, and the total of those prices becomes the key for splitting cost. divide removes parent
 * stock and adds each child, sharing the parent's unit cost in proportion to the children's
 * prices. compose removes child stock and builds the parent's unit cost from the children's
 * current costs. Both methods queue the stock moves in a DelayedTrxQueue, execute it on the
 * session and return it.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.goods.SetChild;
import com.cm55.gs.db.goods.SetChild.SetChildStore;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.inventory.DepotInventory.DepotInventoryStore;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.GoodsInventory.GoodsInventoryStore;
import com.cm55.gs.db.inventory.InventoryMove.AddToDepot;
import com.cm55.gs.db.inventory.InventoryMove.MoveType;
import com.cm55.gs.db.inventory.InventoryMove.SubFromDepot;
import com.cm55.gs.db.inventory.PriceSet;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * セット分け処理に関する一連の操作。
 * 
 */
public class BreakupOperation {

  private static final Logger logger = LogFactory2.getLogger(BreakupOperation.class);

  private Session session;

  private Depot depot;

  private SetParent parent;

  /**
   * Null until setParent runs, so childCount, getChild, getMaxBreakable, divide and compose all
   * need a parent set first.
   */
  protected SetChild[] children;

  // 各ボディ子標準購入価格、
  private GsPrice[] childPrices;

  // 全ボディ子の標準購入価格の合計
  private GsPrice totalPrice;

  /**
   * コンストラクタ
   * 
   * @param session データベースセッション
   */
  public BreakupOperation(Session session) {
    this.session = session;
    if (logger.isTraceEnabled()) logger.trace("SetBreakupOpe");
  }

  /**
   * getParentAvailable and getChildAvailable use this to return zero instead of querying when the
   * depot or parent is missing.
   */
  public boolean isValid() {
    // ロケーション、親が選択されていなければ無効
    if (depot == null || parent == null) return false;
    // 有効だ
    return true;
  }

  /**
   * デポ設定
   *
   * @param loc
   *          デポ
   */
  public void setDepot(Depot loc) {
    this.depot = loc;
  }

  /**
   * デポ取得
   *
   * @return デポ
   */
  public Depot getDepot() {
    return depot;
  }

  /**
   * 親品物取得
   *
   * @return 親品物
   */
  public SetParent getParent() {
    return parent;
  }

  /**
   * 親品物を設定する
   *
   * @param parent
   *          親品物
   */
  public void setParent(SetParent parent) {
    // Calling this again replaces the children, their prices and the total, so the cost split
    // always follows the parent set last.
    this.parent = parent;
    SetChildStore childStore = session.getStore(SetChild.class);
    this.children = childStore.findByParentId(parent.f_id);

    // 各ボディ子について、その購入値段を得る
    PriceSlotDao priceSlotStore = session.getStore(PriceSlot.class);
    childPrices = new GsPrice[children.length];
    EDate date = new EDate();
    totalPrice = GsPrice.ZERO;
    for (int i = 0; i < children.length; i++) {
      SetChild child = children[i];
      // Standard purchase body price as of the moment setParent runs; the tax and carfare parts of
      // the price are not used.
      childPrices[i] = priceSlotStore.priceOfKind(child.getGoods(), PriceKind.StdPurchase, date).getBodyPrice();

      // 数量を考慮して金額合計
      totalPrice = totalPrice.add(childPrices[i].multiply(child.scd_quantity));
    }
    if (logger.isTraceEnabled()) {
      logger.trace("setParent " + parent.getGoods().getFullName());
      for (int i = 0; i < children.length; i++) {
        SetChild child = children[i];
        logger.trace("  " + child.getGoods().getFullName() + ", " + childPrices[i]);
      }
      logger.trace("total " + totalPrice);
    }
  }

  /**
   * ボディ子数取得
   *
   * @return ボディ子数
   */
  public int childCount() {
    return this.children.length;
  }

  /**
   * ボディ子取得
   *
   * @param row
   *          インデックス
   * @return ボディ子
   */
  public SetChild getChild(int row) {
    return children[row];
  }

  /** 親品物の現在在庫数 */
  public GsQuantity getParentAvailable() {
    if (!isValid()) return GsQuantity.ZERO;
    return getAvailable(parent.getGoods().f_id);
  }

  /**
   * ボディ子品物の現在在庫数
   * 
   * @param row インデックス
   * @return ボディ子品物の現在在庫数
   */
  public GsQuantity getChildAvailable(int row) {
    if (!isValid()) return GsQuantity.ZERO;
    return getAvailable(children[row].getGoods().f_id);
  }

  /**
   * 親品物の指定数
   * 
   * @return 親品物の指定数
   */
  public GsQuantity getParentQuantity() {
    return getParentAvailable();
  }

  /**
   * 指定のデポ、親品物、ボディ子品物の在庫状態において、最大いくつ分ることができるかを返す。
   *
   * @return 分ることができる最大数
   */
  public GsQuantity getMaxBreakable() {
    // Takes the smallest whole number of parent units the children's depot stock covers. With A
    // holding 7 and needing 2 per parent (3) and B holding 5 and needing 1 (5), the result is 3.
    // With no children the loop never runs and the result is Integer.MAX_VALUE.
    int max = Integer.MAX_VALUE;
    for (int i = 0; i < children.length; i++) {
      SetChild child = children[i];
      GsQuantity qty = getChildAvailable(i);
      int temp = qty.divide(child.scd_quantity).intValue();
      max = Math.min(max, temp);
    }
    return new GsQuantity(max);
  }

  /**
   * 親品物のquantity数をボディに分割する
   *
   * @param trace トレース
   * @param parentQty 親品物の数
   */
  public DelayedTrxQueue divide(Trace trace, GsQuantity parentQty) {
    // Needs setParent and setDepot to have run; trace must be non-null because its id goes into
    // the parent removal.
    if (logger.isTraceEnabled()) logger.trace("divide " + parentQty);
    DelayedTrxQueue txs = new DelayedTrxQueue();
    txs.add(new SubFromDepot(session, trace.f_id, parent.spr_goods_id, parentQty, depot.f_id, MoveType.MOVE_PARENT));

    // 親価格
    PriceSet parentCost = new PriceSet();
    GoodsInventoryStore goodsInvStore = session.getStore(GoodsInventory.class);
    // The parent's unit cost is read from goods inventory, not from the depot row, and this new
    // PriceSet replaces the empty one built above.
    parentCost = goodsInvStore.getUnitCostByGoods(parent.spr_goods_id);
    if (logger.isTraceEnabled()) logger.trace("parentCost " + parentCost);

    for (int i = 0; i < children.length; i++) {
      SetChild child = children[i];

      // 親の費用を子の標準購入価格の比率で按分する
      PriceSet childCost = new PriceSet(
          parentCost.bodyPrice.apportion(childPrices[i], totalPrice),
          parentCost.taxPrice.apportion(childPrices[i], totalPrice),
          parentCost.carfare.apportion(childPrices[i], totalPrice));

      // Child stock added is the per-parent child quantity times the number of parents broken up.
      txs.add(new AddToDepot(session, child.scd_goods_id, child.scd_quantity.multiply(parentQty), null, depot.f_id, childCost, MoveType.MOVE_CHILD));
      if (logger.isTraceEnabled()) logger.trace("child " + child.getGoods().getFullName() + ", " + childCost);
    }
    // The moves are executed here, and the returned queue reflects work that has already run.
    txs.execute(session);
    return txs;
  }

  /**
   * ボディを合成する
   * 
   * @param trace トレース
   * @param parentQty 親品物の数
   * @return 実行が遅延されたトランザクションキュー
   */
  public DelayedTrxQueue compose(Trace trace, GsQuantity parentQty) {
    // Unlike divide, this ignores the stored childPrices and totalPrice and builds the parent cost
    // from each child's current unit cost.
    if (logger.isTraceEnabled()) logger.trace("compose " + parentQty);

    DelayedTrxQueue txs = new DelayedTrxQueue();

    // 親費用
    PriceSet parentCost = new PriceSet();

    GoodsInventoryStore goodsInvStore = session.getStore(GoodsInventory.class);
    for (SetChild child:children) {

      // ボディ子の必要数
      GsQuantity subtract = child.scd_quantity.multiply(parentQty);

      // バルク子品物を移動
      txs.add(new SubFromDepot(session, trace.f_id, child.scd_goods_id, subtract, depot.f_id, MoveType.MOVE_CHILD));

      // バルク子費用と数量から、親品物へ移動
      PriceSet childCost = goodsInvStore.getUnitCostByGoods(child.scd_goods_id);
      // Each cost part adds child unit cost times child quantity: A at 200 with quantity 2 and B
      // at 600 with quantity 1 give a parent body cost of 1000. The tax and carfare parts follow
      // the same rule.
      parentCost.bodyPrice = parentCost.bodyPrice.add(childCost.bodyPrice.multiply(child.scd_quantity));
      parentCost.taxPrice = parentCost.taxPrice.add(childCost.taxPrice.multiply(child.scd_quantity));
      parentCost.carfare = parentCost.carfare.add(childCost.carfare.multiply(child.scd_quantity));
      if (logger.isTraceEnabled()) logger.trace("  " + child.getGoods().getFullName() + ", " + childCost);
    }
    if (logger.isTraceEnabled()) logger.trace("parentCost " + parentCost);
    // The parent is added only after every child removal is queued, so the queue runs the child
    // moves first.
    txs.add(new AddToDepot(session, parent.spr_goods_id, parentQty, null, depot.f_id, parentCost, MoveType.MOVE_PARENT));
    txs.execute(session);
    return txs;
  }

  /**
   * 指定のロケーション、品物に関する在庫状態<br>
   * 一件しかDBから得れないはず
   * 
   * @param goodsId 品物ID
   * @return 在庫状態
   */
  private GsQuantity getAvailable(Long goodsId) {
    // Checks the fields directly rather than isValid, giving zero when either is unset.
    if (parent == null || depot == null) return GsQuantity.ZERO;
    if (logger.isTraceEnabled()) {
      Goods goods = session.getById(goodsId);
      logger.trace("getAvailQuantity " + goods.getFullName() + ", " + depot.dpt_name);
    }

    DepotInventoryStore invStore = session.getStore(DepotInventory.class);
    // Expects at most one row for a depot and goods pair; no row means zero stock.
    DepotInventory inventory = invStore.getRecordWhere("div_depot_id=" + depot.f_id + " and div_goods_id=" + goodsId);
    if (inventory == null) return GsQuantity.ZERO;
    return inventory.div_quantity;
  }

}
