/*
 * Holds the inventory settings bean, whose only setting is the underAction flag, and loads or
 * saves it as a preference through the session's preference store.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.Preference;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;

import java.io.Serial;
import java.io.Serializable;

/**
 * 在庫管理システム設定
 */
@Bean
public class GsInventorySetting implements Serializable {

  @Serial
  private static final long serialVersionUID = 1L;

  /**
   * The only setting held; as a Java boolean field it is false unless set.
   */
  public boolean underAction;

  /**
   * 設定をロードする
   */
  public static GsInventorySetting loadSetting(Session session) {
    var prefStore = (Preference.PreferenceStore) session.getStore(Preference.class);
    return prefStore.getOrCreateInstance(GsInventorySetting.class, true);
  }

  /**
   * 設定を保存する
   * @param setting 設定
   */
  public static void saveSetting(Session session, GsInventorySetting setting) {
    Preference.setPreference(session, setting);
  }

}
