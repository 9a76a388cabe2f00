/*
 * Replaces the live database with the contents of a user-chosen .fbk backup and then ends the
 * program. The backup is first restored into a ".restore" file beside the database while a
 * progress dialog runs. Only after that succeeds is the session closed, the live file renamed to
 * ".old", and the restored file moved into its place. Once the swap is attempted, the process
 * exits with status 0 on success or 1 on failure.
 */
package com.cm55.gs.swt.restore;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.backup.FirebirdBackup;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.ui.FileChooser;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.Task;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.io.File;

import org.eclipse.swt.widgets.Shell;

/**
 * バックアップファイル(fbk)からのリストア。
 * <p>
 * 使用中のデータベースには直接リストアできないので、まずデータベースと同じフォルダの一時ファイルにリストアし、
 * 成功したら接続を閉じて、元のデータベースファイルを「.old」に改名し、一時ファイルをデータベースファイルとする。
 * その後プログラムを終了する。再起動すると、リストアしたデータベースが使われる。
 */
public class RestorePanel {

  private static final Logger log = LogFactory2.getLogger(RestorePanel.class);

  public static void open(Shell shell, Session session) {
    // バックアップと同じく、データベースファイルを直接扱えるのはスタンドアロン版のみ
    if (!AppConfig.secureMode) {
      SwtUtils.showNotice(shell, "この機能はクライアント・サーバ版では使用できません");
      return;
    }
    File backupFile = FileChooser.chooseFile(shell, "リストア", "fbk", null, false);
    if (backupFile == null) return;
    if (!backupFile.exists()) {
      SwtUtils.showNotice(shell, "ファイルがありません：" + backupFile);
      return;
    }

    Database db = session.getDatabase();
    File databaseFile = new File(db.getErrorClassifier().getDatabasePath());
    if (!SwtUtils.askRetry(shell, "現在のデータベースを\n（" + backupFile + "）\nの内容で置き換えます。\n"
        + "置き換え後、プログラムを終了しますので、再起動してください。\n"
        + "元のデータベースは「" + databaseFile.getName() + ".old」として残ります。\n\nリストアしますか？")) {
      return;
    }

    // 一時ファイルにリストアする
    File restored = new File(databaseFile.getParentFile(), databaseFile.getName() + ".restore");
    FirebirdBackup backup = new FirebirdBackup();
    backup.setUserName(db.getErrorClassifier().getUserName());
    backup.setPassword(db.getErrorClassifier().getPassword());
    try {
      new ProgressDialog(shell, "リストア中（進捗表示不可）").run(new Task<Object>() {
        @Override
        public Object execute(ProgressTracker info) {
          try {
            backup.restore(backupFile, restored);
          } catch (Exception ex) {
            // execute declares no checked exceptions, so the failure is wrapped to get out of it.
            throw new RuntimeException(ex);
          }
          return null;
        }
      });
    } catch (RuntimeException ex) {
      log.error("restore failed", ex);
      SwtUtils.showNotice(shell, "リストアできません：" + ex.getMessage());
      return;
    }

    // 接続を閉じて入れ替える
    session.rollback();
    session.close();
    db.refresh();
    File old = new File(databaseFile.getParentFile(), databaseFile.getName() + ".old");
    // Any .old file from an earlier restore is deleted so the rename can succeed.
    old.delete();
    boolean moved = databaseFile.renameTo(old);
    if (!moved || !restored.renameTo(databaseFile)) {
      // 元のデータベースは元の名前に戻す
      if (moved) old.renameTo(databaseFile);
      SwtUtils.showNotice(shell, "データベースファイルを置き換えられません。プログラムを終了します。\n"
          + "リストアしたデータベースは " + restored + " です。");
      System.exit(1);
    }
    SwtUtils.showAlert(shell, "リストアしました。プログラムを終了しますので、再起動してください。");
    System.exit(0);
  }
}
