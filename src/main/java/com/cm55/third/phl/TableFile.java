/*
 * Wraps the name of a device file that a table opens; toString returns that name.
 */
package com.cm55.third.phl;

/**
 * テーブルのレコードを置く端末上のファイル。
 */
public class TableFile {
  public final String name;

  public TableFile(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
