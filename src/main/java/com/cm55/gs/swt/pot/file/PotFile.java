/*
 * Holds a chosen data file and its bytes; the array is stored as given, not copied.
 */
package com.cm55.gs.swt.pot.file;

import java.io.File;

/**
 * POT（ハンディ端末）から受け取ったデータファイルの内容。
 */
public class PotFile {

  /** 読み込んだファイル */
  public final File file;

  /** ファイルの内容 */
  public final byte[] bytes;

  public PotFile(File file, byte[] bytes) {
    this.file = file;
    this.bytes = bytes;
  }
}
