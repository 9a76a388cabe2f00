/*
 * Resolves folders from system properties on each call, so a changed gs.dataDir takes effect on
 * the next call; the database and backup files sit in the data folder.
 */
package com.cm55.gs;

import java.io.File;

/**
 * プログラムが使うフォルダとファイル。
 * <ul>
 * <li>データフォルダ: ~/.gs（システムプロパティ gs.dataDir で別の場所を指定できる）</li>
 * <li>データベースファイル: データフォルダの gsdb.fdb、そのバックアップは gsdb.fbk</li>
 * <li>ライブラリフォルダ: 起動フォルダ（user.dir）の lib</li>
 * </ul>
 */
public class AppPaths {

  public static final String DATABASE_NAME = "gsdb.fdb";
  public static final String BACKUP_NAME = "gsdb.fbk";

  /** データフォルダ。無ければ作る */
  public static File dataDir() {
    String s = System.getProperty("gs.dataDir");
    File dir = s != null? new File(s):new File(System.getProperty("user.home"), ".gs");
    // Any call that finds the folder absent creates it with its missing parents, including calls
    // made through getDatabaseFile and getBackupFile.
    if (!dir.exists()) dir.mkdirs();
    return dir;
  }

  /** データベースファイル */
  public static File getDatabaseFile() {
    return new File(dataDir(), DATABASE_NAME);
  }

  /** データベースのバックアップファイル */
  public static File getBackupFile() {
    return new File(dataDir(), BACKUP_NAME);
  }

  /** jarファイルを置くライブラリフォルダ */
  public static File libDir() {
    // Resolved against the working directory and never created here.
    return new File(System.getProperty("user.dir"), "lib");
  }
}
