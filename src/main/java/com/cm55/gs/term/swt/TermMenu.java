/*
 * Keeps a menu's name and item tree, and runs each menu action inside a database session.
 * runChecked requires root mode to be entered and then calls runInSession. runInSession opens a
 * session, optionally checks for active staff, runs the DbAction and commits. On any Throwable it
 * records the error against the current terminal, notifies the user and rolls back.
 */
package com.cm55.gs.term.swt;

import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.br.SystemError;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.staff.StaffManager;

import org.eclipse.swt.widgets.Shell;

public class TermMenu {

  /** 名前 */
  protected String name;

  protected Item2[] items;

  protected TermMenu(String name, Item2... items) {
    this.name = name;
    this.items = items;    
  }

  protected TermMenu(String name) {
    this.name = name;
  }
  
  protected String getName() {
    return name;
  }
  
  protected Item2 buildMenuTree() {
    
    return new BorderAttachments.HorizontalAttachments(new ItemGroup(items), null, null);
  }

  /** イベントで使用されるshell */
  Shell shell;

  /**
   * 管理者モードに入る
   */
  protected void runChecked(boolean checkStaff, DbAction runnable) {
    if (!StaffManager.enterRootMode(shell)) {
      return;
    }
    runInSession(checkStaff, runnable);
  }
  
  /**
   * セッションで実行する。
   * @param runnable
   */
  protected void runInSession(boolean checkStaff, DbAction runnable) {
    Database2 database = AppConfig.server.getDatabase();
    Session session = null;
    try {
      session = database.getSession();
      if (checkStaff) {
        if (!hasActiveStaff(session)) return;
      }
      runnable.perform(session);
      // Reached only when perform returns normally; the early return for missing staff skips the
      // commit.
      session.commit();
    } catch (Throwable ex) {
      ex.printStackTrace();
      SystemError.recordError(database, Terminal.getCurrent().f_id, ex);
      SwtUtils.showNotice(shell, "エラーが発生しました。データベースに記録しました。");
      if (session != null) {
        session.rollback();
      }
      return;
    } finally {
      if (session != null) {
        session.close();
      }
      // lockAll runs on every exit, including the no-staff return and a failed getSession, where
      // session stays null and is neither rolled back nor closed.
      database.lockAll();
    }  
  }

  /**
   * アクティブなスタッフが一人もいなければ、エラーメッセージを出して返す
   * @param session
   * @return
   */
  protected boolean hasActiveStaff(Session session) {
    if (!Staff.hasActiveStaff(session)) {
      SwtUtils.showNotice(shell, "アクティブなスタッフが一人もいません。\nスタッフ登録を行ってください\n");
      return false;
    }
    return true;
  }
  
}
