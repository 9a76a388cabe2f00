/*
 * Maps a customer's pay destinations. Each holds a method, an account text, a display number and
 * whether the company bears the transfer fee. The store lists a customer's destinations ordered by
 * pyt_number and then f_id.
 */
package com.cm55.gs.db.pay;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 支払先。顧客への支払いの方法と口座。
 */
@TableMapping(tableName="gs_pay_to", keyClass=PayTo.PayToDao.class, description="支払先", sequenceName="pyt")
public class PayTo extends Record {

  @Column(refClass=Customer.class, description="顧客ID")
  public Long pyt_customer_id;

  @Column(refClass=PayMethod.class, description="支払方法ID")
  public Long pyt_method_id;

  @Column(description="表示順")
  public int pyt_number;

  @Column(description="口座", size=200)
  public String pyt_account = "";

  @Column(description="振込手数料を自社が負担するか")
  public boolean pyt_incur_tr_fee;

  public PayMethod getPayMethod() {
    return getSession().findById(pyt_method_id);
  }

  public PayMethod getMethod() {
    return getPayMethod();
  }

  public Customer getCustomer() {
    return getSession().findById(pyt_customer_id);
  }

  @Override
  public String toString() {
    // Skips the lookup when no method is set, and gives just the account when there is no method.
    // Otherwise it gives the method name, a space and the account; a method named Transfer with
    // account 123 gives "Transfer 123".
    PayMethod method = pyt_method_id == null ? null : getPayMethod();
    return (method == null ? "" : method.pmd_name + " ") + pyt_account;
  }

  public static class PayToDao extends RecordStore<PayTo> {
    public PayToDao(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /** 顧客の支払先、表示順（先頭が現在の支払先） */
    public PayTo[] findByCustomer(Long customerId) {
      // Ties on pyt_number are broken by f_id, so the first entry is fixed even when numbers
      // repeat.
      return queryRecordsWithParams(null,
          "select f_id from gs_pay_to where pyt_customer_id=? order by pyt_number, f_id", customerId);
    }
  }
}
