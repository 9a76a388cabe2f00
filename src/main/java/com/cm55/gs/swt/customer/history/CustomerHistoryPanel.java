/*
 * Shows the goods lines of one chosen customer's trades in a grid. A check can limit the list to
 * undelivered items, and three buttons open the trade, the supplier orders or the delivery records
 * behind the selected line. The constructor only describes the layout. init creates tradeModel and
 * the columns, and must run before refreshView, which hands the current record to the model and
 * rebuilds the grid. Every column and handler reads rows from tradeModel by index, so the grid's
 * row count is reset each time the model's customer or filter changes. HistoryTab wraps the panel
 * in a customer chooser tab.
 */
package com.cm55.gs.swt.customer.history;

import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.gs.bl.sales.CustomerTradeGoodsList;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.DeliveryGoods;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.swt.SizedDialog.ValueConsumer;
import com.cm55.gs.swt.customer.CustomerChooser;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel.TradeDetailDialog;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.supplier.orderedit.OrderInfoPanel.OrderDialog;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class CustomerHistoryPanel extends RecordPanel<Customer> {

  private static final Log log = LogFactory.getLog(CustomerHistoryPanel.class);

  @FieldMarker
  public Button undeliveredOnlyCheck;
  
  @FieldMarker
  public GridControl2 historyGrid;
  
  @FieldMarker
  public Button showCustTradeButton;
  
  @FieldMarker
  public Button showSuppOrderButton;
  
  @FieldMarker
  public Button showDeliveryingButton;

  /**
   * Source of every grid row; its filter and customer decide which goods lines exist and in what
   * order.
   */
  private CustomerTradeGoodsList tradeModel;
  
  public CustomerHistoryPanel() {
    super(Customer.class, false);

    // The check's id matches the undeliveredOnlyCheck field, and its last argument matches the
    // undeliveredOnly handler below, so a rename must change both.
    Item2 li = 
      new HorizontalAttachments(
        new CommandButton("undeliveredOnlyCheck", "未引渡しのみ", "undeliveredOnly"),
        null,
        null);

    Item2 bi = new ItemGroup(
      new Item2[] {
        new UDButton("showCustTradeButton", "顧客取引表示", "showCustTrade"),
        new UDButton("showSuppOrderButton", "仕入先発注表示", "showSuppOrder"),
        new UDButton("showDeliveryingButton", "配送中表示", "showDeliverying")
      }
    );
    
    // Stacks the check row, the grid and the right-aligned button row vertically.
    Item2 pi = new TextItem(null, "",
      new VerticalAttachments(
        li,
        new Bind("historyGrid", GridControl2.class),
        new RightAligned(bi)
      )
    );
    
    panelItem = new ControllerItem(this, pi);
  }

  @Override
  protected void init() {
    // Needs db, so it is built here rather than in the constructor.
    tradeModel = new CustomerTradeGoodsList(db);
    
    historyGrid.setMultiSelect(true);
    historyGrid.addListener(GridSelectionEvent.class, this, "historySelection");
    // Each column computes its cell text on demand from tradeModel.get(row), so no row data is
    // copied into the grid.
    historyGrid.setColumns(new Column[] {
    
      new Column("取引日時", "1111/11/11 11:11:11**") {
        @Override
        protected String getCellText(int row) {
          Trace tr = tradeModel.get(row).getTrace();
          return tr.trc_date.toString() + " " + tr.trc_time.toString();
        }
      },
      
      new NumberColumn("取引No.", "123456789") {
        @Override
        protected Number getNumber(int row) {
          return tradeModel.get(row).getCustTrade().ctd_serial;
        }
      },
      
      new NumberColumn("ｺｰﾄﾞ", "12345678") {
        @Override
        protected Number getNumber(int row) {
          return tradeModel.get(row).getGoods().gds_code;
        }
      },
      
      new Column("商品", null) {
        @Override
        protected String getCellText(int row) {
          return tradeModel.get(row).getCustTradeGoodsRow().getGoodsDisplayName();
        }
      },
      
      new RightAlignedColumn("数量", "123456789") {
        @Override
        protected String getCellText(int row) {
          return tradeModel.get(row).getCustTradeGoodsRow().ctg_quantity.toString();
        }
      },
      
      new Column("販売状態", "販売状態*") {
        @Override
        protected String getCellText(int row) {
          return tradeModel.get(row).getCustTradeGoodsRow().getMethod().desc;
        }
      },
      
      new Column("現在状態", null) {
        @Override
        protected String getCellText(int row) {
          return tradeModel.get(row).getGoodsState().getStatusText();
        }
      }
    
    });
    
    // All three buttons start disabled; historySelection enables them once a row is chosen.
    showCustTradeButton.setEnabled(false);
    showSuppOrderButton.setEnabled(false);
    showDeliveryingButton.setEnabled(false);
  }

  @Override
  protected void refreshView() {
    tradeModel.setCustomer(record);
    // The check is set from the model's current filter, so the view follows the model and not the
    // other way round.
    undeliveredOnlyCheck.setSelection(tradeModel.isOnlyWithState());
    reset();
  }
  
  /** 「未引渡しのみ」 */
  @MethodAnnotation
  public void undeliveredOnly(SelectionEvent e) {
    // Copies the check state into the model's filter before reset, because reset sizes the grid
    // from the filtered list.
    tradeModel.setOnlyWithState(undeliveredOnlyCheck.getSelection());
    reset();
  }

  /**
   * Resizes the grid to the model, clears any selection and scrolls to the last row; with 12 rows
   * it shows row 11, and an empty list skips the scroll.
   */
  protected void reset() {
    int rowCount = tradeModel.size();
    historyGrid.setRowCount(rowCount);
    // The old selection index may point into a list that has just changed, so it is dropped.
    historyGrid.setSelection(-1, -1);
    if (rowCount > 0) {
      historyGrid.showRow(rowCount - 1);
    }
  }
  
  @MethodAnnotation
  public void historySelection(GridSelectionEvent e) {
    // Only the single selected row counts here, although the grid allows multi-select.
    int row = historyGrid.getSelectedRow();
    showCustTradeButton.setEnabled(row >= 0);
    // Enabled only when that line has at least one supplier; the delivery button follows the same
    // rule for deliveries.
    showSuppOrderButton.setEnabled(row >= 0 && tradeModel.get(row).getSuppliers().length > 0);
    showDeliveryingButton.setEnabled(row >= 0 && tradeModel.get(row).getDeliveries().length > 0);
  }
  
  @MethodAnnotation
  public void showCustTrade(SelectionEvent e) {
    int row = historyGrid.getSelectedRow();
    // A click with no selection does nothing.
    if (row < 0) return;
    new TradeDetailDialog(
      getShell()
      ).showTrade(
        db, 
        tradeModel.get(row).getCustTrade().f_id
        );

  }
  
  @MethodAnnotation
  public void showSuppOrder(SelectionEvent e) {
    int row = historyGrid.getSelectedRow();
    if (row < 0) return;
    
    // Opens one read-only order dialog for each supplier order entry of the line, one after
    // another.
    SuppOrderGoods[] ords = tradeModel.get(row).getSupplierEntries();
    // The guard skips the logging loop entirely unless trace logging is on.
    if (log.isTraceEnabled()) {
      for (SuppOrderGoods ord: ords) {
        log.trace(" " + ord);
      }
    }
    for (SuppOrderGoods ord: ords) {
      new OrderDialog(getShell())
        .setEditable(false)
        .open(db, ord.getOrderGroup());
    }
    
  }
  
  @MethodAnnotation
  public void showDeliverying(SelectionEvent e) {
    int row = historyGrid.getSelectedRow();
    if (row < 0) return;
    // Builds one text line per delivery of the selected goods line: trace date, time and staff
    // name, all shown together in a single alert.
    StringBuilder buf = new StringBuilder();
    for (DeliveryGoods g: tradeModel.get(row).getDeliveries()) {
      Delivery d = g.getDelivery();
      Trace tr = d.getTrace();
      buf.append(
        tr.trc_date + " " +tr.trc_time +" 担当者：" +  tr.getStaff().getName() +"\n"
        );
    }
    SwtUtils.showAlert(getShell(), buf.toString());
  }

  
  public static class HistoryTab extends CustomerChooser implements ValueConsumer {

    public HistoryTab(Control parent) {
      super(parent, "販売履歴", new CustomerHistoryPanel());
    }

    @Override
    protected String describeRecord(Customer entity) {
      // The chooser describes a customer by code and name joined with a full-width colon.
      return entity.cst_code + "：" + entity.getName();
    }
  }

}
