/*
 * Maps one row of gs_lending, a lending slip with its trace, slip number, customer, remarks,
 * expected return date and actual return date, indexed on both dates. New records from its table
 * get their slip number from a per-table counter, and the accessors resolve the trace and customer
 * IDs through findById.
 */
package com.cm55.gs.db.lend;

import com.cm55.gs.db.Counter;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.Trace;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

/**
 * 貸し出し用紙。
 */
@TableMapping(tableName = "gs_lending", description = "貸出伝票", keyClass = Lending.LendingTable.class, sequenceName = "len", indexColumns = {"1:len_expected_date", "2:len_returned_date"})
public class Lending extends Record {

  @Column(referenceType = Trace.class, description = "貸し出し時のトレース")
  public Long len_trace_id;

  @Column(description = "貸出番号", required = true)
  public int len_number;
  
  @Column(referenceType = Customer.class, description = "貸し出し顧客")
  public Long len_customer_id;

  @Column(description = "備考", size = 0, nullable = true)
  public String len_remarks;

  @Column(description = "返却予定日")
  public EDate len_expected_date;

  @Column(description = "返却日・返却済みマーク", nullable = true)
  public EDate len_returned_date;

  public static class LendingTable extends RecordStore<Lending> {

    public LendingTable(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    @Override
    public Lending newRecord() {
      Lending rec = super.newRecord();
      // Uses the same counter scheme as LendIndiv: the next value stored under this table's name
      // becomes the slip number.
      rec.len_number = Counter.nextCounterValue(getSession(), getMapping().getTableName());
      return rec;
    }
    
  }

  public Trace getTrace() {
    return (Trace)findById(len_trace_id);
  }

  public Customer getCustomer() {
    return (Customer)findById(len_customer_id);
  }

}
