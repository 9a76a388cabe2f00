/*
 * Maps a record holding a 40-character name and an integer display order to the br_group_kind
 * table. Its nested store class only passes the session and mapping to the base record store.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 組織の種類
 * 表br_group_kindとして登録されるレコード。
 */
@TableMapping(tableName="br_group_kind", keyClass=BrGroup.BrGroupStore.class, description="組織種類", sequenceName="brg")
public class BrGroup extends Record {

  @Column(description="名称", size=40)
  public String brg_name = "";

  @Column(description="表示順")
  public int brg_order;

  public static class BrGroupStore extends RecordStore<BrGroup> {
    public BrGroupStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
