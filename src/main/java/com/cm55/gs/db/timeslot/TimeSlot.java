/*
 * Maps the gs_time_slot table to a named time slot with a sort-order column. Its finder loads
 * every row and returns them ordered by that column, smallest first.
 */
package com.cm55.gs.db.timeslot;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.util.Arrays;
import java.util.Comparator;

@TableMapping(
  description="時間帯定義", tableName="gs_time_slot", keyClass=TimeSlot.TimeSlotFinder.class, sequenceName="tsl"
)
public class TimeSlot extends Record {

  @Column(description="名称", size=40)
  public String tsl_name;

  /** 表示順 */
  @Column(description="ソート順")
  public int tsl_order;

  
  /** データアクセスオブジェクト */
  static public class TimeSlotFinder extends RecordStore<TimeSlot> {
    public TimeSlotFinder(Session aS, EntityMapping aSM) {
      super(aS, aSM);
    }
    
    /** 全ての時間帯情報を表示順で取得する。 */
    public TimeSlot[] listSorted() {
      // The null argument is passed unchanged to getAllRecords. The returned array is sorted in
      // place and handed to the caller.
      TimeSlot[] result = getAllRecords(null);
      Arrays.sort(result, new Comparator<TimeSlot>() {
        @Override public int compare(TimeSlot aS1, TimeSlot aS2) {
          // The smaller tsl_order comes first: orders 2 and 5 give -3, so 2 sorts ahead. Equal
          // orders keep their loaded order, because Arrays.sort on objects is stable.
          return aS1.tsl_order - aS2.tsl_order;
        }
      });
      return result;
    }
  }
  
}
