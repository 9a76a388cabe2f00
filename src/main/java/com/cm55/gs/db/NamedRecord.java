/*
 * Base for records that carry a name and its reading, with a store that loads, sorts and indexes
 * them. Store loads go through getRecordsWhere and are sorted with Gojuon.yomiComparator, and both
 * buildIndex and buildTree start from that sorted array. The store's record cache,
 * NamedRecordOrdering, orders instead by nameOrder, which puts records with a reading first.
 */
package com.cm55.gs.db;

import com.cm55.gs.DateConstants;
import com.cm55.gs.db.br.Labeled;
import com.cm55.gs.db.br.Gojuon;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordCache;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.StoreRecordSource;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 名前付きレコードベース。
 */
public abstract class NamedRecord extends Record implements DateConstants, Labeled {

  private static final long serialVersionUID = -6520192443743741247L;

  private static final Log  log              = LogFactory.getLog(NamedRecord.class);

  @Column(size = 40)
  public String             name             = "";

  @Column(size = 80)
  public String             name_yomi        = "";

  public String getName() {
    return name;
  }

  public void setName(final String value) {
    this.name = value;
  }

  public String getNameYomi() {
    return name_yomi;
  }

  public void setNameYomi(final String value) {
    this.name_yomi = value;
  }

  /**
   * The label is the reading, not the name that toString returns.
   */
  public String getLabel() {
    return name_yomi;
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * NamedRecordのRecordStore
   * @param <T>
   */
  static public abstract class NamedRecordStore<T extends NamedRecord> extends RecordStore<T> {

    public NamedRecordStore(final Session session, final EntityMapping mapping) {
      super(session, mapping);
    }

    @Override
    public RecordCache<T> getRecordInfo() {
      // A new ordering object is created on each call.
      return new NamedRecordOrdering<T>(this);
    }

    public String getNameById(final Long id) {
      // Returns an empty string for a null id or a record that is not found. It also returns an
      // empty string when the lookup throws, after printing the stack trace.
      if (id == null) return "";
      NamedRecord o = null;
      try {
        o = (NamedRecord) findRecord(id);
      } catch (final Exception ex) {
        ex.printStackTrace();
      }
      if (o == null) return "";
      return o.name;
    }

    public Record.IdRankBase buildIndex() throws SQLException {
      // このNamedRecordStoreからすべてのレコードをロードする
      final NamedRecord[] records = loadAll();

      // インデックスを作成して返す
      return new Record.IdRankBase() {
        {
          // Each id maps to its position in the sorted array, so the third record in reading order
          // gets rank 2. A repeated id keeps its last position.
          this.ranks = new HashMap<Long, Integer>(records.length);
          for (int i = 0; i < records.length; i++) {
            this.ranks.put(records[i].f_id, new Integer(i));
          }
        }
      };
    }

    /**
     * 条件に合うレコードをソートしてロード。
     */
    @SuppressWarnings("unchecked")
    protected T[] loadSorted(final String where) {
      // A null where clause, which is what loadAll passes, selects every record.
      final T[] records = getRecordsWhere(null, where);
      Arrays.sort(records, Gojuon.yomiComparator);
      return records;
    }

    /**
     * すべてのレコードをソートして取得。
     * @return ソート済みレコード群
     */
    public T[] loadAll() {
      return loadSorted(null);
    }

    /**
     * すべてのレコードをツリーとして構成し、そのルートを返す
     * @param rootName ツリールートの名前
     * @return ツリールート
     */
    public ObjectTreeNode buildTree(final String rootName) {
      // The tree is built from the full sorted list of this store's records.
      return Gojuon.buildTree(loadAll(), rootName);
    }

    public abstract ObjectTreeNode createTreeRoot();

  }

  /**
   * 名前による順序をもったコレクション。
   */
  @SuppressWarnings("serial")
  static private class NamedRecordOrdering<T extends NamedRecord> extends StoreRecordSource<T> {

    private NamedRecordOrdering(final NamedRecordStore<T> store) {
      super(store);
    }

    /**
     * デフォルトのソートは名前順
     */
    @Override
    public Comparator createDefaultComparator() {
      // Cached collections therefore sort by nameOrder, while loadAll sorts by
      // Gojuon.yomiComparator.
      return NamedRecord.nameOrder;
    }
  }

  /**
   * 名前ソート順Comparator
   */
  static private Comparator<NamedRecord> nameOrder = new java.util.Comparator<NamedRecord>() {
    @Override
    public int compare(final NamedRecord y1, final NamedRecord y2) {
      // Records with a reading sort before those without. Ties fall to name, then id; records with
      // equal name but different id are ordered by id.
      final int l1 = y1.getNameYomi().length();
      final int l2 = y2.getNameYomi().length();

      // 両方とも読みなしの場合は実名で比較
      if (l1 == 0 && l2 == 0) { return y1.getName().compareTo(y2.getName()); }

      // 片方だけ読みがあれば、読みあるものが小さい
      if (l1 == 0) return 1;
      // Example: y1 has reading "" and name "B", and y2 has reading "abc". l1 is 0 and l2 is 3, so
      // 1 is returned and y2 sorts first.
      if (l2 == 0) return -1;

      // まず読みで比較
      int r = y1.getNameYomi().compareTo(y2.getNameYomi());
      if (r != 0) return r;

      // 次に実名で比較
      r = y1.getName().compareTo(y2.getName());
      if (r != 0) return r;
      // 次にIDによる比較。同一なら0。
      return y1.getRecordId().compareTo(y2.getRecordId());
    }
  };
}
