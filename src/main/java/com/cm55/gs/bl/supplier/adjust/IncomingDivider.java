/*
 * Splits a received quantity of goods between customer order chains and the rest, then turns the
 * split into a deferred transaction. divide walks the order goods' chains, giving each ORDERED
 * chain up to its quantity at the allocation location from the setting. It passes what is left to
 * addDivision of a set built with the setting's stock depot id. Division.createTransaction
 * delivers chain parts at once and queues AddToDepot moves for the other parts in a StorageTrx.
 */
package com.cm55.gs.bl.supplier.adjust;

import com.cm55.gs.bl.supplier.adjust.UndeliveredModel.ArrivalSlot;
import com.cm55.gs.bl.supplier.incoming.division.ChainDivision;
import com.cm55.gs.bl.supplier.incoming.division.DefaultDivision;
import com.cm55.gs.bl.supplier.incoming.division.IncomingDivision;
import com.cm55.gs.bl.supplier.incoming.division.IncomingDivisionSet;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.inventory.PriceSet;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DelayedTrx;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.supplier.incoming.IncomingSetting;
import com.cm55.util.EDate;

/**
 * 入荷数量の振分先を決める。発注商品に顧客注文（注文連鎖）があれば、注文数まで引当ロケに振り分け、
 * 残りは在庫デポに振り分ける。
 */
public class IncomingDivider {

  private final Session session;
  private final IncomingSetting setting;

  public IncomingDivider(Session session, IncomingSetting setting) {
    this.session = session;
    this.setting = setting;
  }

  /**
   * 振分を作成する
   * @param orderGoods 発注商品。発注に基づかない入荷ではnull
   */
  public Division divide(Goods goods, SuppOrderGoods orderGoods, GsQuantity quantity) {
    Division division = new Division(goods, quantity);
    GsQuantity rest = quantity;
    DepotLocation allocLoc = setting.getAllocLocation(session);
    // Without order goods or an allocation location, chains are skipped and the whole quantity
    // goes to addDivision.
    if (orderGoods != null && allocLoc != null) {
      for (OrderChain chain: orderGoods.getChains()) {
        // The loop stops once nothing remains, so the order of getChains decides which chains are
        // served first.
        if (!rest.isPositive()) break;
        if (chain.getOrderState() != OrderChain.OrderChainState.ORDERED) continue;
        // Each chain takes at most its own quantity. 10 received with ORDERED chains of 4 and 8
        // gives 4 and 6, leaving 0. 15 received gives 4 and 8 with a rest of 3.
        GsQuantity qty = rest.min(chain.coc_quantity);
        if (!qty.isPositive()) continue;
        division.addChain(new ChainDivision(session, goods, qty, chain, allocLoc));
        rest = rest.subtract(qty);
      }
    }
    // A zero rest adds no extra division.
    if (rest.isPositive()) division.addDivision(rest);
    return division;
  }

  /** 一つの入荷スロットの振分 */
  public class Division extends IncomingDivisionSet {

    Division(Goods goods, GsQuantity quantity) {
      super(IncomingDivider.this.session, goods, quantity, setting.stock_depot_id);
    }

    void addChain(ChainDivision division) {
      add(division);
    }

    /**
     * 顧客注文への引当を行い、他の振分先デポへの入庫（期限日つき、仕入の単価で）を作る。入荷レコードは書込み済みであること。
     */
    public DelayedTrx createTransaction(SupplierIncoming incoming, ArrivalSlot slot) {
      // The transaction is identified by incoming.f_id, and one StorageTrx holds every depot move
      // for this incoming.
      StorageTrx trx = new StorageTrx(incoming.f_id);
      PriceSet unitCost = unitCost(slot);
      for (IncomingDivision division: divisions) {
        if (!division.getQuantity().isPositive()) continue;
        if (division instanceof ChainDivision) {
          // deliver is called while this method runs, not when the returned transaction is
          // executed.
          Depot allocDepot = session.getRecord(division.getDepotId());
          ((ChainDivision)division).getChain().deliver(incoming, division.getQuantity(), allocDepot);
          // 引き当てた分は販売済みで、在庫数の外に置かれる（返品申請の引当や販売の返品と同じ）
          continue;
        }
        // A part with no depot id produces no move.
        if (division.getDepotId() == null) continue;
        // With no unit cost, the move carries only the quantity. Both forms use the slot's
        // earliest limit and the STORAGE move type.
        trx.moves.add(unitCost == null? new InventoryMove.AddToDepot(session, goods.f_id, division.getQuantity(),
            slot.getEarliestLimit(), division.getDepotId(), InventoryMove.MoveType.STORAGE):
          new InventoryMove.AddToDepot(session, goods.f_id, division.getQuantity(),
            slot.getEarliestLimit(), division.getDepotId(), unitCost, InventoryMove.MoveType.STORAGE));
      }
      return trx;
    }

    /**
     * 入庫の単価。仕入があればその単価（税別）と計上日の税率の税額、発注のみならその修正単価と今日の税率の税額。
     * 非課税なら税額はゼロ。どちらも無ければ（セットの子）null で、数量だけを入れる
     */
    private PriceSet unitCost(ArrivalSlot slot) {
      // Buying goods take precedence over order goods for price, nontaxable flag and date. Tax
      // uses the session's consumption tax at the buying group's charged date, or today when there
      // is no buying goods.
      BuyingGoods buyingGoods = slot.getBuyingGoods();
      SuppOrderGoods orderGoods = slot.getOrderGoods();
      if (buyingGoods == null && orderGoods == null) return null;
      GsPrice bodyPrice = buyingGoods != null? buyingGoods.sbg_unit_price:orderGoods.sog_adjust_price;
      boolean nontaxable = buyingGoods != null? buyingGoods.sbg_nontaxable:orderGoods.sog_nontaxable;
      EDate date = buyingGoods != null? buyingGoods.getBuyingGroup().sbp_charged_date:null;
      GsPrice taxPrice = nontaxable? GsPrice.ZERO:
        GsConsumptionTax.forSession(session).taxAmount(date != null? date:new EDate(), bodyPrice);
      return new PriceSet(bodyPrice, taxPrice, GsPrice.ZERO);
    }
  }

  /** 振分先デポへの入庫をまとめて行う */
  static class StorageTrx extends DelayedTrx {
    private static final long serialVersionUID = 1L;
    private final Long incomingId;
    /**
     * createTransaction fills this queue, and execute runs it and returns its result as this
     * transaction's result.
     */
    private final DelayedTrxQueue moves = new DelayedTrxQueue();

    StorageTrx(Long incomingId) {
      this.incomingId = incomingId;
    }

    @Override
    public Long getRecordId() {
      return incomingId;
    }

    @Override
    protected boolean execute(Session session) {
      return moves.execute(session);
    }
  }
}
