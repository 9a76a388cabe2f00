/*
 * Maps bug-list categories to the gs_bug_category table, each row holding an 80-character name,
 * and provides a store that returns every category ordered by that name.
 */
package com.cm55.gs.db.bug;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.TableMapping;

import java.util.Arrays;
import java.util.Comparator;

/**
 * バグ一覧のカテゴリ
 */
@TableMapping(tableName="gs_bug_category", keyClass=BugCategory.BugCategoryStore.class, sequenceName="bgc")
public class BugCategory extends Record {
  
  @Column(size=80, description="カテゴリ名")
  public String bgc_name;
  
  public BugCategory() {}
  
  public static class BugCategoryStore extends RecordStore<BugCategory> {

    public BugCategoryStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    /**
     * カテゴリ名でソート済みのすべてのカテゴリ
     */
    public BugCategory[] findAllSorted() {
      // All rows are loaded with getAllRecords(null) and then sorted in place by String.compareTo
      // on bgc_name, which compares UTF-16 code units rather than using a locale, and throws
      // NullPointerException if a name is null.
      BugCategory[] recs = getAllRecords(null);
      Arrays.sort(recs, new Comparator<BugCategory>() {
        @Override
        public int compare(BugCategory c1, BugCategory c2) {
          return c1.bgc_name.compareTo(c2.bgc_name);
        }
      });
      return recs;
    }
    
    
  }
}
