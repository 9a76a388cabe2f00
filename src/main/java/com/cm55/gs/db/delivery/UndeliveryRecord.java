/*
 * Records a quantity of a delivered goods line that was brought back, together with its trace and
 * reason, each held as an id. The getters look up those ids through the session on every call and
 * cast the result to the expected record type.
 */
package com.cm55.gs.db.delivery;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 持ち帰りデータ
 *
 *
 */
@TableMapping(tableName = "gs_undeliv_record", keyClass = UndeliveryRecord.UndeliveryRecordStore.class, sequenceName = "urd")
public class UndeliveryRecord extends Record {

	@Column(refClass = Trace.class, description = "トレース")
	public Long urd_trace_id;

	@Column(refClass = DeliveryGoods.class, description = "配送商品レコード")
	public Long urd_delivery_goods_id;

	/**
	 * Stored as a Double column and mapped to GsQuantity, in the same way as the delivered
	 * quantity on DeliveryGoods.
	 */
	@Column(type = Double.class, description = "持ち帰り個数")
	public GsQuantity urd_quantity;

	@Column(refClass = UndeliveryReason.class, description = "持ち帰り理由")
	public Long urd_undeliv_reason_id;

	public Trace getTrace() {
		return (Trace) getSession().getRecord(urd_trace_id);
	}

	public DeliveryGoods getDeliveryGoods() {
		return (DeliveryGoods) getSession().getRecord(urd_delivery_goods_id);
	}

	public UndeliveryReason getUndelivReason() {
		return (UndeliveryReason) getSession().getRecord(urd_undeliv_reason_id);
	}

	public static class UndeliveryRecordStore extends RecordStore<UndeliveryRecord> {

	  public UndeliveryRecordStore(Session session, EntityMapping mapping) {
	    super(session, mapping);
		}
	}
}
