/*
 * Builds and caches the order and buying slip slots for one supplier, or for all suppliers when
 * none is set. Setters change the filter and clear the cache through reset. The next getSlotCount
 * or getSlot call then runs loadSlots, which queries IDs for the chosen slot type, merges them in
 * a set, sorts them, marks reserved slots and posts a ModelChangeEvent. Each OrderSlot holds only
 * an order-group ID and/or a buying-group ID, and fetches its records from the session each time
 * they are asked for.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.CompletedType;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.EventBus2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ObjectUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * 発注・仕入伝票スロットの一覧を保持するモデル。
 */
public class OrderSlotModel extends EventBus2 {

	private final static Logger log = LogFactory2.getLogger(OrderSlotModel.class);

	/** DBセッション */
	private Session session;

	/** 仕入先。nullの場合はすべての仕入先 */
	private Supplier supplier;

	/** 種別。仕入未確定の発注分や、仕入済みの返品など */
	private SlotType slotType = SlotType.ORDER_ONLY;

	/** 取得日数 */
	private int dayCount = 30;

	/**
	 * Cut-off date for the slot types that read buying groups: the current date minus dayCount. It
	 * is computed only in the constructor and in setDayCount, so reset alone does not move it
	 * forward; with dayCount 30 it stays 30 days before the moment it was set.
	 */
	private EDate limitDate;

	/** 現在表示されている伝票スロット一覧 */
	private OrderSlot[] slots;

	/** ソート順序 */
	private SortOrder sortOrder = SortOrder.NORMAL;

	/** スロット種別 */
	public static enum SlotType {

		/** 発注済み・未仕入分 */
		ORDER_ONLY("発注済み・未仕入"),

		/** 発注済み・仕入済み */
		ORDER_BUYING("発注済み・仕入済み"),

		/** 発注無し・仕入済み */
		BUYING_ONLY("発注無し・仕入済み"),

		/** すべて */
		ALL("すべて");

		SlotType(String desc) {
			this.desc = desc;
		}

		public final String desc;

		public static final String[] descriptions = new ArrayConverter<SlotType, String>(String.class) {
			public String convert(SlotType source) {
				return source.desc;
			}
		}.convertToArray(values());

	}

	/** ソート順序 */
	public static enum SortOrder {
		/** 標準順序 */
		NORMAL("ﾚｺｰﾄﾞ作成順"),

		/** 納品番号順 */
		DELIVERY_NUMBER("納品番号順");

		SortOrder(String desc) {
			this.desc = desc;
		}

		public final String desc;

		public static final String[] descriptions = new ArrayConverter<SortOrder, String>(String.class) {
			public String convert(SortOrder source) {
				return source.desc;
			}
		}.convertToArray(values());
	}

	public OrderSlotModel(Session session) {
		this.session = session;
		this.supplier = null;

		limitDate = new EDate();
		limitDate = limitDate.addDays(-dayCount);

		reset();
	}

	/**
	 * Identity comparison: passing the same Supplier object keeps the loaded slots, while any
	 * other object, even one for the same record, forces a reload.
	 */
	public void setSupplier(Supplier value) {
		if (supplier == value)
			return;
		supplier = value;
		reset();
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSlotType(SlotType type) {
		if (slotType == type)
			return;
		this.slotType = type;
		reset();
	}

	public SlotType getSlotType() {
		return slotType;
	}

	public void setDayCount(int value) {
		if (dayCount == value)
			return;
		dayCount = value;
		limitDate = new EDate();
		limitDate = limitDate.addDays(-dayCount);
		reset();
	}

	public int getDayCount() {
		return dayCount;
	}

	/**
	 * Unlike the other setters, this clears the slots even when the order does not change.
	 */
	public void setSortOrder(SortOrder value) {
		sortOrder = value;
		reset();
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}

	/**
	 * 状態をリセットする。
	 */
	public void reset() {
		// Only drops the cached array; nothing is queried until loadSlots runs again through
		// getSlotCount or getSlot.
		slots = null;
	}

	public class SlotBase {

	}
	
	public class ModelChangeEvent extends SlotBase {
	  
	}

	/**
	 * スロットをロードする
	 */
	public void loadSlots() {
		if (slots != null)
			return;

		if (log.isTraceEnabled()) {
			log.trace("type " + slotType);
			log.trace("limitDate " + limitDate);
		}

		// A set, so that a repeated order/buying pair collapses into one slot; OrderSlot equality
		// compares both IDs.
		HashSet<OrderSlot> slotSet = new HashSet<OrderSlot>();

		switch (slotType) {

		case ORDER_ONLY:
			loadOrderSlots(slotSet);
			break;

		case ORDER_BUYING:
			loadOrderBuyingSlots(slotSet);
			break;

		case BUYING_ONLY:
			loadBuyingSlots(slotSet);
			break;

		default:
			loadOrderSlots(slotSet);
			loadOrderBuyingSlots(slotSet);
			loadBuyingSlots(slotSet);
			break;
		}

		slots = slotSet.toArray(new OrderSlot[0]);

		// IDの順序。発注登録や仕入れ登録した順序
		Comparator<OrderSlot> comp = new Comparator<OrderSlot>() {
			// Each slot is keyed by its order-group ID, or by its buying-group ID when it has no
			// order. For example, slots (5,null) and (null,3) compare as 5 against 3, so the
			// buying-only slot comes first.
			public int compare(OrderSlot left, OrderSlot right) {
				Long leftId = left.orderId;
				if (leftId == null)
					leftId = left.buyingId;
				Long rightId = right.orderId;
				if (rightId == null)
					rightId = right.buyingId;
				return leftId.compareTo(rightId);
			}
		};

		switch (sortOrder) {
		case DELIVERY_NUMBER:
			comp = new Comparator<OrderSlot>() {
				// Slots without a delivery number sort after those with one. Two numbers are
				// compared as longs when both parse, so "9" precedes "10", and as strings
				// otherwise. Each comparison loads both buying groups from the session.
				public int compare(OrderSlot left, OrderSlot right) {
					String leftNum = left.getDeliveryNumber();
					String rightNum = right.getDeliveryNumber();
					if (leftNum == null && rightNum == null)
						return 0;
					if (leftNum != null && rightNum != null) {
						try {
							return Long.signum(Long.parseLong(leftNum) - Long.parseLong(rightNum));
						} catch (Exception ex) {
							return leftNum.compareTo(rightNum);
						}
					}
					if (rightNum != null)
						return 1;
					return -1;
				}
			};
			break;
		}
		Arrays.sort(slots, comp);

		// Needs slots already assigned, since it sets flags on the slot objects in that array.
		applyReservations();
		
		post(new ModelChangeEvent());
	}

	/**
	 * 仕入が完了していない発注グループのスロットをロードする。
	 */
	private void loadOrderSlots(Set<OrderSlot> slotSet_) {
		// No date limit here. Every order group whose buying is not FULL completed is listed,
		// filtered by the order's supplier when one is set.
		String sql = "select OG.f_id from gs_supp_order_group OG "
				+ "left outer join gs_supp_order SO on SO.f_id=OG.sgr_supp_order_id "
				+ "where OG.sgr_buying_completed<>" + CompletedType.FULL.ordinal();
		if (supplier != null) {
			sql += " and SO.sor_supplier_id=" + supplier.f_id;
		}
		QueryResult qr = session.query(sql);
		try {
			// idのみ取り出す
			while (qr.next()) {
				Long orderId = (Long) qr.getObject(0);
				slotSet_.add(new OrderSlot(orderId, null));
			}
		} finally {
			qr.close();
		}
	}

	private void loadOrderBuyingSlots(Set<OrderSlot> slotSet) {

		// Order groups that already have a buying group, limited to buying traces dated on or
		// after limitDate, which is bound as the query parameter.
		String sql = "select OG.f_id,BG.f_id from gs_supp_order_group OG "
				+ "left outer join gs_supp_order SO on SO.f_id=OG.sgr_supp_order_id "
				+ "left outer join gs_supp_buying_group BG on BG.sbp_order_group_id=OG.f_id "
				+ "left outer join gs_trace T on BG.sbp_trace_id=T.f_id "
				+ "where BG.f_id is not null and ?<=T.trc_date";
		if (supplier != null) {
			sql += " and SO.sor_supplier_id=" + supplier.f_id;
		}

		QueryResult qr = session.query(sql, limitDate);
		try {
			while (qr.next()) {
				Long orderId = (Long) qr.getObject(0);
				Long buyingGroupId = (Long) qr.getObject(1);
				slotSet.add(new OrderSlot(orderId, buyingGroupId));
			}
		} finally {
			qr.close();
		}
	}

	private void loadBuyingSlots(Set<OrderSlot> slotSet) {
		// Buying groups with no order group, limited by the same trace date. The supplier filter
		// uses the buying group's own supplier column, because there is no order to join.
		String sql = "select BG.f_id from gs_supp_buying_group BG " + "left outer join gs_trace T on BG.sbp_trace_id=T.f_id "
				+ "where BG.sbp_order_group_id is null and ?<=T.trc_date";
		if (supplier != null) {
			sql += " and BG.sbp_supplier_id=" + supplier.f_id;
		}

		QueryResult qr = session.query(sql, limitDate);
		try {
			while (qr.next()) {
				Long buyingGroupId = (Long) qr.getObject(0);
				slotSet.add(new OrderSlot(null, buyingGroupId));
			}
		} finally {
			qr.close();
		}
	}

	/**
	 * Marks as reserved each loaded slot whose order-group ID is among the order groups reached
	 * from customer order chains through their order goods.
	 */
	private void applyReservations() {
		// 客注に紐付いた発注グループ
		String sql = "select SGR.f_id " + "from gs_cust_order_chain COC "
				+ "left outer join gs_supp_order_goods SOG on SOG.f_id=coc_supp_order_goods_id "
				+ "left outer join gs_supp_order_group SGR on SGR.f_id=sog_order_group_id "
				+ "group by SGR.f_id";

		// それを取得
		Set<Long> allGroupIds = session.queryIds(sql);
		if (log.isTraceEnabled()) {
			log.trace("setReservation allGroupIds:" + allGroupIds.size());
		}

		// それを発注伝票に適用
		for (OrderSlot slot : slots) {

			// 注文済み伝票ならば
			if (allGroupIds.contains(slot.orderId)) {
				slot.reserved = true;
			}
		}
	}

	public class OrderSlot {

		Long orderId;
		Long buyingId;

		boolean reserved;

		private OrderSlot(Long orderId, Long buyingId) {
			// Every slot has at least one of the two IDs; getType relies on this.
			assert orderId != null || buyingId != null;

			this.orderId = orderId;
			this.buyingId = buyingId;
		}

		/**
		 * 仕入先を取得する。
		 */
		public Supplier getSupplier() {

			// Order-linked slots take the supplier from the order; only buying-only slots use the
			// buying group's supplier.
			OrderGroup orderGroup = getOrderGroup();
			if (orderGroup != null)
				return orderGroup.getSuppOrder().getSupplier();
			BuyingGroup buyingGroup = getBuyingGroup();
			return buyingGroup.getSupplier();
		}

		/**
		 * 発注グループを取得
		 */
		public OrderGroup getOrderGroup() {
			// No caching: each call does a store lookup, so callers that read it repeatedly, such
			// as the comparators, pay for a lookup every time.
			if (orderId == null)
				return null;
			OrderGroup.OrderGroupStore orderGroupDao = session.getStore(OrderGroup.class);
			return (OrderGroup) orderGroupDao.findById(orderId);
		}

		/**
		 * 仕入グループを取得
		 */
		public BuyingGroup getBuyingGroup() {
			if (buyingId == null)
				return null;
			BuyingGroup.BuyingGroupDao buyingGroupDao = session.getStore(BuyingGroup.class);
			return (BuyingGroup) buyingGroupDao.findById(buyingId);
		}

		public String getDeliveryNumber() {
			BuyingGroup b = getBuyingGroup();
			if (b == null)
				return null;
			return b.sbp_delivery_number;
		}

		public boolean isReturn() {

			OrderGroup orderGroup = getOrderGroup();
			if (orderGroup != null) {
				// A slot with an order counts as a return when its order has a return reason; the
				// buying type is checked only when there is no order.
				if (orderGroup.getSuppOrder().sor_return_reason_id != null)
					return true;
				return false;
			}

			BuyingGroup buyingGroup = getBuyingGroup();
			if (buyingGroup.getBuyingType() == BuyingGroup.BuyingType.RETURN)
				return true;
			return false;
		}

		public boolean isReserved() {
			return reserved;
		}

		public SlotType getType() {
			// Derived from which IDs are set: both give ORDER_BUYING, order only gives ORDER_ONLY,
			// and buying only gives BUYING_ONLY. ALL is never returned.
			if (orderId != null) {
				if (buyingId != null)
					return SlotType.ORDER_BUYING;
				return SlotType.ORDER_ONLY;
			}
			if (buyingId != null)
				return SlotType.BUYING_ONLY;
			assert false;
			return null;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof OrderSlot))
				return false;
			OrderSlot other = (OrderSlot) obj;
			if (ObjectUtil.equals(orderId, other.orderId) && ObjectUtil.equals(buyingId, other.buyingId))
				return true;
			return false;
		}

		@Override
		public int hashCode() {
			// Sum of the two ID hashes, consistent with equals; the swapped pairs (a,b) and (b,a)
			// share a hash but are unequal.
			int hashCode = 0;
			if (orderId != null)
				hashCode += orderId.hashCode();
			if (buyingId != null)
				hashCode += buyingId.hashCode();
			return hashCode;
		}


	}

	public int getSlotCount() {
		loadSlots();
		return slots.length;
	}

	public OrderSlot getSlot(int index) {
		loadSlots();
		return slots[index];
	}

}
