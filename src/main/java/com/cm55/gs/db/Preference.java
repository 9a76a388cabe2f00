/*
 * Stores serialized Java objects in gs_preference rows keyed by a string of at most 80 characters.
 * PreferenceStore does the work: setData converts a value to bytes in prf_value and writes the
 * row, creating it when the key is new, and getData deserializes it back. The class-based methods
 * use the class name as the key. The static helpers fetch the store from a session and delegate to
 * it, and none of them commits.
 */
package com.cm55.gs.db;

import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ObjectSerializer;

import java.io.Serializable;
import java.lang.reflect.Constructor;

/**
 * システムにおいてオブジェクトの永続的情報を保持する。
 * キーと値のマップを保持する。
 *
 */
@TableMapping(
  tableName="gs_preference",
  keyClass=Preference.PreferenceStore.class,
  description="プリファレンス",
  sequenceName="prf"
)
public class Preference extends Record {
  
  private static final Logger log = LogFactory2.getLogger(Preference.class);
    
  /**
   * Matches the size of prf_key; every key method asserts against it, which takes effect only when
   * assertions are enabled.
   */
  public static final int MAX_KEY_LENGTH = 80;
 
  @Column(
    size=MAX_KEY_LENGTH,
    description="設定キー"
  )
	public String prf_key;
	
  @Column(description="データ")
	public byte[] prf_value;
  
  static public class PreferenceStore extends RecordStore<Preference> {
   
    public PreferenceStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    public <S>void removePreference(Class<S>clazz) {
      removeData(clazz.getName());
    }
    
    /**
     * 当該インスタンスに指定の設定オブジェクトを取得する
     */
    public <S>S loadPreference(Class<S>clazz) {
      return (S)getData(clazz.getName());
    }
    
    /**
     * 当該インスタンスに指定の設定オブジェクトを取得する。存在しなければ指定した場合は作る。
     */
    public <S>S getOrCreateInstance(Class<S>clazz, boolean ensure) {
      if (log.isTraceEnabled()) log.trace("getInstanceOf "+clazz.getName());

      S data = loadPreference(clazz);      
      if (data != null) {
        if (log.isTraceEnabled()){
          log.trace("data exists"+data);
        }
        return data;
      }
      
      // With ensure false, a missing preference gives null.
      if (!ensure) return null;
      
      if (log.isTraceEnabled()) log.trace("no data, creating one");

      // An instance built by the public no-argument constructor is returned without being saved,
      // so the caller must pass it to savePreference to keep it. A class lacking that constructor
      // yields null, after an assertion failure when assertions are on.
      try {
        Constructor<S>cons = clazz.getConstructor();
        return cons.newInstance();
      } catch (Exception ex) {
        ex.printStackTrace();
        assert false;
        return null;
      }     

    }
    
    
    /**
     * 当該インスタンスに指定の設定オブジェクトを設定する
     */
    public <S>void savePreference(Class<S>clazz, S value) {
      String name = clazz.getName();
      assert name.length() <= MAX_KEY_LENGTH;
      setData(clazz.getName(), value);    
    }
    
    public Object getData(String key) {
      assert key.length() <= MAX_KEY_LENGTH;
      // The same null comes back for a missing row and for a value that fails to deserialize.
      Preference rec = getSingleRecord("prf_key=?", key);
      if (rec == null) return null;
      try {
        return ObjectSerializer.deserialize(rec.prf_value);
      } catch (Exception ex) {
        System.err.println("exception at GsPreference.getData");
        ex.printStackTrace();
        return null;
      }
    }

    public void removeData(String key) {
      assert key.length() <= MAX_KEY_LENGTH;
      deleteWhereWithParams(null, "prf_key=?", key);
    }
    
    public void setData(String key, Object value) {
      assert key.length() <= MAX_KEY_LENGTH;
      Preference rec = getSingleRecord("prf_key=?", key);
      // Repeated saves under one key rewrite the row that getSingleRecord finds; only the first
      // save creates it.
      if (rec == null) {
        rec = newRecord();
        rec.prf_key = key;
      }
      rec.prf_value = DayDataConverter.toBytes(value);
      rec.write(null);
    }
  }
  
  /**
   * Unchecked cast: a stored value of another type fails only where the caller assigns the result.
   */
  static public <T>T getPreferenceByKey(Session session, String name) {
    PreferenceStore store = session.getStore(Preference.class);
    return (T)store.getData(name);
  }
  
  /**
   * システムDBに格納されたPreferenceから指定クラスのオブジェクトを取り出す。
   */
  static public <T>T getPreference(
    Session session, Class<T>clazz, boolean ensure
  ) {
    if (log.isTraceEnabled()) log.trace("GsPreference#get "+clazz.getName());
    PreferenceStore store = session.getStore(Preference.class);    
    return store.getOrCreateInstance(clazz, ensure);
  }
  
  /**
   * システムDBに格納されたPreferenceにオブジェクトを設定する。
   */
  static public <T>void setPreference(
    Session session, T value
  ) {
    if (log.isTraceEnabled()) log.trace("set "+value);
    PreferenceStore store = session.getStore(Preference.class);
    // The runtime class of value, not T, becomes the key, so a subclass instance is filed under
    // the subclass name and getPreference must ask for that same class.
    @SuppressWarnings("unchecked")
    Class<T>clazz = (Class<T>)value.getClass();
    store.savePreference(clazz, value);    
  }

  static public void setPreferenceByKey(Session session, String name, Object value) {
    PreferenceStore store = session.getStore(Preference.class);    
    store.setData(name, value);    
  }
  
  /**
   * システム設定
   */
  @Bean
  public static class RootConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    /** ハッシュ化されたパスワード */
    public byte[] hashedPassword;
    
    /** 解放間隔（分）である */
    public int releaseMinutes;
    
    /** サーバー登録パスワード */
    public String registerPassword;
  }
  
}
