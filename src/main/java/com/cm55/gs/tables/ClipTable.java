/*
 * Ties the base four-column table to clip.dat; one record is 1+10+8+13 = 32 characters.
 */
package com.cm55.gs.tables;

/**
 * クリップテーブル。
 * ファイル名は clip.dat で固定。
 */
public class ClipTable extends DataTable {
  public static final String FILENAME = "clip.dat";
  
  public static final int RECORD_SIZE = SIZE_MARK+SIZE_CODE+SIZE_DATE+SIZE_NAME;

  public ClipTable() {
    super(FILENAME, true); 
  }
}
