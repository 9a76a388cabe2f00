/*
 * Edits the procurement method (BRING_BACK, TO_DELIVER, ASSUMED_ORDER) of the goods lines of one
 * customer trade. Pending choices live in the methods map keyed by GoodsItem. setMethod keeps an
 * entry only while it differs from the committed method stored on CustomerTradeGoods. isChangeable
 * decides whether a pending edit may be applied, using return records and the goods states from
 * TradeStateModel. createTransactions applies the changeable edits inside one transaction: going
 * to TO_DELIVER inserts a stock allocation and a STOCK_ALLOC state, and going back to BRING_BACK
 * deletes them. It also applies any customer override and then writes the trade record.
 */
package com.cm55.gs.bl.billing;

import static com.cm55.gs.db.customer.CustomerGoodsState.GoodsStateKind.STOCK_ALLOC;
import static com.cm55.gs.db.customer.CustomerTradeGoods.ProcurementMethod.BRING_BACK;
import static com.cm55.gs.db.customer.CustomerTradeGoods.ProcurementMethod.TO_DELIVER;

import com.cm55.gs.bl.billing.SaleModel.GoodsItem;
import com.cm55.gs.bl.billing.SaleModel.TradeItem;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGoods.ProcurementMethod;
import com.cm55.gs.db.customer.ReturnGoods;
import com.cm55.gs.db.inventory.StockAlloc;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 販売品の仕入方法を編集する
 */
public class TradeMethodManager {

  private static final Logger log = LogFactory2.getLogger(TradeMethodManager.class);

  protected Session session;

  /** 元の取引レコード */
  protected CustomerTrade tradeRecord;

  /** 販売品目 */
  protected SaleModel items;

  /** 返品状況 */
  protected TradeStateModel returns;

  /** 現在の状態 */
  protected Map<GoodsItem, ProcurementMethod> methods = new HashMap<>();

  /** 入れ替えられた顧客 */
  protected Customer customerOverride;

  /**
   * Both models are built from the same trade id, and tradeRecord is the trade held by SaleModel.
   */
  public TradeMethodManager(Session session, Long tradeId) {
    this.session = session;

    items = new SaleModel(session, tradeId);

    returns = new TradeStateModel(session, tradeId);

    tradeRecord = items.getTrade();

  }

  /** 項目取得 */
  public SaleModel getItems() {
    return items;
  }

  /** 返品取得 */
  public TradeStateModel getReturns() {
    return returns;
  }

  /** 取引情報レコード */
  public CustomerTrade getTradeRecord() {
    return tradeRecord;
  }

  /******************************************************************
   * 商品の取得方法を編集する
   ******************************************************************
   */
  /** 編集中かどうか */
  public boolean isModified() {
    // Pending edits that cannot be applied do not count. The method returns true as soon as one
    // non-excluded goods line has a changeable pending edit.
    if (methods.size() == 0)
      return false;
    // 編集中エントリーが変更可のものかどうかをチェック
    for (int row = 0; row < items.getRowCount(); row++) {
      TradeItem tradeItem = items.getItem(row);
      if (!(tradeItem instanceof GoodsItem))
        continue;
      GoodsItem goodsItem = (GoodsItem) tradeItem;
      if (goodsItem.isExcluded())
        continue;
      // 編集する可能性があるもの ＝ 編集しようとしているもの
      ProcurementMethod method = pendingMethod(goodsItem);
      if (method == null)
        continue;
      // 変更可のものかどうかをチェックする
      if (isChangeable(goodsItem)) {
        return true;
      }
    }
    return false;
  }

  /**
   * 仕入先をトグルする
   */
  public void toggleMethod(GoodsItem goodsItem) {

    // The line steps from its effective method (pending first, else committed) to
    // getNextAvailable. If that lands back on the committed method, setMethod drops the entry and
    // the edit disappears.
    if (log.isTraceEnabled())
      log.trace("toggleMethod " + goodsItem);

    // 現在とっているステイトを取得する
    ProcurementMethod method = pickMethod(goodsItem);

    // 次を設定する
    setMethod(goodsItem, method.getNextAvailable());

  }

  /**
   * 仕入先を全方トグルする
   */
  public void toggleAllMethods() {

    // Row 0 is cast to GoodsItem, so the first row must be a goods line. Its next method is then
    // given to every non-excluded goods line, whatever each line's own state.
    if (log.isTraceEnabled())
      log.trace("toggleAllMethods");

    // 最初のエントリーのステイトを取得する
    ProcurementMethod method = pickMethod((GoodsItem) items.getItem(0));

    // 次を取得する
    method = method.getNextAvailable();

    // それぞれの有効ステイトの変更を行う
    for (int row = 0; row < items.getRowCount(); row++) {
      TradeItem tradeItem = items.getItem(row);
      if (!(tradeItem instanceof GoodsItem))
        continue;
      GoodsItem goodsItem = (GoodsItem) tradeItem;
      if (goodsItem.isExcluded())
        continue;
      setMethod(goodsItem, method);
    }
  }

  /** 現在のステイトを変更する */
  private void setMethod(GoodsItem goodsItem, ProcurementMethod method) {

    if (log.isTraceEnabled()) {
      log.trace("setMethod " + goodsItem + "," + method);
    }

    // Storing only values that differ from the committed method is what lets pickMethod assert
    // that the pending and committed methods differ.
    if (currentMethod(goodsItem) == method) {
      methods.remove(goodsItem);
    } else {
      methods.put(goodsItem, method);
    }
  }

  /**
   * この明細を引き取る現時点の確定ステイトを取得する
   */
  public ProcurementMethod currentMethod(GoodsItem goodsItem) {
    CustomerTradeGoods tradeGoods = goodsItem.getTradeGoods();
    return tradeGoods.getMethod();
  }

  /**
   * その明細のステイトを取得する。編集中のものがあればそれを優先する
   */
  public ProcurementMethod pickMethod(GoodsItem goodsItem) {

    // 編集中のステイトがあるならそれを取得する
    ProcurementMethod newMethod = pendingMethod(goodsItem);

    // tradeGoodsから確定済のステイトを取得する
    ProcurementMethod oldMethod = currentMethod(goodsItem);
    // 確定ステイトと編集中のステイトは原理的に異なっているはずである
    if (newMethod != null) {
      assert oldMethod != newMethod;
      return newMethod;
    }
    // 確定ステイトがnullであることはないはず
    assert oldMethod != null;
    return oldMethod;
  }

  /**
   * その明細が編集中のものがあればそれを取得する
   */
  public ProcurementMethod pendingMethod(GoodsItem goodsItem) {
    return methods.get(goodsItem);
  }

  /**
   * その明細の編集中のステイトへの変更が可能かどうかを調べる。 返品があるものは変更できない。
   */
  public boolean isChangeable(GoodsItem goodsItem) {

    // 対応する ctg レコードを取得する
    CustomerTradeGoods tradeGoods = goodsItem.getTradeGoods();

    // ctgがある返品情報をもっていたらダメ
    ReturnGoods.ReturnGoodsStore returnStore = session.getStore(ReturnGoods.class);
    // Any return record blocks the change, even for a line with no pending edit, because this
    // check comes before the pending lookup.
    ReturnGoods[] goodsReturns = returnStore.getRecordsWhere(null, "crg_cust_trade_goods_id="
        + tradeGoods.f_id);
    if (goodsReturns.length > 0)
      return false;

    // 編集中のステイトを取得する
    ProcurementMethod newMethod = pendingMethod(goodsItem);
    // 編集中のステイトがなければ変更可
    if (newMethod == null)
      return true;

    // 現在のステイトを取得する
    TradeStateModel.GoodsSlot slot = returns.getSlot(goodsItem.getTradeGoods().f_id);

    // Only BRING_BACK to TO_DELIVER and TO_DELIVER to BRING_BACK are ever allowed.
    switch (currentMethod(goodsItem)) {

    case BRING_BACK:
      // 持ち帰りから他へはＮＧ
      if (newMethod != TO_DELIVER)
        return false;
      // 返品数がないかをチェックする
      assert slot.getStates().length == 0;
      // Going from BRING_BACK, only TO_DELIVER is allowed, and the line must have no goods states
      // yet.
      return true;

    case TO_DELIVER:
      // 交付から他はＮＧ。ただし持ち帰りだけＯＫ
      if (newMethod != BRING_BACK)
        return false;
      // 持ち帰りに変更する場合、在庫引当てステイトしかない場合のみ可能
      CustomerGoodsState [] states = slot.getStates();
      // Example: a line of quantity 3 with a single STOCK_ALLOC state of 3 may return to
      // BRING_BACK. An allocation of 2, or any second state, refuses the change.
      if (states.length == 1
          && states[0].getStateKind() == STOCK_ALLOC
          && tradeGoods.ctg_quantity.isSame(states[0].cgs_quantity)) { // 数量も同じこと
        return true;
      }
      return false;

    // Lines committed as ASSUMED_ORDER can never be changed here.
    case ASSUMED_ORDER:
      return false;

    default:
      assert false;
      return false;

    }
  }

  /** このマネージャが管理する客を取得する */
  public Customer getCustomer() {
    // A customer set through setCustomer takes precedence over the customer stored on the trade.
    if (customerOverride != null)
      return customerOverride;
    return tradeRecord.getCustomer();
  }

  /**
   * 顧客を差し替える
   */
  public void setCustomer(Customer customer) {
    this.customerOverride = customer;
  }

  /**
   * 自社在庫返品情報を取得する
   */
  public boolean hasPendingReturns() {

    // 顧客がある場合は対象外
    if (getCustomer() != null)
      return false;

    // 修正されているのでもなければインベントリ出荷の必要なし
    if (!isModified())
      return false;

    // 有効な全goodsItemのステイトをチェックする
    for (int row = 0; row < items.getRowCount(); row++) {
      TradeItem tradeItem = items.getItem(row);
      if (!(tradeItem instanceof GoodsItem))
        continue;
      GoodsItem goodsItem = (GoodsItem) tradeItem;
      if (goodsItem.isExcluded())
        continue;
      // 編集中かつ変更可能のもの
      ProcurementMethod newMethod = pendingMethod(goodsItem);
      if (newMethod == null)
        continue;
      if (!isChangeable(goodsItem))
        continue;

      // 持ち帰り以外への変更が含まれていること
      switch (newMethod) {
      case BRING_BACK:
        // 持ち帰りは無関係
        break;

      // The result is true only for a trade without a customer (after any override) that has an
      // applicable edit to a method other than BRING_BACK.
      case TO_DELIVER:
      case ASSUMED_ORDER:
        return true;

      default:
        assert false;
      }
    }

    return false;
  }

  /**
   * 仕入先変更をデータベースに適用する。
   */
  public DelayedTrxQueue createTransactions() {

    // 全ての明細についてステイトを点検する
    if (log.isTraceEnabled()) {
      // A trace-only pass listing every goods line with its committed and pending method, before
      // anything is changed.
      for (int row = 0; row < items.getRowCount(); row++) {
        TradeItem tradeItem = items.getItem(row);
        if (!(tradeItem instanceof GoodsItem))
          continue;
        GoodsItem goodsItem = (GoodsItem) tradeItem;

        if (log.isTraceEnabled()) {
          CustomerTradeGoods tradeGoods = goodsItem.getTradeGoods();
          log.trace("goodsItem:" + tradeGoods.getGoodsDisplayName() + ", "
              + currentMethod(goodsItem) + ", " + pendingMethod(goodsItem));
        }
      }
    }

    // The queue is handed to the helpers, executed against the session before commit, and returned
    // to the caller.
    DelayedTrxQueue transactions = new DelayedTrxQueue();

    // 以下の処理をトランザクションにくるむ
    Transaction savept = session.beginTransaction();
    // Rollback in finally runs on every exit, so a failure in any line undoes the writes to the
    // earlier lines and to the trade record.
    try {

      for (int row = 0; row < items.getRowCount(); row++) {
        TradeItem tradeItem = items.getItem(row);
        if (!(tradeItem instanceof GoodsItem))
          continue;
        GoodsItem goodsItem = (GoodsItem) tradeItem;

        if (log.isTraceEnabled()) {
          CustomerTradeGoods tradeGoods = goodsItem.getTradeGoods();
          log.trace("goodsItem:" + tradeGoods.getGoodsDisplayName());
        }

        // その明細の編集中のステイトを取得する
        ProcurementMethod newMethod = pendingMethod(goodsItem);
        if (newMethod == null)
          continue;
        // Lines with no pending edit, or with an edit isChangeable refuses, are skipped silently
        // and keep their committed method.
        if (!isChangeable(goodsItem))
          continue;

        // その明細を引き取る確定ステイトを取得する
        ProcurementMethod oldMethod = currentMethod(goodsItem);

        if (log.isTraceEnabled())
          log.trace("old:" + oldMethod + ", new:" + newMethod);

        // 現在、何方式から何方式に変更しようとしているかによって、異なる処理が必要
        switch (oldMethod) {

        // The two cases mirror the only two transitions isChangeable permits, so the asserts hold
        // for every line that gets this far.
        case BRING_BACK:
          // 持ち帰りから他へ
          assert newMethod == TO_DELIVER;

          // 在庫引当てを行う
          allocateStock(transactions, goodsItem);
          break;

        case TO_DELIVER:
          // 交付から持ち帰りに
          assert newMethod == BRING_BACK;

          // 在庫引当てを取り消して、持ち帰りにする
          returnStock(transactions, goodsItem);
          break;

        default:
          assert false;
        }
      }

      // 顧客の差し替えが行われている場合はtradeRecordを更新する。
      if (customerOverride != null) {
        // The override must be copied before the write below, or the new customer would not be
        // saved.
        tradeRecord.ctd_customer_id = customerOverride.f_id;
      }

      // tradeRecordを更新し、保存する。
      tradeRecord.updateStateAndReceivable();
      tradeRecord.write(null);

      transactions.execute(session);

      savept.commit();
      return transactions;
    } finally {
      savept.rollback();
    }
  }

  /**
   * 在庫引当てを行う
   */
  private void allocateStock(DelayedTrxQueue transactions, GoodsItem goodsItem) {

    // 対応する商品取引レコード
    CustomerTradeGoods tradeGoods = goodsItem.getTradeGoods();

    // 対応するallocがすでにあってはならない
    StockAlloc.StockAllocStore allocStore = session.getStore(StockAlloc.class);
    // Creating a second allocation for the same trade goods line is treated as impossible.
    assert allocStore.getRecordsWhere(null, "sal_cust_trade_goods_id="
        + tradeGoods.f_id).length == 0;

    // allocを作成する
    StockAlloc alloc = allocStore.newRecord();
    alloc.sal_cust_trade_goods_id = tradeGoods.f_id;
    // The allocation is charged to the depot of the terminal this program runs on, for the line's
    // full quantity.
    alloc.sal_depot_id = getDepotId();
    alloc.sal_goods_id = tradeGoods.ctg_goods_id;
    alloc.sal_quantity = tradeGoods.ctg_quantity;
    alloc.insert(null);

    // 取得方法を交付に
    tradeGoods.setMethod(TO_DELIVER);
    if (log.isTraceEnabled())
      log.trace("writing " + tradeGoods.getGoodsDisplayName());
    tradeGoods.write(null);

    // customerGoodsStateを取得する
    CustomerGoodsState.CustomerGoodsStateTable stateStore = (CustomerGoodsState.CustomerGoodsStateTable) session
        .getStore(CustomerGoodsState.class);
    // 在庫引当てのステイトレコードはまだ存在していないはずである
    assert stateStore.getRecordsWhere(null, "cgs_cust_trade_goods_id="
        + tradeGoods.f_id).length == 0;

    // 在庫引当てのステイトレコードを作成する
    CustomerGoodsState state = stateStore.newRecord();

    // This single STOCK_ALLOC state, with quantity equal to the line's, is exactly the condition
    // isChangeable requires to allow the reverse change later.
    state.cgs_cust_trade_goods_id = tradeGoods.f_id;
    state.cgs_cust_trade_id = tradeGoods.getCustomerTrade().f_id;
    state.cgs_quantity = tradeGoods.ctg_quantity;
    state.setState(STOCK_ALLOC);
    state.insert(null);
  }

  /**
   * 在庫引当てを取り消す
   */
  /**
   * 在庫返却処理
   */
  private void returnStock(DelayedTrxQueue transactions, GoodsItem goodsItem) {

    // 対応する商品取引情報
    CustomerTradeGoods tradeGoods = goodsItem.getTradeGoods();

    // 対応する在庫引き当てレコードが1つの必要があり
    StockAlloc.StockAllocStore allocStore = session.getStore(StockAlloc.class);
    StockAlloc [] allocs = allocStore.getRecordsWhere(null, "sal_cust_trade_goods_id="
        + tradeGoods.f_id);
    // Exactly one allocation is expected, as created by allocateStock.
    assert allocs.length == 1;

    // 在庫引き当てレコードを削除する
    allocs[0].delete(null);

    Long depotId = allocs[0].sal_depot_id;

    // 出庫する商品と数量
    GsQuantity quantity = allocs[0].sal_quantity;
    // The allocation must cover the whole line quantity, matching what allocateStock inserted.
    assert tradeGoods.ctg_quantity.isSame(quantity);

    // ステイトを持ち帰りにかえる
    tradeGoods.setMethod(BRING_BACK);
    tradeGoods.write(null);

    // customerGoodsStateを取得する
    CustomerGoodsState.CustomerGoodsStateTable stateStore = (CustomerGoodsState.CustomerGoodsStateTable) session
        .getStore(CustomerGoodsState.class);
    // Removing the only state row restores the no-state condition that isChangeable requires for a
    // later move back to TO_DELIVER.
    CustomerGoodsState [] states = stateStore.getRecordsWhere(null, "cgs_cust_trade_goods_id="
        + tradeGoods.f_id);
    // 在庫引当てのステイトレコードは存在しているはずである
    assert states.length == 1;
    // 数量も同じはず
    assert states[0].cgs_quantity.isSame(quantity);
    // 状態が在庫引当てになっていなければならない
    assert states[0].getStateKind() == STOCK_ALLOC;
    // 削除
    states[0].delete(null);
  }

  /**
   * この端末が所属する倉庫IDを取得する
   */
  private Long getDepotId() {
    // The depot is read from the current terminal, so allocations depend on which terminal runs
    // the save.
    Terminal terminal = Terminal.getCurrent();
    return terminal.trm_depot_id;
  }

}
