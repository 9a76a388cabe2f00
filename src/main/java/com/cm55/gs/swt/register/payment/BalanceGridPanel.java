/*
 * Shows the current terminal's register balances in a two-column grid, with a button that opens a
 * collection dialog. The constructor only declares the layout. initialize creates balanceQuery
 * from the session and builds the grid on it, so reset must not run before initialize, while
 * balanceQuery is still null. After a confirmed collection the session is committed and reset
 * points the query at the current terminal's balance rows again.
 */
package com.cm55.gs.swt.register.payment;

import com.cm55.gs.db.register.query.BalanceQuery;
import com.cm55.gs.orm.grid.Column;
import com.cm55.gs.orm.grid.Column.ReferenceColumn;
import com.cm55.gs.orm.grid.Column.TextColumn;
import com.cm55.gs.orm.grid.Reference;
import com.cm55.gs.orm.grid.RecordGridSource;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.list.TableDataGrid;
import com.cm55.ui.Bind;
import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class BalanceGridPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(BalanceGridPanel.class);
  
  @FieldMarker
  public TableDataGrid balanceGrid; 
  
  protected BalanceQuery balanceQuery;

  @FieldMarker
  public Button collectButton;
  
  public BalanceGridPanel() {
    Item2 balanceItem = new VerticalAttachments(
      null,
      new Bind("balanceGrid", TableDataGrid.class),
      new RightAligned(new UDButton("collectButton", "回収", "collect"))
    );
    // The names given to Bind and UDButton match the marked fields and the collect method below,
    // so renaming one side means renaming the other.
    panelItem = new ControllerItem(this, balanceItem);
  }
  
  @Override
  protected void initialize() {
    balanceQuery = new BalanceQuery(session);
    buildGrid();
  }
  
  protected void reset() {
    // The terminal is read on each call, so the rows follow whichever terminal is current when the
    // tab is entered or a collection finishes.
    balanceQuery.setSql("select f_id from gs_regi_balance where rgb_terminal_id="+Terminal.getCurrent().f_id);
  }

  /**
   * 一覧
   */
  private final void buildGrid() {
    
    // The grid reads its rows through balanceQuery: the first column shows the method name through
    // methodRef, and the second shows the amount through amountRef.
    balanceGrid.setData(
      new RecordGridSource(
      balanceQuery,
      new Column[] {
        new TextColumn("種別", balanceQuery.methodRef, "cpm_name"),
        new ReferenceColumn("金額", (Reference)balanceQuery.amountRef, "rgb_balance")
      }),
      new String[] {"＊＊＊＊＊＊＊＊", "01234567890"});
  }
  
  @MethodAnnotation
  public void collect(SelectionEvent event) {
    RegisterCollect.RegisterCollectDialog amountEntry = new RegisterCollect.RegisterCollectDialog(balanceGrid.getControl());
    // A dialog that returns false leaves the session uncommitted and the grid unrefreshed.
    if (!amountEntry.showModal(session)) return;
    session.commit();
    
    reset();
    
  }
  
}
