/*
 * Lists each customer trade line for one goods item, with the cost price it was recorded at and
 * the fair cost the price history gives for the trade date, and lets a line be corrected. setGoods
 * picks the goods and drops cached rows, and size() builds the row array lazily through loadSlots.
 * getSlot only reads that array, so size() must run after each setGoods or clear. Each
 * MismatchSlot uses the model's session for the savepoint in fix().
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.counting.RecountMark;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceHistory;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CostMismatchModel {

  private static final Logger logger = LogFactory2.getLogger(CostMismatchModel.class);

  /**
   * One trade line: wrongPrice is the cost at load time and fairPrice the history price, kept even
   * when equal, with mismatched telling them apart.
   */
  public class MismatchSlot {
    public CustomerTradeGoods tradeGoods;
    public final GsPrice wrongPrice;
    public final GsPrice fairPrice;

    private boolean mismatched;
    private boolean fixed;

    private MismatchSlot(CustomerTradeGoods tradeGoods, GsPrice wrongPrice, GsPrice fairPrice, boolean mismatched) {
      this.tradeGoods = tradeGoods;
      this.wrongPrice = wrongPrice;
      this.fairPrice = fairPrice;
      this.mismatched = mismatched;
    }

    public boolean isMismatched() {
      return mismatched;
    }

    public boolean isFixed() {
      return fixed;
    }

    /**
     * 修正する。
     * @return nullならば修正成功、それ以外の場合は失敗理由。
     */
    public String fix() {
      // A fixed slot or a locked trade yields a message instead of an exception, and the lock
      // description is appended.
      if (isFixed()) return "修正済みです";

      CustomerTrade custTrade = tradeGoods.getCustomerTrade();
      Object locked = custTrade.checkLock(null);
      if (locked!=null) return "対象取引はロックされています。\n"+locked;

      // 日付
      EDate date = tradeGoods.getCustomerTrade().getTrace().trc_date;

      // Cost, gross profit, trade totals and recount mark are written under one savepoint. The
      // finally block calls rollback on every exit, including when an exception escapes before
      // commit, and fixed then stays false.
      Transaction savept = session.savepoint();
      try {
        tradeGoods.ctg_cost_price = fairPrice;
        tradeGoods.updateGrossProfit(date);
        tradeGoods.write(null);
        custTrade.calcGrossProfit();
        RecountMark.addMark(session, custTrade.getTrace().trc_date);
        savept.commit();
        fixed = true;
        return null;
      } finally {
        savept.rollback();
      }
    }
  }

  private Session session;

  private Goods goods;
  private MismatchSlot[] slots;
  private boolean onlyMismatched = false;

  public CostMismatchModel(Session session) {
    this.session = session;
  }

  public void setGoods(Goods goods) {
    this.goods = goods;
    clear();
  }

  public void clear() {
    slots = null;
  }

  public int size() {
    loadSlots();
    return slots.length;
  }

  public MismatchSlot getSlot(int index) {
    return slots[index];
  }

  private void loadSlots() {
    // Cached until clear or setGoods resets slots to null.
    if (slots!=null) return;

    List<MismatchSlot> slotList = new ArrayList<MismatchSlot>();

    // このgoodsに対する標準仕入れ価格と運賃の履歴
    PriceSlotDao priceStore = session.getStore(PriceSlot.class);
    PriceHistory purchases = priceStore.historyOf(goods.f_id, PriceKind.StdPurchase);
    PriceHistory carfares = priceStore.historyOf(goods.f_id, PriceKind.Carfare);

    List<Object> thrus = new ArrayList<Object>();

    // Rows come in trade serial order, then line id, so slot indexes follow that order.
    QueryResult ct = session.query(
        "select CTG.f_id, trc_date from gs_cust_trade_goods CTG left outer join gs_cust_trade CTD on CTD.f_id=ctg_cust_trade_id left outer join gs_trace TRC on TRC.f_id=ctd_trace_id where ctg_goods_id="+goods.f_id+" order by ctd_serial, CTG.f_id"
    );
    try {
      while (ct.next()) {
        Long tradeGoodsId = (Long)ct.getObject(0);
        EDate date = ct.getEDate(1);

        CustomerTradeGoods tradeGoods = (CustomerTradeGoods)session.getRecord(tradeGoodsId);

        if (logger.isTraceEnabled()) logger.trace("checking " + date + "," + tradeGoodsId +","+ tradeGoods.getCustomerTrade().ctd_serial);

        // The fair cost is the standard purchase price plus the carfare in force on the trade
        // date, and an absent slot counts as zero. For example, 100 plus 20 gives 120, so a line
        // recorded at 110 is mismatched.
        GsPrice fair = GsPrice.ZERO;
        PriceSlot slot; 
        slot = purchases.slotAt(date);
        if (slot!=null) fair = fair.add(slot.prs_price);
        slot = carfares.slotAt(date);
        if (slot!=null) fair = fair.add(slot.prs_price);
        
        boolean mismatched =  !tradeGoods.ctg_cost_price.equals(fair);
        // When onlyMismatched is set, lines that already match are left out.
        if (onlyMismatched && !mismatched) continue;        
        if (logger.isTraceEnabled()) logger.trace("cost mismatch " + (tradeGoods.ctg_cost_price) + "," + (fair));
        slotList.add(new MismatchSlot(tradeGoods, tradeGoods.ctg_cost_price, fair, mismatched));
      }
    } finally {
      ct.close();
    }
    slots = slotList.toArray(new MismatchSlot[0]);
  }
}
