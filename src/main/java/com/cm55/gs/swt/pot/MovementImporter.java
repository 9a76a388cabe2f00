/*
 * Imports fixed-width stock movement lines into MovementRow rows and turns them into one batch of
 * moves between depots. The seven fields of each line take 1+10+8+13+4+1+1 = 38 characters, the
 * width given to the base class, and the spec names from, to and quantity match the row's setters.
 * validate requires the source and destination depots of every row to resolve. accept then adds a
 * move and a PotData record for each unprocessed row with goods, asks the user to pick a staff
 * member, executes the batch and returns its transaction queue.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.bl.stock.MoveBatch;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.pot.PotData;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.ui.GridControl;
import com.cm55.util.TypeMarker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;

public class MovementImporter extends DataGridBase<MovementImporter.MovementRow, DelayedTrxQueue> {
  private static final Log log = LogFactory.getLog(MovementImporter.class);
  protected Shell shell;


  /**
   * The public constructors run this setup first and then read the file or stream, so rows are
   * filled during construction.
   */
  private MovementImporter(Session session, Shell shell) {
    super(session, 1, 38,
        MovementRow.class,
        new DataGridBase.ColumnSpec[] {
        new DataGridBase.ColumnSpec("deleted", 1),
        new DataGridBase.ColumnSpec("date", 10),
        new DataGridBase.ColumnSpec("time", 8),
        new DataGridBase.ColumnSpec("janCode", 13),
        new DataGridBase.ColumnSpec("quantity", 4),
        new DataGridBase.ColumnSpec("from", 1),
        new DataGridBase.ColumnSpec("to", 1)
      });
    this.shell = shell;
  }

  public MovementImporter(Session session,Shell shell, File file) throws IOException {
    this(session,shell);
    readFile(file);
  }

  public MovementImporter(Session session,Shell shell, InputStream in) throws IOException {
    this(session,shell);
    read(in);
  }

  @Override
  protected MovementRow createRow() {
    return new MovementRow(this);
  }

  @Override
  public ArrayList<GridControl.Column> getColumns() {
    return new ArrayList<>(Arrays.asList(
      new GridControl.Column[] {dateColumn,timeColumn,fromColumn,toColumn, janCodeColumn, quantityColumn, goodsColumn, autoBreakupColumn}));
  }

  private GridControl.Column fromColumn = new GridControl.Column("移動元","1-111***") {
    @Override
    protected String getCellText(int row) {
      MovementRow data = rows.get(row);
      return data.from.toString();
    }
  };

  private GridControl.Column toColumn = new GridControl.Column("移動先","1-111***") {
    @Override
    protected String getCellText(int row) {
      MovementRow data = rows.get(row);
      return data.to.toString();
    }
  };

  private GridControl.Column quantityColumn = new GridControl.RightAlignedColumn("数量","12345678") {
    @Override
    protected String getCellText(int row) {
      MovementRow data = rows.get(row);
      return ""+data.quantity;
    }
  };

  private GridControl.Column autoBreakupColumn = new GridControl.TextColumn("自動分割","自動分割＊") {
    @Override
    protected String getCellText(int row) {
      // This runs for each cell drawn and does its store lookups through the session every time.
      return rows.get(row).isAutoBreakup(session) ? "○" : "";
    }
  };


  @Override
  public String validate() {
    // Every row is checked, even rows that are processed or have no goods, and the first failure
    // is returned; the same message covers a bad source depot and a bad destination depot.
    for (MovementRow row: rows) {
      String error;
      if ((error = row.validateDepots()) != null) return error;
    }
    return null;
  }

  @Override
  public DelayedTrxQueue accept() {
    PotData.PotDataStore potDataStore = session.getStore(PotData.class);

    MoveBatch model = new MoveBatch(session);
    for (MovementRow row: rows) {
      if (row.processed) continue;
      // Rows whose goods were not resolved produce neither a move nor a PotData record.
      if (row.goods==null) continue;
      // When this is reached from DataAcceptPanel.acceptData, validate has already run over these
      // rows, so both getDepot calls return a depot.
      model.addMove(row.goods, row.quantity, row.from.getDepot(session), row.to.getDepot(session));
      potDataStore.create(fileNo, row.line);
    }
    // The staff member is chosen only after all moves are added and all PotData records are
    // created, and is then passed to executeMove.
    Staff staff = StaffManager.chooseStaff(shell, session);
    DelayedTrxQueue transactions = model.executeMove(staff);
    return transactions;
  }

  @TypeMarker
  class MovementRow extends PotLine {
    public DepotRef from;
    public DepotRef to;
    public GsQuantity quantity;

    protected MovementRow(DataGridBase data) {
      super(data);
    }

    protected String validateDepots() {
      if (from.getDepot(potData.session) == null) return "デポ番号が異常です";
      if (to.getDepot(potData.session) == null) return "デポ番号が異常です";
      return null;
    }
    @Override
    public boolean isValid() {
      // A row counts as valid only when the base checks pass and both depot references are valid.
      if (super.isValid() && from.isValid() && to.isValid()) return true;
      return false;
    }

    public void setFrom(String value) {
      from = parseDepot(value);
    }

    public void setTo(String value) {
      to = parseDepot(value);
    }

    public void setQuantity(String value) {
      try {
        // Surrounding spaces are dropped, so " 12" gives 12; a value that does not parse, or null,
        // leaves quantity as it was.
        quantity = new GsQuantity(Integer.parseInt(value.trim()));
      } catch (Exception e) {}
    }

    /**
     * Returns true only when the goods are known, the destination depot resolves and has
     * dpt_display set, and the goods have a SetParent record with spr_breakup_on_store set. Each
     * failed check returns false at once and logs the reason at trace level.
     */
    private boolean isAutoBreakup(Session session) {
      if (log.isTraceEnabled()) log.trace( "isAutoBreakup");

      if (goods == null) {
        if (log.isTraceEnabled()) log.trace(" no goods");
        return false;
      }

      Depot dstDepot = to.getDepot(session);
      if (dstDepot == null) {
        if (log.isTraceEnabled()) log.trace(" no depot");
        return false;
      }
      if (dstDepot.dpt_display==false) {
        if (log.isTraceEnabled()) log.trace(" no display");
        return false;
      }

      SetParent.SetParentStore parentStore = session.getStore(SetParent.class);

      SetParent setParent = parentStore.findByGoodsId(goods.f_id);
      if (setParent == null) {
        if (log.isTraceEnabled()) log.trace(" no setParent");
        return false;
      }
      if (setParent.spr_breakup_on_store==false) {
        if (log.isTraceEnabled()) log.trace(" no breakup on store" );
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      return from+","+to+","+janCode+","+quantity+","+date+","+time;
    }
  }
}
