/*
 * Serializable snapshot of one server-side file, taken from a File at construction: its name, its
 * length and whether it is a directory. toString prints the name and size and appends " dir" for
 * directories.
 */
package com.cm55.gs.service;

import java.io.File;
import java.io.Serializable;

/**
 * サーバ側のファイル一件の情報。
 */
public class FileInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  /** ファイル名 */
  public String name;
  /** バイト数 */
  public long size;
  /** フォルダか */
  public boolean directory;

  public FileInfo(File file) {
    name = file.getName();
    size = file.length();
    directory = file.isDirectory();
  }

  @Override public String toString() {
    return name + " " + size + (directory? " dir":"");
  }
}
