/*
 * Lists the user-defined column definitions (UserColDef) registered for the Goods table, read once
 * in the constructor and kept sorted by ucd_number. Callers add, remove and renumber definitions
 * by row; renumbering writes the record and re-sorts, and nextNumber proposes a number one above
 * the highest in use.
 */
package com.cm55.gs.bl.usercol;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.usercol.UserColDef;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 単位、カウント用各種コードのリストを管理する
 *
 */
public class UnitCodeList {

  private static final Logger LOG = LogFactory2.getLogger(UnitCodeList.class);
  
  private Class<? extends Record> recordClass = Goods.class;
  private EntityMapping table;
  private List<UnitCodeSlot> units = new ArrayList<>();
  
  public UnitCodeList(Session session) {
    this.table = EntityMapping.getMapping(recordClass);
    UserColDef.UserColDefStore store = session.getStore(UserColDef.class);
    // Filters on the mapping's class index so only definitions belonging to Goods are loaded.
    for (UserColDef rec : store.getRecordsWhere(null, "ucd_tableno=" + table.getClassIndex())) units.add(new UnitCodeSlot(rec));
    Collections.sort(units);
  }
  
  public Class<? extends Record> getRecordClass() {
    return recordClass;
  }
  
  public int getTableNo() {
    return table.getClassIndex();
  }

  public int size() {
    return units.size();
  }
  
  public UnitCodeSlot getUnit(int row) {
    return units.get(row);
  }

  /**
   * Appends without sorting and returns the new row; for example, it returns 3 when three units
   * existed.
   */
  public int addUnit(UserColDef rec) {
    int row = units.size();
    units.add(new UnitCodeSlot(rec));
    return row;
  }
  
  public void removeUnit(int row) {
    UnitCodeSlot slot = units.get(row);
    // onDelete is called on the record before its row leaves the list.
    slot.record.onDelete(null);
    units.remove(row);
  }
  
  public int renumber(int row, int newNumber) {
    UnitCodeSlot slot = units.get(row);
    // An unchanged number writes nothing and keeps the row where it is.
    if (slot.record.ucd_number == newNumber) return row;
    // A duplicate number is rejected before anything changes; the slot itself is skipped so its
    // own number does not count.
    for (UnitCodeSlot check: units) {
      if (check == slot) continue;
      if (check.record.ucd_number != newNumber) continue;
      throw new IllegalArgumentException("同じ番号があります");
    }
    slot.record.ucd_number = newNumber;
    slot.record.write(null);
    // After the write, the list is re-sorted and the slot's new row is found by identity; for
    // example, with numbers 1, 2, 3 and row 0 renumbered to 5, it returns 2.
    Collections.sort(units);
    for (int nr = 0; nr < units.size(); nr++) {
      if (units.get(nr) == slot) return nr;
    }
    assert false;
    return -1;
  }
  
  /**
   * For example, numbers 2 and 7 give 8, and an empty list gives 1.
   */
  public int nextNumber() {
    int no = 0;
    for (UnitCodeSlot slot: units) no = Math.max(no, slot.record.ucd_number);
    return no + 1;
  }
  
  public class UnitCodeSlot implements Comparable<UnitCodeSlot>{

    private UserColDef record;
    
    private UnitCodeSlot(UserColDef record) {
      this.record = record;
    }
    
    public UserColDef getRecord() {
      return record;
    }

    public String getTitle() {
      return record.ucd_title;
    }

    public int getValueCount() {
      return record.getValueCount();
    }

    @Override
    public int compareTo(UnitCodeSlot that) {
      // Orders ascending by ucd_number through the difference of the two numbers.
      return this.record.ucd_number - that.record.ucd_number;
    }
    
  }

}
