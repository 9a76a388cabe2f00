/*
 * Holds the register screen's settings, currently only a font size that defaults to 20, as a
 * serializable bean. load and save both fetch the TerminalPreference store from the session they
 * are given. load reads by passing this class, and save writes the whole instance back.
 */
package com.cm55.gs.swt.register.setting;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * レジ画面関連の設定
 */
@Bean
public class RegisterSetting implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final Log log = LogFactory.getLog(RegisterSetting.class);

  /** フォントの大きさ */
  public int fontSize = 20;

  /**
   * 設定を読み込む
   */
  public static RegisterSetting load(Session session) {
    TerminalPreference.TerminalPreferenceStore store = session.getStore(TerminalPreference.class);
    return store.get(RegisterSetting.class);
  }

  /**
   * 設定を保存する
   */
  public static void save(Session session, RegisterSetting setting) {
    TerminalPreference.TerminalPreferenceStore store = session.getStore(TerminalPreference.class);
    store.put(setting);
  }
}
