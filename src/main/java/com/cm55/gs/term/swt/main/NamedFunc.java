/*
 * Base for main-tab functions. Subclasses implement execute and route database work through
 * runDbAction. That method applies the permission check, opens a session from the server's
 * database, commits on success and handles any failure. ROOT functions first need
 * StaffManager.enterRootMode to succeed, and the staff check needs at least one active staff
 * member. runWithSession and executeWithSession only forward to runDbAction.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.br.SystemError;
import com.cm55.gs.db.main.MenuAction;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.gs.term.swt.DbAction;
import com.cm55.ui.SwtUtils;

/**
 * メインタブのボタンから実行される名前付きの機能。
 * ROOT権限の機能は管理者モードに入ってから実行される。
 */
public abstract class NamedFunc extends MenuAction {

  /** ボタン作成時にセットされる環境 */
  public ShellHolder shellHolder;

  /** 画面の親となるメインウインドウ。タブによって mainWindow / mainFrame の名で呼ぶ（shell は全機能で共有） */
  protected final ShellHolder mainWindow = new ShellHolder(), mainFrame = mainWindow;

  public NamedFunc(String name, String defaultTitle, Permission permission) {
    super(name, defaultTitle, permission);
  }

  /**
   * 権限を確認し、アクティブなスタッフがいるかを確認する。
   */
  protected boolean isPermitted(Session session) {
    // Root mode is asked for only by ROOT functions; if it is refused, the staff check is not
    // reached.
    if (permission == Permission.ROOT && !StaffManager.enterRootMode(ShellHolder.shell)) return false;
    return hasActiveStaff(session);
  }

  /**
   * 権限を確認し、セッションで実行する。正常終了でコミットする。
   */
  protected void runDbAction(boolean checkStaff, DbAction action) {
    // A refused root mode returns before any session is opened, so the finally block and lockAll
    // are not reached either.
    if (permission == Permission.ROOT && !StaffManager.enterRootMode(ShellHolder.shell)) return;
    Database2 database = AppConfig.server.getDatabase();
    Session session = null;
    try {
      session = database.getSession();
      // Returning here still runs finally, which closes the session and locks the database, but
      // the commit is skipped.
      if (checkStaff && !hasActiveStaff(session)) return;
      action.perform(session);
      session.commit();
    } catch (Throwable ex) {
      ex.printStackTrace();
      SystemError.recordError(database, Terminal.getCurrent().f_id, ex);
      SwtUtils.showNotice(ShellHolder.shell, "エラーが発生しました。データベースに記録しました。");
      System.exit(1);
    } finally {
      if (session != null) session.close();
      database.lockAll();
    }
  }

  /** runDbAction と同じ。タブによってこの名で呼ぶ */
  protected void runWithSession(boolean checkStaff, DbAction action) {
    runDbAction(checkStaff, action);
  }

  /** runDbAction と同じ。タブによってこの名で呼ぶ */
  protected void executeWithSession(boolean checkStaff, DbAction action) {
    runDbAction(checkStaff, action);
  }

  /**
   * アクティブなスタッフが一人もいなければ、エラーメッセージを出して返す
   */
  protected boolean hasActiveStaff(Session session) {
    if (!Staff.hasActiveStaff(session)) {
      SwtUtils.showNotice(ShellHolder.shell, "アクティブなスタッフが一人もいません。\nスタッフ登録を行ってください\n");
      return false;
    }
    return true;
  }
}
