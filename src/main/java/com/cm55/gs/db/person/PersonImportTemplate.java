/*
 * Import template for person records. getFuncClasses supplies PersonColumnFunc.columnFuncs as the
 * available column functions, and the nested AList creates new entries as PersonImportTemplate
 * instances.
 */
package com.cm55.gs.db.person;

import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

@Bean
public class PersonImportTemplate extends ImportTemplate {

  private static final long serialVersionUID = 1L;
  private static final Logger log = LogFactory2.getLogger(PersonImportTemplate.class);

  @Override
  public Class<? extends ColumnFunc>[] getFuncClasses() {
    // Returns the shared static array itself rather than a copy, so callers must not modify it.
    return PersonColumnFunc.columnFuncs;
  }

  @Bean
  public static class AList extends ImportTemplate.AList {
    private static final long serialVersionUID = 1L;
    @Override
    protected ImportTemplate newTemplate() {
      return new PersonImportTemplate();
    }

  }
}
