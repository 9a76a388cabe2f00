/*
 * Queues sales-summary mail for every supplier whose notification flag is set, for one target
 * date. notifySuppliers selects those suppliers and hands each one to notifySupplier.
 * notifySupplier compares the rate in the supplier's mail format with the date to decide whether a
 * period ends that day and where it starts. sendSummaryMail then builds the report through
 * SupplierSalesNotify, attaches Excel and/or CSV copies as the format asks, and records the mail
 * in the mail log store of the supplier's session.
 */
package com.cm55.gs.bl.supplier.notify;

import com.cm55.gs.db.mail.MailBody;
import com.cm55.gs.db.mail.MailLog;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class SupplierNotifier {
 
  private static final Logger logger = LogFactory2.getLogger(SupplierNotifier.class);
  
  private SupplierNotifier() {}
  
  /**
   * Each enabled supplier is handled on its own; a supplier whose period does not end on
   * targetDate gets no mail.
   */
  static public void notifySuppliers(Session session, EDate targetDate) {
    Supplier.SupplierStore store = session.getStore(Supplier.class);
    for (Supplier supplier: store.getRecordsWhere(null, "sup_notify_mail_enabled="+1)) {
      notifySupplier(supplier, targetDate);
    }
  }
  
  static void notifySupplier(Supplier supplier, EDate targetDate) {
    Supplier.NotifyMailFormat format = supplier.getNotifyMailFormat();
    if (logger.isTraceEnabled()) logger.trace("doSupplier " + supplier.getName() + ", " + format);
    Supplier.PayCycle rate = format.getRate();
    // The default branch covers every weekly rate; the weekly constants follow SUNDAY in week
    // order, so the distance from SUNDAY is the day of the week (Sunday 0).
    switch (rate) {
    case DAILY:
      sendSummaryMail(supplier, targetDate, targetDate, format);
      break;
    default:
      // weekly: send only on the configured day of the week
      int dayOffset = rate.ordinal() - Supplier.PayCycle.SUNDAY.ordinal();
      if (dayOffset != targetDate.getDayOfWeek()) break;
      // The weekly period is seven days inclusive: addDays(-6) through targetDate covers the
      // matching weekday and the six days before it.
      sendSummaryMail(supplier, targetDate.addDays(-6), targetDate, format);
      break;
    case MONTHLY:
      // The day after targetDate being the 1st means targetDate ends its month; for example, the
      // 30th of a 30-day month yields a report from the 1st through the 30th.
      if (targetDate.addDays(1).getDay() != 1) break;
      sendSummaryMail(supplier, targetDate.withDay(1), targetDate, format);
      break;
    }
  }
  
  private static void sendSummaryMail(Supplier supplier, EDate startDate, EDate endDate, Supplier.NotifyMailFormat format) {
    if (logger.isTraceEnabled()) logger.trace("doSum "+ startDate + ", " + endDate + ", " + supplier.getName());
    SupplierSalesNotify sn = new SupplierSalesNotify(supplier, startDate, endDate);
    MailBody mail = new MailBody("集計値のお知らせ\n");
    if (format.attachXLS) mail.addAttachment(sn.getTitle() + ".xls", sn.toExcel(), "application/vnd.ms-excel");
    // The CSV is encoded as Windows-31J with CRLF line ends.
    if (format.attachCSV) mail.addAttachment(sn.getTitle() + ".csv", sn.toCsv("Windows-31J", "\r\n"), "text/csv");
    Session session = supplier.getSession();
    MailLog.MailLogStore mailLogStore = session.getStore(MailLog.class);
    // Records the mail under the supplier's customer id, with the format's mail address as the
    // recipient.
    mailLogStore.insertMail(supplier.getCustomer().f_id, format.mailAddress, "集計値", mail);
  }
  
}
