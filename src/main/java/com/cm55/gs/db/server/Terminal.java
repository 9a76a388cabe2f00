/*
 * Maps the gs_terminal table, which identifies each client terminal by id and a random
 * identification key, and keeps per-terminal settings. Settings live as a serialized map in
 * trm_pref_map, loaded lazily into prefMap, keyed by class name, and written back by the store
 * before insert. Static state ties the running program to one terminal: a properties file holds
 * its id and key, getRegistered checks them against the database, and currentTerminal holds the
 * terminal in use.
 */
package com.cm55.gs.db.server;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ETimestamp;
import com.cm55.util.ObjectSerializer;
import com.cm55.util.ProgressTracker;
import com.cm55.util.TypeMarker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@TableMapping(
  tableName="gs_terminal",
  keyClass=Terminal.TerminalFactory.class,
  description="端末の識別データ\n"+
  "どのデータがどの端末から入力されたかを知るために、各端末は一意に識別されなければならない。",
  sequenceName="trm")
public class Terminal extends Record {
  
  private static final Log log = LogFactory.getLog(Terminal.class);
  
  @Column(summary="所属するサーバのID")
  public Long trm_server_id;
  
  @Column(summary="名称", size=50)
  public String	trm_name; 
  
  @Column(summary="識別キー")
  public long trm_ident_key; 
  
  @Column(summary="在庫出納対象デポ", ref=Depot.class, snapshot=true)
  public Long trm_depot_id; 
  
  @Column(summary="開発用情報", snapshot=true, size=0)
  public byte[] trm_devel_info;
  
  @Column(summary="バーコードプリンタ情報", snapshot=true, size=0)
  public byte[] trm_barcode_printer;

  @Column(summary="様々な設定のマップ", snapshot=true, size=0)
  public byte[] trm_pref_map;
  
  @Column(summary="最終接続時刻", snapshot=true)
  public ETimestamp trm_last_con;
  
  protected transient Map<String, Object> prefMap;
  
  
  @Override
  public String toString() {
    return "端末：" + trm_name;
  }
  
  public Depot getDepot() {
    return (Depot) getSession().findById(trm_depot_id);
  }
  
  /**
   * Deletes, in one transaction, every TerminalPreference row whose tpf_terminal_id is this
   * terminal and then this record itself.
   */
  public void deletePrefs() {
    Transaction savept = getSession().beginTransaction();
    try {
      TerminalPreference.TerminalPreferenceStore prefStore = getSession().getStore(TerminalPreference.class);
      TerminalPreference []prefs = prefStore.queryRecords((ProgressTracker)null, "select f_id from gs_term_pref where tpf_terminal_id=" + f_id);
      for (TerminalPreference pref:prefs) {
        pref.deleteRecord(null);
      }
      deleteRecord(null);
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // 汎用設定
  /////////////////////////////////////////////////////////////////////////////
  
  public Map<String, Object> getPrefMap() {
    // The map is deserialized once and cached in prefMap; if trm_pref_map deserializes to null, an
    // empty map is used so callers still get a map to put into.
    if (prefMap != null) return prefMap;
    prefMap = (Map<String, Object>)ObjectSerializer.deserialize(trm_pref_map);
    if (prefMap == null) prefMap = new HashMap<String, Object>();
    return prefMap;
  }
  
  /**
   * Looks up the value stored under the class's name; when absent, returns a new instance from the
   * public no-argument constructor without storing it, or null if construction fails.
   */
  public <S> S getPref(Class<S> clazz) {
    String key = clazz.getName();
    if (log.isTraceEnabled()) log.trace("getPrefWithDefault " + key);
    S  data = (S)getPrefMap().get(clazz.getName());
    if (data != null) { 
      if (log.isTraceEnabled()) log.trace("value:" + data);
      return data;
    }
    try {
      Constructor<S> cons = clazz.getConstructor();
      return cons.newInstance();
    } catch (Exception ex) {
      ex.printStackTrace();
      assert false;
      return null;
    }
  }
  
  public void setPref(Object object) {
    // The key is the object's runtime class name, so getPref finds the value only when asked with
    // that exact class.
    String key = object.getClass().getName();
    if (log.isTraceEnabled()) log.trace("setPref " + key + "=" + object);
    
    getPrefMap().put(key,  object);
  }
  
  /**
   * Only a loaded map is written back; if getPrefMap was never called, the stored bytes are left
   * as they are.
   */
  protected void syncPrefMap() {
    if (prefMap == null) return;
    trm_pref_map = DayDataConverter.toBytes(prefMap);
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // 端末登録情報の保持
  /////////////////////////////////////////////////////////////////////////////

  private static File prefFile;

  /**
   * Must be called before the load, save and delete methods, which all read this static file
   * reference.
   */
  public static void setPrefFile(File file) {
    prefFile = file;
  }
  
  public static boolean deletePrefFile() {
    return prefFile.delete();
  }
  
  /**
   * Reads the id file as properties; any failure, such as a missing file, returns null instead of
   * throwing.
   */
  public static Properties loadPrefFile() {
    Properties props = new Properties();
    try {
      FileInputStream fin = new FileInputStream(prefFile);
      try {
        props.load(fin);
      } finally {
        fin.close();
      }
      return props;
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * 指定されたTerminalIdを保存する
   * @return 保存に失敗した場合にエラーメッセージを返す。成功時にはnullが返される。
   */
  public static String saveTerminalId(Long terminalId, long identKey) {

    Properties props = new Properties();
    props.setProperty(TERMINAL_ID_PROP, terminalId + "");
    props.setProperty(IDENT_KEY_PROP, identKey + "");

    try {
      FileOutputStream fout = new FileOutputStream(prefFile);
      try {
        props.store(fout, null);
      } finally {
        fout.close();
      }
      return null;
      
    } catch (Exception ex) {
      return "「" + prefFile.toString() + "」に書き込めません";
    }
  }

  static final private String TERMINAL_ID_PROP = "terminal_id";
  static final private String IDENT_KEY_PROP = "ident_key";
  
  /**
   * Fails with IllegalStateException in three cases: the file is unreadable or lacks a parsable id
   * or key (a null from loadPrefFile also lands in the catch), the id no longer exists, or the
   * stored key differs from the saved one.
   */
  public static Terminal getRegistered(Session session) throws IllegalStateException {

    // 設定ファイルが読み込めなければ、無登録で動作している状態
    Properties props = loadPrefFile();
    
    // ID取得を試みる
    Long terminalId;
    long identKey;
    try {
      terminalId = Long.parseLong(props.getProperty(TERMINAL_ID_PROP));
      identKey = Long.parseLong(props.getProperty(IDENT_KEY_PROP));
    } catch (Exception ex) {
      throw new IllegalStateException("端末登録がされていません");
    }
    
    // 登録端末をロードし、IDが見つからなければ、登録はされていたが後に削除された
    TerminalFactory terminalStore = session.getStore(Terminal.class);
    Terminal terminal = terminalStore.findRecord(terminalId);
    if (terminal == null) {
      throw new IllegalStateException("以前の端末登録が削除されています");
    }
    
    // identKeyが一致しない場合、登録が変更されている
    if (terminal.trm_ident_key != identKey) {
      throw new IllegalStateException("以前の端末登録は変更されています");
    }
    return terminal;
  }
  
  /**
   * Same non-zero random draw as the server store's key generator.
   */
  public static long generateIdentKey() {
    Random rand = new SecureRandom();
    long key;
    do {
      key = rand.nextLong();
    } while (key == 0); // 0以外の値を得る
    return key;
  }
  
  
  ///////////////////////////////////////////////////////////////////////////
  // 現在の端末
  ///////////////////////////////////////////////////////////////////////////

  private static Terminal currentTerminal;
  
  public static void registerCurrent(Terminal terminal) {
    // With assertions enabled, registering a different terminal once one is set fails; setCurrent
    // replaces it without that check.
    if ((currentTerminal != null) && !assertionsOff) assert currentTerminal == terminal;
    currentTerminal = terminal;
  }
  
  public static void setCurrent(Terminal terminal) {
    currentTerminal = terminal;
  }
  
  public static Terminal getCurrent() {
    return currentTerminal;
  }
  
  public static Terminal loadCurrent(Session session) {
    TerminalFactory store = session.getStore(Terminal.class);
    // Reloads the current terminal by id through the given session; currentTerminal must have been
    // set first.
    return store.findRecord(currentTerminal.f_id);
  }
  
  public static class TerminalFactory extends RecordStore<Terminal> {
    
    public TerminalFactory(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    @Override
    public void insertRecord(Object sender, Terminal rec) {
      // Serializes the cached settings into trm_pref_map so they are saved with the row.
      rec.syncPrefMap();
      super.insertRecord(sender, rec);
    }

    @Override
    public int deleteRecord(Object sender, Terminal rec) {
      rec.syncPrefMap();
      return super.deleteRecord(sender, rec);
    }
    
  }

  @TypeMarker
  public static class TerminalInfo implements Serializable {
    public Long terminalId;
    public String terminalName;
    public String depotName;
    public long identKey;
    public ETimestamp lastCon;
  }

  /**
   * True when assertions are disabled for this class, which makes registerCurrent skip its check.
   */
  private static final boolean assertionsOff = !Terminal.class.desiredAssertionStatus();
}
