/*
 * Describes data lines whose fifth column is a limit text rather than a quantity, followed by a
 * depot number. Each row is a LimitPotRow, whose setters come from PotLine.PotLineLimitDepot.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.orm.Session;
import com.cm55.util.TypeMarker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class LimitPotData extends DataGridBase.LimitBase<LimitPotData.LimitPotRow, String[]> {

  private static final Log log = LogFactory.getLog(LimitPotData.class);
  
  protected LimitPotData(Session session) {
    // Here the column numbers sum to 1+10+8+13+8+1 = 41, which equals the second argument. The
    // limit spec feeds setLimit, which keeps the trimmed text unparsed.
    super(session, 7, 41,
        LimitPotRow.class, 
        new DataGridBase.ColumnSpec[] {
          new DataGridBase.ColumnSpec("deleted", 1),
          new DataGridBase.ColumnSpec("date", 10),
          new DataGridBase.ColumnSpec("time", 8),
          new DataGridBase.ColumnSpec("janCode", 13),
          new DataGridBase.ColumnSpec("limit", 8),
          new DataGridBase.ColumnSpec("depot", 1)
        }
    );
    if (log.isTraceEnabled()) log.trace("constructing");
  }
 
  @Override
  public LimitPotRow createRow() {
    return new LimitPotRow(this);
  }

  @TypeMarker
  public static class LimitPotRow extends PotLine.PotLineLimitDepot {
    
    protected LimitPotRow(DataGridBase potData) {
      super(potData);
    }
  }
}
