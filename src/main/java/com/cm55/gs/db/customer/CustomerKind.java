/*
 * Maps a customer kind with a name of at most 40 characters and a display order. It is stored
 * through a plain RecordStore with no added behaviour.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 顧客の種類
 * 表gs_cust_kindとして登録されるレコード。
 */
@TableMapping(tableName="gs_cust_kind", keyClass=CustomerKind.CustomerKindStore.class, description="顧客種類", sequenceName="cuk")
public class CustomerKind extends Record {

  /**
   * Starts as an empty string, so a new record holds no null name.
   */
  @Column(description="名称", size=40)
  public String cuk_name = "";

  @Column(description="表示順")
  public int cuk_order;

  public static class CustomerKindStore extends RecordStore<CustomerKind> {
    public CustomerKindStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
