/*
 * Provides a derived grid table whose rows hold the CustomerInfo for each Customer row of another
 * table, loaded in one batch. load reads the origin table's Customer array from the same data
 * cache, so the origin must be loaded first. The column classes then read rows of this table from
 * the cache by index to show customer names.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.table.DataCache;
import com.cm55.gs.orm.table.Table;
import com.cm55.util.ArrayConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 元テーブルの顧客ごとに顧客情報を保持するテーブル
 */
public class CustomerInfoTable extends Table {
  private static final Log log = LogFactory.getLog(CustomerInfoTable.class);
  protected Table originTable;

  public CustomerInfoTable(Table originTable) {
    this.originTable = originTable;
  }
  
  @Override
  protected void load(DataCache dataCache) {
    Customer[] customers = (Customer[])dataCache.get(originTable);
    // If the origin has no cached data, nothing is stored for this table.
    if (customers == null) return;
    
    Long[] ids = new ArrayConverter<Customer, Long>(Long.class) {
      @Override public Long convert(Customer customer) {
        // A null customer gives a null id, which keeps the arrays aligned so that row i here
        // matches row i of the origin.
        if (customer == null) return null;
        return customer.f_id;
      }
    }.convertToArray(customers);
    
    CustomerInfo[] infos = CustomerInfo.findArray(session, ids);
    
    dataCache.put(this, infos);
  }
  
  public abstract class CustomerInfoColumnBase extends com.cm55.gs.orm.grid.ColumnSpec {
    public CustomerInfoColumnBase(String name) {
      super(name);
    }
    
    protected CustomerInfo getInfo(int row) {
      // The row index is the origin table's row index, because load keeps both arrays aligned.
      return (CustomerInfo)owner.dataCache.getRow(CustomerInfoTable.this, row);
    }
  }
  
  public class CustomerInfoNameColumn extends CustomerInfoColumnBase {
    
    public CustomerInfoNameColumn(String name) {
      super(name);
    }
    
    @Override
    public String getText(int row) {
      CustomerInfo info = getInfo(row);
      // Rows without customer information show as empty text.
      if (info == null) return "";
      return info.name;
    }
    
  }

  /**
   * The customer name as a grid column; rows with no customer information show as empty text.
   */
  public class CustomerJoinColumn extends com.cm55.gs.orm.grid.ColumnDef {

    public CustomerJoinColumn(String name) {
      super(name);
    }

    @Override
    public String getText(int row) {
      return getCellText(row);
    }

    @Override
    public String getCellText(int row) {
      CustomerInfo info = (CustomerInfo)owner.dataCache.getRow(CustomerInfoTable.this, row);
      if (info == null) return "";
      return info.name;
    }
  }
}
