/*
 * Builds, for each group id the cache holds for the Group2 record set, a marker saying whether the
 * group is linked to a maker, a supplier or both, and shows it as text in a column. fillCache runs
 * one left-outer-join query over the cached ids, turns each result row into a GroupSlot, puts the
 * slots into the id order and stores them in the DataCache under this table. GroupColumn then
 * reads the stored slot for a row and renders it.
 */
package com.cm55.gs.bl.group2;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.cache.CachedTable;
import com.cm55.gs.orm.cache.DataCache;
import com.cm55.gs.orm.cache.RecordSet;
import com.cm55.gs.orm.cache.TextColumn;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.SeedMapper;

/**
 * グループに対するメーカー・仕入先のマーク表示をキャッシュに基づいて提供するためのテーブル。
 *
 */
public final class GroupMarkTable extends CachedTable {

  private static final Logger
  LOG = LogFactory2.getLogger(GroupMarkTable.class);

  private RecordSet<Group2> groupExt;

  public GroupMarkTable(RecordSet<Group2> groupExt) {
    this.groupExt = groupExt;
  }

  @Override
  protected void fillCache(DataCache dc) {
    Long[] groupIds = dc.getIds(groupExt);

    QueryResult qr = session.query(""
        + "select G.f_id,M.f_id,S.f_id from br_group G "
        + "left outer join gs_maker M on M.mkr_group_id=G.f_id "
        + "left outer join gs_supplier S on S.sup_group_id=G.f_id where G.f_id in ([)", new Object[] { groupIds });
    // The array has one position per requested group id, and each query row fills the next
    // position.
    GroupSlot[] slots = new GroupSlot[groupIds.length];
    int pos = 0;
    try {
      while (qr.next()) {
        // With the left outer joins, a missing maker or supplier comes back as null, so a non-null
        // column means that link exists.
        GroupSlot slot = new GroupSlot((Long)qr.getObject(0), qr.getObject(1) != null, qr.getObject(2) != null);
        slots[pos++] = slot;
      }
    } finally {
      // The result is closed in finally so it is released even if reading a row throws.
      qr.close();
    }

    // 並び替え
    new SeedMapper.LongKeyed<GroupSlot>() {
      // Supplies each slot's group id as the key by which reorder matches the slot to its place in
      // groupIds.
      protected Long seedOf(GroupSlot value) {
        return value.id;
      }
    }.reorder(groupIds, slots);

    dc.store(this, slots);
  }

  private class GroupSlot {
    private Long id;
    private boolean maker, supplier;
    private GroupSlot(Long id, boolean maker, boolean supplier) {
      this.id = id;
      this.maker = maker;
      this.supplier = supplier;
    }

    @Override
    public String toString() {
      StringBuilder buf = new StringBuilder();
      if (maker) buf.append("メーカー　");
      if (supplier) buf.append("仕入先　");
      return buf.toString();
    }
  }

  public class GroupColumn extends TextColumn {

    public GroupColumn(String name) {
      super(name);
    }

    @Override
    public String getCellText(int row) {
      GroupSlot slot = owner.cache.getValue(GroupMarkTable.this, row);
      // A row with no stored slot shows as empty text.
      if (slot == null) {
        return "";
      }
      return slot.toString();
    }

  }
}
