/*
 * Maps the contact-kind table: a name of up to 80 characters and a nullable system number, with a
 * store that adds nothing to RecordStore.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.TableMapping;

/**
 * 顧客コンタクト区分
 *
 */
@TableMapping (
    tableName = "gs_cust_contact_kind",
    keyClass = CustomerContactKind.CustomerContactKindStore.class,
    sequenceName = "cck",
    description = "顧客コンタクト区分")
public class CustomerContactKind extends Record {
  
  @Column(nullable = true, description = "システム使用")
  public Integer cck_system;
  
  @Column(size=80, description = "区分名称")
  public String cck_name;
  
  // The TableMapping keyClass names this class, so it is built with the session and mapping like
  // the other stores.
  public static class CustomerContactKindStore extends RecordStore<CustomerContactKind> {
    public CustomerContactKindStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
