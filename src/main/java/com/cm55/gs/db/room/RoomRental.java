/*
 * Maps one booking of a Room by a Customer, covering the time between a start timestamp and an end
 * timestamp.
 */
package com.cm55.gs.db.room;

import com.cm55.gs.db.customer.Customer;
import com.cm55.util.ETimestamp;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 部屋の貸出
 * 表gs_room_rentalとして登録されるレコード。
 */
@TableMapping(tableName="gs_room_rental", keyClass=RoomRental.RoomRentalStore.class, description="部屋貸出", sequenceName="rmr")
public class RoomRental extends Record {

  @Column(refClass=Room.class, description="部屋")
  public Long rmr_room_id;

  @Column(refClass=Customer.class, description="顧客")
  public Long rmr_customer_id;

  /**
   * These are timestamps rather than dates, so a rental can start and end partway through a day;
   * both fields have no initializer and stay null until set.
   */
  @Column(description="開始日時")
  public ETimestamp rmr_start;

  @Column(description="終了日時")
  public ETimestamp rmr_end;

  public static class RoomRentalStore extends RecordStore<RoomRental> {
    public RoomRentalStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
