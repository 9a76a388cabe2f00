/*
 * Checks SupplierNotifier.notifySuppliers on fresh databases. A supplier with notification mail
 * enabled and a CSV attachment gets a mail whose first attachment name carries the period covered.
 * With a monthly cycle and a run on the last day of a month, the period is the whole month. With a
 * Monday cycle, a run on the Sunday before logs no mail, and the Monday run covers the seven days
 * ending that Monday; each test reads the result from the latest MailLog record.
 */
package com.cm55.gs.bl.supplier.notify;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.cm55.gs.db.mail.MailLog;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

/**
 * 仕入先への集計値通知メール。添付CSVの名前に集計した期間が入る。
 */
public class SupplierNotifierFirebirdTest {

  /** 通知メールを受ける仕入先「山田商店」 */
  private static Supplier supplier(Session session, Supplier.PayCycle rate) {
    // Builds a notify format with a mail address, a CSV attachment and the given cycle, enables
    // notification, and writes the supplier once with both set.
    Supplier supplier = DatabaseCreatorTest.FreshDatabase.supplier(session, "山田商店");
    Supplier.NotifyMailFormat format = new Supplier.NotifyMailFormat();
    format.mailAddress = "yamada@example.com";
    format.attachCSV = true;
    format.setRate(rate);
    supplier.setNotifyMailFormat(format);
    supplier.sup_notify_mail_enabled = true;
    supplier.write(null);
    return supplier;
  }

  @Test
  void monthlyCoversWholeMonth() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("notify");
    Session session = fresh.database.getSession();
    try {
      supplier(session, Supplier.PayCycle.MONTHLY);
      // The run is on a month's last day, so the attachment name must span that month from its
      // first day to its last.
      SupplierNotifier.notifySuppliers(session, new EDate(2026, 11, 30));
      MailLog mail = ((MailLog.MailLogStore) session.getStore(MailLog.class)).findLatest();
      assertEquals("山田商店様 2026/11/01～2026/11/30分.csv", mail.getMailBody().attachments.get(0).fileName);
    } finally {
      session.close();
      fresh.drop();
    }
  }

  @Test
  void weeklyMondaySendsOnMonday() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("notifyweek");
    Session session = fresh.database.getSession();
    try {
      supplier(session, Supplier.PayCycle.MONDAY);
      SupplierNotifier.notifySuppliers(session, new EDate(2026, 12, 13));
      // The run on the Sunday before sends nothing, so no mail log exists yet and findLatest
      // returns null.
      assertNull(((MailLog.MailLogStore) session.getStore(MailLog.class)).findLatest());
      SupplierNotifier.notifySuppliers(session, new EDate(2026, 12, 14));
      MailLog mail = ((MailLog.MailLogStore) session.getStore(MailLog.class)).findLatest();
      // 火曜から月曜までの7日。前週の月曜は前週のメールに入っている
      assertEquals("山田商店様 2026/12/08～2026/12/14分.csv", mail.getMailBody().attachments.get(0).fileName);
    } finally {
      session.close();
      fresh.drop();
    }
  }
}
