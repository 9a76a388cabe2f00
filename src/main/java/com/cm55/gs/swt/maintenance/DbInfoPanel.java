/*
 * A maintenance panel that runs a SanityChecker over the database and shows its per-table results
 * in a grid. The constructor declares the layout: the grid bound by name to the summaryGrid field,
 * and a button whose action name points at check. build creates the checker from the panel's
 * session and defines columns that each look up a checker slot by row index. Pressing the button
 * runs the checker inside a progress dialog and then redraws the grid so the columns re-read the
 * updated counts.
 */
package com.cm55.gs.swt.maintenance;

import com.cm55.gs.db.sanity.SanityChecker;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Task;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * データベース情報
 */
public class DbInfoPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(DbInfoPanel.class);

  @FieldMarker
  public GridControl2 summaryGrid;
  
  /**
   * Created in build and shared by every column renderer and by check; a row index passed to
   * getSlot must lie between 0 and slots.size() - 1.
   */
  private SanityChecker slots;

  public DbInfoPanel() {
    super();
    // The strings "summaryGrid" and "check" match the public field and the public method of the
    // same names.
    panelItem = new ControllerItem(this,
      new BorderAttachments.Vertical(null,
        new Bind("summaryGrid", GridControl2.class),
        new BorderAttachments.Horizontal(null, null,
          new UDButton(null, "チェック", "check"))));
  }

  @Override
  protected void build() {
    slots = new SanityChecker(session);
    summaryGrid.setMultiSelect(true);
    summaryGrid.setColumns( new Column[] {
        new TextColumn("ID", "12345") {
          @Override
          protected String getCellText(int row) {
            // Marks only the tables whose slot reports an ID, and leaves the cell blank for the
            // others.
            return slots.getSlot(row).hasId() ? "ID" : "";
          }
        },
        new Column("テーブル名", null) {
          @Override
          protected String getCellText(int row) {
            return slots.getSlot(row).mapping.getTableName();
          }
        },
        new NumberColumn("総ﾚｺｰﾄﾞ", "12345678") {
          @Override
          protected Number getNumber(int row) {
            return slots.getSlot(row).recordCount;
          }
        },
        new RightAlignedColumn("紛失", "12345678") {
          @Override
          protected String getCellText(int row) {
            SanityChecker.TableSlot slot = slots.getSlot(row);
            // A table without an ID shows "---" instead of a count, and a zero count shows blank
            // so that only nonzero values stand out; for example, lostCount 3 shows "3" and 0
            // shows "".
            if (!slot.hasId()) return "---";
            return slot.lostCount != 0 ?  ""+slot.lostCount : "";
          }
        },
        new RightAlignedColumn("未参照", "12345678") {
          @Override
          protected String getCellText(int row) {
            SanityChecker.TableSlot slot = slots.getSlot(row);
            if (!slot.hasId()) return "---";
            return slot.unreferencedCount != 0 ? ""+slot.unreferencedCount : "";
          }
        },
        
    });
    // The row count is set once from the checker's slot list, and check does not reset it.
    summaryGrid.setRowCount(slots.size());
                                  
  }
  
  @MethodAnnotation
  public void check(SelectionEvent e) {
    new ProgressDialog(getShell(), "チェック中").run(new Task<Object>() {
      public Object execute(ProgressTracker info) {
        // Fills the counts held in the shared slots, reporting progress through the dialog's
        // tracker.
        slots.check(info);
        return null;
      }
    });
    // Repaints so the columns fetch the counts that check has just written into the slots.
    summaryGrid.redraw();
  }

  public static class Item extends PanelFactory<DbInfoPanel> {
    public Item(Control control) {
      super(control, "DBサニティ", new DbInfoPanel());
    }
  }
}
