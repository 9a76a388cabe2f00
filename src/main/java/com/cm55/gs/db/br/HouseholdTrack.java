/*
 * Defines the household-move history row and its store. recordChange copies the old household's
 * address into a new row, and deleteForPerson removes a person's whole history.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 世帯移動の記録
 * 世帯移動を記録する
 */
@TableMapping(
    tableName = "br_house_track",
    description = "世帯変更の記録",keyClass = HouseholdTrack.HouseholdTrackStore.class,
    sequenceName = "hst")
public class HouseholdTrack extends Record {

  private static final Logger log = LogFactory2.getLogger(HouseholdTrack.class);
  
  @Column(
      referenceType = Person.class,
      description = "対象個人ID")
  public Long hst_person_id;
  
  @Column(
      description = "世帯ＩＤ")
  public Long hst_household_id;
  
  @Column(
      description = "世帯変更日付")
  public EDate hst_date;
  
  @Column(
      size = 100,
      description = "旧世帯住所")
  public String hst_old_address;
  
  /**
   * 世帯変更記録のストア
   */
  public static class HouseholdTrackStore extends RecordStore<HouseholdTrack> {
    
    public HouseholdTrackStore(Session session, EntityMapping entity) {
      super(session, entity);
    }

    /**
     * 世帯変更を記録する。旧世帯の場所の住所を記録に残す。
     * @param date 変更日付
     * @param person_id 対象個人ID
     * @param household_id 旧世帯ID
     * @return 追加された記録
     */
    public HouseholdTrack recordChange(EDate date, Long person_id, Long household_id) {
      // The old household must still exist here, because its location supplies the address that is
      // copied into the track row.
      Household oldHousehold = session.getRecord(household_id);
      Location oldLoc = oldHousehold.getLocation();
      HouseholdTrack track = newRecord();
      track.hst_date = date;
      track.hst_person_id = person_id;
      track.hst_household_id = household_id;
      // The two address parts are joined with no separator, and each getter turns null into an
      // empty string, so "Tokyo" plus a null second line stores "Tokyo".
      track.hst_old_address = oldLoc.getAddress1()+oldLoc.getAddress2();
      track.write(null);
      return track;
    }
    
    public void deleteForPerson(Long person_id) {
      if (log.isTraceEnabled()) log.trace("deleteForPerson "+person_id);
      // Removes every track row for this person with a single where-clause delete.
      this.deleteWhere(null, "hst_person_id="+person_id);
    }

    public void onHouseholdDelete(Long id) {
      
    }
  }
}
