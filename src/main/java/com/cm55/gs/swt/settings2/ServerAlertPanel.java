/*
 * Shows server warnings. A grid in the top half lists every ServerWarning record with its
 * severity, timestamp and message, and a console in the bottom half collects log events. onUpdate
 * appends each event's text to the console and then calls reset, which rolls back the session and
 * reloads the records. showDetail pops up the detail text of the selected row. The records array
 * is shared by the column renderers and showDetail, and reset replaces it.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.ui.SwtUtils;

import com.cm55.ui.RowControl;

import com.cm55.gs.db.server.ServerWarning;
import com.cm55.gs.service.LogEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.ui.RightAligned;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class ServerAlertPanel extends BasePanel {
  private static final Logger log = LogFactory2.getLogger(ServerAlertPanel.class);

  @FieldMarker public GridControl2 grid;
  @FieldMarker public RowControl console;

  public ServerAlertPanel() {


    var listItem = new TextItem(null, "サーバ警告リスト", new BorderAttachments.VerticalAttachments(
      null,
      new Bind("grid", GridControl2.class),
      new RightAligned(new UDButton(null, "詳細", "showDetail"))
    ));


    var eventItem = new TextItem(null, "サーバ警告イベント", new Bind("console", RowControl.class));

    // Both areas get weight 50, so the height is split evenly.
    panelItem = new ControllerItem(this, new WeightedRowGroup(new Item2[] { listItem, eventItem }, new int[] { 50, 50 }));
  }

  @Override
  protected void initControls() {

    // グリッドを初期化
    Column columns[] = new Column[] {

    new TextColumn("重要度", "重要度　") {
      @Override
      protected String getCellText(int row) {
        // The severity column shows the description of the record's level.
        return records[row].getLevel().desc;
      }
    },

    new Column("日時", "1111/11/11 11:11:11 ") {
      @Override
      protected String getCellText(int row) {
        ServerWarning rec = records[row];
        return rec.svw_timestamp.toString();
      }
    },

    new Column("メッセージ", null) {
      @Override
      protected String getCellText(int row) {
        ServerWarning rec = records[row];
        return rec.svw_message;
      }
    }
    };
    // Columns read records by row index, so reset must load records before any rows are drawn.
    grid.setColumns(columns);
    grid.setMultiSelect(true);
    reset();
  }

  /**
   * Snapshot of all warnings, indexed by grid row; reset replaces it as a whole.
   */
  private ServerWarning records[];


  public void onUpdate(LogEvent event) {
    if (log.isTraceEnabled())
      log.trace("update.." + event);
    console.appendLine(event.toString());
    reset();
  }

  protected void reset() {
    if (log.isTraceEnabled())
      log.trace("reset");
    // Discards the session's pending state before reading, so the reload does not build on the
    // previous transaction.
    session.rollback();
    ServerWarning.ServerWarningFactory store = (ServerWarning.ServerWarningFactory) session.getFactory(ServerWarning.class);
    records = store.getAllRecords(null);
    // The row count follows the new array, the view scrolls to the first row, and the selection is
    // cleared because old row indexes may no longer match.
    grid.setRowCount(records.length);
    grid.showRowAtTop(0);
    grid.setSelection(-1, -1);
  }

  @MethodAnnotation
  public void showDetail(SelectionEvent ee) {
    int row = grid.getSelectedRow();
    // A negative row means nothing is selected, so no popup is shown.
    if (row < 0)
      return;
    SwtUtils.showAlert((Control) getShell(), records[row].svw_detail);
  }


}
