/*
 * Lists one customer's trades with their sales amount and outstanding receivable, optionally only
 * those with a balance left. It shows the total outstanding and opens the trade detail for the
 * selected row. UnreceivedList holds the customer and the filter and serves entries by row index.
 * refreshView and the toggle both go through reset, which resizes the grid, moves the selection to
 * the last row and rewrites the total. init must run before refreshView because it creates the
 * model.
 */
package com.cm55.gs.swt.customer.history;

import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.gs.bl.billing.UnreceivedList;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.swt.SizedDialog.ValueConsumer;
import com.cm55.gs.swt.customer.CustomerChooser;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel.TradeDetailDialog;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class UnreceivedPanel extends RecordPanel<Customer> {

  private static final Log log = LogFactory.getLog(UnreceivedPanel.class);
  
  @FieldMarker
  public GridControl2 historyGrid;
  
  @FieldMarker
  public Button unreceivedOnlyButton;
  
  @FieldMarker
  public Label2 totalLabel;
  
  @FieldMarker
  public Button showButton;
  
  /**
   * Source of every row and of the total; replaced only in init.
   */
  protected UnreceivedList unreceivedModel;
  
  public UnreceivedPanel() {
    super(Customer.class, false);
    
    Item2 pi = 
      new VerticalAttachments(
        null,
        new Bind("historyGrid", GridControl2.class),
        new HorizontalAttachments(
          new CommandButton("unreceivedOnlyButton", "売掛残有りのみ", "unreceivedOnlyChanged"),
          new NamedLabel("totalLabel", ""),
          new UDButton("showButton", "詳細表示", "showDetail")
        )
      );
    panelItem = new ControllerItem(this, pi);
  }

  @Override
  protected void init() {
    // Needs db, so it is built in init and not in the constructor.
    unreceivedModel = new UnreceivedList(db);
    
    historyGrid.setMultiSelect(true);
    
    // Every column reads the trade of its row through unreceivedModel.get(row).getTrade(), so the
    // grid's row count must match the model's size.
    historyGrid.setColumns(new Column[] {
      
      new Column("取引日時", "1111/11/11 11:11:11 ") {
        @Override
        protected String getCellText(int row) {
          
          Trace tr = unreceivedModel.get(row).getTrade().getTrace();
          return tr.trc_date + " " + tr.trc_time;
        }
      },
      
      new Column("端末", null) {
        @Override
        protected String getCellText(int row) {
          return unreceivedModel.get(row).getTrade().getTrace().getTerminal().trm_name;
        }
      },
      
      new Column("スタッフ", null) {
        @Override
        protected String getCellText(int row) {
          return unreceivedModel.get(row).getTrade().getTrace().getStaff().getName();
        }
      },
      
      new NumberColumn("No.", "1234567890") {
        @Override
        protected Number getNumber(int row) {
          return unreceivedModel.get(row).getTrade().ctd_serial;
        }
      },
      
      new RightAlignedColumn("販売金額", "1234567890") {
        @Override
        protected String getCellText(int row) {
          return unreceivedModel.get(row).getTrade().ctd_sales_price.toString();
        }
      },

      new RightAlignedColumn("売掛残", "1234567890") {
        @Override
        protected String getCellText(int row) {
          // The outstanding balance uses the money value's format() rather than toString(), unlike
          // the sales amount column.
          return unreceivedModel.get(row).getTrade().getReceivableMoney().format();
        }
      },

    });
    
    historyGrid.addListener(GridSelectionEvent.class, this, "historySelection");
    showButton.setEnabled(false);
    // The toggle starts from the model's own filter setting.
    unreceivedOnlyButton.setSelection(unreceivedModel.isUnreceivedOnly());
  }

  @Override
  protected void refreshView() {
    unreceivedModel.setCustomer(record);
    // Right alignment is applied again on each refresh, before the total text is set.
    totalLabel.setAlignment(SWT.RIGHT);
    reset();
  }
  
  @MethodAnnotation
  public void unreceivedOnlyChanged(SelectionEvent e) {
    // The filter changes the entries and the total, so reset must follow.
    unreceivedModel.setUnreceivedOnly(unreceivedOnlyButton.getSelection());
    reset();
  }
  
  protected void reset() {
    historyGrid.setRowCount(unreceivedModel.size());
    // Selects the last entry; with 8 entries row 7 is selected in column 0.
    historyGrid.setSelection(unreceivedModel.size()-1, 0);
    GsMoney total = unreceivedModel.getTotal();
    // A zero total leaves the label blank instead of showing a zero amount.
    if (total.isZero()) {
      totalLabel.setText("");
    }
    else  {
      totalLabel.setText("売掛残合計：" + total.toString());
    }
  }
  
  @MethodAnnotation
  public void historySelection(GridSelectionEvent e) {
    // The detail button follows the row carried in the selection event.
    showButton.setEnabled(e.row >= 0); 
  }
  
  @MethodAnnotation
  public void showDetail(SelectionEvent e) {
    int row = historyGrid.getSelectedRow();
    // A click with no selected row does nothing.
    if (row < 0) return;
    new TradeDetailDialog(
      getShell()
      ).showTrade(
        db, 
        unreceivedModel.get(row).getTrade().f_id
        );
  }

  public static class UnreceivedTab extends CustomerChooser implements ValueConsumer {

    public UnreceivedTab(Control parent) {
      // The tab is titled with its own label and reuses a new UnreceivedPanel for the chosen
      // customer.
      super(parent, "売掛履歴", new UnreceivedPanel());
    }

    @Override
    protected String describeRecord(Customer entity) {
      return entity.getName();
    }
  }

}
