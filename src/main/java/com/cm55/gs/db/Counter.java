/*
 * Hands out integers from named counters kept as rows of gs_counter, one row per cnt_name.
 * allocateCounterRange and advanceCounterTo each take a session from the caller's database, read
 * or create the row, move cnt_value, commit and close, and start over on a DbException.
 * setCounterValue does the same steps once, without retrying. CounterRange carries an allocated
 * block back to the caller, and nextCounterValue is a one-value allocation.
 */
package com.cm55.gs.db;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * カウンタ管理クラス
 * 整数のカウンタを取り出す
 * (カウンタマスターファイル)
 */
@TableMapping(
  tableName="gs_counter",
  keyClass=Counter.CounterStore.class,
  sequenceName="cnt"
  )
 public class Counter extends Record {

  private static final Logger log = LogFactory2.getLogger(Counter.class);
   
  /** カウンタ名称 */
  @Column(size=80, unique=true, description="カウンタ名")
  public String cnt_name;

  /** カウンタの現在値 */
  @Column(description="カウンタ")
  public int cnt_value = 1;

  /** 最大値である。これを超えたら１に戻る */
  @Column(description="最大番号。0のときは制限なし")
  public int cnt_maximum=0;
  
  static public class CounterStore extends RecordStore<Counter> {
    public CounterStore(Session session, EntityMapping mapping) {
      super(session, mapping);
     }
   }

  
  /**
   * カウンタの値をセットする。
   */
  static public void setCounterValue(Session parentSession, String name, int value) {
    // The write is committed on a session taken from the parent's database and closed in finally,
    // not on parentSession itself.
    Session session = parentSession.getDatabase().getSession();
    try {
      CounterStore store = session.getStore(Counter.class);
      Counter rec = store.getSingleRecord("cnt_name=?", name);
      if (rec == null) {
        rec = store.newRecord();
        rec.cnt_name = name;
      }
      rec.cnt_value = value;
      rec.write(null);
      session.commit();
    } finally {
      session.close();
    }
  }
  
  /**
   * カウンタの値の範囲。
   */
  static public class CounterRange {

    /**
     * start and end stay fixed while value and count move on each get.
     */
    private int start;
    private int end;

    private int value;
    private int count;

    private CounterRange(int value, int count) {
      assert value > 0 && count > 0;
      this.value = value;
      this.count = count;
      this.start = value;
      // Inclusive end: value 4 with count 3 gives start 4 and end 6.
      this.end = value + count -1;
    }

    /** カウンタの値を取り出す。count分だけ取り出される。 */
    public int get() {
      assert count > 0;
      count --;
      // Returns the current value and then advances it, so that range yields 4, 5 and 6 over three
      // calls; the assert stops a caller taking more than count values.
      return value++;
    }

    /** 範囲の開始地値 */
    public int start() {
      return start;
    }
    /** 範囲の終了地値 */
    public int end() {
      return end;
    }
  }
  
  /**
   * カウンタに対する自動インクリメントを行う。インクリメントしたカウンター値を返す。
   */
  static public int nextCounterValue(Session session, String counterName) {
    return allocateCounterRange(session, counterName, 1).get();
  }
  
  
  static public CounterRange allocateCounterRange(Session session, String counterName, int count) {
    assert count > 0;
    // A DbException from the read, write or commit is caught below, and the whole
    // read-modify-commit runs again on a fresh session, with no limit on attempts.
    while (true) try {
       Session newSession = session.getDatabase().getSession();
       try {
        CounterStore store = newSession.getStore(Counter.class); 
        Counter rec = store.getSingleRecord("cnt_name=?", counterName);      
        if (rec == null) {
          rec = store.newRecord();
          rec.cnt_name = counterName;
        }
        if (rec.cnt_maximum > 0) { // 最大番号が設定されていれば、それに従う
          // Wraps to 1 when the block would pass the maximum: with cnt_value 9, maximum 10 and
          // count 3, 9+3-1 is 11, so the block becomes 1..3 and the stored value becomes 4.
          if (rec.cnt_value+count-1 > rec.cnt_maximum) rec.cnt_value = 1;
        }
        
        int allocated = rec.cnt_value;
        rec.cnt_value += count;
        
        rec.write(null);
        newSession.commit();
        return new CounterRange(allocated, count);
       } finally {
         newSession.close();
       }
    } catch (DbException t) {
    }
  }

  /**
   * カウンタ値以下のときはカウンタ値を進める
   * @param used このカウンタ値までをカウンタから抜くことを通知
   */
  static public int advanceCounterTo(Session session, String counterName, int used) {
    // The counter should next hand out the value after used.
    int newValue = used + 1;
    while (true) try {
      Session newSession = session.getDatabase().getSession();
      try {
       CounterStore store = newSession.getStore(Counter.class); 
       Counter rec = store.getSingleRecord("cnt_name=?", counterName);      
       if (rec == null) {
         rec = store.newRecord();
         rec.cnt_name = counterName;
       }
       // Never moves the counter backwards: when it is already past used, the stored value is
       // returned unchanged and nothing is written.
       if (newValue <= rec.cnt_value) {
         return rec.cnt_value;
       }
       
       rec.cnt_value = newValue;
       
       if (rec.cnt_maximum > 0) { // 最大番号が設定されていれば、それに従う
         // With used 5, a stored value 3 and maximum 5, the new value 6 exceeds the maximum, so
         // the counter restarts at 1 and 1 is returned.
         if (rec.cnt_value > rec.cnt_maximum) rec.cnt_value = 1;
       }
       
       rec.write(null);
       newSession.commit();
       return rec.cnt_value;
      } finally {
        newSession.close();
      }
   } catch (DbException t) {
  }
    
  }

}
