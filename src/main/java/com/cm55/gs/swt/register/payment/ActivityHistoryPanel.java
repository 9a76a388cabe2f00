/*
 * Shows the cash-in and cash-out records for one date and one terminal in a grid, with received
 * and disbursed totals, and prints them as a report. The constructor lays out the date navigator,
 * the terminal chooser, the bound grid and the two total labels. initialize() then creates a
 * TransactionHistory filtered to today and the current terminal, defines the grid columns, and
 * registers the change listeners. Each date or terminal change updates that history's filter and
 * calls reset(), which resizes the grid and refreshes the totals. print() copies the same nine
 * columns into an ExcelTable for ReportDialog.
 */
package com.cm55.gs.swt.register.payment;

import com.cm55.gs.swt.depot.selection.DepotSelectedEvent;

import com.cm55.gs.db.cash.CashTransaction;
import com.cm55.gs.db.cash.TransactionHistory;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.datenav.DateNavigator;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.gs.swt.settings2.TerminalChooser;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 入出金履歴を参照する。
 */
public class ActivityHistoryPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(ActivityHistoryPanel.class);

  @Override protected HelpPage getHelp() { return new HelpPage("window/register/ActivityHistory.html"); }

  /** 入出金履歴 */
  private TransactionHistory history;
    
  private DateNavigator dateSelector;
  private TerminalChooser terminalSelector;
  
  /**
   * These names match the "historyGrid", "receiveLabel" and "disbursedLabel" strings in the
   * constructor layout, and initialize() uses them directly, so they must already be filled in
   * when it runs.
   */
  @FieldMarker public GridControl2 historyGrid;
  @FieldMarker public Label2 receiveLabel;
  @FieldMarker public Label2 disbursedLabel;
  
  public ActivityHistoryPanel() {
    // Both selectors are built before the layout because their getItem() results are placed inside
    // it.
    addChild(dateSelector = new DateNavigator(false));
    addChild(terminalSelector = new TerminalChooser("端末選択"));
    Item2 panels = new ItemGroup(new Item2[] {
      new TextItem(null, "日付選択", dateSelector.getItem()),
      terminalSelector.getItem()
    });
    // The layout stacks the filter row, the grid, and a row with the totals and a print button
    // whose "print" string names the handler method below.
    panelItem = new ControllerItem(this, new VerticalAttachments(
      panels,
      new Bind("historyGrid", GridControl2.class),
      new ItemList(new Item2[] {
        new TextItem(null, "入金", new NamedLabel("receiveLabel", "")),
        new TextItem(null, "出金", new NamedLabel("disbursedLabel", "")),
        new AlignedItem.RightAligned(new UDButton(null, "印刷", "print"))
      })
    ));
  }
  
  /**
   * history must exist before the columns and reset() run, since every cell lookup and total goes
   * through it; the chooser is then set to match the terminal loaded from the session.
   */
  @Override protected void initialize() {
    EDate today = new EDate();
    history = new TransactionHistory(session);
    history.setDate(today);
    history.setTerminal(Terminal.loadCurrent(session));
    terminalSelector.select(history.getTerminal());
    receiveLabel.setAlignment(SWT.RIGHT);
    disbursedLabel.setAlignment(SWT.RIGHT);
    
    // Every column reads its row through getEntry, so the grid's row count must equal history's
    // slot count, which reset() keeps in step.
    historyGrid.setHeaderVisible(true);
    historyGrid.setColumns(new GridControl.Column[] {
      new GridControl.TextColumn("削除", "削除＊") {
        @Override public String getCellText(int row) {
          // An inactive record (rac_active false) stays in the list but is marked with ×, while an
          // active one shows an empty cell.
          return getEntry(row).rac_active ? "" : "×"; 
        }
      },
      new GridControl.Column("日付", "1111/11/11*") { 
        @Override public String getCellText(int row) {
          return getEntry(row).getTrace().trc_date.toString();
        }
      },
      new GridControl.Column("時刻", "11:11:11*") { 
        @Override public String getCellText(int row) {
          return getEntry(row).getTrace().trc_time.toString();
        }
      },
      new GridControl.Column("端末", null) { 
        @Override public String getCellText(int row) {
          return getEntry(row).getTrace().getTerminal().trm_name;
        }
      }, 
      new GridControl.Column("スタッフ", null) { 
        @Override public String getCellText(int row) {
          return getEntry(row).getTrace().getStaff().getName();
        }
      }, 
      new GridControl.Column("入出", "入出＊＊") { 
        @Override public String getCellText(int row) {
          return getEntry(row).getType().desc;
        }
      },
      new GridControl.Column("種別", null) { 
        @Override public String getCellText(int row) {
          return getEntry(row).getKind().rak_name;
        }
      },
      new GridControl.Column("金種", "＊＊＊＊＊＊＊") { 
        @Override public String getCellText(int row) {
          return getEntry(row).getCashKind().cpm_name;
        }
      },
      new GridControl.RightAlignedColumn("金額", "1234567890123") { 
        @Override protected String getCellText(int row) {
          return getEntry(row).rac_amount.toString();
        }
      }
    });
        
    dateSelector.setDate(today);
    // Handlers are registered by method name, so these strings must match the @MethodAnnotation
    // methods below.
    dateSelector.addListener(DateNavigator.DateChange.class, this, "dateSelection");
    terminalSelector.addListener(DepotSelectedEvent.class, this, "terminalSelection");
    // This first call fills the grid and labels for today's date and the current terminal.
    reset();
  }
  
  protected void reset() {
    // Only the row count is set here; cells are drawn on demand through the columns' getCellText.
    historyGrid.setRowCount(history.getSlotCount());
    receiveLabel.setText(history.getReceivedTotal().format(session, "入金計"));
    disbursedLabel.setText(history.getDisbursedTotal().format(session, "出金計"));
  }

  protected final void placeholder() {}
  
  /**
   * Maps a grid row index directly to the history slot at that position.
   */
  protected CashTransaction getEntry(int index) {
     return history.getSlot(index).getRecord();
  }
  
  /** 日付選択 */
  @MethodAnnotation public void dateSelection(DateNavigator.DateChange e) {
    // The guard skips building the message string when tracing is off.
    if (log.isTraceEnabled()) log.trace("dateSelection " + e.date);
    history.setDate(e.date);
    reset();
  }
  /** 端末選択 */
  @MethodAnnotation public void terminalSelection(DepotSelectedEvent e) {
    if (log.isTraceEnabled()) log.trace("terminalSelection " + e.selection);
    // The chooser's selection is cast to Terminal, so the event must carry a Terminal.
    history.setTerminal((Terminal)(e.selection));
    reset();
  }

  /** 印刷 */
  @MethodAnnotation public void print(SelectionEvent e) {
    ExcelTable table = new ExcelTable();
    StringBuilder buf = new StringBuilder();
    // The title is the date alone, with the terminal name appended only when a terminal is set.
    buf.append("入出金履歴 " + history.getDate());
    if (history.getTerminal() != null) {
      buf.append(" " + history.getTerminal().trm_name);
    }
    table.setTitle(buf.toString());
    
    table.addLine(history.getReceivedTotal().format(session, "入金計"), 3.3f, 2);
    table.addLine(history.getDisbursedTotal().format(session, "出金計"), 3.3f, 2);
    
    // The column order here must match the order of the addCell calls in the loop below, and it
    // mirrors the grid columns.
    table.setColumns(new ExcelColumn[] {
      new ExcelColumn("削除", 3, 1),
      new ExcelColumn("日付", 6, 0),
      new ExcelColumn("時刻", 5, 0),      
      new ExcelColumn("端末", -50, 0),
      new ExcelColumn("スタッフ", -50, 0),
      new ExcelColumn("入出", 5, 0),
      new ExcelColumn("種別", 5, 0),
      new ExcelColumn("金種", 5, 0),
      new ExcelColumn("金額", 7, 2)
     });
     
    
    // Every slot is exported, including inactive ones, with the same text the grid shows.
    for (int i = 0; i < history.getSlotCount(); i++) {
      TransactionHistory.Slot slot = history.getSlot(i);
      CashTransaction rec = slot.getRecord();
      ExcelRow row = table.addRow();
      row.addCell().setText(rec.rac_active ? "" : "×");
      row.addCell().setText(rec.getTrace().trc_date.toString());
      row.addCell().setText(rec.getTrace().trc_time.toString());
      row.addCell().setText(rec.getTrace().getTerminal().trm_name);
      row.addCell().setText(rec.getTrace().getStaff().getName());
      row.addCell().setText(rec.getType().desc);
      row.addCell().setText(rec.getKind().rak_name);
      row.addCell().setText(rec.getCashKind().cpm_name);
      row.addCell().setText(rec.rac_amount.toString());
    }
    ReportDialog.show(getShell(), "入出金履歴", new ExcelTable[] {table});
  }
  
  /**
   * Each dialog wraps a freshly constructed panel.
   */
  public static class HistoryDialog extends PanelFactory<ActivityHistoryPanel> {
    public HistoryDialog(Control control) {
      super(control, "入出金履歴", new ActivityHistoryPanel());
    }
  }
  
}
