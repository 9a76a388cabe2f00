/*
 * Builds a return trade against an existing customer trade. The caller sets a return quantity per
 * goods line, checked against TradeStateModel. Return totals are computed lazily by calculate and
 * cached until a quantity changes. calcRefundingMethods proposes a refund split per pay method,
 * the UI's chosen split comes back through setRefundingMethods, and createTrade writes the return
 * trade, return goods, refund receivings with their allocations and inventory changes, and updates
 * the original trade. setReturnReason must be called before createTrade, and so must
 * setRefundingMethods whenever a refund is due. calcRefundingMethods reads adjustedAmount
 * directly, so a getter or calculate must have run before it.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.bl.billing.SaleModel.GoodsLine;
import com.cm55.gs.bl.billing.TradeStateModel.GoodsSlot;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerPayMethod.CustomerPayMethodStore;
import com.cm55.gs.db.customer.CustomerPayMethod.PayMethodSystem;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReceiving.ReceivingState;
import com.cm55.gs.db.customer.CustomerReturnReason;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeState;
import com.cm55.gs.db.customer.CustomerTrade.TradeStore;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.customer.ReturnGoods;
import com.cm55.gs.db.customer.ReturnGoods.ReturnGoodsStore;
import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.customer.SalesCategory.SalesSystem;
import com.cm55.gs.db.inventory.InventoryMove.AddToDepot;
import com.cm55.gs.db.inventory.InventoryMove.MoveType;
import com.cm55.gs.db.inventory.StockAlloc;
import com.cm55.gs.db.inventory.StockAlloc.StockAllocStore;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.OrderChain.OrderChainDao;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 返品処理を行う。
 */
public class ReturnTradeProcessor {

	private static final Logger log = LogFactory2.getLogger(ReturnTradeProcessor.class);

	//////////////////////////////////////////////////////////////////////
	//
	// コンストラクタ
	//
	//////////////////////////////////////////////////////////////////////

	/**
	 * 返品処理。返品の商品リストを手動で加えてゆく
	 */
	public ReturnTradeProcessor(CustomerTrade custTrade, Terminal terminal) {
		// The session comes from the trade itself. The SaleModel is built from the trade and
		// terminal rather than loaded by id.
		this.session = custTrade.getSession();
		this.custTrade = custTrade;
		goodsLines = new SaleModel(custTrade, terminal);
		goodsStates = new TradeStateModel(session, custTrade.f_id);
	}

	/**
	 * 返品処理。返品の商品リストは元の商品リストコピーを使う
	 */
	public ReturnTradeProcessor(Session session, Long tradeId) {
		this.session = session;
		// 商品行を持つ商品リストを作成
		goodsLines = new SaleModel(session, tradeId);
		goodsStates = new TradeStateModel(session, tradeId);
		// The original trade is taken from the SaleModel after it has loaded the lines for
		// tradeId.
		this.custTrade = goodsLines.getCustTrade();
	}

	//////////////////////////////////////////////////////////////////////
	//
	// 各種情報
	//
	//////////////////////////////////////////////////////////////////////

	public Session getSession() {
		return session;
	}

	/** 商品リスト */
	public SaleModel getGoodsLines() {
		return goodsLines;
	}

	public TradeStateModel getGoodsStates() {
		return goodsStates;
	}

	/** 元の(返品前の)トレード */
	public CustomerTrade getCustTrade() {
		return custTrade;
	}

	//////////////////////////////////////////////////////////////////////
	//
	// 返品数量設定
	//
	//////////////////////////////////////////////////////////////////////

	/**
	 * ある商品行について、返品できないときなぜかのメッセージを返す。
	 * 配送中であるような状態があれば返品できない。
	 * 返品できる場合はnullを返す。
	 */
	public String getReturnBlockMessage(GoodsLine goodsItem) {

		// Checks run in a fixed order: nothing remaining, then more than one status, then
		// delivering. The first check that fails supplies the message, and null means the line may
		// be returned.
		TradeStateModel.GoodsSlot stateSlot = goodsStates.getSlot(goodsItem.getTradeGoods().f_id);
		if (log.isTraceEnabled()) log.trace("canReturnable " + stateSlot.describe());

		// 返品可能数量を取得する
		GsQuantity returnable = stateSlot.getRemainingQuantity();
		assert returnable.isNonNegative();
		// The remaining quantity is tested before the status count, so a line with nothing left
		// gets this message even when it has several statuses.
		if (returnable.isZero()) return "返品可能な数量がありません";

		if (!stateSlot.isSingleStatus()) return "この行の「状態」が複数あります。返品操作できません";

		// 配送中。返品操作できない
		CustomerGoodsState.GoodsStateKind state = stateSlot.getStatus();
		if (state == CustomerGoodsState.GoodsStateKind.DELIVERING) return "この商品は現在配送中です";
		return null;
	}

	public GsQuantity getReturnableQuantity(GoodsLine goodsItem) {
		TradeStateModel.GoodsSlot stateSlot = goodsStates.getSlot(goodsItem.getTradeGoods().f_id);
		// A line with several statuses reports zero. The assertion in setReturnQuantity then
		// allows only zero for it.
		if (!stateSlot.isSingleStatus())  return GsQuantity.ZERO;

		// 返品可能数量を取得する
		GsQuantity returnable = stateSlot.getRemainingQuantity();
		assert returnable.isNonNegative();
		return returnable;
	}

	/**
	 * 返品対象を設定する。返品対象は商品行と返品数量により指定される。
	 */
	public void setReturnQuantity(GoodsLine goodsItem, GsQuantity quantity) {
		// The bound is checked only when assertions are enabled. A zero quantity removes the entry
		// instead of storing it, so the map holds only nonzero quantities.
		assert quantity.compareTo(getReturnableQuantity(goodsItem)) <= 0;
		if (quantity.isZero()) returnQuantities.remove(goodsItem);
		else returnQuantities.put(goodsItem, quantity);
		// Clearing the flag makes the next getter or createTrade recompute every total with the
		// new quantities.
		calculated = false;
	}

	public GsQuantity getReturnQuantity(GoodsLine goodsItem) {
		GsQuantity value = returnQuantities.get(goodsItem);
		if (value == null) return GsQuantity.ZERO;
		return value;
	}

	/** 返品対象があるかどうか */
	public boolean hasReturnItems() {
		// Zero quantities are never stored, so any entry means at least one line is being
		// returned.
		if (returnQuantities.size() > 0) return true;
		return false;
	}

	private Session session;

	/** 商品行ごとの返品数量 */
	private Map<GoodsLine, GsQuantity> returnQuantities = new HashMap<>();

	/** 元取引 */
	private CustomerTrade custTrade;

	/** 商品リスト */
	private SaleModel goodsLines;

	/** 各商品の状態 */
	private TradeStateModel goodsStates;

	//////////////////////////////////////////////////////////////////////
	//
	// 返品額
	//
	//////////////////////////////////////////////////////////////////////
	private boolean calculated = false;
	/**
	 * These fields are calculate's cached results. They are valid only while calculated is true,
	 * and every public getter calls calculate first.
	 */
	private GsPrice cancelPrice = null;
	private GsPrice unshippedPrice = null;
	private boolean allReturnable;
	private GsMoney returnMoney = null;
	private GsMoney adjustedAmount;
	private GsMoney overpayment;

	public GsPrice getCancelPrice() {
		calculate();
		return cancelPrice;
	}

	/** 未出荷金額（後に再度注文しなおせるもの注文金額） */
	public GsPrice getUnshippedPrice() {
		calculate();
		return unshippedPrice;
	}

	/** 調整額を返す。 */
	public GsMoney getAdjustedAmount() {
		calculate();
		return adjustedAmount;
	}

	/** 入金超過 */
	public GsMoney getOverpayment() {
		calculate();
		return overpayment;
	}

	//////////////////////////////////////////////////////////////////////
	//
	// 支払方法処理
	//
	//////////////////////////////////////////////////////////////////////

	/**
	 * 返金先を計算する。基本的には入金のあった方法のみが返金の対象となる。
	 * 以前の返品がある場合、返品しうる額は制限される。
	 * 具体的には、入金額より、以前の返金額のほうが大きい支払方法が存在する場合、
	 * その支払方法が、該当取引における最大返金可能対象となる。
	 * そもそも支払方法が複数なかったり、合計額が最大返金可能額の合計と一致する場合、
	 * まったく自由に返金できる。
	 */
	public RefundingMethods calcRefundingMethods() {
		if (log.isTraceEnabled()) log.trace("getRefundingMethods...");
		// Maps each receiving's pay method id to the total allocated from that method to the
		// original trade. Several payments by the same method are summed.
		Map<Long, GsMoney> maxAvailMap = new HashMap<>();
		for (PayAllocation alloc: custTrade.getRelatedItems()) {
			CustomerReceiving receiving = alloc.getReceiving();
			if (log.isTraceEnabled()) log.trace(" alloc:" + alloc.cpa_amount+", " + receiving.getMethod().cpm_name);
			GsMoney prev = maxAvailMap.get(receiving.crc_method_id);
			maxAvailMap.put(receiving.crc_method_id, prev == null ? alloc.cpa_amount : prev.add(alloc.cpa_amount));
		}
		for (CustomerTrade ret: custTrade.getReturningTrades()) {
			if (log.isTraceEnabled()) log.trace("return:" + ret.f_id+", " + ret.ctd_sales_price);
			for (PayAllocation alloc: ret.getRelatedItems()) {
				CustomerReceiving receiving = alloc.getReceiving();
				GsMoney amount = maxAvailMap.get(receiving.crc_method_id);
				if (log.isTraceEnabled()) log.trace("  alloc:" + alloc.cpa_amount + ", " + receiving.getMethod().cpm_name);
				// Earlier return allocations only adjust methods that paid the original trade;
				// allocations under any other method are ignored.
				if (amount == null) continue;
				amount = amount.add(alloc.cpa_amount);
				// The earlier return's allocation is added, and the total is floored at zero. For
				// example, 3000 paid by one method plus an allocation of -1000 leaves 2000
				// available, while -4000 would leave 0.
				amount = amount.max(GsMoney.ZERO);
				maxAvailMap.put(receiving.crc_method_id, amount);
			}
		}

		// もし方法がただ1つなら、その方法が唯一の返金方法となる。
		Long uniqueMethodId = null;
		// Uniqueness is decided before cash is added below. A trade paid by a single non-cash
		// method therefore keeps that method as the unique one even though a zero cash slot
		// follows.
		if (maxAvailMap.size() == 1) uniqueMethodId = maxAvailMap.keySet().iterator().next();

		// もし現金がない場合、現金を考慮に入れる
		CustomerPayMethodStore methodStore = session.getStore(CustomerPayMethod.class);
		CustomerPayMethod cashMethod = methodStore.findBySystem(PayMethodSystem.CASH);
		// Cash is always offered, with a zero maximum when it was not used for payment.
		if (!maxAvailMap.containsKey(cashMethod.f_id)) {
			maxAvailMap.put(cashMethod.f_id, GsMoney.ZERO);
		}

		// 返金候補スロットを作成
		RefundSlot[] slots = new ArrayConverter<Long, RefundSlot>(RefundSlot.class) {@Override
		public RefundSlot convert(Long methodId) {
			CustomerPayMethod method = session.findById(methodId);
			GsMoney maxAvail = maxAvailMap.get(methodId);
			// Flooring here keeps RefundSlot's non-negative assertion true.
			if (maxAvail.isNegative()) maxAvail = GsMoney.ZERO;
			return new RefundSlot(method, maxAvail);
		}}.convertToArray(maxAvailMap.keySet().toArray(new Long[0]));

		// 返金候補を返す
		RefundingMethods refundingMethods = new RefundingMethods(
				adjustedAmount, slots, uniqueMethodId);
		if (log.isTraceEnabled()) log.trace("RefundingMethods ... "+refundingMethods);
		return refundingMethods;
	}

	public static class RefundingMethods {
		/** 返金額 */
		public final GsMoney refundingMoney;

		/** 最大可能返金額 */
		public GsMoney totalMaxAvail;

		/** 返金方法のスロット */
		public final RefundSlot[] slots;

		/**
		 * Pre-fills refunds. If the refund equals the sum of all maximums, each slot gets its
		 * maximum. Otherwise, when there is a unique method, that method gets the whole refund. In
		 * every other case, refunds stay zero for the UI to fill in. For example, with card max
		 * 2000 and cash 0, a refund of 2000 goes entirely to card. A refund of 1500 with card as
		 * the unique method also goes to card.
		 */
		private RefundingMethods(GsMoney refunding, RefundSlot [] slots, Long uniqueMethodId) {
			this.refundingMoney = refunding;
			this.slots = slots;

			totalMaxAvail = GsMoney.ZERO;
			for (RefundSlot slot: slots) totalMaxAvail = totalMaxAvail.add(slot.maxAvail);
			if (refundingMoney.equals(totalMaxAvail)) {
				// 返金額が最大可能返金額と一致すれば、各方法の最大額を返金する。
				for (RefundSlot slot: this.slots) slot.refund = slot.maxAvail;

			} else if (uniqueMethodId != null) {
				// 唯一の返金方法しかなければ、返金額を一括してその方法で返金
				findSlot(uniqueMethodId).refund = refundingMoney;
			}
		}

		/**
		 * Linear search by method id. When no slot matches, it returns null once past the
		 * assertion, which only fires with assertions enabled.
		 */
		public RefundSlot findSlot(Long methodId) {
			for (RefundSlot slot: slots) {
				if (slot.method.f_id.equals(methodId)) return slot;
			}
			assert false;
			return null;
		}


		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("refundingMoney:" + refundingMoney + ", totalMaxAvail:"+totalMaxAvail + "\n");
			for (RefundSlot slot: this.slots) {
				buf.append(" " + slot + "\n");
			}
			return buf.toString();
		}
	}

	public static class RefundSlot {
		/** 支払方法 */
		public final CustomerPayMethod method;

		/** 最大可能返金額 */
		public final GsMoney maxAvail;

		/** 返金することになっている額 */
		public GsMoney refund = GsMoney.ZERO;

		private RefundSlot(CustomerPayMethod method, GsMoney maxAvail) {
			assert !maxAvail.isNegative();
			this.method = method;
			this.maxAvail = maxAvail;
		}
		@Override
		public String toString() {return method.cpm_name+", maxAvail:"+maxAvail+", refund:"+refund;}
	}

	/** UIで設定された返金方法 */
	private RefundingMethods refundingMethods;

	/** 返金方法をUIで設定する */
	public void setRefundingMethods(RefundingMethods methods) {
		this.refundingMethods = methods;
	}

	/** 返金方法スロットの合計を返す。返金方法が未登録の場合はnull */
	public GsMoney getTotalRefund() {
		// Sums the refund values currently held in the slots, which the UI may have changed since
		// calcRefundingMethods filled them.
		if (refundingMethods == null) return null;
		GsMoney total = GsMoney.ZERO;
		for (RefundSlot slot: refundingMethods.slots) total = total.add(slot.refund);
		return total;
	}

	//////////////////////////////////////////////////////////////////////
	//
	// 調整額計算
	//
	//////////////////////////////////////////////////////////////////////

	/**
	 * 返品のキャンセル額、調整額などを計算する。
	 */
	private void calculate() {
		// The flag is set before computing, so later calls return the cached values until
		// setReturnQuantity clears it.
		if (calculated) return;
		calculated = true;
		cancelPrice = GsPrice.ZERO;
		unshippedPrice = GsPrice.ZERO;

		ReturnGoodsStore returnStore = session.getStore(ReturnGoods.class);
		allReturnable = true;

		for (int i = 0; i < goodsLines.getLineCount(); i++) {
			GoodsLine goodsItem = goodsLines.getGoodsLine(i);
			// A missing return quantity is treated as not returned. If that line still has a
			// positive remaining quantity, the trade is not fully returned.
			if (goodsItem == null) continue;
			GoodsSlot stateSlot = goodsStates.getSlot(goodsItem.getTradeGoods().f_id);
			GsQuantity quantity = returnQuantities.get(goodsItem);
			if (quantity == null) {
				// このレコードが返品対象でない場合、返品満了済みでなければ全数返品済み扱いにならない
				if (stateSlot.getRemainingQuantity().isPositive())  allReturnable = false;
				// 残りが０なら問題ない
				continue;
			}
			// Returning less than the remaining quantity also rules out a full return.
			if (!stateSlot.getRemainingQuantity().isEqualTo(quantity)) {
				// 全数返品済み扱いにならない。
				allReturnable = false;
			}
			// 該当アイテムの返品金額計算結果を加算
			CustomerTradeGoods tradeGoods = goodsItem.getTradeGoods();
			// A line's cancel amount is its real price times the returned quantity. For example,
			// 800 × 3 gives 2400.
			GsPrice amount = tradeGoods.ctg_real_price.multiply(quantity);
			cancelPrice = cancelPrice.add(amount);

			// 状態未設定なら未出荷金額に加算する。
			if (stateSlot.getStatus() == null) {
				// Lines with no goods state are counted as unshipped as well as cancelled.
				unshippedPrice = unshippedPrice.add(amount);
			}
		}

		if (allReturnable) {
			// 全数返品となる場合、売上額から既返品額を差し引いた残り全額を返金対象とする
			returnMoney = custTrade.ctd_sales_price.subtract(custTrade.ctd_returned_amount.toMoney());
		} else {
			// そうでなければ、今回のキャンセル分のみ
			returnMoney = cancelPrice.toMoney();
		}

		// 返金額を計算
		adjustedAmount = returnMoney.subtract(custTrade.getReceivableMoney());

		// 調整金額（返金額）がマイナスだったら、超過入金
		if (adjustedAmount.isNegative()) {
			adjustedAmount = GsMoney.ZERO;
			// A negative refund becomes zero, and the overpayment is taken from the trade's
			// receivable as if cancelPrice were returned.
			overpayment = custTrade.getReceivableMoneyIfReturning(cancelPrice);
		} else {
			overpayment = GsMoney.ZERO;
		}
		assert adjustedAmount.isNonNegative() && overpayment.isNonNegative();
		// The refund and the overpayment are never both nonzero.
		assert !adjustedAmount.isNonZero() || !overpayment.isNonZero();

		if (log.isTraceEnabled()) {
			log.trace("returningCancelAmount:"+cancelPrice+", " +
					"returnMoney:"+returnMoney+", "+
					"receivableAmount:"+custTrade.getReceivableMoney()+", " +
					"adjustedAmount:"+adjustedAmount);
		}
	}

	//////////////////////////////////////////////////////////////////////
	//
	// 取引
	//
	//////////////////////////////////////////////////////////////////////

	/** 返品理由 */
	private CustomerReturnReason returnReason;

	public void setReturnReason(CustomerReturnReason reason) {
		this.returnReason = reason;
	}

	/** 返品取引 */
	private CustomerTrade returnTrade;

	/** 返品商品リスト */
	private ArrayList<ReturnGoods> returnGoods;


	/**
	 * 返品処理を行う。この返品においては、返品取引が作られると共に
	 * 商品状態を更新、返品結果の商品履歴の作成、在庫の補填を行う。
	 * 必要な支払が発生する場合には、支払処理も行う。
	 */
	public DelayedTrxQueue createTrade(Terminal terminal, Staff staff) {

		// 各種合計金額等を計算
		calculate();

		// 最後にまとめて実行するトランザクション
		DelayedTrxQueue transactions = new DelayedTrxQueue();
		if (log.isTraceEnabled()) log.trace("createTrade ");

		// トレースを生成
		Trace.TraceStore traceStore = session.getStore(Trace.class);
		// One trace is shared by the return trade and every refund receiving it creates.
		Trace trace = traceStore.newTrace(terminal, staff);

		// 返品取引自体を登録
		insertReturnTrade(trace);

		// 調整額があれば、それを処理する。
		if (adjustedAmount.compareTo(GsMoney.ZERO) > 0) {

			// 調整額を支払処理する
			CustomerReceiving.Store recStore = session.getStore(CustomerReceiving.class);

			CustomerReward.Setting rewardsSetting = CustomerReward.Setting.load(session);
			Customer customer = custTrade.getCustomer();

			RewardsModel rewardsModel = null;
			// rewardsModel stays null for customers not eligible under the rewards setting, and
			// then every reward step below is skipped.
			if (rewardsSetting.isEligible(customer)) rewardsModel = new RewardsModel(customer);

			// Only reached with a positive refund. refundingMethods must be set by now, and slots
			// with a zero refund create no receiving.
			for (RefundSlot slot:refundingMethods.slots) {

				if (slot.refund.isZero()) continue;

				if (log.isTraceEnabled()) log.trace("refundingMethod "+slot.method.cpm_name+", "+slot.refund);
				CustomerReceiving receiving = recStore.create(
						trace.f_id, slot.method, slot.refund.toStoreValue());
				receiving.setState(ReceivingState.RECONCILED);
				receiving.crc_customer_id = custTrade.ctd_customer_id;

				if (rewardsModel != null) {
					if (slot.method.matchesSystem(PayMethodSystem.POINTS)) {
						// A refund paid back in points restores the customer's rewards. For any
						// other method, the points returned by pointsFor are redeemed and recorded
						// on the receiving.
						rewardsModel.addRewards(receiving.crc_amount.toStoreValue());
					} else{
						GsMoney subtract = CustomerReward.pointsFor(
								session, slot.method, receiving.crc_amount.toStoreValue());
						if (subtract.isNonZero()) {
							rewardsModel.redeem(subtract);
							receiving.crc_point_amount = subtract.toStoreValue();
						}
					}
				}
				receiving.write(null);

				PayAllocation.PayAllocationStore allocStore = session.getStore(PayAllocation.class);
				// Each receiving is written first, and then its refund amount is allocated to the
				// return trade under the same trace.
				allocStore.insertAllocation(
						receiving.crc_trace_id,
						receiving.f_id,
						slot.refund.toStoreValue(),
						returnTrade.f_id);
			}
		}

		// 在庫戻し
		modifyInventory(trace, transactions);

		// 取引にキャンセル金額、調整金額などを設定
		custTrade.ctd_returned_amount = custTrade.ctd_returned_amount.add(getCancelPrice());
		// The original trade records the cancel price as returned and reduces its received amount
		// by the refund, before updateStateAndReceivable recomputes its state.
		custTrade.ctd_received_amount = custTrade.ctd_received_amount.subtract(adjustedAmount);
		custTrade.updateStateAndReceivable();
		custTrade.write(null);

		// 返品トレード自体の情報を設定
		returnTrade.ctd_on_sales_receiving = adjustedAmount.toStoreValue();
		returnTrade.write(null);
		// Depot moves queued by modifyInventory run here, after every record has been written, and
		// the queue is also returned to the caller.
		transactions.execute(session);
		return transactions;
	}

	public CustomerTrade getReturnTrade() {
		return returnTrade;
	}

	/**
	 * 返品の取引を保存する。
	 */
	private void insertReturnTrade(Trace trace) {
		// トレード作成
		TradeStore tradeStore = session.getStore(CustomerTrade.class);
		returnTrade = tradeStore.newRecord();

		returnTrade.ctd_trace_id = trace.f_id;

		// 相手は元取引と同じ
		returnTrade.ctd_customer_id = custTrade.ctd_customer_id;

		// 合計金額
		returnTrade.ctd_sales_price = returnMoney.toStoreValue();

		// 参照先は元取引
		returnTrade.ctd_return_trade_id = custTrade.f_id;

		// 返品理由
		returnTrade.ctd_return_reason_id = returnReason.f_id;

		// 状態は完了としておく
		returnTrade.setTradeState(TradeState.COMPLETED);

		// カテゴリー設定(レジ方式とする)
		returnTrade.ctd_category_id = SalesCategory.getSalesCategory(session, SalesSystem.REGISTER).f_id;

		// The insert assigns the id that insertReturnGoods stores on each return goods record.
		returnTrade.insert(null);
		insertReturnGoods(returnTrade);
	}

	/** 返品商品リストを作成 */
	private void insertReturnGoods(CustomerTrade returnTrade) {
		GsPrice grossProfitTotal = GsPrice.ZERO;
		GsPrice bodyPriceTotal = GsPrice.ZERO;

		returnGoods = new ArrayList<>();
		ReturnGoodsStore returnStore = session.getStore(ReturnGoods.class);
		for (int i = 0; i < goodsLines.getLineCount(); i++) {
			GoodsLine goodsItem = goodsLines.getGoodsLine(i);
			if (goodsItem == null) continue;

			CustomerTradeGoods tradeGoods = goodsItem.getTradeGoods();
			GsQuantity returnQty = returnQuantities.get(goodsItem);
			// Only lines with a positive return quantity produce a return goods record.
			if (returnQty == null || returnQty.isZero()) continue;

			GoodsSlot slot = goodsStates.getSlot(tradeGoods.f_id);
			// 商品状態が登録されている場合は返品済やキャンセル済を含みうるが、
			// 商品状態が未登録の場合は存在しない
			GsQuantity canceledQty = slot.getOrderedTotal().isPositive() ? returnQty : GsQuantity.ZERO;

			// 返品商品を作成
			ReturnGoods returnGoodsItem = returnStore.newRecord();

			// 返品取引を設定
			returnGoodsItem.crg_cust_trade_id = returnTrade.f_id;
			// 元の取引商品情報を設定
			returnGoodsItem.crg_cust_trade_goods_id = tradeGoods.f_id;
			// 返品数量等
			returnGoodsItem.crg_quantity = returnQty;
			returnGoodsItem.crg_canceled = canceledQty;

			returnGoodsItem.insert(null);
			returnGoods.add(returnGoodsItem);

			// Gross profit and cost are accumulated per unit times the returned quantity, and feed
			// the rate below.
			grossProfitTotal = grossProfitTotal.add(tradeGoods.ctg_gross_profit.multiply(returnQty));
			bodyPriceTotal = bodyPriceTotal.add(tradeGoods.ctg_cost_price.multiply(returnQty));
		}

		returnTrade.ctd_gross_profit = grossProfitTotal.toStoreValue();
		// 粗利率 = 粗利計÷（粗利計＋仕入れ原価計）×１００ の符号を反転したもの
		returnTrade.ctd_gross_profit_rate = -(float)(grossProfitTotal.doubleValue() * 100.0 / (grossProfitTotal.doubleValue() + bodyPriceTotal.doubleValue()));
		returnTrade.write(null);
	}

	/** 在庫を戻す */
	private void modifyInventory(Trace trace, DelayedTrxQueue transactions) {
		// 在庫補填
		if (log.isTraceEnabled()) log.trace("modifyInventory");
		// Iterates the records made by insertReturnGoods, so this must run after
		// insertReturnTrade.
		for (ReturnGoods returnGoodsItem: returnGoods) {
			CustomerTradeGoods tradeGoods = returnGoodsItem.getTradeGoods();
			GoodsSlot stateSlot = goodsStates.getSlot(tradeGoods.f_id);

			CustomerGoodsState[] goodsStates = stateSlot.getStates();
			// This local array shadows the goodsStates field. A return is expected to touch at
			// most one state record.
			assert goodsStates.length <= 1;

			// ステータスが登録されていない場合
			if (goodsStates.length == 0) {
				// With no state record, the whole returned quantity goes back to the terminal's
				// depot as a queued move.
				transactions.add(new AddToDepot(session, tradeGoods.ctg_goods_id,
						returnGoodsItem.crg_quantity,
						null, trace.getTerminal().trm_depot_id, MoveType.STORAGE));
				continue;
			}

			// ステータスが登録されている場合
			CustomerGoodsState goodsState = goodsStates[0];
			assert goodsState.cgs_quantity.compareTo(returnGoodsItem.crg_quantity) >= 0;

			// Returning the full state quantity deletes the state. Otherwise it is reduced; for
			// example, a state of 5 with 2 returned keeps 3.
			if (goodsState.cgs_quantity.isEqualTo(returnGoodsItem.crg_quantity)) {
				if (log.isTraceEnabled()) log.trace("all goods canceled");
				goodsState.delete(null);
			} else{
				if (log.isTraceEnabled()) log.trace("canceled "+ returnGoodsItem.crg_quantity + " of " + goodsState.cgs_quantity);
				goodsState.cgs_quantity = goodsState.cgs_quantity.subtract(returnGoodsItem.crg_quantity);
				goodsState.write(null);
			}

			OrderChainDao chainStore;
			// The kind is read from the in-memory object, so it still applies after a delete. A
			// reserved item reduces the linked order chain, while stock that was allocated goes
			// back to the depot and its allocation is cancelled. Other kinds change nothing
			// further.
			switch (goodsState.getStateKind()) {
			case ORDER_ACCEPT:
				assert(false); // まだ出荷指示がされていないものに対しては返品しようがない
				break;

			case RESERVED: // 予約済の場合、供給側の取引に影響がある
				chainStore = session.getStore(OrderChain.class);
				chainStore.reduceQuantity(tradeGoods.f_id, returnGoodsItem.crg_quantity);
				break;

			case STOCK_ALLOC: //在庫引当済の場合、店舗に補填し引当数量を調整
				transactions.add(new AddToDepot(session, tradeGoods.ctg_goods_id,
						returnGoodsItem.crg_quantity,
						null, trace.getTerminal().trm_depot_id, MoveType.STORAGE));
				StockAllocStore allocStore = session.getStore(StockAlloc.class);
				allocStore.cancelQuantity(tradeGoods.f_id, returnGoodsItem.crg_quantity);
				break;

			case DELIVERING: // 配送中は返品できない
				assert(false);
				break;

			default: break;
			}
		}
	}


}
