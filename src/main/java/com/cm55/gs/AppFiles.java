/*
 * Names the files the server control program uses and leaves the choice of folder to AppPaths; it
 * also looks up native libraries by searching the lib folder tree.
 */
package com.cm55.gs;

import java.io.File;

/**
 * サーバ制御プログラムが使うファイル。フォルダは{@link AppPaths}と同じ。
 */
public class AppFiles {

  public static File getLibDir() {
    return AppPaths.libDir();
  }

  public static File getDatabaseFile() {
    return AppPaths.getDatabaseFile();
  }

  public static File getBackupFile() {
    return AppPaths.getBackupFile();
  }

  /** サーバプロパティファイル */
  public static File getServerPropsFile() {
    return new File(AppPaths.dataDir(), "server.properties");
  }

  /**
   * ネイティブライブラリをライブラリフォルダ以下から探す。
   * @return 絶対パス。無ければnull（通常の検索に任せる）
   */
  public static String findLibrary(String libname) {
    // mapLibraryName adds the platform's prefix and suffix, for example libfoo.so on Linux or
    // foo.dll on Windows for foo.
    File found = find(getLibDir(), System.mapLibraryName(libname));
    return found == null? null:found.getAbsolutePath();
  }

  /**
   * Checks the plain files in dir first, then recurses into each subfolder in listFiles order and
   * returns the first match; listFiles gives null when dir is missing or not a folder, which ends
   * that branch.
   */
  private static File find(File dir, String name) {
    File[] files = dir.listFiles();
    if (files == null) return null;
    for (File f: files) {
      if (f.isFile() && f.getName().equals(name)) return f;
    }
    for (File f: files) {
      if (!f.isDirectory()) continue;
      File found = find(f, name);
      if (found != null) return found;
    }
    return null;
  }
}
