/*
 * Offers two user-started recount actions that share one flow. A date choice is made first, then
 * the counting runs under a ProgressDialog inside a transaction opened on the given session.
 * recountScheduled counts the dates held by RecountMark plus today, after a confirmation that
 * lists them; recountSpan counts a span the user picks. In both, the task returns false when
 * another user or function is already counting, and the ProgressException and DbException raised
 * by the run are turned into alerts.
 */
package com.cm55.gs.swt.sum;

import com.cm55.gs.db.counting.RecountMark;
import com.cm55.gs.db.counting.SumMaker;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.SpanMode;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.dialog.ConfirmDialog;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.span.DateSpanDialog;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.Task;
import com.cm55.util.EDate;
import com.cm55.util.ProgressTracker;
import com.cm55.util.ProgressTracker.ProgressException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 集計のアクション群。
 * 
 */
public class CountingActions {

  private static final Log log = LogFactory.getLog(CountingActions.class);


  /** 再集計 */
  public static void recountScheduled(final Shell shell, final Session session) {

    // 本日
    final EDate today = new EDate(); 
    
    // 対象日付リスト
    final List<EDate> dates = ((RecountMark.RecountMarkDao) session.getStore(RecountMark.class)).listDates();
    // Scans from the end and removes only one entry equal to today, so today is not listed twice;
    // it is counted separately as the "+1" below.
    for (int i = dates.size() - 1; i >= 0; i--) {
      if (dates.get(i).equals(today)) {
        dates.remove(i);
        break;
      }
    }
    StringBuilder buf = new StringBuilder();
    if (!dates.isEmpty()) {
      buf.append(
          "予定集計を行います。対象日付は\n"
      );
      // At most five dates are printed. For example, seven remaining dates show five lines and
      // then "その他と本日分の、計 8 日分です", the total being dates.size() plus today.
      for (int i = 0; i < 5 && dates.size() > i; i++) {
        buf.append(" " + dates.get(i) + "\n");
      }
      if (dates.size() > 5) {
        buf.append("その他と本日分の、計 " + (dates.size() + 1) + " 日分です");
      } else {
        buf.append("と本日分の、計" + (dates.size() + 1) + " 日分です");
      }
    } else {
      buf.append("予定集計を行います。対象日付は本日分のみです");
    }

    boolean yes = false;
    yes = ConfirmDialog.confirm(
      shell, "予定再集計", buf.toString(), new HelpPage("window/system/CountScheduled.html")
    );

    // Declining returns before today is marked and before any transaction is opened, so a
    // cancelled confirmation changes nothing.
    if (!yes) return;
    // Today's mark is added before beginTransaction, so it is not part of the transaction that the
    // finally block rolls back.
    RecountMark.addMark(session, today);


    // 集計
    Transaction savePt = session.beginTransaction();
    try {
      boolean executed;
      executed = new ProgressDialog(shell, "予定集計中", true).run(new Task<Boolean>() {
        public Boolean execute(ProgressTracker info) {
          return SumMaker.makeupMarked(info, session);
        }
      });
      // False from makeupMarked means the counting was not run because another process holds it;
      // this early return still passes through the finally rollback.
      if (!executed) {
        SwtUtils.showAlert((Control) shell,"他のユーザあるいは他の機能が集計を実行中です。");
        return;
      }
      savePt.commit();
    } catch (ProgressException ex) {
      SwtUtils.showAlert((Control) shell,"集計は中止されました");
    } catch (DbException ex) {
      SwtUtils.showNotice(shell,"集計できません" + ex.getMessage());
    } finally {
      // Runs on every exit path: after commit, after the busy return and after either caught
      // exception.
      savePt.rollback();
    }
  }

  /** 再集計 */
  public static void recountSpan(final Shell shell, final Session session) {
    final EDate date = new EDate();
    // The dialog opens with a one-day span of today to today; a null result means the user
    // cancelled and nothing is counted.
    DateSpan defaultSpan = new DateSpan(date, date); 
    HelpPage help = new HelpPage("window/system/RecountSpan.html");
    final DateSpan dateSpan = new DateSpanDialog.Selector(shell, SpanMode.BOTH, help).select(
      session, defaultSpan);
    if (dateSpan == null) return;
      
    // 集計
    Transaction savePt = session.beginTransaction();
    try {
      boolean executed;
      executed = new ProgressDialog(shell, "範囲再集計中", true).run(new Task<Boolean>() {
        public Boolean execute(ProgressTracker info) {
          return SumMaker.makeupSpan(info, session, dateSpan);
        }
      });
      if (!executed) {
        SwtUtils.showAlert((Control) shell,"他のユーザあるいは他の機能が集計を実行中です。");
        return;
      }
      savePt.commit();
    } catch (ProgressException ex) {
      SwtUtils.showAlert((Control) shell,"再集計は中止されました");
    } catch (DbException ex) {
      SwtUtils.showNotice(shell,"集計できません" + ex.getMessage());
    } finally {
      savePt.rollback();
    }
  }
}
