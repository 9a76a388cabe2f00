/*
 * Holds editable order-policy values for a fixed list of goods ids, one slot per id, seeded from
 * the stored OrderPolicy records or from defaults. save validates every slot first and returns the
 * first error message without writing anything. Only when all slots pass does it flush each slot
 * inside one transaction. A flush creates, updates or deletes the slot's record depending on
 * whether a record exists and whether the values are the defaults.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class OrderPolicyList {

    private static final Logger log = LogFactory2.getLogger(OrderPolicyList.class);

    /**
     * Editable policy values for one goods; when no policy record exists, they take the record's
     * defaults: order point and adequate stock zero, order unit one.
     */
    public class OrderPolicySlot {

        private OrderPolicySlot(Long goodsId, OrderPolicy rec) {
            this.goodsId = goodsId;
            this.policyRec = rec;
            if (log.isTraceEnabled()) log.trace(goodsId + "," + rec);
            if (rec != null) {
                orderPoint = rec.gop_order_point;
                adequateStock = rec.gop_adequate_stock;
                orderUnit = rec.gop_order_unit;
            } else {
                orderPoint = adequateStock = GsQuantity.ZERO;
                orderUnit = GsQuantity.ONE;
            }
        }

        public Goods getGoods() {
            return (Goods)session.getRecord(goodsId);
        }

        /**
         * Null when no record was found; flush replaces it with a newly created record when one is
         * needed.
         */
        OrderPolicy policyRec;
        Long goodsId;

        public GsQuantity orderPoint, adequateStock;
        public GsQuantity orderUnit;

        // 値の妥当性をチェックする。
        // 不当であればメッセージを、
        // 正当であればnullを返す。
        String validate() {
            // The order unit must be positive. The order point must be below the adequate stock
            // only when the adequate stock is positive. For example, point 5 with stock 5 fails,
            // while point 5 with stock 0 passes.
            if (orderUnit.isNotPositive()) {
                return "発注単位が０以下のものがあります";
            }
            if (adequateStock.isPositive() && orderPoint.compareTo(adequateStock) >= 0) {
                return "発注点が適正在庫数以上のものがあります";
            }
            return null;
        }

        // このスロットの値をpolicyRecに適用する
        void flush() {
            if (log.isTraceEnabled()) {
                log.trace("Slot.flush " + policyRec);
                log.trace("new values:" + orderPoint + "," + adequateStock + "," + orderUnit);
            }

            // policyRecがnullの場合
            if (policyRec == null) {
                // すべて既定値であればレコードを作らない
                if (adequateStock.isZero() && (orderUnit.isEqualTo(GsQuantity.ONE))) {
                    if (log.isTraceEnabled()) log.trace("record not needed");
                    return;
                }
                // policyRecを作る
                OrderPolicy.OrderPolicyStore sps = session.getStore(OrderPolicy.class);
                // The new record is tied to this slot's goods; its values are set and written at
                // the end of this method.
                policyRec = sps.newRecord();
                policyRec.gop_goods_id = goodsId;
            }

            // policyRecがnullでないが、値が変化なければ何もしない
            else if (policyRec.gop_order_point == orderPoint && policyRec.gop_adequate_stock == adequateStock
                    && policyRec.gop_order_unit == orderUnit) {
                if (log.isTraceEnabled()) log.trace("no value Changed");
                return;
            }

            // すべて既定値であればpolicyRecを無条件に削除する。
            // ここまでくれば、既にレコードが存在する。
            else if (adequateStock.isZero() && orderUnit.isEqualTo(GsQuantity.ONE)) {
                policyRec.deleteRecord(/* progressTracker */null);
                return;
            }

            // policyRecに値を設定して記録する。
            policyRec.gop_order_point = orderPoint;
            policyRec.gop_adequate_stock = adequateStock;
            policyRec.gop_order_unit = orderUnit;
            policyRec.write(/*progressTracker */null);
        }
    }

    protected Session session;

    protected Long[] goodsIds;
    protected OrderPolicySlot[] slots;

    public OrderPolicyList(Session session, Long[] goodsIds) {
        this.session = session;
        this.goodsIds = goodsIds;

        OrderPolicy.OrderPolicyStore sps = session.getStore(OrderPolicy.class);
        // The loop below takes policyRecs[i] as the record for goodsIds[i], so it needs at least
        // as many entries as goodsIds.
        OrderPolicy[] policyRecs = sps.findByGoodsIds(goodsIds);

        slots = new OrderPolicySlot[goodsIds.length];
        for (int i = 0; i < slots.length; i++) {
            OrderPolicySlot slot = new OrderPolicySlot(goodsIds[i], policyRecs[i]);
            slots[i] = slot;
        }
    }

    public int size() {
        return slots.length;
    }
    public OrderPolicySlot getSlot(int ptr) {
        return slots[ptr];
    }

    // target値を設定してからsave()を呼び出すこと
    public String save(Object caller) {
        // Every slot is validated before any write, so one bad slot stops the save with nothing
        // flushed. A null return means success.
        for (OrderPolicySlot os : slots) {
            String message;
            message = os.validate();
            if (message != null) {
                return message;
            }
        }
        OrderPolicy.OrderPolicyStore sps = session.getStore(OrderPolicy.class);
        Transaction sqlTransaction = session.beginTransaction();
        try {
            // 順番にflush
            for (OrderPolicySlot slot : this.slots) {
                slot.flush();
            }
            // If a flush throws, the finally block rolls back and the exception propagates to the
            // caller.
            sqlTransaction.commit();
            return null;
        } finally {
            sqlTransaction.rollback();
        }
    }

}
