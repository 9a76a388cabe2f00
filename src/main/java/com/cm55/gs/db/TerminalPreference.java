/*
 * Keeps serialized objects per terminal in gs_term_pref, each row keyed by terminal id and a name
 * of at most 80 characters. TerminalPreferenceStore finds a row by the name's hashCode, the
 * terminal id and the name itself, and storeValue creates or rewrites that row; getValue and
 * setValue convert between the byte column and an object. Methods without a terminal id use the
 * current terminal's id, and class-based methods use the class name as the name. Apart from null
 * assertions, the static helpers only fetch the store from a session and delegate.
 */
package com.cm55.gs.db;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ObjectSerializer;

import java.lang.reflect.Constructor;

/**
 * The index covers terminal id and hash, the two columns written into every lookup's where clause.
 */
@TableMapping(
  tableName="gs_term_pref",
  keyClass=TerminalPreference.TerminalPreferenceStore.class,
  indexColumns="0:tpf_terminal_id,tpf_hash",
  sequenceName="tpf"
)
public class TerminalPreference extends Record {

  static public final int MAX_KEY_LENGTH = 80;
  
  @Column(references=Terminal.class)
  public Long tpf_terminal_id;
 
  /**
   * Holds name.hashCode(); it narrows the lookup through the index, while the tpf_key comparison
   * still separates two names with equal hashes.
   */
  @Column
  public int tpf_hash;
  
  @Column(
    size=MAX_KEY_LENGTH,
    description="設定キー"
  )
  public String tpf_key;
  
  @Column(description="データ")
  public byte[] tpf_value;

  /**
   * The generic return is unchecked: the caller's assignment decides the type, and a mismatch
   * fails there.
   */
  public <T>T getValue() {
    return ObjectSerializer.deserialize(tpf_value);
  }
  
  public void setValue(Object value) {
    tpf_value = DayDataConverter.toBytes(value);
  }
  
  static public class TerminalPreferenceStore extends RecordStore<TerminalPreference> {
    
    public TerminalPreferenceStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /** 現在の端末におけるオブジェクトを取り出す。存在しなければ新規に生成する */
    public <T>T get(Class<T>clazz) {
      Long terminalId = Terminal.getCurrent().f_id;
      return getOrCreate(terminalId, clazz);
    }

    /**
     * 指定クラスで設定された端末依存情報があればそれを取り出す。無ければ作成し、
     * デフォルトコンストラクタで生成する。
     */
    public <T>T getOrCreate(Long terminalId, Class<T>clazz) {
      String name = clazz.getName();
      T value = findValue(terminalId, name);      
      if (value != null) return value;
      // A created default instance is not stored; to keep changes, the caller saves it with put or
      // putByClass.
      try {
        Constructor<T>cons = clazz.getConstructor();
        return cons.newInstance();
      } catch (Exception ex) {
        System.err.println(""+clazz);
        ex.printStackTrace();
        assert false;
        return null;
      }
    }

    /** 現在の端末における指定キーのオブジェクトを取り出す。無ければnullを返す */
    public <T>T get(String name) {
      Long terminalId = Terminal.getCurrent().f_id;
      return findValue(terminalId, name);
    }
    
    /** 指定端末における指定キーのオブジェクトを取り出す。無ければnullを返す */
    public <T>T findValue(Long terminalId, String name) {
      // For the key "abc" the hash is 96354, which is written into the SQL as tpf_hash=96354
      // beside the terminal id, while the name goes in as a bound parameter.
      int hash = name.hashCode();
      TerminalPreference rec = getSingleRecord(
      "tpf_hash="+hash
      +" and tpf_terminal_id="+terminalId
      +" and tpf_key=?"
      ,name
      );

      T value = null;
      // A row whose value deserializes to null gives the same null as no row at all.
      if (rec != null) value = rec.getValue();
      if (value != null) return value;
      return null;
    }

    /** 現在の端末における指定オブジェクトを保存する   */
    public <T>void put(T object) {
      Long terminalId = Terminal.getCurrent().f_id;
      putByClass(terminalId, object);
    }

    /**
     * 指定オブジェクトのクラスを使用キーとして、指定端末に指定オブジェクトを保存する。
     */
    public <T>void putByClass(Long terminalId, T object) {
      @SuppressWarnings("unchecked")
      Class<T>clazz = (Class<T>)object.getClass();
      String name = clazz.getName();
      storeValue(terminalId, name, object);
    }

    /**
     * 指定オブジェクトを、現在の端末における指定キーで保存する。既存の情報は上書きする。
     */
    public <T>void put(String name, T object) {
      Long terminalId = Terminal.getCurrent().f_id;
      storeValue(terminalId, name, object);
    }
    
    public <T>void storeValue(Long terminalId, String name, T object) {
      int hash = name.hashCode();
      TerminalPreference rec = getSingleRecord(
      "tpf_hash="+hash
      +" and tpf_terminal_id="+terminalId
      +" and tpf_key=?"
      ,name
      );
      // On the first save for this terminal and name, the key columns are filled once; later saves
      // only replace the value.
      if (rec == null) {
        rec = newRecord();
        rec.tpf_terminal_id = terminalId;
        rec.tpf_key = name;
        rec.tpf_hash = hash;
      }
      rec.setValue(object);
      rec.write(null);
    }

    /**
     * 指定端末に関係するTerminalPreferenceをすべて削除する。
     */
    public void deleteForTerminal(Terminal terminal) {
      // Only f_id is selected, which is enough for deleteRecord; rows are removed one at a time.
      TerminalPreference prefs[] = queryRecords(null, "select f_id from gs_term_pref where tpf_terminal_id="+terminal.f_id);
      for (TerminalPreference pref:prefs) pref.deleteRecord(null);
      
    }
    
  }
  
  static public <T>T getForTerminal(Session session, Long terminalId, Class<T>clazz) {
    TerminalPreferenceStore store = session.getStore(TerminalPreference.class);
    return store.getOrCreate(terminalId, clazz);
  }

  /** 現在の端末におけるオブジェクトを取り出す。存在しなければ作成し、デフォルトコンストラクタで生成する */
  static public <T>T getForCurrentTerminal(Session session, Class<T>clazz) {
    TerminalPreferenceStore store = session.getStore(TerminalPreference.class);
    return store.get(clazz);
  }
  
  /** 現在の端末における指定キーのオブジェクトを取り出す。無ければnull */
  static public <T>T getByKey(Session session, String key) {
    TerminalPreferenceStore store = session.getStore(TerminalPreference.class);    
    return store.get(key);
  }
 
  /** 現在の端末における指定オブジェクトを保存する   */
  static public <T>void setForCurrentTerminal(Session session, T object) {
    // Asserted because putByClass calls getClass on the object, which throws on null.
    assert object != null;
    TerminalPreferenceStore store = session.getStore(TerminalPreference.class);    
    store.put(object);
  }
  
  static public <T>void setForTerminal(Session session, Long terminalId, T object) {
    assert object != null;
    TerminalPreferenceStore store = session.getStore(TerminalPreference.class);    
    store.putByClass(terminalId, object);
  }
  
  static public <T>void setByKey(Session session, String key, T object) {
    TerminalPreferenceStore store = session.getStore(TerminalPreference.class);    
    store.put(key, object);
  }
}
