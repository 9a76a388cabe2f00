/*
 * Keeps one row per indexed record in a shared table, keyed by the record's table index and id,
 * with the record's normalized search text. A SearchIndex belongs to one store: callers report
 * adds, updates and removals, and it inserts or deletes rows to match. findIds matches a
 * normalized query with LIKE. Store.rebuild finds each store's SearchIndex by reflection and
 * rebuilds it from all of that store's records.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressTracker;
import com.cm55.util.japanese.KatakanaToHiragana;

import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.Set;

/**
 * 名前・よみによる検索のためのインデックス。
 * <p>
 * 対象レコード一件につき一行、そのテーブル番号とIDと、検索用に正規化した文字列を持つ。
 * 正規化は全角英数・半角カナを統一し(NFKC)、カタカナをひらがなに、英字を小文字にし、空白を除く。
 * 検索は正規化した検索語を含む行を探す。
 */
@TableMapping(
  tableName="br_search_index",
  keyClass=SearchIndexHolder.SearchIndexHolderStore.class,
  description="名前・よみの検索インデックス",
  sequenceName="six"
)
public class SearchIndexHolder extends Record {

  @Column(description="対象テーブル番号")
  public int six_table;

  @Column(description="対象レコードID")
  public Long six_record_id;

  @Column(description="検索用に正規化した文字列", size=500)
  public String six_text;

  /** 検索用に正規化する */
  public static String normalize(String s) {
    // Null becomes empty. NFKC runs first so that full-width letters and half-width kana are
    // unified before the kana and case steps; e.g. "ＡＢ Ｃ" becomes "AB C", then "ab c", then "abc".
    if (s == null) return "";
    s = Normalizer.normalize(s, Normalizer.Form.NFKC);
    s = KatakanaToHiragana.convert(s);
    s = s.toLowerCase();
    return s.replaceAll("\\s+", "");
  }

  /**
   * 検索インデックスを持つストア。名前とよみのカラム名を返す。
   * どちらかの組（Column/Field）を実装すればよい。
   */
  public interface Searchable {
    /**
     * Each default calls its partner, so an implementer must override at least one method of each
     * name pair and each yomi pair; with neither overridden, the calls recurse until the stack
     * overflows.
     */
    default String getNameColumn() { return getNameField(); }
    default String getYomiColumn() { return getYomiField(); }
    default String getNameField() { return getNameColumn(); }
    default String getYomiField() { return getYomiColumn(); }
  }

  /**
   * 一つのテーブルの検索インデックス。
   * 既定では、ストアの{@link Searchable}の名前・よみカラムを検索対象とする。
   */
  public static class SearchIndex<T extends Record> {

    protected final RecordStore<T> store;

    /** 無効の間は追加・更新・削除を行わない */
    protected boolean active = true;

    public SearchIndex(RecordStore<T> store) {
      this.store = store;
    }

    protected Session getSession() { return store.getSession(); }

    protected int tableIndex() { return store.getMapping().getClassIndex(); }

    /** 検索対象の文字列。既定では名前とよみ */
    protected String[] getTexts(T rec) {
      return getKeys(rec);
    }

    protected String[] getKeys(T rec) {
      // Unless getTexts or getKeys is overridden, the store must implement Searchable, or this
      // cast throws ClassCastException.
      Searchable s = (Searchable)store;
      return new String[] { rec.getString(s.getNameColumn()), rec.getString(s.getYomiColumn()) };
    }

    /** インデックスの対象とするレコードか */
    protected boolean isTarget(T rec) { return true; }

    /** レコードの正規化文字列。対象でなければnull */
    protected String textOf(T rec) {
      if (!isTarget(rec)) return null;
      StringBuilder b = new StringBuilder();
      // Null texts are skipped and the rest are joined by a tab; e.g. name "Ａ Ｂ" with a null yomi
      // gives "ab", and name "x" with yomi "y" gives "x\ty". Normalized queries hold no
      // whitespace, so a match never spans the tab. A target whose texts are all null still yields
      // an empty string, not null.
      for (String s : getTexts(rec)) {
        if (s == null) continue;
        if (b.length() > 0) b.append('\t');
        b.append(normalize(s));
      }
      return b.toString();
    }

    /** インデックスに格納されている文字列。無ければnull */
    protected String storedText(Long id) {
      QueryResult qr = getSession().query(
          "select six_text from br_search_index where six_table=? and six_record_id=?", tableIndex(), id);
      try {
        if (qr.next()) return qr.getString(0);
        return null;
      } finally {
        qr.close();
      }
    }

    public void setActive(boolean value) { active = value; }
    public void setEnabled(boolean value) { active = value; }
    /**
     * All three setters write the same flag; setSuppressed inverts its argument.
     */
    public void setSuppressed(boolean value) { active = !value; }

    /** レコードをインデックスに加える */
    public void addRecord(T rec) {
      // While inactive, adds, updates and removals are dropped silently, so the index can drift
      // from the table until rebuild runs.
      if (!active) return;
      String text = textOf(rec);
      if (text == null) return;
      Store holders = getSession().getStore(SearchIndexHolder.class);
      SearchIndexHolder holder = holders.newRecord();
      holder.six_table = tableIndex();
      // The id is taken as it is at the call, so the record should already hold its f_id.
      holder.six_record_id = rec.f_id;
      holder.six_text = text;
      holder.insert(null);
    }
    public void index(T rec) { addRecord(rec); }
    public void added(T rec) { addRecord(rec); }

    /** レコードの検索文字列がインデックスと異なるか */
    public boolean checkModified(T rec) {
      if (!active) return false;
      String text = textOf(rec);
      String stored = storedText(rec.f_id);
      // A non-target with no row gives false, and a non-target with a row gives true. A target
      // gives true unless the stored text equals the new text.
      return text == null ? stored != null : !text.equals(stored);
    }
    public boolean isChanged(T rec) { return checkModified(rec); }
    public boolean keysChanged(T rec) { return checkModified(rec); }

    /** レコードのインデックスを作り直す */
    public void updateRecord(T rec) {
      if (!active) return;
      // Removing first keeps one row per record; a record that is no longer a target ends with no
      // row.
      removeRecord(rec);
      addRecord(rec);
    }
    public void reindex(T rec) { updateRecord(rec); }
    public void updated(T rec) { updateRecord(rec); }

    /** レコードをインデックスから除く */
    public void removeRecord(T rec) {
      if (!active) return;
      getSession().update("delete from br_search_index where six_table=? and six_record_id=?", tableIndex(), rec.f_id);
    }
    public void unindex(T rec) { removeRecord(rec); }
    public void removed(T rec) { removeRecord(rec); }

    /** 検索語を含むレコードのID */
    public Set<Long> findIds(String query) {
      Set<Long> ids = new HashSet<>();
      QueryResult qr = getSession().query(
          "select six_record_id from br_search_index where six_table=? and six_text like ?",
          tableIndex(), "%" + normalize(query) + "%");
      try {
        while (qr.next()) ids.add((Long)qr.getObject(0));
      } finally {
        qr.close();
      }
      // The result is a set, so several rows for one record count once.
      return ids;
    }
    public Set<Long> findMatchingIds(String query) { return findIds(query); }

    /** 検索語を含むレコードの数 */
    public int countMatches(String query) {
      return findIds(query).size();
    }
    public int countMatching(String query) { return countMatches(query); }

    /** テーブルのインデックスをすべて作り直す */
    public void rebuild() {
      // Rows are deleted first. Then active is forced true so that addRecord does not skip, and it
      // is restored in finally even if reading or inserting fails.
      getSession().update("delete from br_search_index where six_table=?", tableIndex());
      boolean saved = active;
      active = true;
      try {
        for (T rec : store.getAllRecords(null)) addRecord(rec);
      } finally {
        active = saved;
      }
    }
  }

  public static class Store extends RecordStore<SearchIndexHolder> {

    public Store(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /** 指定クラスのテーブルの検索インデックスを作り直す */
    public void rebuild(ProgressTracker progress, Class<?>[] classes) {
      for (Class<?> clazz : classes) {
        @SuppressWarnings("unchecked")
        RecordStore<? extends Record> target = session.getStore((Class<? extends Record>)clazz);
        indexOf(target).rebuild();
      }
    }

    public void createIndex(ProgressTracker progress, Class<?>[] classes) {
      rebuild(progress, classes);
    }

    /** ストアの検索インデックスを得る。ストアはgetSearchIndex()を持つ */
    private SearchIndex<?> indexOf(RecordStore<? extends Record> target) {
      // getDeclaredMethod sees only a class's own methods, of any access, so the loop climbs the
      // superclasses until one declares a no-argument getSearchIndex. Other reflection failures
      // are wrapped in RuntimeException.
      for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
        try {
          Method m = c.getDeclaredMethod("getSearchIndex");
          m.setAccessible(true);
          return (SearchIndex<?>)m.invoke(target);
        } catch (NoSuchMethodException ex) {
          continue;
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }
      throw new IllegalArgumentException("not searchable: " + target.getClass());
    }
  }

  /** 検索インデックスのストア */
  public static class SearchIndexHolderStore extends Store {
    public SearchIndexHolderStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
