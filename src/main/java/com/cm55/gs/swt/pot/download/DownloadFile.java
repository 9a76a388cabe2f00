/*
 * Holds a target file name and its content bytes, as written out by Downloader.
 */
package com.cm55.gs.swt.pot.download;

/**
 * 端末に送るファイル。名前と中身。
 */
public class DownloadFile {
  public final String name;
  public final byte[] bytes;

  public DownloadFile(String name, byte[] bytes) {
    this.name = name;
    this.bytes = bytes;
  }
}
