/*
 * Holds a report grid whose columns are the days, months or years of a chosen span and whose rows
 * are ReportRow objects built by a subclass in fillRows. It can turn that grid into chart models
 * and an Excel workbook. applySpan or one of the set*Span methods records the range kind and calls
 * reset, which clears columns and rows. load then builds the column labels from the span, calls
 * fillRows, and keeps the result until the next reset. getColumnNames, getColumnCount,
 * getRowCount, show and writeExcel call load themselves, but getRow, editRow, getIndices'
 * moving-total branch and both chart builders read rows or columnNames directly, so load must run
 * before them.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.bl.chart.ChartType;
import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.MultiChart;
import com.cm55.gs.bl.chart.SampleChart;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueDefs;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.gs.db.value.GsValue;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.third.excel2.ExcelWriter;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;
import com.cm55.util.YearMonth;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * 集計表を表わす。
 * <p>
 * 集計表は、日・月・年単位の集計範囲について、
 * 各{@link ReportRow}の{@link SummaryItem}ごとに
 * 集計され、表示されるものである。
 * </p>
 */
public abstract class SumTable {

  private static final Logger log = LogFactory2.getLogger(SumTable.class);

  /** セッション */
  protected Session session;
  /** 帳票タイトル */
  protected String title;
  /** 対象とする集計項目 */
  protected EnumSet<SummaryItem> elements;
  /** 集計基準 */
  protected SumRange sumRange;
  /** 日単位の集計範囲 */
  protected DateSpan dateSpan;
  /** 月単位の集計範囲 */
  protected MonthSpan monthSpan;
  /** 移動合計 */
  protected boolean movingTotal;
  /** 年単位の集計範囲 */
  protected IntSpan yearSpan;
 
  /** 各列のタイトル（以下の配列の要素数がつまり列数。dateSpanとかmonthSpanとかyearSpanとかの幅と一致する。） */
  protected String[] columnNames;

  /** 各行の要素*/
  protected List<ReportRow> rows;
  
  /**
   * Record type whose store editRow notifies; while it is null, editRow does nothing.
   */
  protected Class<? extends Record> storeClass;

  /**
   * セッション、集計項目、タイトルを指定して構築する。
   */
  protected SumTable(Session session, EnumSet<SummaryItem> elements, String title) {
    this.session = session;
    this.elements = elements;
    this.title = title;
    // The range kind defaults to DAY even though no span is set yet, so hasSpan returns false
    // until a span is applied.
    sumRange = SumRange.DAY;
  }

  /** タイトルを取得する。必ずしも必要ではないが、表・グラフに表示可能 */
  public String getTitle() {
    return title;
  }
  
  /** 集計対象のスパンを適用する */
  public void applySpan(SumSpan span) {
    // Each branch builds a span that ends at the current day, month or year and reaches back count
    // units inclusively. For example, DAY with count 7 starts at today.addDays(-6), which gives
    // seven columns. The MONTH branch always turns the moving total off.
    switch (span.sumRange) {
      case DAY: {
        EDate today = new EDate();
        setDateSpan(new DateSpan(today.addDays(-span.count+1), today));
        break;
      }
      case MONTH: {
        YearMonth thisMonth = new YearMonth();
        setMonthSpan(new MonthSpan(thisMonth.addMonths(-span.count+1), thisMonth), false);
        break;
      }
      case YEAR: {
        int thisYear = new EDate().getYear();
        setYearSpan(new IntSpan(thisYear-span.count + 1, thisYear));        
        break;
      }
      default:
        // With assertions disabled, an unknown range kind falls through and no span is set.
        assert false;
    }
  }

  /** 集計レンジを取得する */
  public SumRange getSumRange() { return sumRange; }

  /** 年月日による集計をおこなう */
  public void setDateSpan(DateSpan value) {
    // Only the field for the new range kind is replaced; the other span fields keep their old
    // values but are ignored while sumRange points elsewhere. reset forces the next load to
    // rebuild columns for this span.
    sumRange = SumRange.DAY;
    dateSpan = value;
    reset();
  }

  /** 年月による集計をおこなう */
  public void setMonthSpan(MonthSpan value, boolean movingTotal) {
    sumRange = SumRange.MONTH;
    monthSpan = value;
    this.movingTotal = movingTotal;
    reset();
  }

  /** 年による集計をおこなう */
  public void setYearSpan(IntSpan value) {
    sumRange = SumRange.YEAR;
    yearSpan = value;
    reset();
  }

  /** 集計範囲の開始日を取得する */
  public EDate getStartDate() {
    switch (sumRange) {
      case DAY:
        return dateSpan.getStart();
      case MONTH:
        // For a moving total, each column sums the twelve months ending at its own month. The data
        // must therefore start eleven months before the first column, for example on the first day
        // of month S minus 11 for a span starting at month S.
        if (movingTotal) {
          return monthSpan.getStart().addMonths(-11).getFirstDate();
        } else {
          return monthSpan.getStart().getFirstDate();
        }
      case YEAR:
        return new EDate(yearSpan.getStart().intValue(), 1, 1);
      default:
        assert false;
        return null;
    }
  }
  
  /** 集計範囲の終了日を取得する */
  public EDate getEndDate() {
    switch (sumRange) {
      case DAY:
        return dateSpan.getEnd();
      case MONTH:
        return monthSpan.getEnd().getLastDate();
      case YEAR:
        // Goes to January 1 of the year after the end year, then one day back, which gives the
        // last day of the end year.
        return new EDate(yearSpan.getEnd().intValue(), 1, 1).addYears(1)/*来年の*/.addDays(-1)/*１日前*/;
      default:
        assert false;
        return null;
    }
  }
  
  /** 集計範囲が決まっているか */
  public boolean hasSpan() {
    switch(sumRange) {
      case DAY: return dateSpan != null;
      case MONTH: return monthSpan != null;
      // The default branch covers YEAR.
      default: return yearSpan != null;
    }
  }

  /** 集計範囲のラベルを取得する */
  public String getSpanLabel() {
    switch(sumRange) {
      case DAY:
        return dateSpan.toString();
      case MONTH:
        return monthSpan.toString();
      case YEAR:
        return yearSpan.toString();
      default:
        assert false;
        return null;
    }
  }
  
  /**
   * 指定日について、列のインデックスを取得する
   * <p>
   * 日単位、月単位、年単位に応じたインデックスを返す。
   * 移動合計の場合は、その日が含まれる全ての列のインデックスを返す。
   * </p>
   * @param date 日付
   * @return インデックス配列
   */
  public int[] getIndices(EDate date) {
    switch (sumRange) {
      case DAY:
        // No range check is made here: a date before the span start yields a negative index.
        return new int[] {date.daysSince(dateSpan.getStart())};
      case MONTH: {
        if (!movingTotal) {
          return new int[] {new YearMonth(date).monthsSince(monthSpan.getStart())};
        } else {
          // In moving-total mode, a date in month m feeds every column whose twelve-month window
          // contains m, that is columns m through m+11 relative to the span start. Example: a date
          // three months before the start gives start -3 and end 8, clipped to indices 0..8 when
          // at least nine columns exist. This branch reads columnNames, so load must already have
          // built the columns. Dates whose window misses every column throw.
          int start = new YearMonth(date).monthsSince(monthSpan.getStart());
          int end = start + 11;
          start = Math.max(start, 0);
          end = Math.min(end, columnNames.length-1);
          if (start > end) throw new IllegalStateException();
          int[] indices = new int[end - start + 1];
          for (int i = 0; i < indices.length; i++) {
            indices[i] = start++;
          }
          return indices;
        }
      }
      case YEAR:
        // The year offset from the span start is the column index; yearSpan.getStart() is unboxed
        // here.
        return new int[] {date.getYear() - yearSpan.getStart()};
      default:
        throw new IllegalStateException();
    }
  }
  
  /** 要素の集合を取得する */
  public EnumSet<SummaryItem> getElements() { 
    return elements; 
  }

  /**
   * 集計される各列の名前を取得する。
   * @return 列名の配列
   */
  public String[] getColumnNames() { 
    // Column accessors load lazily with no progress tracker, so the first call may run the whole
    // fillRows.
    load(null);
    return columnNames;
  }

  /** 列名を取得する */
  public String getColumnName(int index) { 
    load(null);
    return columnNames[index];
  }

  /** 列の数を取得する */
  public int getColumnCount() { 
    load(null);
    return columnNames.length;
  }

  /** この表の行数を取得する */
  public int getRowCount() { 
    load(null);
    return rows.size();
  }

  /** 行情報を取得する */
  public ReportRow getRow(int index) { 
    // Unlike the column accessors, this does not call load and relies on rows already being built.
    return rows.get(index);
  }
  
  /** 指定行のレコードについて、ストアに変更を通知する */
  public void editRow(int index) {
    // The change notification carries this table as the source and the row's record id; rows
    // without an id are skipped.
    if (storeClass == null) return;
    Long id = rows.get(index).id;
    if (id == null) return;
    RecordStore store = session.getStore(storeClass);
    store.fireChanged(this, id);
  }

  /**
   * 集計表の内容をトレースログに出力する
   */
  public void show() {
    load(null);
    if (log.isTraceEnabled()) {
      log.trace("show");
    }
    for (String column: columnNames) {
      log.trace("column:" + column);
    }
    for (ReportRow row: rows) {
      log.trace("row:" + row);
      for (ReportCell cell: row.cells) {
        log.trace("  cell:" + cell);
      }
    }
  }

  /**
   * 全ての値を初期化する。
   */
  protected void reset() {
    // A null rows value is the "not loaded" marker checked by load and isUnloaded.
    columnNames = null;
    rows = null;
  }

  public void clearRows() {
    // An empty list counts as loaded, so a following load call returns at once without calling
    // fillRows.
    rows = new ArrayList<ReportRow>();
  }

  public boolean isUnloaded() {
    if (rows == null) return true;
    return false;
  }
  
  /** 未集計であれば、列タイトルを作成して行を集計する */
  public void load(ProgressTracker progRoot) {
    
    // When the table is already loaded, the caller's tracker is still marked done so that its
    // progress completes.
    if (rows != null) {
      if (progRoot != null) progRoot.done();
      return;
    }

    // Creating a tracker here guarantees that fillRows always receives a non-null one.
    if (progRoot == null) progRoot = new ProgressTracker();
    
    if (log.isTraceEnabled()) {
      log.trace("ensure");
    }

    int columnCount;
    switch (sumRange) {
      case DAY:
        // Counts are inclusive of both ends, so a span from the 1st to the 31st gives 30 + 1 = 31
        // columns.
        columnCount = dateSpan.getEnd().daysSince(dateSpan.getStart()) + 1;
        break;
      case MONTH:
        columnCount = monthSpan.getEnd().monthsSince(monthSpan.getStart()) + 1;
        break;
      case YEAR:
        columnCount = yearSpan.getEnd() - yearSpan.getStart() + 1;
        break;
      default:
        throw new IllegalStateException();
    }

    // 列タイトルの作成
    columnNames = new String[columnCount];

    // Labels come from each unit's string form, stepping one day, month or year per column from
    // the span start.
    switch (sumRange) {
      case DAY: {
        EDate date = dateSpan.getStart();
        for (int i = 0; i < columnNames.length; i++) {
          columnNames[i] = date + "";
          date = date.addDays(1);
        }
        break;
      }
      case MONTH: {
        YearMonth month = monthSpan.getStart();
        for (int i = 0; i < columnNames.length; i++) {
          columnNames[i] = month + "";
          month = month.addMonths(1);
        }
        break;
      }
      case YEAR: {
        int year = yearSpan.getStart();
        for (int i = 0; i < columnNames.length; i++) {
          columnNames[i] = year + "";
          ++year;
        }
        break;
      }
    }

    // 要素の作成
    fillRows(progRoot);

    // Subclasses must assign rows in fillRows; otherwise the table stays unloaded and the next
    // access loads again.
    assert (rows != null);
    progRoot.done();
  }

  /** 行を作成する */
  protected abstract void fillRows(ProgressTracker progRoot);
  
  
  /** レベルが1の行を取得する。無ければ先頭のレベル0の行を返す */
  private ReportRow[] getLevelOneRows() {
    if (log.isTraceEnabled()) {
      log.trace("levelOneOrZero");     
    }
    List<ReportRow> result = new ArrayList<>();
    for (ReportRow row: rows) {
      if (log.isTraceEnabled()) {
        log.trace("row:" + row);
      }
      // Only level-1 rows are collected; other levels are ignored for the general chart.
      if (row.getLevel() == 1) {
        result.add(row);
      }
    }
    // The fallback applies only when no level-1 row exists, and only if the very first row is
    // level 0.
    if (result.size() == 0 && rows.size() > 0 && rows.get(0).getLevel() == 0) {
      result.add(rows.get(0));
    }
    
    // This local array shadows the rows field for the rest of the method.
    ReportRow[] rows = result.toArray(new ReportRow[0]);
    if (log.isTraceEnabled()) {
      log.trace(" result " + rows.length);
    }
    return rows;
  }

  /**
   * 現状のデータに基づき、グラフのためのモデルを作成して返す
   * 
   * @return 作成された汎用グラフモデル
   */
  @SuppressWarnings("serial")
  public SampleChart<String, String> createGeneralModel() {
    
    if (log.isTraceEnabled()) {
      log.trace("getGenralChartModel");
    }
    
    // The chart title is the report title, a full-width space, then the span label for the current
    // range kind.
    StringBuilder modelTitle = new StringBuilder();
    modelTitle.append(title + "　");
    switch (sumRange) {
      case DAY:
        modelTitle.append(dateSpan.toString());
        break;
      case MONTH:
        modelTitle.append(monthSpan.toString());
        break;
      case YEAR:
        modelTitle.append(yearSpan.toString());
        break;
    }

    // Value index i in the loops below is paired with elementArray[i].
    SummaryItem[] elementArray = SummaryItem.fromSet(elements);
    // グラフモデルの勘定項目を設定
    ValueDefs defs = new ValueDefs(new ArrayConverter<SummaryItem, ValueDef>(ValueDef.class) {
      @Override
      public ValueDef convert(SummaryItem e) {
        return new ValueDef(e.desc, e.desc);
      }
    }.convertCollection(elements));

    // The domain reuses columnNames, so the table must be loaded before this is called.
    Domain<String> domain = new Domain<>("", columnNames);
    // グラフモデルインスタンスの作成
    SampleChart<String, String> model = new SampleChart<>(modelTitle.toString(), domain, defs);

    ReportRow[] sumRows = getLevelOneRows();

    try {
      // 対象の各行をサンプルとして設定
      for (int row = 0; row < sumRows.length; row++) {
        ReportRow sumRow = sumRows[row];
        // Each selected row becomes one sample, labelled with its indented name and placed at its
        // position in sumRows.
        model.setSample(row, sumRow.getIndentedName());
        // 表の右端にある合計を集計
        for (int i = 0; i < elementArray.length; i++) {
          // Row totals go into the per-sample values, one per selected item.
          model.addValueByIndex(row, i, sumRow.getTotal().getValue(elementArray[i]));
        }

        // 横日付軸ひとつづつに対し、複数のデータを表に登録
        for (int col = 0; col < domain.count(); col++) {
          Double[] ds = new Double[elementArray.length];
          // 各データが代入される
          for (int kindIndex = 0; kindIndex < elementArray.length; kindIndex++) {
            // Each column's cell supplies one value per selected item, stored by sample, column
            // and item index.
            model.addCellValueByIndex(row, col, kindIndex, sumRow.getCell(col).getValue(elementArray[kindIndex]));
          }
        }
      }
    } catch (SampleChart.OverflowException ex) {
    }

    return model;
  }

  /**
   * 現状のデータに基づき、グラフモデルを作成して返す
   */
  public MultiChart<String> createChartModel() {
    // グラフにタイトルをつける。それに表の集計範囲を添える
    StringBuilder chartTitle = new StringBuilder();
    // The axis title follows the range kind: date, year-month or year.
    String domainTitle = "";
    chartTitle.append(title + "　");
    switch (sumRange) {
      case DAY:
        chartTitle.append(dateSpan.toString());
        domainTitle = "日付";
        break;
      case MONTH:
        chartTitle.append(monthSpan.toString());
        domainTitle = "年月";
        break;
      case YEAR:
        chartTitle.append(yearSpan.toString());
        domainTitle = "年";
        break;
    }

    Domain<String> domain = new Domain<>(domainTitle, columnNames);
    MultiChart<String> model = new MultiChart<>(chartTitle.toString(), domain);

    // 行のうち、最初のレベル0の行を取得
    ReportRow targetRow = null;
    // The combined chart uses only the first level-0 row; if there is none, null is returned
    // instead of a chart.
    for (ReportRow row : rows) {
      if (row.level == 0) {
        targetRow = row;
        break;
      }
    }
    if (targetRow == null) return null;

    // 棒グラフ表示すべき金額項目を分離する
    EnumSet<SummaryItem> moneySet = EnumSet.of(SummaryItem.SALES_INC, SummaryItem.COST, SummaryItem.GROSS_PROFIT, SummaryItem.BUYING_EXC);

    // The bar model is created lazily on the first selected money item, so no bar series is added
    // when none is selected. Each selected money item takes the next sample row, in EnumSet order.
    SampleChart<String, String> rangeModel = null;

    ValueDef valueDef = new ValueDef("金額");
    {
      int sampleRow = 0;
      for (SummaryItem item : moneySet) {
        if (!elements.contains(item)) continue;
        if (rangeModel == null) rangeModel = new SampleChart<String, String>(null, domain, new ValueDefs(valueDef));
        rangeModel.setSample(sampleRow, item.desc);

        for (int col = 0; col < domain.count(); col++) {
          rangeModel.addCellValue(sampleRow, col, valueDef, targetRow.getCell(col).getValue(item));
        }
        sampleRow++;
      }
      if (rangeModel != null) {
        model.addSeries(rangeModel, ChartType.BAR);
      }
    }

    // Profit rate and customer count get their own line series and value definitions, because
    // their units differ from the money amounts shown as bars.
    if (elements.contains(SummaryItem.PROFIT_RATE)) {
      ValueDef valueDef1 = new ValueDef("率(%)");
      SampleChart<String, String> profitModel = new SampleChart<String, String>(null, domain, new ValueDefs(valueDef1));
      profitModel.setSample(0, "粗利率");
      for (int col = 0; col < domain.count(); col++) {
        profitModel.addCellValue(0, col, valueDef1, targetRow.getCell(col).getValue(SummaryItem.PROFIT_RATE));
      }

      model.addSeries(profitModel, ChartType.LINE);
    }

    if (elements.contains(SummaryItem.CUSTOMERS)) {
      ValueDef valueDef1 = new ValueDef("人数");
      SampleChart<String, String> custModel = new SampleChart<String, String>(null, domain, new ValueDefs(valueDef1));
      custModel.setSample(0, "客数");
      for (int col = 0; col < domain.count(); col++) {
        custModel.addCellValue(0, col, valueDef1, targetRow.getCell(col).getValue(SummaryItem.CUSTOMERS));
      }
      model.addSeries(custModel, ChartType.LINE);
    }

    return model;
  }

  /**
   * この集計表をExcelファイルに書き出す
   * @param head 列タイトル行をつけるかどうか。
   * @param divideElements 要素ごとにシートを分けるか否か。
   * @param file Excelファイルを書き出すファイル。
   * @throws IOException
   */
  public void writeExcel(boolean head, boolean divideElements, File file) throws IOException {
    
    // Loading first means writing an unloaded table triggers the full aggregation.
    load(null);
    
    // Values that are GsValue instances are turned into cell values with toCellValue; anything
    // else this converter is given maps to null.
    ExcelWriter wb = new ExcelWriter(new ExcelWriter.ValueConverter() {
      @Override
      public Object convert(Object value) {
        if (value instanceof GsValue) {
          return ((GsValue)value).toCellValue();
        } else {
          return null;
        }
      }
    });
    HSSFCellStyle titleStyle = wb.createStyle(1);
    HSSFCellStyle leftStyle = wb.createStyle(0);
    HSSFCellStyle rightStyle = wb.createStyle(2);

    // On a single sheet, each report row takes one line per selected item. Column 0 holds the row
    // name only on the row's first line, column 1 holds the item description, and cells start at
    // column 2. Example: three rows and two items give six lines plus the optional header.
    if (divideElements == false) {
      // 全ての要素を同一シートに記載
      wb.createSheet("データ");
      int row = 0;
      int col = 0;
      if (head) {
        // The header leaves column 0 blank and column 1 unset, so the labels line up with cells
        // that start at column 2.
        wb.setCell(row, 0, titleStyle, "");
        col = 2;
        for (String columnName: columnNames) {
          wb.setCell(row, col++, titleStyle, columnName);
        }
        row++;
      }
      for (ReportRow sumRow: rows) {
        boolean firstLine = true;
        for (SummaryItem e: elements) {
          if (firstLine) {
            wb.setCell(row, 0, leftStyle, sumRow.getIndentedName());
            firstLine = false;
          }
          wb.setCell(row, 1, leftStyle, e.desc);
          col = 2;
          for (ReportCell cell: sumRow.cells) {
            wb.setCell(row, col++, rightStyle, cell.getValue(e));
          }
          row++;
        }
      }
    }
    else {
      // 要素ごとにシート分け
      for (SummaryItem e: elements) {
        // Each selected item gets a sheet named by its description, with the row name in column 0
        // and cells from column 1, so there is no item column.
        wb.createSheet(e.desc);
        int row = 0;
        int col = 0;
        if (head) {
          col = 0;
          wb.setCell(row, col++, titleStyle, "");
          for (String columnName: columnNames) {
            wb.setCell(row, col++, titleStyle, columnName);
          }
          row++;
        }
        for (ReportRow sumRow: rows) {
          wb.setCell(row, 0, leftStyle, sumRow.getIndentedName());
          col = 1;
          for (ReportCell cell: sumRow.cells) {
            wb.setCell(row, col++, rightStyle, cell.getValue(e));
          }
          row++;
        }
      }
    }
    // Everything is written to the file in one step after all sheets are filled.
    wb.write(file);
  }
}
