/*
 * Records each outgoing mail as a row in gs_mail_log, with the customer id, recipient, subject,
 * send date and time, the serialized MailBody, and a delivery state stored as a MailState ordinal.
 * MailLogStore.insertMail fills a new record and inserts it. The static send opens its own
 * session, inserts, commits and closes the session in every case. findLatest returns the row with
 * the largest f_id.
 */
package com.cm55.gs.db.mail;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ObjectSerializer;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 送信メールログ。
 */
@TableMapping(
  tableName="gs_mail_log",
  keyClass=MailLog.MailLogStore.class,
  indexColumns={"0:mll_state"},
  sequenceName="mll"
)
public class MailLog extends Record {

  // The ordinal of each constant is what mll_state stores, so reordering or inserting constants
  // changes the meaning of rows already stored.
  public static enum MailState {
    /** 未送信 */
    NONE("未送信"),
    /** 送信保留 */
    SUSPENDED("送信保留"),
    /** 送信失敗 */
    FAILED("送信失敗"),
    /** 送信済 */
    DONE("送信済"),
    ;

    public final String desc;
    private MailState(String desc) {
      this.desc = desc;
    }

    /**
     * Built in values() order, so descriptions[state.ordinal()] is the label of that state, e.g.
     * descriptions[3] is the DONE label.
     */
    public static final String[] descriptions = new ArrayConverter<MailState,String>(String.class) {
      @Override public String convert(MailState value) {
        return value.desc;
      }
    }.convertToArray(values());
  }

  private final static Logger logger = LogFactory2.getLogger(MailLog.class);

  @Column(ref=Customer.class, desc="送信先")
  public Long mll_customer_id;

  @Column(desc="送信日")
  public EDate mll_date = new EDate();

  @Column(desc="送信時刻")
  public ETime mll_time = new ETime();

  @Column(desc="宛先", size=80)
  public String mll_recipient;
  
  @Column(desc="件名", size=160)
  public String mll_subject;
  
  @Column(desc="メール本体")
  public byte[] mll_mail_body;

  // Defaults to the NONE ordinal, 0, so a new record starts as not sent.
  @Column(desc="状態")
  public int mll_state = MailState.NONE.ordinal();

  /**
   * 送信先顧客リンク
   */
  public Customer getCustomer() {
    return getSession().findById(mll_customer_id);
  }

  public void setMailBody(MailBody mail) {
    // The serialized bytes become the column value, and getMailBody turns them back into a
    // MailBody.
    mll_mail_body = new DayDataConverter().serialize(mail);
  }
  public MailBody getMailBody() {
    return ObjectSerializer.deserialize(mll_mail_body);    
  }
  
  public void setState(MailState state) {
    mll_state = state.ordinal();
  }
  
  public MailState getMailState() {
    // Maps the stored ordinal back to a constant; a stored value outside 0 to 3 throws
    // ArrayIndexOutOfBoundsException.
    return MailState.values()[mll_state];
  }
  
  /**
   * メールログのStore
   */
  public static class MailLogStore extends RecordStore<MailLog> {

    public MailLogStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    public void insertMail(Long customerId, String recipient, String subject, MailBody mail) {
      // The guard means the string concatenation and MailBody.toString run only when tracing is
      // on.
      if (logger.isTraceEnabled()) logger.trace("Inserting mail " + mail);
      MailLog mailLog = newRecord();
      mailLog.mll_customer_id = customerId;
      mailLog.mll_recipient = recipient;
      mailLog.mll_subject = subject;
      mailLog.setMailBody(mail);
      // mll_date, mll_time and mll_state keep their field defaults, so the row is inserted in the
      // NONE state.
      mailLog.insert(null);
    }
    
    /**
     * 最後を取得する。
     */
    public MailLog findLatest() {
      // max() over an empty table yields null, which is passed on to the caller as "no log".
      Long id = (Long)session.selectValue("select max(f_id) from gs_mail_log");
      if (id == null) return null;
      return session.findById(id);
    }
  }

  /**
   * データベースへ直接送信する。
   */
  public static void send(Database2 database, Long customerId, String recipient, String subject, MailBody mail) {
    Session session = database.getSession();
    MailLogStore store = session.getStore(MailLog.class);
    // commit is reached only if the insert succeeds, and finally closes the session either way, so
    // a failed insert is not committed by this call.
    try {
      store.insertMail(customerId, recipient, subject, mail);
      session.commit();
    } finally {
      session.close();
    }
  }
}
