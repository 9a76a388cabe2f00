/*
 * Checks referential consistency across every mapped table. The constructor creates one TableSlot
 * for each EntityMapping and sorts the slots by table name. check then fills each slot's counts in
 * that order and advances a child progress tracker once per table. For a table of Record entities
 * with at least one referring column, it gathers every non-null id that points at the table and
 * compares that set with the table's own f_id values.
 */
package com.cm55.gs.db.sanity;

import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * データベースの整合性チェック。テーブルごとに、総レコード数、紛失数（他テーブルから参照されているが
 * 存在しないID）、未参照数（参照するテーブルがあるのに、どこからも参照されていないレコード）を数える。
 */
public class SanityChecker {

  /** 一つのテーブルの結果 */
  public static class TableSlot {
    public final EntityMapping mapping;
    public int recordCount;
    public int lostCount;
    public int unreferencedCount;

    TableSlot(EntityMapping mapping) {
      this.mapping = mapping;
    }

    /** IDを持つテーブルか */
    public boolean hasId() {
      // Only tables whose entity class is a Record subclass count as having ids, and the other
      // tables get only a row count.
      return Record.class.isAssignableFrom(mapping.getEntityClass());
    }
  }

  private final Session session;
  private final List<TableSlot> slots = new ArrayList<>();

  public SanityChecker(Session session) {
    this.session = session;
    for (EntityMapping mapping : EntityMapping.getAllMappings()) slots.add(new TableSlot(mapping));
    // Sorting by table name gives getSlot a stable index order.
    slots.sort(Comparator.comparing((TableSlot s) -> s.mapping.getTableName()));
  }

  public int size() { return slots.size(); }
  public TableSlot getSlot(int index) { return slots.get(index); }

  /** すべてのテーブルをチェックする */
  public void check(ProgressTracker progress) {
    // A null tracker is replaced with a new one, so the rest of the method can report progress
    // without null checks.
    if (progress == null) progress = new ProgressTracker();
    ProgressTracker child = progress.createChild("チェック中", slots.size());
    for (TableSlot slot : slots) {
      checkTable(slot);
      child.inc();
    }
    progress.done();
  }

  private void checkTable(TableSlot slot) {
    EntityMapping mapping = slot.mapping;
    slot.recordCount = session.queryInt("select count(*) from " + mapping.getTableName());
    // The counts are reset before the early returns, so a slot that is checked again never keeps
    // old values.
    slot.lostCount = 0;
    slot.unreferencedCount = 0;
    if (!slot.hasId()) return;

    // このテーブルを参照しているすべての列の値
    Set<Long> referenced = new HashSet<>();
    boolean hasReferer = false;
    for (EntityMapping referer : mapping.getReferredFrom()) {
      for (EntityMapping.DbField field : referer.getFields()) {
        // Only fields whose dependsOn is exactly this entity class are counted, because a
        // referring table may also have columns that point at other tables.
        if (field.getDependsOn() != mapping.getEntityClass()) continue;
        hasReferer = true;
        referenced.addAll(session.queryIds(
          "select " + field.getColumnName() + " from " + referer.getTableName()
          + " where " + field.getColumnName() + " is not null"));
      }
    }
    if (!hasReferer) return;

    Set<Long> all = session.queryIds("select f_id from " + mapping.getTableName());
    // For example, referenced {1,2,5} and ids {1,2,3} give one lost id (5) and one unreferenced id
    // (3); the set all is changed in place only after lost has been built from it.
    Set<Long> lost = new HashSet<>(referenced);
    lost.removeAll(all);
    slot.lostCount = lost.size();
    all.removeAll(referenced);
    slot.unreferencedCount = all.size();
  }
}
