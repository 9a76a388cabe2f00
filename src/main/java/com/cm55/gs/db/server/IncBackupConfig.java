/*
 * Serializable bean for incremental backup settings: an nbackup path, an enabled flag, an interval
 * defaulting to 10, and a list of destination directories.
 */
package com.cm55.gs.db.server;

import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 差分バックアップの設定値を保持する。
 *
 */
@Bean
public class IncBackupConfig implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  private static final Logger log = LogFactory2.getLogger(IncBackupConfig.class);

  /** nbackupのパス */
  public String nbackupPath;

  /** 差分バックアップを許可するか */
  public boolean enabled;
  
  /** 差分バックアップを取る間隔 */
  public int backupInterval = 10;

  /*
   * 差分バックアップ先ディレクトリのパス
   */
  private List<String> destDirList;

  public IncBackupConfig() {
  }

  public List<String> getDestDirs() {
    // Hands out a new list on every call, empty rather than null when none is set, so callers
    // cannot change the stored list.
    if (destDirList == null) return new ArrayList<String>();
    return new ArrayList<String>(destDirList);
  }

  public void setDestDirs(List<String> list) {
    // An empty or null list is stored as null, and any other list is copied.
    if (list == null || list.size() == 0) destDirList = null;
    else destDirList = new ArrayList<String>(list);
  }

  public String toString() {
    return enabled + ", " + nbackupPath + ", " + destDirList + ", " + backupInterval;
  }

}
