/*
 * Maps the gs_server_warning table, which holds warnings raised on servers with a category, time,
 * priority, message and detail. The stored priority is an index into WarningLevel, so lower
 * numbers are more severe; the store sorts warnings on that and reports the most severe level
 * present.
 */
package com.cm55.gs.db.server;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ETimestamp;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 各サーバにて発生したワーニングを保持する。
 */
@TableMapping(
  tableName="gs_server_warning",
  sequenceName="svw",
  keyClass=ServerWarning.ServerWarningFactory.class)
public class ServerWarning extends Record {
  
  private static final Logger LOG = LogFactory2.getLogger(ServerWarning.class);
  
  public static enum WarningLevel {
    URGENT("緊急"), WARNING("警告"), INFO("情報");
    public final String desc;
    WarningLevel(String desc) {
      this.desc = desc;
    }
  }
  
  /**
   * 問題のカテゴリ。各問題は６４ビットの一意の値を持つ
   */
  @Column(summary="問題のカテゴリ。各問題は６４ビットの一意の値を持つ")
  public long svw_category;
  
  @Column(summary="日時")
  public ETimestamp svw_timestamp;
  
  /**
   * 重要度
   */
  @Column(summary="重要度")
  public int svw_priority;
  
  /**
   * メッセージ
   */
  @Column(size=128, summary="メッセージ")
  public String svw_message;
  
  /**
   * 詳細内容
   */
  @Column(size=0, summary="詳細内容")
  public String svw_detail;
  
  /**
   * Uses svw_priority as the ordinal: 0 is URGENT, 1 WARNING, 2 INFO; any other value throws
   * ArrayIndexOutOfBoundsException.
   */
  public WarningLevel getLevel() {
    return WarningLevel.values()[svw_priority];
  }
  
  ////////////////////////////////////////////////////////////////////////////////
  //
  // Store
  //
  ////////////////////////////////////////////////////////////////////////////////

  public static class ServerWarningFactory extends RecordStore<ServerWarning> {

    public ServerWarningFactory(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    /**
     * ワーニングを重要度優先、それ同士は新しい順にソートする
     */
    public ServerWarning[] findAllSorted() {
      ServerWarning []recs = super.getAllRecords(null);
      Arrays.sort(recs, new Comparator<ServerWarning>() {
        public int compare(ServerWarning a, ServerWarning b) {
         // Ascending priority puts URGENT first; within equal priority the negated timestamp
         // comparison puts newer warnings before older ones.
         int r = a.svw_priority-b.svw_priority;
         if (r != 0) return r;
         return -a.svw_timestamp.compareTo(b.svw_timestamp);
        }
      });
      return recs;
    }
    
    public WarningLevel getMinLevel() {
      // The minimum priority is the most severe level present; an empty table gives a null
      // aggregate, returned here as null.
      Integer value = (Integer)session.selectValue("select min(svw_priority) from gs_server_warning");
      if (value == null) return null;
      return WarningLevel.values()[value];
    }
    
  }
  
}
