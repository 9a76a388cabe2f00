/*
 * Maps one lending of a document to a customer, with a lend date and a return date, through a
 * plain RecordStore.
 */
package com.cm55.gs.db.document;

import com.cm55.gs.db.customer.Customer;
import com.cm55.util.EDate;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 資料の貸出
 * 表gs_document_lendingとして登録されるレコード。
 */
@TableMapping(tableName="gs_document_lending", keyClass=DocumentLending.DocumentLendingStore.class, description="資料貸出", sequenceName="dcl")
public class DocumentLending extends Record {

  @Column(refClass=Document.class, description="資料")
  public Long dcl_document_id;

  @Column(refClass=Customer.class, description="顧客")
  public Long dcl_customer_id;

  @Column(description="貸出日")
  public EDate dcl_lend_date;

  /**
   * Only this column is declared nullable. Document, customer and lend date are expected on every
   * row, while a null here marks a lending not yet returned.
   */
  @Column(description="返却日。未返却ならnull", nullable=true)
  public EDate dcl_return_date;

  public static class DocumentLendingStore extends RecordStore<DocumentLending> {
    public DocumentLendingStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
