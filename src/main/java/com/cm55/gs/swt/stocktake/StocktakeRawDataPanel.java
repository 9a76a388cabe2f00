/*
 * Shows the stocktake inputs that have stocktake data in an upper grid, and the raw data records
 * of the selected input in a lower grid, with a status line of counts. initialize loads the input
 * IDs into traceIds and sets up both grids, whose column callbacks read traceIds and summary
 * lazily by row index. Selecting a trace row builds a RawDataSummary under a progress dialog,
 * sizes the data grid and enables the print buttons. printAll prints every record, while
 * printInvalid prints invalid records with their neighbours; both share buildTable for the header
 * and addRow for each line.
 */
package com.cm55.gs.swt.stocktake;

import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.stocktake.StocktakeData;
import com.cm55.gs.db.stocktake.StocktakeInput;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.Task;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 棚卸データウィンドウ.
 */
public class StocktakeRawDataPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(StocktakeRawDataPanel.class);

  /**
   * Upper grid, one row per entry of traceIds at the same index.
   */
  @FieldMarker
  public GridControl2 traceGrid;
  /**
   * Lower grid, one row per record in summary.data; its row count is reset to zero whenever
   * summary is cleared.
   */
  @FieldMarker
  public GridControl2 dataGrid;
  @FieldMarker
  public Label2 statusLabel;

  /**
   * Enabled only after a load whose summary counts at least one invalid record.
   */
  @FieldMarker
  public Button printInvalidButton;

  /**
   * Enabled after any successful load of a selected trace row.
   */
  @FieldMarker
  public Button printAllButton;

  /** 棚卸入力IDの配列 */
  private Long[] traceIds;

  /**
   * Records of the selected trace row; null until a row is selected and again after deselection.
   * The data grid columns and both print handlers read it.
   */
  private RawDataSummary summary;

  /**
   * Window wrapper that creates a fresh panel under the title passed to the factory.
   */
  public static class StocktakeRawDataWindow extends PanelFactory<StocktakeRawDataPanel> {
    public StocktakeRawDataWindow(Control control) {
      super(control, "棚卸生データ", new StocktakeRawDataPanel());
    }
  }

  @Override protected HelpPage getHelp() {
    return new HelpPage("window/inventory/StocktakeRawData.html");
  }

  /** コンストラクタ */
  public StocktakeRawDataPanel() {
    // The string names given to Bind, NamedLabel and UDButton match the @FieldMarker fields and
    // the printInvalid/printAll handler methods, so renaming either side means renaming both.
    Item2 traceItem = new TextItem(null, "登録データ選択", new Bind("traceGrid", GridControl2.class));
    Item2 dataItem = new TextItem(null, "データ",
        new VerticalAttachments(null, new Bind("dataGrid", GridControl2.class),
            new HorizontalAttachments(null, new NamedLabel("statusLabel", ""),
                new ItemGroup(new Item2[]{
                    new UDButton("printInvalidButton", "無効データ印刷", "printInvalid"),
                    new UDButton("printAllButton", "全データ印刷", "printAll")}))
            ));
    // The trace list takes weight 30 and the data area weight 70 of the panel height.
    panelItem = new ControllerItem(this, 
        new WeightedRowGroup(new Item2[]{traceItem, dataItem}, new int[]{30, 70}));
  }

  /** 初期化 */
  @Override protected void initialize() {
    Trace.TraceStore traceStore = session.getStore(Trace.class);

    // 棚卸入力IDの一覧を取得
    List<Long> list = new ArrayList<>();
    // The left outer join plus "having count(STD.f_id) > 0" keeps only inputs with at least one
    // data record, since unmatched rows contribute a null id that count ignores; results are
    // ascending by input id.
    QueryResult qr = session.query(
          "select STI.f_id"
        +" from gs_stocktake_input STI left outer join gs_stocktake_data STD on STD.std_input_id=STI.f_id"
        +" group by STI.f_id having count(STD.f_id) > 0"
        +" order by STI.f_id");
    // Closing in finally releases the query result even if reading a row throws.
    try {
      while (qr.next()) list.add((Long)qr.getObject(0));
    } finally {
      qr.close();
    }
    traceIds = list.toArray(new Long[0]);

    // トレース選択グリッド
    traceGrid.setMultiSelect(true);
    // Row i of the grid is the input traceIds[i], so the row count must match the array length.
    traceGrid.setRowCount(traceIds.length);
    // Selection events are routed by name to traceSelection below.
    traceGrid.addNamedListener(GridEvents.GridSelectionEvent.class, this, "traceSelection");
    traceGrid.setColumns(new Column[]{
        
        // 日時
        new Column("登録日時", "1111/11/11 11:11:11*") {
          @Override protected String getCellText(int row) {
            // Date and time are joined with one space, matching the width sample used for this
            // column.
            Trace trace = getInput(row).getTrace();
            return trace.trc_date.toString() + " " +trace.trc_time.toString();
          }
        },
      
        // 端末
        new Column("端末", null) {
          @Override protected String getCellText(int row) {
            return getInput(row).getTrace().getTerminal().trm_name;
          }
        },

        // スタッフ
        new Column("スタッフ", null) {
          @Override protected String getCellText(int row) {
            return getInput(row).getTrace().getStaff().getName();
          }
        },

        // 作業担当
        new Column("作業担当", null) {
          @Override protected String getCellText(int row) {
            return getInput(row).getWorkerName();
          }
        }
    });
    
    // 全体一覧の最終行を表示させるため
    if (traceIds.length > 0) {
      // The scroll is deferred through invokeLater instead of running during initialize; it is
      // skipped for an empty list, where index -1 would be passed.
      SwtUtils.invokeLater(new Runnable() { public void run() {
        traceGrid.scrollTo(traceIds.length - 1);
      }});
    }

    // These callbacks only run for existing rows, and rows exist only while summary is non-null.
    dataGrid.setMultiSelect(true);
    dataGrid.setColumns(new Column[]{
        
        // 調査日時
        new Column("調査日時", "1111/11/11 11:11:11*") {
          @Override protected String getCellText(int row) {
            return summary.data[row].std_timestamp.toString();
          }
        },

        // デポ
        new NumberColumn("デポ", "デポ＊") {
          @Override protected Number getNumber(int row) {
            return summary.data[row].std_depot_no;
          }
        },

        // ロケ
        new NumberColumn("ロケ", "ロケ＊＊") {
          @Override protected Number getNumber(int row) {
            return summary.data[row].std_loc_no;
          }
        },

        // JANコード
        new RightAlignedColumn("JANコード", "1234567890123456") {
          @Override protected String getCellText(int row) {
            return summary.data[row].std_jan_code;
          }
        },

        // 数量
        new RightAlignedColumn("数量", "1234567890") {
          @Override protected String getCellText(int row) {
            return summary.data[row].std_quantity.toString();
          }
        },
        
        new TextColumn("無効", "無効*") {
          @Override protected String getCellText(int row) {
            // While the stocktake has no end date, validity is not final, so every row shows
            // "----" instead of a mark; afterwards invalid rows show "×".
            if (summary.input.getStocktake().stt_end_date == null) {
              return "----";
            } else {
              return summary.data[row].std_valid ? "":"×";
            }
          }
        },
      
        new TextColumn("特定", "特定*") {
          @Override protected String getCellText(int row) {
            // "○" marks an invalid record whose goods could still be resolved; valid records and
            // unresolved goods show nothing.
            if (summary.data[row].std_valid) return "";
            else return (summary.data[row].getGoods() != null) ? "○":"";
          }
        },

        // コード
        new RightAlignedColumn("コード", "1234567890") {
          @Override protected String getCellText(int row) {
            // Records whose goods cannot be resolved show "不明" in the code, name and maker columns
            // alike.
            Goods goods = summary.data[row].getGoods();
            if (goods == null) return "不明";
            return goods.gds_code +"";
          }
        },

        // 商品
        new Column("商品", null) {
          @Override protected String getCellText(int row) {
            Goods goods = summary.data[row].getGoods();
            if (goods == null) return "不明";
            return goods.getFullName();
          }
        },

        // メーカー
        new Column("メーカー", null) {
          @Override protected String getCellText(int row) {
            Goods goods = summary.data[row].getGoods();
            if (goods == null) return "不明";
            return goods.getMakerName();
          }
        }
      
    });
    // Both buttons stay disabled until a trace row is selected and loaded.
    printInvalidButton.setEnabled(false);
    printAllButton.setEnabled(false);
    
  }

  /** 指定行のInputオブジェクト */
  public StocktakeInput getInput(int row) {
    // Loads the input record whose id sits at the same index in traceIds.
    return (StocktakeInput)session.getRecord(traceIds[row]);
  }

  /**
   * トレース行の選択イベントが生じた.
   * @param event
   */
  @MethodAnnotation
  public void traceSelection(final GridEvents.GridSelectionEvent event) {

    // Disabling first keeps the buttons off on deselection and until the new summary has been
    // built.
    printInvalidButton.setEnabled(false);
    printAllButton.setEnabled(false);
    
    // トレース一覧上の「選択位置」が選択されていないとき
    if (event.row < 0) {
      // No trace selected: drop the summary and empty the data grid so no stale rows remain.
      summary = null;
      statusLabel.setText("");
      dataGrid.setRowCount(0);
      return;
    }

    // The task stores the loaded records in summary; the lines after run2 read that stored value.
    new ProgressDialog(getShell(), "データ取得中").run2(new Task<Object>() {
      @Override
      public Object execute(ProgressTracker info) {
        summary = new RawDataSummary(info, getInput(event.row));
        return null;
      }
    });

    String statusString = summary.getSummary();
    
    if (summary.input.getStocktake().stt_end_date == null) {
      statusString += "　　　※進行中の棚卸データです。すべてのデータは仮の無効状態です。";
    }
    statusLabel.setText(statusString);
        
    // Resetting the row count makes the data grid show the records of the newly loaded summary.
    dataGrid.setRowCount(summary.data.length);
    
    if (summary.invalidCount > 0) {
      printInvalidButton.setEnabled(true);
    }
    printAllButton.setEnabled(true);
    
  }
  
  @MethodAnnotation
  public void printInvalid(SelectionEvent event) {
    int row = traceGrid.getSelectedRow();
    if (row < 0) return;
    
    // 未完了の場合
    if (summary.input.getStocktake().stt_end_date == null) {
      // Without an end date every record is provisionally invalid, so only a notice is shown and
      // no report is built.
      SwtUtils.showNotice(getShell(),  "現在進行中の棚卸データです。すべてのデータが仮の無効状態です。\n"
        +"棚卸を終了しないと有効・無効の確定ができません。");
      return;
    }
    
    // The report header comes from the currently selected trace row, while the body comes from
    // summary.
    StocktakeInput trace = getInput(row);
    ExcelTable table = buildTable(trace);
    
    // Marks each invalid record together with its previous and next record, staying inside the
    // array bounds.
    boolean[] checkRow = new boolean[summary.data.length];
    
    for (int i = 0; i < summary.data.length; i++) {
      StocktakeData data = summary.data[i];
      if (data.std_valid) continue;
      checkRow[i] = true;
      if (i > 0) checkRow[i - 1] = true;
      if (i + 1< summary.data.length) checkRow[i + 1] = true;
    }

    // on tracks whether the previous record was printed, so one blank row separates consecutive
    // printed runs. Example with 6 records and only index 2 invalid: indexes 1, 2 and 3 are
    // printed, then index 4 adds one blank row and index 5 adds nothing.
    boolean on = false;
    for (int i = 0; i < summary.data.length; i++) {
      StocktakeData data = summary.data[i];
      if (checkRow[i]) {
        addRow(table, data);
        on = true;
      } else { 
        // A blank row appears only right after a printed run, never before the first one or after
        // a run that ends the array.
        if (on) addRow(table, null);
        on = false;
      }
    }
    ReportDialog.showReport(getShell(), "棚卸データ", new ExcelTable[] {table});
  }

  @MethodAnnotation
  public void printAll(SelectionEvent event) {
    int row = traceGrid.getSelectedRow();
    if (row < 0) return;

    StocktakeInput trace = getInput(row);
    ExcelTable table = buildTable(trace);
    
    // Every record is printed in the order loaded, ascending by record id, with no separators.
    for (int i = 0; i < summary.data.length; i++) {
      addRow(table, summary.data[i]);
    }
    ReportDialog.showReport(getShell(), "棚卸データ", new ExcelTable[]{table});
    
  }
  
  /**
   * Builds the report header from the input's trace and defines ten columns in the same order that
   * addRow fills them.
   */
  protected ExcelTable buildTable(StocktakeInput input) {
    ExcelTable table = new ExcelTable();
    table.addTitle("棚卸生データ ");
    Trace trace = input.getTrace();
    table.addLine(
        "登録日時：" + trace.trc_date.toString() + " " + trace.trc_time, 3.0F, 2);
    table.addLine("登録スタッフ：" + trace.getStaff().getName()
        + "　作業担当：" + input.getWorkerName(),
        3.0F, 2
        );
    table.setColumns(new ExcelColumn[]{
        new ExcelColumn("調査日時", 10, 0),
        new ExcelColumn("デポ", 2, 2),
        new ExcelColumn("ロケ", 2, 2),
        new ExcelColumn("JAN", 8, 2),
        new ExcelColumn("数量", 3, 2),
        new ExcelColumn("無効", 3, 1),
        new ExcelColumn("特定", 3, 1),
        new ExcelColumn("コード", 5, 2),
        new ExcelColumn("商品", -70, 0),
        new ExcelColumn("メーカー", -30, 0),
    });
    return table;
  }
  
  /**
   * Each call adds exactly ten cells, one per column set in buildTable; a null record produces an
   * all-empty separator row.
   */
  protected void addRow(ExcelTable table, StocktakeData data) {
    ExcelRow row = table.newRow();
    if (data == null) {
      for (int i = 0; i < 10; i++) {
        row.newColumn().setText("");
      }
      return;
    }
    row.newColumn().setText(data.std_timestamp + "");
    row.newColumn().setText(data.std_depot_no + "");
    row.newColumn().setText(data.std_loc_no + "");
    row.newColumn().setText(data.std_jan_code + "");
    row.newColumn().setText(data.std_quantity + "");
    Goods goods = data.getGoods();
    // The invalid and identified cells follow the same rules as the 無効 and 特定 grid columns, except
    // that no "----" placeholder is used here.
    if (data.std_valid) {
      row.newColumn().setText("");
      row.newColumn().setText("");
    } else {
      row.newColumn().setText("×");
      if (goods == null) row.newColumn().setText("");
      else row.newColumn().setText("○");
    }
    // Unresolved goods fill the code, name and maker cells with "不明" so every row still has ten
    // cells.
    if (goods == null) {
      row.newColumn().setText("不明");
      row.newColumn().setText("不明");
      row.newColumn().setText("不明");
    } else {
      row.newColumn().setText(goods.gds_code + "");
      row.newColumn().setText(goods.getFullName());
      row.newColumn().setText(goods.getMakerName());
    }
  }
  
  /**
   * 棚卸データのサマリー.
   */
  private class RawDataSummary {

    /**
     * The input whose records were loaded; the panel reads its stocktake's end date to decide
     * whether validity is final.
     */
    protected StocktakeInput input;
    
    /**
     * Records of the input, ascending by id; their index is the data grid row.
     */
    protected StocktakeData data[];
    
    protected int total;
    /**
     * Number of records whose std_valid is false.
     */
    protected int invalidCount;
    /**
     * Invalid records whose goods could still be resolved; always at most invalidCount.
     */
    protected int specifiedCount;
    protected boolean[] checked;

    /**
     * 指定の棚卸入力のデータを読み込む
     * @param progRoot 進捗マネージャ
     * @param input 対象の棚卸入力
     */
    private RawDataSummary(ProgressTracker progRoot, StocktakeInput input) {
      this.input = input;
      // A null tracker is replaced by a local one so the constructor also works without a progress
      // dialog.
      if (progRoot == null) {
        progRoot = new ProgressTracker();
      }

      // 1/2を読込、1/2を解析に費す
      ProgressTracker progArray = progRoot.createChild(null, 2);

      // 読み込み
      StocktakeData.StocktakeDataStore dataStore = session.getStore(StocktakeData.class);
      // The query takes the first of the two progress units; the counting loop below shares the
      // second across all records.
      data = dataStore.queryRecords(
          progArray.createChild(null, 1),
          "select f_id from gs_stocktake_data where std_input_id="+ input.f_id +" order by f_id"
          );

      total = data.length;
      invalidCount = 0;
      specifiedCount = 0;
      // A child with one step per record, advanced once per loop pass.
      ProgressTracker counter = progArray.createChild(null, data.length);
      for (StocktakeData data: data) {
        counter.inc();
        if (data.std_valid == false) {
          invalidCount++;
          if (data.getGoods() != null) specifiedCount++;
        }
      }
      // Marks the whole tracker complete once both the load and the counting are done.
      progRoot.done();
    }

    
    /**
     * Joins the three counts into the one-line text shown in the status label.
     */
    public String getSummary() {
      return "総データ数："+ total
          + "　うち無効数："+ invalidCount
          + "　うち特定："+specifiedCount
              ;
    }
  }
}
