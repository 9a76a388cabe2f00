/*
 * Customer return reasons, each a text of up to 50 characters with a display order. The store
 * lists them sorted by that order and turns a reason id into its text, with fixed labels for a
 * null id or a missing row.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.util.Arrays;
import java.util.Comparator;

@TableMapping(tableName = "gs_cust_return_reason", keyClass = CustomerReturnReason.CustomerReturnReasonStore.class, description = "顧客返品理由", sequenceName = "crr")
public class CustomerReturnReason extends Record {

  public static class CustomerReturnReasonStore extends RecordStore<CustomerReturnReason> {

    public CustomerReturnReasonStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    public CustomerReturnReason[] findAllSorted() {
      CustomerReturnReason[] recs = getAllRecords(null);
      Arrays.sort(recs, new Comparator<CustomerReturnReason>() {
        @Override
        public int compare(CustomerReturnReason a, CustomerReturnReason b) {
          // Ascending by crr_order. Example: orders 1 and 3 compare as −2, so 1 comes first.
          return a.crr_order - b.crr_order;
        }
      });
      return recs;
    }

    /**
     * 指定されたIDの返品理由のテキストを取得する。
     */
    public String getReasonText(Long id) {
      // A null id gives "未設定", an id with no row gives "不明", and otherwise the stored text is
      // returned.
      if (id == null) return "未設定";
      CustomerReturnReason rec = getRecordWhere("f_id=" + id);
      if (rec == null) return "不明";
      return rec.crr_reason;
    }

  }

  @Column(size = 50, description = "返品理由")
  public String crr_reason;

  @Column(description = "表示順序")
  public int crr_order;

  @Override
  public String toString() {
    return crr_reason;
  }
}
