/*
 * Serializable bean for full backup settings: an enabled flag, a backup directory that defaults to
 * null, and a count of kept files that defaults to 0. It is read and written as a preference
 * through Preference.getPreference and setPreference with the given session.
 */
package com.cm55.gs.db.server;

import com.cm55.gs.db.Preference;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.io.Serializable;

/**
 * フルバックアップの設定を保持する。
 *
 */
@Bean
public class FullBackupConfig implements Serializable {
  private static final Logger log = LogFactory2.getLogger(FullBackupConfig.class);

  private static final long serialVersionUID = 1L;

  public boolean enabled;

  /**
   * バックアップディレクトリ。デフォルトはnull
   */
  public String backupDir = null;

  /**
   * フルバックアップ保持ファイル数
   */
  public int maxFiles = 0;

  @Override
  public String toString() {
    // Lists all three settings, which also feeds the trace line in save.
    return "enabled:" + enabled +
      ", backupDir:" + backupDir +
      ", maxFiles:" + maxFiles;
  }

  public static FullBackupConfig load(Session session) {
    if (log.isTraceEnabled()) log.trace("get");
    return Preference.getPreference(session, FullBackupConfig.class, true);
  }

  public static void save(Session session, FullBackupConfig value) {
    if (log.isTraceEnabled()) log.trace("set " + value);
    Preference.setPreference(session, value);
  }
}
