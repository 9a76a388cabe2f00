/*
 * Maps a table of return-reason strings of up to 50 characters, one per row, accessed through a
 * store that adds nothing to RecordStore.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 返品理由文字列エントリ。
 * 
 */
@TableMapping(
  tableName="gs_supp_return_reason",
  keyClass=ReturnReason.ReturnReasonDao.class,
  sequenceName="srr"
  )
public class ReturnReason extends Record {

  @Column(size=50, description="返品理由文字列")
  public String srr_reason;
  
  public static class ReturnReasonDao extends RecordStore<ReturnReason> {
    public ReturnReasonDao(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }

}
