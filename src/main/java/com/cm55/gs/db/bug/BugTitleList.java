/*
 * Holds filter settings for a bug title listing and loads the matching BugTitle rows lazily on the
 * first getCount or getTitle. Every setter calls reset to clear the cached array, so the next read
 * queries BugTitleStore.findByFilter again and sorts the result again. With sortByCategory set,
 * titles are ordered by category name. Otherwise OPEN lists are ordered by start date and all
 * other lists by end date, with the ID breaking ties in both date orders.
 */
package com.cm55.gs.db.bug;

import com.cm55.gs.orm.Session;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BugTitleList {

  private static final Log log = LogFactory.getLog(BugTitleList.class);
  
  /** セッション */
  protected Session session;
  
  /** カテゴリ。
   * nullの場合すべてのカテゴリが対象となる */
  protected BugCategory category;
  
  /** 種別 */
  protected BugKind kind = null;
  
  /** ステータス */
  protected BugStatus status = BugStatus.OPEN;
  
  /** 重要度 */
  protected BugRank rank = null;
  
  /** カテゴリごとに並び替える */
  protected boolean sortByCategory;
  
  /**
   * Holds the sorted result for the current filters; null means nothing is loaded yet, which
   * ensureLoaded checks before querying.
   */
  protected BugTitle titles[];
  
  public BugTitleList(Session session) {
    this.session = session;
  }
  
  
  public boolean isSortByCategory() {return sortByCategory;}
  public void setSortByCategory(boolean value) {
    sortByCategory = value; reset();
  }
  
  public BugCategory getCategory() {return category;}
  public void setCategory(BugCategory cat) {
    if (log.isTraceEnabled()) log.trace("setCategory "+cat);
    category = cat; reset();
  }
  
  public BugStatus getStatus() {return status;}
  public void setStatus(BugStatus newStatus) {
    if (log.isTraceEnabled()) log.trace("setStatus "+newStatus);
    status = newStatus; reset();
  }

  public BugKind getKind() {return kind;}
  public void setKind(BugKind newKind) {
    kind = newKind; reset();
  }
  
  public BugRank getRank() {return rank;}
  public void setRank(BugRank newRank) {
    rank = newRank; reset();
  }
  
    
  public int getCount() {
    ensureLoaded();
    return titles.length;
  }
  
  public BugTitle getTitle(int index) {
    ensureLoaded();
    // The index is not checked here, so a value outside 0 to getCount()-1 throws
    // ArrayIndexOutOfBoundsException.
    return titles[index];
  }
  
  public void reset() {
    titles = null;
  }
  
  protected void ensureLoaded() {
    if (titles != null) return;
    if (log.isTraceEnabled()) log.trace("ensure");
    BugTitle.BugTitleStore store = session.getStore(BugTitle.class);
    titles = store.findByFilter(category, status, kind, rank);
    
    Comparator<BugTitle> comparator;
    
    if (sortByCategory) {
      // カテゴリ名による並び
      comparator = new Comparator<BugTitle>() {
        @Override
        public int compare(BugTitle t1, BugTitle t2) {
          // Each comparison calls getCategory, which fetches the category through the session by
          // ID. Titles whose category names are equal keep the order that findByFilter returned,
          // because Arrays.sort on objects is stable.
          return t1.getCategory().bgc_name.compareTo(t2.getCategory().bgc_name);
        }
      };
    } else {
      // ステータス未完了の場合　開始日による並び
      if (status == BugStatus.OPEN) {
        comparator = new Comparator<BugTitle>() {
          @Override
          public int compare(BugTitle t1, BugTitle t2) {
            int r =  t1.bgt_start_date.compareTo(t2.bgt_start_date);
            if (r != 0) return r;
            // Long.signum turns the ID difference into -1, 0 or 1; for example, IDs 5 and 9 give
            // -1.
            return Long.signum(t1.f_id - t2.f_id);
          }
        };
      // ステータス未完了のとき以外 終了日による並び
      } else {
        comparator = new Comparator<BugTitle>() {
          @Override
          public int compare(BugTitle t1, BugTitle t2) {
            // Titles without an end date sort after those with one, and by ID among themselves.
            if (t1.bgt_end_date == null || t2.bgt_end_date == null) {
              if (t1.bgt_end_date != null) return -1;
              if (t2.bgt_end_date != null) return 1;
              return Long.signum(t1.f_id - t2.f_id);
            }
            int r = t1.bgt_end_date.compareTo(t2.bgt_end_date);
            if (r != 0) return r;
            return Long.signum(t1.f_id - t2.f_id);
          }
        };
      }
    }
    Arrays.sort(titles, comparator);
  }
  
  

  
}
