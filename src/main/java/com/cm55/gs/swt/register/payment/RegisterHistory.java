/*
 * Panel that lists customer receivable payments (CustomerReceiving) for one date and terminal,
 * with the day's total and a printable report. A ReceivingHistory holds the chosen date and
 * terminal and supplies the rows; date and terminal selector events update it and call reset,
 * which resizes the grid and refreshes the total label. Grid columns pull each cell on demand
 * through getRecord. Selecting a row fires a changed-record notice for that row's customer on the
 * Customer store, and print copies the same rows into an ExcelTable. initialize must run before
 * reset, because it creates dayRecord.
 */
package com.cm55.gs.swt.register.payment;

import com.cm55.gs.swt.depot.selection.DepotSelectedEvent;

import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.register.ReceivingHistory;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.customer.CustomerInfoGroup;
import com.cm55.gs.swt.datenav.DateNavigator;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.settings2.TerminalChooser;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 売掛入金履歴を参照するためのパネル
 */
public class RegisterHistory
extends BasePanel
{
  private final static Logger log = LogFactory2.getLogger(RegisterHistory.class);
  
  /** 当日の履歴情報 */
  private ReceivingHistory dayRecord;
  /** 日付セレクタ */
  private DateNavigator dateSelector;
  /** 端末セレクタ */
  private TerminalChooser terminalSelector;
  /** 履歴グリッド */
  @FieldMarker public GridControl2 historyGrid; 
  /** 合計ラベル */
  @FieldMarker public Label2 totalLabel;
  
  
  /** 顧客情報グループ */
  private com.cm55.gs.swt.customer.CustomerInfoGroup customerPanel;
  
  /** 
   * ヘルプページを得る
   * @return ヘルプページ
   */
  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/register/RecHistory.html");
  }
  
  
  /**
   * Child panels are added first, because the layout below uses their panel items.
   */
  public RegisterHistory() {
    addChild(customerPanel = new CustomerInfoGroup());
      
    addChild(dateSelector = new DateNavigator(false));
    addChild(terminalSelector = new TerminalChooser("端末選択"));
    
    // 検索条件（日付・端末）
    Item2 panels = 
      new ItemGroup(
        new TextItem(null, "日付選択", dateSelector.getPanelItem()),
        terminalSelector.getPanelItem()
    );

    // パネルを配置
    panelItem =
      new ControllerItem(this,
        new BorderAttachments.VerticalAttachments(
          panels,
          new Bind("historyGrid", GridControl2.class),
          new BorderAttachments.HorizontalAttachments(
            new ItemGroup(customerPanel.getPanelItem()),
            new NamedLabel("totalLabel", ""),
            new UDButton(null, "印刷", "print")
          )
      )
    );  
  }
  
  @Override
  protected void initialize() {
    
    // 日付情報初期化
    EDate today = new EDate();
    // The history starts on today and on the current terminal, and the terminal selector is set to
    // match.
    dayRecord = new ReceivingHistory(session);
    dayRecord.setDate(today);
    
    // 端末情報
    dayRecord.setTerminal(Terminal.loadCurrent(session));
    
    // 端末セレクタ
    terminalSelector.setTerminal(dayRecord.getTerminal());
        
    // 合計ラベルは右揃え
    totalLabel.setAlignment(SWT.RIGHT);
    
    // 履歴グリッド
    historyGrid.setMultiSelect(true);
    // Each column reads its row through getRecord, so the grid only needs a row count from reset.
    historyGrid.setColumns(new Column[]{
      new Column("日付", "1111/11/11*") {
        @Override public String getCellText(int row) {
          return getRecord(row).getTrace().trc_date.toString();
        }
      },
      new Column("時刻", "11:11:11*") {
        @Override public String getCellText(int row) {
          return getRecord(row).getTrace().trc_time.toString();
        }
      },
      new Column("端末", "＊＊＊＊＊＊＊＊") {
        @Override public String getCellText(int row) {
          return getRecord(row).getTrace().getTerminal().trm_name;
        }
      },          
      new Column("スタッフ", "＊＊＊＊＊＊＊＊") {
        @Override public String getCellText(int row) {
          return getRecord(row).getTrace().getStaff().getName();
        }
      },          
      new Column("顧客", null) {
        @Override public String getCellText(int row) {
          Customer customer = getRecord(row).getCustomer();
          if (customer == null) return "";
          return customer.getName();
        }
      },
      new Column("金種", "＊＊＊＊＊＊＊") {
        @Override public String getCellText(int row) {
          return getRecord(row).getMethod().cpm_name;
        }
      },          
      new RightAlignedColumn("金額", "1234567890123") {
        @Override protected String getCellText(int row) {
          return getRecord(row).crc_amount.toString();
        }
      },
    });
    
    // 日付セレクタ
    dateSelector.setDate(today);
    // The string names the handler method below; renaming the method requires changing this
    // string, and the same holds for the other two listeners.
    dateSelector.addNamedListener(DateNavigator.DateChange.class, this, "dateSelection");
    
    // 端末セレクタ
    terminalSelector.addNamedListener(DepotSelectedEvent.class, this, "terminalSelection");
    
    // 履歴選択
    historyGrid.addNamedListener(GridEvents.GridSelectionEvent.class, this, "historySelection");
    reset();
  }
  
  /**
   * Sets the row count from dayRecord's size and refreshes the total, so the grid reads cells for
   * the current date and terminal.
   */
  protected void reset() {
    // 行数を設定
    historyGrid.setRowCount(dayRecord.size());
    totalLabel.setText(dayRecord.getTotalText());
  }

  private final void doNothing() {}
  
  /**
   * Maps a grid row to the receiving record held in that slot of dayRecord.
   */
  protected CustomerReceiving getRecord(int row) {
    return dayRecord.getSlot(row).getReceiving();
  }
  
  /**
   * 日付選択
   */
  @MethodAnnotation 
  public void dateSelection(DateNavigator.DateChange e) {
    if (log.isTraceEnabled()) log.trace("dateSelection " + e.date);
    // reset then resizes the grid to the rows for the new date.
    dayRecord.setDate(e.date);
    reset();
  }
  
  /**
   * 端末選択
   */
  @MethodAnnotation
  public void terminalSelection(DepotSelectedEvent e) {
    if (log.isTraceEnabled()) log.trace("terminalSelection " + e.selected);
    // The selector's event is cast to Terminal; the printed title omits the terminal when it is
    // null.
    dayRecord.setTerminal((Terminal)e.selected);
    reset();
  }
  
  /**
   * 履歴選択
   */
  @MethodAnnotation
  public void historySelection(GridEvents.GridSelectionEvent e) {
    
    // A negative row means nothing is selected.
    if (e.row < 0) return;
    Customer customer = dayRecord.getSlot(e.row).getReceiving().getCustomer();
    if (customer == null) return;
    Customer.CustomerStore store = session.getStore(Customer.class);
    // Broadcasts the row's customer through the store; rows without a customer are ignored.
    store.fireChangedRecord(this, customer);
  }
  
  /**
   * Builds a one-table report of the rows currently held by dayRecord, titled with the date and
   * the terminal name when a terminal is set.
   */
  @MethodAnnotation
  public void print(SelectionEvent e) {
    ExcelTable table = new ExcelTable();
    
    StringBuilder buf = new StringBuilder();
    buf.append("売掛入金履歴 " + dayRecord.getDate());
    if (dayRecord.getTerminal() != null) {
      buf.append(" " + dayRecord.getTerminal().trm_name);
    }
    table.setTitle(buf.toString());
    // The summary uses the same total text as the on-screen label.
    table.addSummary(dayRecord.getTotalText(), 3.3f, 2);
    
    // Columns follow the grid's order, and each row below adds exactly seven cells in that same
    // order.
    table.setColumns(new ExcelColumn("日付", 6, 0),
      new ExcelColumn("時刻", 5, 0),
      new ExcelColumn("端末", -20, 0),
      new ExcelColumn("スタッフ", -20, 0),
      new ExcelColumn("顧客", -60, 0),
      new ExcelColumn("金種", 5, 0),
      new ExcelColumn("金額", 7, 2)
    );
    
    for (int i = 0; i < dayRecord.size(); i++) {
      ReceivingHistory.Slot slot = dayRecord.getSlot(i);
      CustomerReceiving rec = slot.getReceiving();
      ExcelRow row = table.addRow();
      row.addCell().setText(rec.getTrace().trc_date.toString());
      row.addCell().setText(rec.getTrace().trc_time.toString());
      row.addCell().setText(rec.getTrace().getTerminal().trm_name);
      row.addCell().setText(rec.getTrace().getStaff().getName());
      Customer customer = rec.getCustomer();
      // A missing customer becomes an empty cell, as in the grid.
      row.addCell().setText(customer == null ? "" : customer.getName());
      row.addCell().setText(rec.getMethod().cpm_name);
      row.addCell().setText(rec.crc_amount.toString());
    }
    ReportDialog.show(getShell(), "売掛入金履歴", new ExcelTable[] {table});
  }
  
  /**
   * Creates the panel with its window title for display through the base panel factory.
   */
  static public class HistoryFactory extends BasePanel.PanelFactory<RegisterHistory> {
    public HistoryFactory(Control control) {
      super(control, "売掛入金履歴", new RegisterHistory()); 
    }
  }
}
