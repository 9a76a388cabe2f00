/*
 * Maps gs_sql_registry rows. Each holds a name of up to 256 characters, a description, SQL text
 * and a sort order. SqlRegistryStore adds nothing to RecordStore and is the store class named in
 * the table mapping.
 */
package com.cm55.gs.db;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@TableMapping(
    tableName="gs_sql_registry",
    keyClass=SqlRegistry.SqlRegistryStore.class,
    sequenceName="sqr"
  )
public class SqlRegistry extends com.cm55.gs.orm.Record {
  
  private static final Log log = LogFactory.getLog(SqlRegistry.class);
  
  @Column(
    size=256, 
    description="機能名称"
  )
  public String sqr_name;
  
  @Column(
    size=0,
    description="機能説明"
  )
  public String sqr_desc;
  
  @Column(
    size=0,
    description="SQL"
  )
  public String sqr_sql;
  
  @Column(
    description="並び順"
  )
  public int sqr_order;

  
  static public class SqlRegistryStore extends RecordStore<SqlRegistry> {
    
    public SqlRegistryStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  
  }
  
}
