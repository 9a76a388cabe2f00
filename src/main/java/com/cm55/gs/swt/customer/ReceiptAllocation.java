/*
 * Shows one customer receipt. The upper half shows the receipt through ReceiptPanel. The lower
 * half is a notebook that shows either a grid of the trades the receipt was allocated to or a
 * notice that the receipt is pending. refreshView passes the record to ReceiptPanel and builds
 * Allocations only for RECONCILED receipts, and the grid columns read those rows through
 * allocations.rowAt. Selecting a row enables the detail button, which opens that row's trade in
 * TradeDetailPanel.
 */
package com.cm55.gs.swt.customer;

import com.cm55.ui.Notebook;
import com.cm55.gs.bl.billing.Allocations;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.ListGroup;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class ReceiptAllocation extends RecordPanel<CustomerReceiving> {

  /**
   * Dialog form titled "消込内容", which PaymentHistory opens for a selected receipt.
   */
  public static class AllocationTab extends RecordViewDialog<CustomerReceiving> {
    public AllocationTab(Control parent) {
      super(parent, "消込内容", new ReceiptAllocation());
    }
  }

  protected ReceiptPanel customerInfoSection;
  /**
   * Set only in refreshView for reconciled receipts; for other receipts it keeps its earlier
   * value, or null if none was built.
   */
  protected Allocations allocations;

  public ReceiptAllocation() {
    super(CustomerReceiving.class, false);
    addChild(customerInfoSection = new ReceiptPanel());
    
    // Page 0 holds the grid and detail button and page 1 holds the pending notice; refreshView
    // selects pages by these indexes.
    ListGroup noteItem = new ListGroup("note", new Item2[] {
        new BorderAttachments.VerticalAttachments(
            null,
            new Bind("allocGrid", GridControl2.class),
            new AlignedItem.RightAligned(new UDButton("detailButton", "詳細表示", "showDetail"))),
        new AlignedItem.CenterAligned(new LabelItem(null, "入金は保留中です"))
    }) ;
     
    // Weights of 50 and 50 split the panel evenly between receipt info and allocated trades.
    panelItem = new ControllerItem(this,
        new WeightedRowGroup(
            new Item2[] {
                new TextItem(null, "入金情報", customerInfoSection.getPanelItem()),
                new TextItem(null, "消込対象取引", noteItem)
            },
            new int[] {50, 50}
        )
    );
  }


  @Override
  protected void onLoad() {

    // Multi-select is allowed, but showDetail uses only getSelectedRow.
    allocGrid.setMultiSelect(true);
    
    allocGrid.setColumns(new Column[] {
      // 消込金額
      new RightAlignedColumn("消込金額", "1234567890") {
        @Override
        public String getCellText(int row) {
          // The amount of this receipt allocated to the row's trade.
          return allocations.rowAt(row).getPayAllocation().cpa_amount.toString();
        }
      },
      // 取引日時
      new Column("取引日時", "1111/11/11 11:11:11*") {
        @Override
        public String getCellText(int row) {
          Trace trace = allocations.rowAt(row).getTrade().getTrace();
          return trace.trc_date + " " + trace.trc_time;
        }
      },
      // 取引No.
      new NumberColumn("No.", "1234567890") {

        @Override
        protected Number getNumber(int row) {
          return allocations.rowAt(row).getTrade().ctd_serial;
        }
      },
      // 取引顧客
      new Column("取引顧客", null) {
        @Override
        public String getCellText(int row) {
          Customer customer = allocations.rowAt(row).getTrade().getCustomer();
          // A trade without a customer shows a blank cell.
          if (customer == null) return "";
          return customer.getName();
        }
      },
      // 取引総額
      new RightAlignedColumn("取引総額", "1234567890") {
        @Override
        public String getCellText(int row) {
          // The trade's total sales price, not the allocated part.
          return allocations.rowAt(row).getTrade().ctd_sales_price.toString();
        }
      }
      });
    
    // Selection changes call gridSelection by name.
    allocGrid.addChildListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    // Disabled until a row is selected.
    detailButton.setEnabled(false);
  }

  @Override
  protected void refreshView() {
    customerInfoSection.setRecord(record);
    // Only reconciled receipts get an Allocations and the grid page; every other state shows the
    // pending notice.
    if (record.getReceivingState()==CustomerReceiving.ReceivingState.RECONCILED) {
      allocations = new Allocations(record);    
      allocGrid.setRowCount(allocations.getRowCount());
      note.select(0);
    } else {
      note.select(1);
    }
  }

  @FieldMarker
  public GridControl2 allocGrid;
  
  // 取引詳細表示ボタン
  @FieldMarker
  public Button detailButton;
  
  @FieldMarker
  public Notebook note;
  
  @MethodAnnotation
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // A row index below zero means no selection, which disables the button.
    detailButton.setEnabled(e.row >= 0);
  }

  // 詳細表示ボタン
  @MethodAnnotation
  public void showDetail(SelectionEvent e) {
    int row = allocGrid.getSelectedRow();
    if (row < 0) return;
    
    // Opens the full trade by its id.
    Long tradeId = allocations.rowAt(row).getTrade().f_id;
    new TradeDetailPanel.TradeDetailDialog(getShell()).showTrade(context, tradeId);
  }


}
