/*
 * Lists mail log entries whose state equals a chosen filter. They are loaded lazily by one joined
 * query whose :name=column aliases fill MailLogEntry fields. Entries stay cached until setState is
 * called. Each entry keeps the session, so it can fetch its full MailLog record when asked.
 */
package com.cm55.gs.bl.mail;

import com.cm55.gs.db.mail.MailLog;
import com.cm55.gs.db.mail.MailLog.MailState;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.TypeMarker;

/**
 * 電子メールログの閲覧のためのモデル。
 */
public class MailLogModel {

  private static final Logger log = LogFactory2.getLogger(MailLogModel.class);
  
  private Session session;
  
  /** 選択 */
  private MailState state = MailState.NONE;
  
  /**
   * リストに表示する項目
   */
  @TypeMarker
  public static class MailLogEntry {
    
    private Session session;
    
    public Long mailLogId;
    
    public EDate date;
    
    public ETime time;
    
    public MailState state;
    
    public String personName;
    
    public String groupName;
    
    public void setState(Integer code) { 
      // The stored code is taken as a MailState ordinal, the same encoding loadEntries uses when
      // it compares mll_state with state.ordinal().
      this.state = MailState.values()[code];
    }
    
    public String getName() {
      // Prefers the person name and falls back to the group name, which is also null when neither
      // outer join found a match.
      if (personName != null) return personName;
      return groupName; 
    }
    
    public MailLog getLog() {
      // Relies on the session that loadEntries assigns after the query.
      return session.getRecord(mailLogId);
    }
    
    @Override
    public String toString() {
      return mailLogId+","+date+","+time+","+state+","+personName+","+groupName;
    }
  }
  
  /** 一覧行 */
  private MailLogEntry[] entries;
  
  /**
   * コンストラクタ
   */
  public MailLogModel(Session session) {
    this.session = session;
    if (log.isTraceEnabled()) log.trace("MailLogModel");
  }
  
  /**
   * 状態フィルターを設定する。
   */
  public void setState(MailState t) {
    state = t;
    // Always drops the cached entries, even when the state is unchanged, so the next read queries
    // again.
    entries = null;
  }
  
  /**
   * 状態フィルターを得る
   */
  public MailState getState() {
    return state;
  }
  
  /**
   * リスト項目数を得る
   */
  public int getEntryCount() {
    loadEntries();
    return entries.length;
  }
  
  /**
   * 項目を得る
   */
  public MailLogEntry getEntry(int r) {
    loadEntries();
    return entries[r];
  }
  
  /**
   * 項目をロードする
   */
  private void loadEntries() {
    if (entries != null) return;
    
    // The left outer joins keep logs with no matching customer, person or group, leaving those
    // name fields null.
    entries = 
      session
        .query(MailLogEntry.class, 
          // @formatter: off
          "select "+
            " :mailLogId=MLL.f_id,"+ 
            ":date=mll_date,"+
            ":time=mll_time,"+
            ":state=mll_state,"+
            ":personName=psn_name,"+
            ":groupName=grp_name"+
          " from gs_mail_log MLL"+
            " left outer join gs_customer CST on mll_customer_id=CST.f_id"+
            " left outer join br_person PSN on cst_person_id=PSN.f_id"+
            " left outer join br_group GRP on cst_group_id=GRP.f_id"+
            " where mll_state="+state.ordinal()+
            " order by MLL.f_id"
      ).toArray();
    
    // The query does not fill the private session field, so each entry gets it here before getLog
    // can be used.
    for (MailLogEntry slot: entries) slot.session = session;
    
    if (log.isTraceEnabled()) {
      for (MailLogEntry slot: entries) log.trace(""+slot);
    }
  }
}
