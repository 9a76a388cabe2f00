/*
 * Maps a bug title row holding a category, a start date, an optional end date, the title text, and
 * a status, rank and kind stored as enum ordinals. The typed getters and setters convert those
 * ints to and from the enums. The store builds a filtered query from optional criteria, and
 * deleteWithDetails removes a title together with its BugDetail rows.
 */
package com.cm55.gs.db.bug;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

/**
 * バグ一覧のタイトル
 */
@TableMapping(
  tableName="gs_bug_title", 
  keyClass=BugTitle.BugTitleStore.class, 
  sequenceName="bgt")
public class BugTitle extends Record {
  
  @Column(refClass=BugCategory.class)
  public Long bgt_category_id;
  
  @Column(description="開始日")
  public EDate bgt_start_date;
  
  @Column(description="終了日", nullable=true)
  public EDate bgt_end_date;
  
  @Column(size=200, description="タイトル")
  public String bgt_title;

  /** ステータス */
  @Column(description="ステータス")
  public int bgt_status = BugStatus.OPEN.ordinal();
  
  /** 重要度 */
  @Column(description="バグランク")
  public int bgt_rank = BugRank.MID.ordinal();
  
  /** 種別 */
  @Column(description="バグ種類")
  public int bgt_kind = BugKind.EXTERNAL.ordinal();

  public BugStatus getStatus() {
    // The stored int is an index into values(), so reordering the BugStatus constants changes how
    // existing rows read, and an out-of-range value throws ArrayIndexOutOfBoundsException.
    return BugStatus.values()[bgt_status];
  }
  
  public void setStatus(BugStatus status) {
    bgt_status = status.ordinal();
  }
  
  public BugRank getRank() {
    return BugRank.values()[bgt_rank];
  }

  public void setRank(BugRank rank) {
    bgt_rank = rank.ordinal();
  }

  public BugKind getKind() {
    return BugKind.values()[bgt_kind];
  }
  
  public void setKind(BugKind k) {
    bgt_kind = k.ordinal();
  };
  
  /**
   * カテゴリを取得
   */
  public BugCategory getCategory() {
    return (BugCategory)getSession().getRecordById(bgt_category_id);
  }
  
  public void deleteWithDetails() {
    // Detail rows are deleted first with raw SQL on bgd_title_id, and only then is the title
    // itself removed through delete(null).
    getSession().execute("delete from gs_bug_detail where bgd_title_id="+f_id);
    delete(null);
  }
  
  public BugTitle() {}
  
  public static class BugTitleStore extends RecordStore<BugTitle> {

    public BugTitleStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /**
     * 条件付きでタイトルを取得
     */
    public BugTitle[] findByFilter(BugCategory category, BugStatus status, BugKind kind, BugRank rank) {
      // Each non-null argument adds one equality condition joined with and, while null means no
      // restriction on that field; for example, passing only status OPEN adds "bgt_status=0".
      Session.WhereClause where = new Session.WhereClause();
      if (category != null) {
        where.and("bgt_category_id="+category.f_id);
      }
      if (status != null) {
        where.and("bgt_status="+status.ordinal());
      }
      if (kind != null) {
        where.and("bgt_kind="+kind.ordinal());
      }
      if (rank != null) {
        where.and("bgt_rank="+rank.ordinal());
      }
      return getRecordsWhere(null, where.getContent());
    }
    
  }
}
