/*
 * Maps the identity table, which is kept to one row, and holds that row in a static field shared
 * by the whole application. IdentityStore.ensureExists loads the row, or inserts one with random
 * keys if none exists, and sets it as current. The static getters read from that record
 * afterwards.
 */
package com.cm55.gs.db;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.RecordBase;
import com.cm55.gs.orm.RecordTable;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.sql.SQLException;
import java.util.Random;

/**
 * idテーブルはこのシステムのIDである。
 * <p>
 * このテーブルには常に１レコードのみ存在する。
 */
@TableMapping(
  tableName="identity",
  keyClass=IdentityRecord.IdentityStore.class,
  sequenceName="idt"
)
public class IdentityRecord extends RecordBase {

  @Column(size=10)
  public String idt_version;

  @Column
  public Integer idt_self_code; // ローカルなself識別コード

  @Column
  public long idt_self_key; // ランダムID
  @Column
  public long idt_center_key; // 作成時はidt_self_keyと同じ値をセットする。

  //
  // IDレコードはこのアプリ上でどこからでもシングルトンで使えるようにする
  //
  /** IDレコード */
  private static IdentityRecord current;

  /** IDレコードをセットする。 */
  public static void setCurrent(IdentityRecord rec) {
    current = rec;
  }

  /** IDレコードを取得する */
  public static IdentityRecord getCurrent() {
    return current;
  }

  /** IDコード */
  public static Integer getSelfCode() {
    // Throws NullPointerException if no record has been set through setCurrent or ensureExists.
    return getCurrent().idt_self_code;
  }

  /** ID キー */
  public static long getSelfKey() {
    // Same precondition as getSelfCode.
    return getCurrent().idt_self_key;
  }

  /**
   * IdentityRecordのStore
   */
  public static final class IdentityStore extends RecordTable<IdentityRecord> {

    public IdentityStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /**
     * Returns the first loaded row, or null when the table is empty, without changing current.
     */
    public IdentityRecord findFirst() throws SQLException {
      IdentityRecord[] recs = getAllRecords(null);
      if (recs.length == 0) return null;
      return recs[0];
    }

    /**
     * アプリケーション設定にIDレコードをセットする。
     * <p>
     * IDテーブルに、常にIDレコードが１つ存在させる。
     * <p>
     * レコードがない場合は、新規作成してインサートする。
     */
    public void ensureExists() {
      IdentityRecord[] recs = getAllRecords(null);
      // A second row breaks the one-row rule, but this is checked only when assertions are
      // enabled.
      assert(recs.length < 2);

      //
      // レコードが1つだけの場合、それをIDとしてセットする。
      //
      if (recs.length == 1) {
        current = recs[0];
        return;
      }

      //
      // レコードがない場合、ランダムなキーで新規作成してインサートし、
      // 現在のIDレコードとする
      //

      IdentityRecord rec = newRecord();
      rec.idt_version = "1.0";
      rec.idt_self_code = new Integer(0);

      Random rand = new Random();
      // Both keys start out equal, taken from a single random long.
      rec.idt_center_key = rec.idt_self_key = rand.nextLong();

      // If insert throws, current is left unset.
      rec.insert(null);
      current = rec;
    }

  }

}
