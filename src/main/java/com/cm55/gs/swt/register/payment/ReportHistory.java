/*
 * A panel for looking back at register count results by date and terminal. The RegisterCounting
 * held in counting keeps the chosen date and terminal and the computed report, and every grid cell
 * reads counting.getReport() on demand, so the grids always show the last report counted. reset
 * copies the two selectors into counting, runs the count in a progress dialog and sizes the grids;
 * it runs once from initialize and again whenever the date or terminal selector fires. The two
 * buttons print the current report, either on a receipt printer after a staff member is chosen or
 * as two tables shown in a report dialog, and both take the setting of the checkbox for leaving
 * out cost and gross profit.
 */
package com.cm55.gs.swt.register.payment;

import com.cm55.gs.swt.depot.selection.DepotSelectedEvent;

import com.cm55.gs.db.counting.RegisterReport;
import com.cm55.gs.db.register.RegisterCounting;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.dev.rp.ReceiptPrinterManager;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.customer.slip.SlipPrinter;
import com.cm55.gs.swt.customer.slip.SlipPrinterImpl;
import com.cm55.gs.swt.datenav.DateNavigator;
import com.cm55.gs.swt.datenav.DateNavigator.DateChange;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.gs.swt.settings2.TerminalChooser;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.Task;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 集計履歴のパネルです。
 */
public class ReportHistory extends BasePanel {

  @Override
  protected HelpPage getHelp() {
    // The help page path is relative to the help resources.
    return new HelpPage("window/register/ReportHistory.html");
  }

  private static final Logger log = LogFactory2.getLogger(ReportHistory.class);

  /**
   * Created in initialize; the grid columns and both print handlers use it, so they work only
   * after initialize.
   */
  private RegisterCounting counting;

  private DateNavigator dateSelector;

  private TerminalChooser terminalSelector;

  @FieldMarker
  public GridControl2 reportGrid;

  @FieldMarker
  public GridControl2 methodGrid;

  /** 原価、粗利を印刷しないチェックボックス */
  @FieldMarker
  public Button noCostCheck;

  /**
   * The selectors are created and registered as components before the layout is built, because the
   * layout embeds their items.
   */
  public ReportHistory() {

    // 日付指定
    addComponent(dateSelector = new DateNavigator(false));
    addComponent(terminalSelector = new TerminalChooser());

    // The two grids share the middle area with row weights 70 and 30.
    Item2 gridItem = new WeightedRowGroup(new Item2[] {
        new TextItem(null, "\u58f2\u4e0a\u96c6\u8a08", new Bind("reportGrid", GridControl2.class)),
        new TextItem(null, "\u91d1\u7a2e\u5225", new Bind("methodGrid", GridControl2.class)),
    }, new int[] {70, 30});

    Item2 buttons = new ItemGroup(new Item2[] {
        new UDButton(null, "\uff9a\uff7c\uff70\uff84\u5370\u5237", "receiptPrint"),
        new UDButton(null, "A4\u5370\u5237", "a4print"),
    });

    panelItem = new ControllerItem(this, new VerticalAttachments(
        new ItemGroup(new Item2[] {
            new TextItem(null, "\u65e5\u4ed8\u6307\u5b9a", dateSelector.getItem()),
            new TextItem(null, "\u7aef\u672b\u6307\u5b9a", terminalSelector.getItem()),
        }),
        gridItem,
        new TextItem(null, "", new HorizontalAttachments(null,
            new AlignedItem.RightAligned(new CommandButton("noCostCheck", "\u539f\u4fa1\u30fb\u7c97\u5229\u3092\u5370\u5237\u3057\u306a\u3044", null)),
            buttons))
    ));
  }

  @Override
  protected void initialize() {
    // The counting object gives the starting date for the date selector and then takes the current
    // terminal, which the terminal selector mirrors.
    counting = new RegisterCounting(session);

    // 日付指定
    dateSelector.setDate(counting.getDate());

    // 端末を設定します
    counting.setTerminal(Terminal.loadCurrent(session));

    // 端末指定
    terminalSelector.setTerminal(counting.getTerminal());

    // 集計値グリッド
    reportGrid.setColumns(new Column[] {
        new Column("\u540d\u79f0", null) {
          @Override
          public String getCellText(int row) {
            // Rows stay within the report because reset sets each grid's row count from the
            // report.
            return counting.getReport().getValueSlot(row).name;
          }
        },
        new RightAlignedColumn("\u5024", "12345678901234567890") {
          @Override
          public String getCellText(int row) {
            return counting.getReport().getValueSlot(row).value;
          }
        },

    });

    // 金種別グリッド
    String valueStr = "1234567890123";
    // Eight columns, each reading one figure of the method slot for its row.
    methodGrid.setColumns(new Column[] {
        new Column("\u91d1\u7a2e", null) {
          @Override
          public String getCellText(int row) {
            return counting.getReport().getMethodSlot(row).name;
          }
        },
        new RightAlignedColumn("\u8ca9\u58f2\u5165+", valueStr) {
          @Override
          public String getCellText(int row) {
            return counting.getReport().getMethodSlot(row).getSales();
          }
        },
        new RightAlignedColumn("\u8fd4\u91d1-", valueStr) {
          @Override
          public String getCellText(int row) {
            return counting.getReport().getMethodSlot(row).getRefund();
          }
        },
        new RightAlignedColumn("[\u7d14\u58f2\u4e0a]", valueStr) {
          @Override
          public String getCellText(int row) {
            return counting.getReport().getMethodSlot(row).getNetSales();
          }
        },
        new RightAlignedColumn("\u58f2\u639b\u5165+", valueStr) {
          @Override
          public String getCellText(int row) {
            return counting.getReport().getMethodSlot(row).getCreditSales();
          }
        },
        new RightAlignedColumn("\u5165\u91d1+", valueStr) {
          @Override
          public String getCellText(int row) {
            return counting.getReport().getMethodSlot(row).getDeposit();
          }
        },
        new RightAlignedColumn("\u51fa\u91d1-", valueStr) {
          @Override
          public String getCellText(int row) {
            return counting.getReport().getMethodSlot(row).getWithdrawal();
          }
        },
        new RightAlignedColumn("\u5408\u8a08", valueStr) {
          @Override
          public String getCellText(int row) {
            return counting.getReport().getMethodSlot(row).getTotal();
          }
        },

    });

    // 指定イベントが来た時に再度集計を行うように
    dateSelector.addListener(DateChange.class, this, "reset");
    // Both selectors call reset by name, so any change of date or terminal recounts.
    terminalSelector.addListener(DepotSelectedEvent.class, this, "reset");

    // リセット
    reset();
  }

  /**
   * 集計を行い、グリッドを更新します。
   */
  @MethodAnnotation
  protected void reset() {

    // The selectors are read on every call, so counting always follows what is shown on screen.
    EDate date = dateSelector.getDate();
    Terminal terminal = terminalSelector.getTerminal();
    if (log.isTraceEnabled()) {
      log.trace("reset " + date + ", " + terminal);
    }
    // 日も端末も使う
    counting.setDate(date);
    counting.setTerminal(terminal);

    // リセット
    reportGrid.setRowCount(0);
    // Both grids are emptied before the count so that no cell asks for rows of a report that is
    // being replaced.
    methodGrid.setRowCount(0);

    // 集計
    new ProgressDialog(getShell(), "\u96c6\u8a08\u5024\u53d6\u5f97").run(new Task<Object>() {
      @Override
      public Object execute(ProgressTracker info) {
        // count fills in the report that getReport returns afterwards.
        counting.count(info);
        return null;
      }
    });

    RegisterReport body = counting.getReport();
    assert body != null;

    // グリッドのサイズをセットします
    reportGrid.setRowCount(body.getValueCount());
    // The grids are sized from the new report, and their cells then read it row by row.
    methodGrid.setRowCount(body.getMethodCount(session));
  }

  @MethodAnnotation
  public void receiptPrint(SelectionEvent e) {
    RegisterReport report = counting.getReport();
    // A receipt printer and its manager are built again on every press, not kept by the panel.
    SlipPrinter receiptSlip = new SlipPrinterImpl(session);
    receiptSlip.setPrinterManager(new ReceiptPrinterManager(getShell(), session));
    Staff staff = StaffManager.chooseStaff(getShell(), session);
    // The checkbox value goes in the same argument that CountReportPanel sets to true for its
    // choice 2.
    receiptSlip.print(report, staff, noCostCheck.getSelection());
  }

  @MethodAnnotation
  public void a4print(SelectionEvent e) {
    boolean noCostInfo = noCostCheck.getSelection();

    // The title holds the date and then the terminal name when a terminal is set, each with a
    // leading space.
    StringBuilder title = new StringBuilder();
    title.append(" " + counting.getDate().toString());
    if (counting.getTerminal() != null) {
      title.append(" " + counting.getTerminal().trm_name);
    }

    // 値リストテーブル
    {
      ExcelTable countTable = new ExcelTable();
      countTable.setTitle("\u96c6\u8a08\u5024" + title);
      countTable.setColumns(new ExcelColumn[] {new ExcelColumn("\u540d\u79f0", -100, 0),
          new ExcelColumn("\u5024", 6, 2)});
      int count = counting.getReport().getValueCount();
      for (int i = 0; i < count; i++) {
        RegisterReport.ValueSlot slot = counting.getReport().getValueSlot(i);
        // When the checkbox is set, value rows marked as cost information are left out; the method
        // table is not filtered.
        if (noCostInfo && slot.costInfo)
          continue;
        ExcelRow row = countTable.addRow();
        row.addCell().setText(slot.name);
        row.addCell().setText(slot.value);
      }

      ExcelTable methodTable = new ExcelTable();
      methodTable.setTitle("\u91d1\u7a2e\u5225" + title);

      methodTable.setColumns(new ExcelColumn[] {new ExcelColumn("\u540d\u79f0", -100, 0),
          new ExcelColumn("\u8ca9\u58f2\u5165+", 6, 2),
          new ExcelColumn("\u8fd4\u91d1-", 6, 2),
          new ExcelColumn("[\u7d14\u58f2\u4e0a]", 6, 2),
          new ExcelColumn("\u58f2\u639b\u5165+", 6, 2),
          new ExcelColumn("\u5165\u91d1+", 6, 2),
          new ExcelColumn("\u51fa\u91d1-", 6, 2),
          new ExcelColumn("\u5408\u8a08", 6, 2)});

      int methodCount = counting.getReport().getMethodCount(session);

      for (int i = 0; i < methodCount; i++) {
        RegisterReport.MethodSlot slot = counting.getReport().getMethodSlot(i);
        ExcelRow row = methodTable.addRow();
        // Each method slot gives one cell per value, in the same order as the eight columns above.
        for (String s : slot.getValues())
          row.addCell().setText(s);
      }
      // Both tables go to one report dialog, the value table first.
      ReportDialog.show(getShell(), "\u30ec\u30b8\u96c6\u8a08", new ExcelTable[] {countTable, methodTable});
    }
  }

  /**
   * ファクトリ
   */
  public static class ReportHistoryFactory extends PanelFactory<ReportHistory> {
    public ReportHistoryFactory(Control parent) {
      // Each factory builds its own new ReportHistory panel.
      super(parent, "\u30ec\u30b8\u96c6\u8a08\u5c65\u6b74", new ReportHistory());
    }
  }
}
