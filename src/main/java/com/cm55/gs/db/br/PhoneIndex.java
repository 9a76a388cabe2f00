/*
 * Keeps a search index of phone numbers in br_phone_index, with one row for each distinct run of
 * four consecutive digits (a tetragram) in a number, keyed by tetragram and phone id.
 * PhoneIndexStore builds rows for one Phone or for all phones, deletes them, and answers searches.
 * A query number is cut into tetragrams the same way, and a phone matches when it has every one of
 * them. rebuildForRecord replaces the rows for one phone, and rebuildAll replaces the whole table.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.db.br.Phone.PhoneStore;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.RecordBase;
import com.cm55.gs.orm.RecordTable;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressTracker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@TableMapping(tableName = "br_phone_index", keyClass = PhoneIndex.PhoneIndexStore.class, primaryKeys = "0:phi_tetragram,phi_phone_id", sequenceName = "phi")
public class PhoneIndex extends RecordBase {

  private static final Log log = LogFactory.getLog(PhoneIndex.class);
  public static class PhoneIndexStore extends RecordTable<PhoneIndex> {

    public PhoneIndexStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /**
     * Runs in three progress steps. First it drops the database indices of the mapping taken from
     * PhoneStore, empties br_phone_index and commits. Then it inserts rows for every Phone and
     * commits. Finally it recreates those indices. A null progRoot is replaced with a new tracker,
     * so the progress calls need no null checks.
     */
    public void rebuildAll(ProgressTracker progRoot) {

      if (progRoot == null) progRoot = new ProgressTracker();
      ProgressTracker progArray = progRoot.createChild(null, 3);

      if (log.isTraceEnabled()) log.trace("rebuildAll");

      PhoneStore phoneStore = session.getStore(Phone.class);
      EntityMapping mapping = phoneStore.getMapping();

      {
        ProgressTracker progCounter = progArray.createChild("インデックス削除", 1);
        mapping.dropIndices(session);
        session.execute("delete from br_phone_index");
        session.commit();
        progCounter.done();
      }

      Phone[] recs = phoneStore.getAllRecords(null);
      ProgressTracker progCounter = progArray.createChild("インデックス生成", recs.length);

      int recordNo = 0;
      for (Phone rec: recs) {
        progCounter.inc();
        buildForRecord(rec);
        if (log.isTraceEnabled()) log.trace("rebuilding BrPhoneIndex " + (recordNo) + "/" + recs.length);
        recordNo++;
      }
      session.commit();
      progCounter.done();

      {
        ProgressTracker progCounter2 = progArray.createChild("DBインデックス生成", 1);
        mapping.createIndices(session);
        progCounter2.done();
      }
      progRoot.done();
    }

    public void deleteForRecord(Phone rec) {

      if (log.isTraceEnabled()) log.trace("deleteForRecord " + rec);

      getSession().execute("delete from br_phone_index where phi_phone_id=" + rec.f_id);
    }

    /**
     * Deleting before building stops the tetragrams of an old number from staying linked to this
     * phone.
     */
    public void rebuildForRecord(Phone rec) {
      if (log.isTraceEnabled()) log.trace("rebuildForRecord " + rec);

      deleteForRecord(rec);
      buildForRecord(rec);
    }

    /**
     * Inserts one row per distinct tetragram. A number with fewer than four digits gets no rows,
     * so searches never find it.
     */
    public void buildForRecord(Phone rec) {
      if (log.isTraceEnabled()) log.trace("buildForRecord " + rec);
      Set<Short> set = tetragramsOf(rec.phn_number);
      if (set == null) return;
      for (Short value : set) {
        PhoneIndex index = newRecord();
        index.phi_tetragram = value;
        index.phi_phone_id = rec.f_id;
        index.insert(null);
      }
    }

    /**
     * Returns true when at least one index row exists for the phone, and false for a phone with no
     * rows, such as one whose number is too short.
     */
    public boolean existsForPhone(Long phone_id) {
      QueryResult qr = getSession().query("select count(*) from br_phone_index where phi_phone_id=" + phone_id);
      try {
        qr.next();
        return qr.getInt(0) > 0;
      } finally {
        qr.close();
      }

    }

    public int countForNumber(String number) {
      return 0;
    }

    /**
     * A query with fewer than four digits returns an empty set, not every phone.
     */
    public Set<Long> searchTarget(String number) {
      if (log.isTraceEnabled()) log.trace("searchTarget [" + number + "]");
      Set<Short> set = tetragramsOf(number);
      if (log.isTraceEnabled()) {
        if (set == null) log.trace("set null");
        else log.trace("set " + set);
      }
      if (set == null) return new HashSet<Long>();
      return searchPhoneIds(set);
    }

    /**
     * Lets the database return the phones whose count of distinct matched tetragrams equals the
     * size of the query set, which is the same rule searchPhoneIds applies in memory.
     */
    @Deprecated
    protected Set<Long> searchByTetragrams(Set<Short> set) {
      QueryResult qr = getSession().query("select phi_phone_id from br_phone_index where phi_tetragram in ([) group by phi_phone_id having count(distinct phi_tetragram) =" + set.size(), new Object[]{set.toArray()});
      try {
        Set<Long> result = new HashSet<Long>();
        while (qr.next()) result.add((Long)qr.getObject(0));
        return result;
      } finally {
        qr.close();
      }
    }

    /**
     * Reads every row holding any query tetragram, groups the rows by phone id, then drops each
     * phone that lacks any of the tetragrams. For example, "12345" gives {1234, 2345}, and a phone
     * with only 1234 is dropped. Only presence counts, not order or adjacency, so "2345-1234" also
     * matches. The result is the map's key set after the removals.
     */
    protected Set<Long> searchPhoneIds(Set<Short> set) {

      Map<Long,Set<Short>> phoneMap = new HashMap<Long, Set<Short>>();
      QueryResult qr = getSession().query("select phi_phone_id,phi_tetragram from br_phone_index where phi_tetragram in ([)", new Object[]{set.toArray()});

      try {
        while (qr.next()) {

          Long phoneId = (Long) qr.getObject(0);
          Number tetra = qr.getNumber(1);

          Set<Short> phoneTetras = phoneMap.get(phoneId);
          if (phoneTetras == null) {
            phoneTetras = new HashSet<Short>();
            phoneMap.put(phoneId,phoneTetras);
          }

          // The value is read as a Number and narrowed to short so that it equals the Short
          // elements of the query set.
          phoneTetras.add(tetra.shortValue());

        }

        for (Iterator<Map.Entry<Long, Set<Short>>> it = phoneMap.entrySet().iterator(); it.hasNext(); ) {
          Map.Entry<Long, Set<Short>> e = it.next();
          if (e.getValue().size() != set.size()) {
            it.remove();
          }
        }
        return phoneMap.keySet();
      } finally {
        qr.close();
      }

    }

    /**
     * Slides a four-digit window over the digits and reads each window as a decimal number, so n
     * digits give n - 3 windows, with duplicates merged. For example, "03-1234" gives the digits
     * 031234 and the windows 0312, 3123 and 1234, stored as 312, 3123 and 1234. The leading zero
     * is lost, and every value from 0 to 9999 fits in a short. Returns null when there are fewer
     * than four digits.
     */
    protected Set<Short> tetragramsOf(String number) {

      String s = digitsOnly(number);
      if (s.length() < 4) return null;

      char[] chars = s.toCharArray();
      Set<Short> set = new HashSet<Short>();

      for (int i=0; i<chars.length - 3; i++) {

        int value = (chars[i + 0] - '0') * 1000;
        value += (chars[i + 1] - '0') * 100;
        value += (chars[i + 2] - '0') * 10;
        value += (chars[i + 3] - '0');

        set.add((short) value);
      }

      return set;

    }

    /**
     * After HankakuConverter.convert, keeps only the ASCII digits '0' to '9' and drops separators
     * and every other character.
     */
    protected String digitsOnly(String s) {
      s = com.cm55.util.japanese.HankakuConverter.convert(s);
      StringBuilder builder = new StringBuilder();
      for (char c: s.toCharArray()) {
        if ('0' <= c && c <= '9') builder.append(c);
      }
      return builder.toString();
    }

  }

  /** 電話番号の４桁分を表すtetragram */
  @Column(description = "電話番号の４桁分を表すtetragram")
  public short phi_tetragram;

  /** phoneテーブルのf_id */
  @Column(referenceClass = Phone.class, description = "br_phoneテーブルのf_id")
  public Long phi_phone_id;

}
