/*
 * Builds the system menu, with groups for utilities, sales counting, tables and SQL, the error log
 * and tools, and implements its handler methods. The clipboard and help buttons open their windows
 * directly. Every other handler runs inside runInSession with a DbAction: backup, restore and the
 * conversions pass false there, and the rest pass true. Backup is the one handler with logic of
 * its own. It checks the mode, asks for a target file, takes credentials and the database path
 * from the session's database, and runs a Firebird backup under a progress dialog.
 */
package com.cm55.gs.term.swt;

import com.cm55.ui.SwtUtils;
import com.cm55.ui.FileChooser;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.Task;
import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.backup.FirebirdBackup;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.anydb.AnyDbPanel;
import com.cm55.gs.swt.clip.CustomerClipboard;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.clip.TradeClipboard;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.settings.CountingDayPanel.CountingDayDialog;
import com.cm55.gs.swt.panels.DbTablePanel.DbTableDialog;
import com.cm55.gs.swt.restore.RestorePanel;
import com.cm55.gs.swt.query.SqlRegistryListPage.SqlRegistryListFactory;
import com.cm55.gs.swt.sum.CountingActions;
import com.cm55.gs.swt.systemerror.SystemErrorPanel.SystemErrorPanelItem;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.io.File;

import org.eclipse.swt.events.SelectionEvent;

/**
 * システムメニュー。
 *
 */
public class SystemMenu extends TermMenu {

  SystemMenu() {
    // The entries whose labels start with * are exactly the four handlers that open their windows
    // without runInSession.
    super("システム", new Item2[] {

        new TextItem(null, "ﾕｰﾃｨﾘﾃｨ", new ItemList(
            new UDButton(null, "*商品クリップ", "goodsClip"),
            new UDButton(null, "*顧客クリップ", "customerClip"),
            new UDButton(null, "*取引クリップ", "tradeClip"),

            new LabelItem(null, ""),

            new UDButton(null, "*ヘルプ", "help")
            )),
        new TextItem(null, "売上等集計", new ItemList(
            new UDButton(null, "集計日","countingDay"),
            new UDButton(null, "予定集計","recountScheduled"),
            new UDButton(null, "範囲再集計","recountSpan")
            )),
        new TextItem(null, "ﾃｰﾌﾞﾙ･SQL", new ItemList(        
            new UDButton(null, "DBﾃｰﾌﾞﾙ", "dbTables"),
            new UDButton(null, "簡易SQL", "sqlRegistry")
            )),
        new TextItem(null, "エラー", new ItemList(
            new UDButton(null, "エラーログ", "systemError")
            )),
        
        new TextItem(null, "ツール",new ItemList(
            new UDButton(null, "ﾊﾞｯｸｱｯﾌﾟ","backup"),
            new UDButton(null, "リストア", "restore"),
            new LabelItem(null, ""),
            new UDButton(null, "各種変換", "otherDBs")
            ))
    });
  }


  @MethodAnnotation
  public void goodsClip(SelectionEvent ev) {
    GoodsClipboard.open();
  }

  @MethodAnnotation
  public void customerClip(SelectionEvent ev) {
    CustomerClipboard.open();
  }

  @MethodAnnotation
  public void tradeClip(SelectionEvent ev) {
    TradeClipboard.open();
  }

  @MethodAnnotation
  public void help(SelectionEvent ev) {
    (new HelpPage("index.html")).show();
  }
  
  @MethodAnnotation
  public void dbTables(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      (new DbTableDialog(shell)).open(session);
    }});
  }

  @MethodAnnotation
  public void sqlRegistry(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      (new SqlRegistryListFactory(shell)).open(session);
    }});
  }

  @MethodAnnotation
  public void countingDay(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session conn) {
      (new CountingDayDialog(shell)).openForResult(conn);
    }});
  }

  @MethodAnnotation
  public void recountScheduled(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      CountingActions.recountScheduled(shell, session);
    }});
  }

  @MethodAnnotation
  public void recountSpan(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      CountingActions.recountSpan(shell, session);
    }});
  }
  
  @MethodAnnotation
  public void systemError(SelectionEvent e) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      (new SystemErrorPanelItem(shell)).open(session);
    }});
  }

  @MethodAnnotation
  public void backup(SelectionEvent e) {
    // Passes false to runInSession. The mode check that follows stops the backup with a notice
    // outside secure mode.
    runInSession(false, new DbAction() { @Override public void perform(Session session) {
      if (!AppConfig.secureMode) {
        SwtUtils.showNotice(shell, "この機能はクライアント・サーバ版では使用できません");
        return;
      }
      // Asks for a target file with the fbk extension; a null file ends the handler with no
      // backup.
      var file = FileChooser.chooseFile(shell, "バックアップ", "fbk", null, true);
      if (file == null) return;

      var db = session.getDatabase();
      var fb = new FirebirdBackup();
      // The user name, the password and, inside the task, the database path all come from the
      // database's error classifier.
      fb.setUserName(db.getErrorClassifier().getUserName());
      fb.setPassword(db.getErrorClassifier().getPassword());
      try {
        // The dialog title states that progress cannot be shown, so the tracker passed to the task
        // is left unused.
        var dialog = new ProgressDialog(shell, "バックアップ中（進捗表示不可）");
        dialog.run(new Task<Object>() {
          @Override
          public Object execute(ProgressTracker info) {
            try {
              fb.backup(new File(db.getErrorClassifier().getDatabasePath()), file);
            } catch (Exception ex) {
              // Checked exceptions from backup are wrapped so they can leave execute.
              // RuntimeException(Throwable) takes cause.toString() as its message, so an
              // IOException reading "disk full" is shown as "java.io.IOException: disk full".
              throw new RuntimeException(ex);
            }
            // The task yields no value; only normal completion or an exception matters.
            return null;
          }
        });
      } catch (RuntimeException ex) {
        // Any RuntimeException that reaches this catch, wrapped or not, is shown as a notice
        // instead of propagating.
        SwtUtils.showNotice(shell, "バックアップできません："+ex.getMessage());
      }

    }});
  }

  @MethodAnnotation
  public void restore(SelectionEvent e) {
    runInSession(false, new DbAction() { @Override public void perform(Session session) {
      // Like backup and the conversions dialog, restore passes false to runInSession. It opens
      // through a static helper rather than a dialog instance.
      RestorePanel.open(shell, session);
    }});
  }

  @MethodAnnotation
  public void otherDBs(SelectionEvent e) {
    runInSession(false, new DbAction() { @Override public void perform(Session session) {
      (new AnyDbPanel.OtherDbsDialog(shell)).open(session);
    }});
  }
}
