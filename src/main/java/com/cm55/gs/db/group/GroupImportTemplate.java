/*
 * Import template for groups: it offers the column kinds from GroupColumnFunc, and its AList
 * creates GroupImportTemplate instances as new entries.
 */
package com.cm55.gs.db.group;

import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * テンプレート
 */
@Bean
public class GroupImportTemplate extends ImportTemplate {

  private static final long serialVersionUID = 1L;

  private static final Logger logger = LogFactory2.getLogger(GroupImportTemplate.class);

  @Override
  public Class<? extends ColumnFunc>[] getFuncClasses() {
    // The same static array object is returned to every caller.
    return GroupColumnFunc.columnClasses;
  }

  /** 一覧 */
  @Bean
  public static class AList extends ImportTemplate.AList {

    private static final long serialVersionUID = 1L;

    @Override
    protected ImportTemplate newTemplate() {
      return new GroupImportTemplate();
    }
  }

}
