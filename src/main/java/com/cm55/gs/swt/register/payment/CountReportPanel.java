/*
 * A register tab that builds the sales count report for the current terminal and counting day,
 * shows it in two string tables, and prints it on a receipt slip when the operator types a number.
 * Entering the tab calls createReport, which builds a RegisterReport inside a progress dialog and
 * passes the result, or null when the run is cancelled, to showReport. showReport stores it in
 * currentReport and fills both tables. The register editor sends its events to editEvent, and a
 * number goes on to printByChoice, which prints currentReport. initialize must run before the tab
 * is entered, because it sets up the columns, the editor keys and the listener that these steps
 * rely on.
 */
package com.cm55.gs.swt.register.payment;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.Preference.PreferenceStore;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.db.counting.RegisterReport;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.swt.customer.slip.SlipPrinter;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.register.RegisterFunction;
import com.cm55.gs.swt.register.KeyDefinitions;
import com.cm55.gs.swt.register.RegisterEdit;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventEmpty;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventFired;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventNumber;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditorConfig;
import com.cm55.gs.swt.register.RegisterTab;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.gs.swt.table.StringTable;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.KeyCode;
import com.cm55.ui.LabelItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.Task;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;
import com.cm55.util.ProgressTracker.ProgressException;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Label;

/**
 * レジ集計パネルです。
 */
public class CountReportPanel extends BasePanel implements RegisterTab {

  /**
   * Supplied by the constructor and used only by printByChoice; the panel never builds its own
   * printer.
   */
  private SlipPrinter receiptSlip;

  /**
   * Each marked field has the same name as a Bind or LabelItem key in the constructor, so a
   * renamed field needs its key renamed too.
   */
  @FieldMarker
  public StringTable reportTable;

  @FieldMarker
  public StringTable methodTable;

  @FieldMarker
  public RegisterEdit registerEdit;

  @FieldMarker
  public Label warningLabel;

  /**
   * Loaded from the preference store in setupTables; it gives the enter and escape keys for the
   * register editor.
   */
  private KeyDefinitions keyDefinitions;

  /**
   * The report most recently passed to showReport. It is null before the first report and after a
   * cancelled one, and it is what printByChoice prints.
   */
  private RegisterReport currentReport;

  /**
   * Only describes the layout; the bound widgets are not used here, so column and key setup waits
   * for initialize.
   */
  public CountReportPanel(SlipPrinter receiptSlip) {
    this.receiptSlip = receiptSlip;
    
    Item2 reportItem = new TextItem(null, "\u58f2\u4e0a\u96c6\u8a08", new Bind("reportTable", StringTable.class));
    
    Item2 methodItem = new TextItem(null, "\u91d1\u7a2e\u5225\u96c6\u8a08", new Bind("methodTable", StringTable.class));
    
    Item2 msgAndEditItem = new ItemList(new Item2[] {
        new ItemGroup(new Item2[] {new Bind("registerEdit", RegisterEdit.class), new LabelItem("warningLabel", "")})
    });
    
    // The two tables share the upper area with row weights 70 and 30, and under them sit a fixed
    // hint label and the editor beside the warning label.
    panelItem = new ControllerItem(this, new VerticalAttachments(
        null,
        new WeightedRowGroup(new Item2[] {reportItem, methodItem}, new int[] {70,30}),
        new ItemList(new Item2[] {
            new LabelItem(null, "1:\u5370\u5237\u30012:\u539f\u4fa1\u30fb\u7c97\u5229\u629c\u304d\u5370\u5237"),
            msgAndEditItem
        })));
            
  }


  @Override
  protected void initialize() {
    setupTables();
  }

  private final void setupTables() {

    // Two columns, name on the left and value with alignment code 2; showReport supplies one name
    // and one value per row.
    reportTable.setColumns(new StringTable.ColumnSpec[] {
        new StringTable.ColumnSpec("\u540d\u79f0", 400, 0),
        new StringTable.ColumnSpec("\u5024", 150, 2),
    });

    // setData receives one flat array, so rows line up only while each method slot yields one
    // string for each of these eight columns.
    methodTable.setColumns(new StringTable.ColumnSpec[] {
        new StringTable.ColumnSpec("\u91d1\u7a2e", 200, 0),
        new StringTable.ColumnSpec("\u8ca9\u58f2\u5165+", 130, 2),
        new StringTable.ColumnSpec("\u8fd4\u91d1-", 130, 2),
        new StringTable.ColumnSpec("[\u7d14\u58f2\u4e0a]", 130, 2),
        new StringTable.ColumnSpec("\u58f2\u639b\u5165+", 130, 2),
        new StringTable.ColumnSpec("\u5165\u91d1+", 130, 2),
        new StringTable.ColumnSpec("\u51fa\u91d1-", 130, 2),
        new StringTable.ColumnSpec("\u5408\u8a08", 130, 2)
      });

    //キー関係の初期化
    PreferenceStore prefStore = session.getStore(Preference.class);
    
    // 現在のプリファレンスからキーの定義を取得します
    keyDefinitions = prefStore.getOrCreateInstance(KeyDefinitions.class, true);

    // コンソールエディタの作成、設定
    RegisterEditorConfig config = new RegisterEditorConfig();
    // Either of the two configured enter keys fires the editor, so both paths reach editEvent.
    config.setEnterKeys(new KeyCode[] {
        keyDefinitions.getKey(RegisterFunction.ENTER),
        keyDefinitions.getKey(RegisterFunction.ENTER2),
    }); // 設定されたentryキーにより発火させる
    registerEdit.setConfig(config); // コンソールエディタを設定します

    // Also taken from the key definitions, so it follows the same preference as the enter keys.
    registerEdit.escapeKey = keyDefinitions.getKey(RegisterFunction.ESCAPE);

    // コンソールエディタからイベントを受け取ります
    registerEdit.addListener(RegisterEditEventFired.class, this, "editEvent");

    // Focus starts in the editor so that the operator can type a print choice at once.
    registerEdit.setFocus();
  }

  /**
   * レポートを作成して表示します
   */
  protected void createReport() {
    // The finally block puts focus back in the editor even if building or showing the report
    // throws.
    try {
      Terminal terminal = Terminal.getCurrent();

      // The report date comes from the stored counting day preference, not from the system clock.
      CountingDay countingDayInfo = Preference.getPreference(session, CountingDay.class, true);
      EDate countingDate = countingDayInfo.getDate();

      // Stays null when the progress dialog throws ProgressException, and showReport then clears
      // both tables.
      RegisterReport body = null;
      try {
        body = new ProgressDialog(getShell(), "\u30ec\u30dd\u30fc\u30c8\u4f5c\u6210\u4e2d", true).run(new Task<RegisterReport>() {
          @Override
          public RegisterReport execute(ProgressTracker info) {
            return new RegisterReport(info, session, countingDate, terminal);
          }
        });
        // Clears a warning left by an earlier cancelled run.
        warningLabel.setText("");
      } catch (ProgressException ex) {
        // On cancel a warning is shown and control falls through with body still null.
        warningLabel.setText("\u96c6\u8a08\u3092\u4e2d\u6b62\u3057\u307e\u3057\u305f");
      }

      showReport(body);
    } finally {
      registerEdit.setFocus();
    }
  }

  /**
   * リポートの中身を表示します
   * 
   * @param report リポート。nullの場合、空のリポートとして表示します。
   */
  protected void showReport(RegisterReport report) {
    
    // とりあえず現在のリポートを保持
    currentReport = report;

    // 空の表示
    if (report == null) {
      // Empty arrays clear both tables; currentReport has already been set to null above.
      reportTable.setData(new String[] {});
      methodTable.setData(new String[] {});
      return;
    }

    // レポート
    int count = report.getValueCount();
    // Flattens each slot into a name and a value; for example, three slots give six strings and so
    // three table rows.
    ArrayList<String> data = new ArrayList<String>();
    for (int i = 0; i < count; i++) {
      RegisterReport.ValueSlot slot = report.getValueSlot(i);
      data.add(slot.name);
      data.add(slot.value);
    }
    reportTable.setData(data.toArray(new String[] {}));

    // 金種別
    int methodCount = report.getMethodCount(session);
    // Unlike getValueCount, the method count is asked with the session; every slot adds all of its
    // values in order.
    ArrayList<String> methodData = new ArrayList<String>();
    for (int i = 0; i < methodCount; i++) {
      RegisterReport.MethodSlot slot = report.getMethodSlot(i);
      for (String s : slot.getValues())
        methodData.add(s);
    }
    methodTable.setData(methodData.toArray(new String[] {}));
  }

  /**
   * コンソールエディタからのイベントを処理します
   * 
   * @param event イベント
   */
  @MethodAnnotation
  protected void editEvent(RegisterEditEventFired event) {

    // 何も入力されない
    if (event instanceof RegisterEditEventEmpty) {
      // Pressing enter with nothing typed does nothing.
      return;
    }

    // 番号の入力
    if (event instanceof RegisterEditEventNumber) {
      RegisterEditEventNumber ie = (RegisterEditEventNumber) event;
      // The typed text is passed on unparsed; printByChoice parses it.
      printByChoice(ie.text);
      return;
    }

    // Only empty and number events are handled; with assertions disabled any other event is
    // ignored.
    assert false;
  }

  /**
   * 教えられた番号に沿って印刷します
   * 
   * @param text 番号
   */
  private void printByChoice(String text) {
    int number;

    // 文字列を数値に
    try {
      // Text that is not an integer returns at once, before any staff is chosen.
      number = Integer.parseInt(text);
    } catch (Exception e) {
      return;
    }

    // スタッフを選択します
    Staff staff = StaffManager.chooseStaff(getShell(), session);

    // 集計報告印刷
    switch (number) {
      // Choice 1 passes false as the third argument of print.
      case 1:
        receiptSlip.print(currentReport, staff, false);
        break;
      // Choice 2 passes true, the same argument that ReportHistory fills from its checkbox for
      // leaving out cost and gross profit. Any other number prints nothing, but the staff chooser
      // has already been shown.
      case 2:
        receiptSlip.print(currentReport, staff, true);
        break;
    }
  }
  
  @Override
  public void onEnterTab() {
    // Each entry into the tab rebuilds the report, so the figures are current when the tab is
    // shown.
    createReport();
  }

  @Override
  public boolean onLeaveTab() {
    // The tab holds no unsaved input, so leaving is always allowed.
    return true;
  }

  @Override
  public boolean canLeave(boolean commit) {
    return true;
  }

  /**
   * Intentionally empty; fonts are not changed by this tab.
   */
  @Override
  public void setFont(Font font) {
  }

  /**
   * Empty here; focus is given to the editor by setupTables and createReport instead.
   */
  @Override
  public void setFocus() {
  }
  
}
