/*
 * Maps the detail text of a bug to gs_bug_detail, linking each row to a BugTitle through
 * bgd_title_id, and provides a store that fetches the detail for one title.
 */
package com.cm55.gs.db.bug;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.TableMapping;

/**
 * バグ一覧の詳細
 */
@TableMapping(
  tableName="gs_bug_detail", 
  keyClass=BugDetail.BugDetailStore.class, 
  sequenceName="bgd")
public class BugDetail extends Record {
  
  @Column(refClass=BugTitle.class)
  public Long bgd_title_id;
  
  @Column(size=0, description="詳細文字列")
  public String bgd_detail;

  public static class BugDetailStore extends RecordStore<BugDetail> {
  
    public BugDetailStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  
    public BugDetail findByTitleId(Long titleId) {
      // Returns the single record that getRecordWhere matches; BugTitle.deleteWithDetails removes
      // these rows by the same column.
      return getRecordWhere(
        "bgd_title_id="+titleId);
    }
    
  }
}
