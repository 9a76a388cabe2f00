/*
 * Describes data lines that carry a depot number after the quantity, and makes each row a
 * DepotPotRow, whose setters come from PotLine.PotLineDepot.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.orm.Session;
import com.cm55.util.TypeMarker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * デポ番号付きのPOTデータ。
 */
public abstract class DepotPotData extends DataGridBase.DepotBase<DepotPotData.DepotPotRow, Object> {

  private static final Log log = LogFactory.getLog(DepotPotData.class);
  
  protected DepotPotData(Session session) {
    // The six column numbers add up to 1+10+8+13+4+1 = 37, which equals the second argument. Each
    // spec name matches a row setter, such as janCode and setJanCode.
    super(session, 4, 37,
        DepotPotRow.class,
        new DataGridBase.ColumnSpec[] {
          new DataGridBase.ColumnSpec("deleted", 1),
          new DataGridBase.ColumnSpec("date", 10),
          new DataGridBase.ColumnSpec("time", 8),
          new DataGridBase.ColumnSpec("janCode", 13),
          new DataGridBase.ColumnSpec("quantity", 4),
          new DataGridBase.ColumnSpec("depot", 1)
        }
   );
    if (log.isTraceEnabled()) log.trace("constructing");
  }
  
  @Override
  public DepotPotRow createRow() {
    return new DepotPotRow(this);
  }
  
  @TypeMarker
  public static class DepotPotRow extends PotLine.PotLineDepot {
    protected DepotPotRow(DataGridBase potData) {
      super(potData);
    }
  }
}
