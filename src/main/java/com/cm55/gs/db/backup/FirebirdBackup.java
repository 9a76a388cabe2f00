/*
 * Runs a Firebird backup or restore through the Jaybird service manager, using host, user and
 * password fields that the chained setters change and both operations read. Each operation first
 * deletes its target file, sets up a new FBBackupManager with absolute paths, and runs the service
 * call. It then treats a missing target file as a failure. On any exception it deletes whatever
 * partial target exists before rethrowing.
 */
package com.cm55.gs.db.backup;

import com.cm55.util.ETimestamp;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.io.File;

import org.firebirdsql.gds.impl.GDSType;
import org.firebirdsql.management.FBBackupManager;

/**
 *
 * Backupの実装
 *
 */
public class FirebirdBackup {
  private static final Logger log = LogFactory2.getLogger(FirebirdBackup.class);

  protected String userName = "sysdba";
  protected String password = "masterkey";
  protected String hostName = "localhost";

  public String getHostName() { return hostName; }
  public String getUserName() { return userName; }
  public String getPassword() { return password; }
  /**
   * Each setter returns this, so host, user and password can be set in one chain before backup or
   * restore.
   */
  public FirebirdBackup setHostName(String hostName) { this.hostName = hostName; return this; }
  public FirebirdBackup setUserName(String userName) { this.userName = userName; return this; }
  public FirebirdBackup setPassword(String password) { this.password = password; return this; }

  /**
   * バックアップを取得する
   */
  public void backup(File fdb, File fbk) throws Exception {
    // Any earlier backup is removed first, so the exists check after backupDatabase reflects only
    // this run.
    fbk.delete();
    // PURE_JAVA selects the driver's pure-Java wire protocol, so no native client library is
    // needed.
    FBBackupManager manager = new FBBackupManager(GDSType.getType("PURE_JAVA"));
    manager.setHost(hostName);

    manager.setDatabase(fdb.getAbsolutePath());
    manager.setUser(userName);
    manager.setPassword(password);

    // specify path
    // バックアップ保存先の設定
    manager.setBackupPath(fbk.getAbsolutePath());
    try {
      // バックアップを実行
      manager.backupDatabase();
      // The service call can return without an exception yet leave no file. That case becomes an
      // exception so the catch below cleans up.
      if(fbk.exists() == false) throw new RuntimeException("Backup Failed(No Disk Space?)");

    } catch (Exception ex) {
      log.error("Could not backup to " + fbk, ex);
      // バックアップに失敗した場合
      // バックアップファイルは削除しないとごみが残る
      fbk.delete();
      throw ex;
    }
  }

  /**
   * リストアを行う
   */
  public void restore(File fbk, File fdb) throws Exception {
    if (log.isTraceEnabled()) log.trace(" start " +new ETimestamp());
    // リストア前にファイルを削除する
    fdb.delete();
    FBBackupManager manager = new FBBackupManager(GDSType.getType("PURE_JAVA"));

    // 設定
    manager.setUser(userName);
    manager.setPassword(password);
    manager.setHost(hostName);

    // 復元時はバックアップ保存先の設定と、対象のデータベース設定が必要
    // バックアップ保存先,データベース設定
    manager.setBackupPath(fbk.getAbsolutePath());
    manager.setDatabase(fdb.getAbsolutePath());

    try {
      // バックアップ ファイルから、データベースをリストアします
      // データベースファイルが作成されます
      manager.restoreDatabase();
      // As in backup, a missing file after a call that did not throw is turned into an exception
      // so the partial file is deleted below.
      if(fdb.exists() == false) throw new RuntimeException("Restore Failed(No Disk Space?)");
      if (log.isTraceEnabled()) log.trace("end " +new ETimestamp());
    } catch (Exception ex) {
      // リストアを失敗したとき、ファイルは削除しないとゴミが残る
      fdb.delete();
      throw ex;
    }
  }

}
