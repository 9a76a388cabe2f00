/*
 * A background thread, started by its constructor, that checks every minute for mail logs in state
 * NONE and sends each through MailSender. Each pending id is handled in its own session. A mail is
 * skipped if it is no longer NONE or is locked; otherwise it is sent, marked DONE or FAILED,
 * written and committed. Runtime failures are logged and the loop goes on; an interrupt during the
 * sleep ends the thread.
 */
package com.cm55.gs.bl.mail;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.mail.MailLog;
import com.cm55.gs.db.mail.MailLog.MailState;
import com.cm55.gs.db.server.MailerConfig;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.Set;

/**
 * 電子メール送信スレッド
 */
public class MailerThread extends Thread {

  private static final Logger log = LogFactory2.getLogger(MailerThread.class);

  /** データベース */
  private Database2 database;

  /** ポーリング間隔ミリ秒 */
  private static final long POLL_INTERVAL_MILLIS = 60 * 1000;

  /**
   * コンストラクタ
   */
  public MailerThread(Database2 database2) {
    this.database = database2;
    // The database is assigned before start, so run sees it when it begins.
    start();
  }

  /**
   * 実行
   */
  @Override
  public void run() {
    log.info("MailerThread starting");
    while (true) {

      // 送信すべきものがあれば処理する。
      try {
      // Ids are read in a separate short session that is closed before any mail is handled.
      Set<Long> mailIds = loadPendingMailIds();
      if (log.isTraceEnabled())
        log.trace("Got mail-ids " + mailIds.size());
      for (Long mailId: mailIds) {
        Session session = database.getSession();
        try {
          MailLog mailLog = session.getRecord(mailId);
          // The state is checked again on the fresh record, since it may have changed after the
          // ids were read.
          if (mailLog.getMailState() != MailState.NONE)
            continue;
          if (mailLog.checkLock(null) != null) {
            continue; // ロックされている、途中かも
          }
          // メーラー設定を取得
          MailerConfig config = Preference.getPreference(session, MailerConfig.class, true);

          // メールオブジェクトを取得
          mailLog.getMailBody();

          // メールを送信する
          {
            log.info("Sending mail " + mailLog.getCustomer().getName() + ", " + mailLog.mll_recipient + ", " + mailLog.mll_subject);
            try {
              // A sending failure marks the log FAILED and still writes it, so the next poll,
              // which loads only NONE, does not pick it up again.
              MailSender.send(config, mailLog.mll_recipient, mailLog.mll_subject, mailLog.getMailBody());
              mailLog.setState(MailState.DONE);
            } catch (Throwable e) {
              log.error("Throwable caught at sending mail", e);
              mailLog.setState(MailState.FAILED);
            }
            mailLog.write(null);
            session.commit();
          }
        } catch (RuntimeException e) {
          // A runtime failure outside the send skips only this mail; if nothing was committed, it
          // stays NONE and is tried again at the next poll.
          log.error("RuntimeException caught at processing mail " + mailId, e);
        } finally {
          session.close();
        }
      }
      } catch (RuntimeException e) {
        log.error("RuntimeException caught at polling mails", e);
      }

      // スリープ
      try {
        // The sleep follows each full pass, so passes start at least a minute after the previous
        // one ends.
        sleep(POLL_INTERVAL_MILLIS);
      } catch (InterruptedException e) {
        // An interrupt while sleeping returns from run and ends the thread.
        return;
      }
    }

  }

  private Set<Long> loadPendingMailIds() {
    Session session = database.getSession();
    try {
      // Matches on the ordinal of NONE, the same encoding MailLogEntry.setState reads back.
      return session.queryIdSet("select f_id from gs_mail_log where mll_state=" + MailState.NONE.ordinal());
    } finally {
      session.close();
    }
  }

}
