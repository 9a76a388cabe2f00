/*
 * Shows the receivables screen, a grid of customer trades with outstanding receivable amounts. The
 * trades are filtered by a recovery method chosen at the top and ordered by a row of sort radios,
 * with a total label and a print action underneath. ReceivableList holds the rows and the current
 * filter and sort. Both the filter handler and the sort handler end in reset(), which reloads the
 * model and then resizes the grid and refreshes the total. Grid cells read their row from
 * model.getSlot(row) when asked, and print() walks the same slots to build a spreadsheet table for
 * the report dialog.
 */
package com.cm55.gs.swt.customer.receipt;

import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WaitCursor;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.bl.billing.ReceivableList;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.customer.CustomerInfoGroup;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel;
import com.cm55.gs.swt.depot.selection.DepotSelectedEvent;
import com.cm55.gs.swt.sales.MethodSelector;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

/**
 * 売掛状況画面。
 */
public class AllReceivable extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(AllReceivable.class);

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/sales/AllReceivable.html");
  }
  
  /**
   * 回収方法選択パネル
   */
  private MethodSelector methodSelector;

  /**
   * モデル
   */
  private ReceivableList model;

  private CustomerInfoGroup customerSelector;
  
  /**
   * Bound by the name "tradeGrid" in the constructor's Bind; its columns and listeners are only
   * set in initialize().
   */
  @FieldMarker
  public GridControl2 tradeGrid;

  /**
   * Filled from ReceivableList.SortOrder.descriptions, and its selection index is used directly as
   * a SortOrder ordinal, so those descriptions must be in the enum's declaration order.
   */
  @FieldMarker
  public RowPanel sortRadios;

  /**
   * 合計
   */
  @FieldMarker
  public Label2 totalLabel;

  /**
   * The handler strings "showTrade", "print" and "sortChange" are the names of the annotated
   * methods below, and "sortRadios", "totalLabel" and "tradeGrid" are the names of the marked
   * fields; keep both sides in step when renaming.
   */
  public AllReceivable() {

    this.addComponent(methodSelector = new MethodSelector(true, "回収方法選択"));
    addComponent(customerSelector = new CustomerInfoGroup());
    // アクションパネル
    Item2 lastItem = new BorderAttachments.HorizontalAttachments(
      new ItemGroup(customerSelector.getItem(), new UDButton(null, "取引詳細", "showTrade")),
      new BorderAttachments.HorizontalAttachments(
        new RadioItem("sortRadios", ReceivableList.SortOrder.descriptions, "sortChange"),
        new NamedLabel("totalLabel", ""),
        null
      ),
      new ItemGroup(new UDButton(null, "印刷", "print")));
    
    // Stacks the method selector on top, the grid in the middle and the action row with customer
    // info, sort radios, total and print at the bottom.
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
      methodSelector.getItem(),
      new TextItem(null, "", new Bind("tradeGrid", GridControl2.class)),
      new TextItem(null, "", lastItem)
      ));
  }

  @Override
  protected void initialize() {

    // Builds the model from the panel's session; the selector is then preset to the model's
    // current recovery method so both start in agreement.
    model = new ReceivableList(session);

    methodSelector.setMethod(model.getRecoveryMethod());
    // Choosing another method calls methodSelection, which changes the model's filter and reloads.
    methodSelector.addListener(DepotSelectedEvent.class, this, "methodSelection");

    // 取引リスト

    tradeGrid.setMultiSelect(true);
    // 列定義
    tradeGrid.setColumns(new GridControl.Column[] {

      new NumberColumn("コード", "1234567890") {
        @Override
        protected Number getNumber(int row) {
          // Cells look up the slot by row index on every call, so they follow the model after each
          // reload or re-sort.
          return model.getSlot(row).trade.getCustomer().cst_code;
        }
      },

      new Column("顧客名", null) {
        @Override
        protected String getCellText(int row) {
          return model.getSlot(row).trade.getCustomer().getName();
        }
      },

      new Column("取引日付・時刻", "1111/11/11 11:11:11*") {
        @Override
        protected String getCellText(int row) {
          Trace trace = model.getSlot(row).trade.getTrace();
          // Date and time are joined with one space; print() builds the same text for the
          // spreadsheet.
          return trace.trc_date.toString() + " " + trace.trc_time.toString();
        }
      },

      new RightAlignedColumn("取引額", "123456789012345") {
        @Override
        protected String getCellText(int row) {
          return model.getSlot(row).trade.ctd_sales_price.toString();
        }
      },

      new RightAlignedColumn("売掛分", "123456789012345") {
        @Override
        protected String getCellText(int row) {
          return model.getSlot(row).trade.getReceivableMoney().toString();
        }

        @Override
        protected Color getForeground(int row) {
          // Overdue slots show the receivable amount in red, as the due date column below does
          // too.
          if (model.getSlot(row).isOverdue())
            return ColorDefs.RED;
          return null;
        }
      },

      new Column("回収予定日", "1111/11/11*") {
        @Override
        protected String getCellText(int row) {
          EDate receivableDate = model.getSlot(row).trade.ctd_recovery_date;
          // A trade without a recovery date gives an empty cell, matching the blank cell print()
          // writes.
          if (receivableDate == null)
            return "";
          return receivableDate.toString();
        }

        @Override
        protected Color getForeground(int row) {
          if (model.getSlot(row).isOverdue())
            return ColorDefs.RED;
          return null;
        }
      },

      new Column("回収方法", "＊＊＊＊＊＊＊＊＊＊") {
        @Override
        protected String getCellText(int row) {
          RecoveryMethod recoveryMethod =
              model.getSlot(row).trade.getRecoveryMethod();
          // A trade with no recovery method shows (未指定); print() uses the same fallback, so change
          // both together.
          if (recoveryMethod == null) return "(未指定)";
          return recoveryMethod.rmd_name;
        }
      },

      new Column("備考", null) {
        @Override
        protected String getCellText(int row) {
          String remarks = model.getSlot(row).trade.ctd_credit_remarks;
          if (remarks == null) return "";
          return remarks;
        }
      }

    });
    
    // Restores the radio selection from the model's sort order, using its ordinal as the radio
    // index.
    sortRadios.select(model.getSortOrder().ordinal());
    // Row selection calls tradeSelection, which passes the selected trade's customer to the
    // customer store.
    tradeGrid.addListener(GridEvents.GridSelectionEvent.class, this, "tradeSelection");
    tradeGrid.setRowCount(model.size());

    // First load of the data with the preset method and sort.
    reset();
  }

  /**
   * Reloads the model with its current method and sort, then refreshes the total label and the
   * grid from it.
   */
  private void reset() {
    WaitCursor cursor = new WaitCursor(getShell());
    try {
    model.load();
    } finally {
      // Disposed in finally so the wait cursor goes away even if load() throws; in that case the
      // label and grid are not updated.
      cursor.dispose();
    }
    totalLabel.setAlignment(SWT.RIGHT);
    totalLabel.setText(model.summaryText());

    tradeGrid.setRowCount(model.size());
    // Clears the selection so a row index chosen before the reload does not point at a different
    // trade afterwards.
    tradeGrid.setSelection(-1, -1);
  }

  /**
   * 回収方法選択時の処理。
   */
  @MethodAnnotation
  public void methodSelection(DepotSelectedEvent e) {
    if (logger.isTraceEnabled())
      logger.trace("methodSelection " + e);
    // The event's selected object is cast to RecoveryMethod and set as the model's filter before
    // reset() reloads.
    model.setRecoveryMethod((RecoveryMethod) e.selected);
    reset();
  }

  /**
   * 並び替え変更。
   */
  @MethodAnnotation
  public void sortChange(SelectionEvent e) {
    int index = sortRadios.getSelectionIndex();
    // Radio index 0 maps to the first SortOrder constant, index 1 to the second, and so on.
    model.setSortOrder(ReceivableList.SortOrder.values()[index]);
    reset();
  }
  
  /**
   * リスト選択時は、その取引の顧客にNaviを行う
   */
  @MethodAnnotation
  public void tradeSelection(GridEvents.GridSelectionEvent e) {
    
    // A negative row means no row is selected, so nothing is passed on.
    if (e.row < 0) return;
    CustomerTrade custTrade = model.getSlot(e.row).trade;
    Customer.CustomerStore customerStore = session.getStore(Customer.class);
    // Passes null as the first argument and the trade's customer as the changed record to the
    // customer store.
    customerStore.fireChangedRecord(null, custTrade.getCustomer());
    
  }
  
  @MethodAnnotation
  public void showTrade(SelectionEvent e) {
    
    int row = tradeGrid.getSelectedRow();
    // With no selected row the 取引詳細 button does nothing.
    if (row < 0) return;
    
    TradeDetailPanel.TradeDetailDialog dlg = new TradeDetailPanel.TradeDetailDialog(getShell());
    // Opens the detail dialog for the selected trade by its id.
    dlg.showTrade(session, model.getSlot(row).trade.f_id);
    
  }
  
  /**
   * 印刷。
   */
  @MethodAnnotation
  public void print(SelectionEvent e) {
    ExcelTable excelTable = new ExcelTable();
    excelTable.setTitle("売掛リスト");
    excelTable.addCaption(model.summaryText(), 3, ExcelColumn.RIGHT);
    // Nine columns are defined here, and each row below adds exactly nine cells in this order, so
    // a new column needs a cell at the same position.
    excelTable.defineColumns(new ExcelColumn[] {
      new ExcelColumn("コード", 5, ExcelColumn.RIGHT),
      new ExcelColumn("顧客名", -50, ExcelColumn.LEFT),
      new ExcelColumn("取引日時", 10, ExcelColumn.LEFT),
      new ExcelColumn("取引額", 5, ExcelColumn.RIGHT),
      new ExcelColumn("売掛分", 5, ExcelColumn.RIGHT),
      new ExcelColumn("回収予定日", 6, ExcelColumn.LEFT),
      new ExcelColumn("回収方法", 5, ExcelColumn.LEFT),
      new ExcelColumn("備考", -50, ExcelColumn.LEFT),
      new ExcelColumn("超", 2, ExcelColumn.CENTER),
    });
    
    for (int i = 0; i < model.size(); i++) {
      ExcelRow r = excelTable.addRow();
      CustomerTrade trade = model.getSlot(i).trade;
      // The numeric code is turned into text by concatenating it with an empty string.
      r.addCell().setValue(trade.getCustomer().cst_code + "");
      r.addCell().setValue(trade.getCustomer().getName());
      Trace trace = trade.getTrace();
      r.addCell().setValue(trace.trc_date.toString() + " " + trace.trc_time.toString());
      r.addCell().setValue(trade.ctd_sales_price.toString());
      r.addCell().setValue(trade.getReceivableMoney().toString());
      if (trade.ctd_recovery_date == null) {
        r.addCell().setValue("");
      } else {
        r.addCell().setValue(trade.ctd_recovery_date.toString());
      }
      
      RecoveryMethod recoveryMethod = trade.getRecoveryMethod();
      r.addCell().setValue(recoveryMethod == null ? "(未指定)" : recoveryMethod.rmd_name);
      String remarks = trade.ctd_credit_remarks;
      if (remarks == null) remarks = "";
      r.addCell().setValue(remarks);
      // The last column marks overdue trades with ＊, in place of the grid's red colouring.
      if (model.getSlot(i).isOverdue()) {
        r.addCell().setValue("＊");
      } else {
        r.addCell().setValue("");
      }
    }
    // Hands the single table to the report dialog under the same title as the sheet.
    ReportDialog.show(getShell(), "売掛リスト", new ExcelTable[] {excelTable});
  }
  

  /**
   * Tab factory that puts a fresh AllReceivable, titled 売掛状況, into the given parent control.
   */
  public static class StatusTab extends BasePanel.PanelFactory<AllReceivable> {
    public StatusTab(Control parentControl) {
      super(parentControl, "売掛状況", new AllReceivable());
    }
  }

}
