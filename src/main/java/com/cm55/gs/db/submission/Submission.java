/*
 * Maps one submitted document, with a title, an optional submission date and an optional link to a
 * Customer.
 */
package com.cm55.gs.db.submission;

import com.cm55.gs.db.customer.Customer;
import com.cm55.util.EDate;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 提出書類
 * 表gs_submissionとして登録されるレコード。
 */
@TableMapping(tableName="gs_submission", keyClass=Submission.SubmissionStore.class, description="提出書類", sequenceName="sbm")
public class Submission extends Record {

  @Column(refClass=Customer.class, description="顧客", nullable=true)
  public Long sbm_customer_id;

  @Column(description="題名", size=200)
  public String sbm_title = "";

  /**
   * Nullable and without an initializer, so a new record has no date until one is set, whereas the
   * title defaults to an empty string.
   */
  @Column(description="提出日", nullable=true)
  public EDate sbm_date;

  public static class SubmissionStore extends RecordStore<Submission> {
    public SubmissionStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
