/*
 * Maps one rentable room, with a name of up to 40 characters and a capacity.
 */
package com.cm55.gs.db.room;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 貸し出す部屋
 * 表gs_roomとして登録されるレコード。
 */
@TableMapping(tableName="gs_room", keyClass=Room.RoomStore.class, description="部屋", sequenceName="rom")
public class Room extends Record {

  @Column(description="名称", size=40)
  public String rom_name = "";

  /**
   * A plain int, so a new record starts with a capacity of zero.
   */
  @Column(description="定員")
  public int rom_capacity;

  public static class RoomStore extends RecordStore<Room> {
    public RoomStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
