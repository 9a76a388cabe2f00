/*
 * Defines the system tab: one static MenuAction per function, plus a constructor that arranges
 * them into five named groups. All thirteen actions use Permission.NONE, so none asks for root
 * mode. The clip and help actions open their windows directly with no session. The others go
 * through runDbAction, which opens a session, commits after the action returns and handles
 * failures. Backup, restore and conversion pass false, which skips the active-staff check the
 * other database actions make.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.backup.FirebirdBackup;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.db.main.MenuAction;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.anydb.AnyDbPanel;
import com.cm55.gs.swt.clip.CustomerClipboard;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.clip.TradeClipboard;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.panels.DbTablePanel.DbTableDialog;
import com.cm55.gs.swt.query.SqlRegistryListPage.SqlRegistryListFactory;
import com.cm55.gs.swt.restore.RestorePanel;
import com.cm55.gs.swt.settings.CountingDayPanel.CountingDayDialog;
import com.cm55.gs.swt.sum.CountingActions;
import com.cm55.gs.swt.systemerror.SystemErrorPanel.SystemErrorPanelItem;
import com.cm55.gs.term.swt.DbAction;
import com.cm55.ui.FileChooser;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.Task;
import com.cm55.util.ProgressTracker;
import java.io.File;

/**
 * システムタブ。クリップ、再集計、DBテーブル、エラーログ、バックアップ・リストア。
 */
public class MaintenanceTab extends MainTab {

  /**
   * Opens the goods clipboard window directly; no session or staff check is involved.
   */
  public static MenuAction goodsClipFunc = new NamedFunc("goodsClip", "商品クリップ", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      GoodsClipboard.open();
    }
  };

  public static MenuAction customerClipFunc = new NamedFunc("customerClip", "顧客クリップ", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      CustomerClipboard.open();
    }
  };

  public static MenuAction tradeClipFunc = new NamedFunc("tradeClip", "取引クリップ", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      TradeClipboard.open();
    }
  };

  public static MenuAction helpFunc = new NamedFunc("help", "ヘルプ", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      (new HelpPage("index.html")).show();
    }
  };

  public static MenuAction dbTablesFunc = new NamedFunc("dbTables", "DBﾃｰﾌﾞﾙ", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      // Passing true makes runDbAction stop with a notice when no staff is active. The dialog gets
      // the session, which is committed and closed once open returns.
      runDbAction(true, new DbAction() { @Override public void perform(Session session) {
        (new DbTableDialog(ShellHolder.shell)).open(session);
      }});
    }
  };

  public static MenuAction sqlRegistryFunc = new NamedFunc("sqlRegistry", "簡易SQL", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() { @Override public void perform(Session session) {
        (new SqlRegistryListFactory(ShellHolder.shell)).open(session);
      }});
    }
  };

  public static MenuAction countingDayFunc = new NamedFunc("countingDay", "集計日", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      // This dialog is opened with openForResult, and its result is not used here.
      runDbAction(true, new DbAction() { @Override public void perform(Session conn) {
        (new CountingDayDialog(ShellHolder.shell)).openForResult(conn);
      }});
    }
  };

  public static MenuAction recountScheduledFunc = new NamedFunc("recountScheduled", "予定集計", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      // The recount works on the session, and its changes are committed only if it returns without
      // throwing.
      runDbAction(true, new DbAction() { @Override public void perform(Session session) {
        CountingActions.recountScheduled(ShellHolder.shell, session);
      }});
    }
  };

  public static MenuAction recountSpanFunc = new NamedFunc("recountSpan", "範囲再集計", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() { @Override public void perform(Session session) {
        CountingActions.recountSpan(ShellHolder.shell, session);
      }});
    }
  };

  public static MenuAction systemErrorFunc = new NamedFunc("systemError", "エラーログ", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() { @Override public void perform(Session session) {
        (new SystemErrorPanelItem(ShellHolder.shell)).open(session);
      }});
    }
  };

  public static MenuAction backupFunc = new NamedFunc("backup", "ﾊﾞｯｸｱｯﾌﾟ", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      // Passing false skips the active-staff check.
      runDbAction(false, new DbAction() { @Override public void perform(Session session) {
        // When AppConfig.secureMode is false, only a notice is shown and no backup is made.
        if (!AppConfig.secureMode) {
          SwtUtils.showNotice(ShellHolder.shell, "この機能はクライアント・サーバ版では使用できません");
          return;
        }
        var file = FileChooser.chooseFile(ShellHolder.shell, "バックアップ", "fbk", null, true);
        // With no file chosen (null), the action ends and the empty session is still committed.
        if (file == null) return;

        var db = session.getDatabase();
        var fb = new FirebirdBackup();
        // The backup logs in with the user name and password held by the database's error
        // classifier, and reads the database file from the path it reports.
        fb.setUserName(db.getErrorClassifier().getUserName());
        fb.setPassword(db.getErrorClassifier().getPassword());
        try {
          var dialog = new ProgressDialog(ShellHolder.shell, "バックアップ中（進捗表示不可）");
          // The backup runs as a Task inside the progress dialog. Its checked exceptions are
          // wrapped in RuntimeException so that execute can throw them.
          dialog.run(new Task<Object>() {
            @Override
            public Object execute(ProgressTracker info) {
              try {
                fb.backup(new File(db.getErrorClassifier().getDatabasePath()), file);
              } catch (Exception ex) {
                throw new RuntimeException(ex);
              }
              return null;
            }
          });
        } catch (RuntimeException ex) {
          // A RuntimeException that escapes dialog.run is shown with its message. perform then
          // returns normally, so runDbAction commits instead of recording the error and ending the
          // process.
          SwtUtils.showNotice(ShellHolder.shell, "バックアップできません："+ex.getMessage());
        }

      }});
    }
  };

  public static MenuAction restoreFunc = new NamedFunc("restore", "リストア", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      runDbAction(false, new DbAction() { @Override public void perform(Session session) {
        // Restore gets the shared shell and the session, with no staff check.
        RestorePanel.open(ShellHolder.shell, session);
      }});
    }
  };

  public static MenuAction otherDBsFunc = new NamedFunc("otherDBs", "各種変換", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      runDbAction(false, new DbAction() { @Override public void perform(Session session) {
        (new AnyDbPanel.OtherDbsDialog(ShellHolder.shell)).open(session);
      }});
    }
  };

  MaintenanceTab() {
    title = "システム";
    // Builds five groups in the order shown. FuncSeparator entries sit between functions inside a
    // group, as the layout editor also allows.
    setGroups(new FuncGroup[] {
      new FuncGroup("ﾕｰﾃｨﾘﾃｨ",
        new FuncHolder("商品クリップ", goodsClipFunc),
        new FuncHolder("顧客クリップ", customerClipFunc),
        new FuncHolder("取引クリップ", tradeClipFunc),
        new FuncSeparator(),
        new FuncHolder("ヘルプ", helpFunc)),
      new FuncGroup("売上等集計",
        new FuncHolder("集計日", countingDayFunc),
        new FuncHolder("予定集計", recountScheduledFunc),
        new FuncHolder("範囲再集計", recountSpanFunc)),
      new FuncGroup("ﾃｰﾌﾞﾙ･SQL",
        new FuncHolder("DBﾃｰﾌﾞﾙ", dbTablesFunc),
        new FuncHolder("簡易SQL", sqlRegistryFunc)),
      new FuncGroup("エラー",
        new FuncHolder("エラーログ", systemErrorFunc)),
      new FuncGroup("ツール",
        new FuncHolder("ﾊﾞｯｸｱｯﾌﾟ", backupFunc),
        new FuncHolder("リストア", restoreFunc),
        new FuncSeparator(),
        new FuncHolder("各種変換", otherDBsFunc))
    });
  }
}
