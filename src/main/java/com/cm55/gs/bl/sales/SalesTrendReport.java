/*
 * Builds month-by-month sales rows for a node of a classification tree, where each cell holds this
 * year's value at year index 0 and the previous year's at index 1. Rows are built lazily by
 * ensureRows and discarded by reset whenever the month span, tree or top node changes; every
 * getter calls ensureRows first. Months before the current month come from monthly sums, the
 * current month from daily sums, and months after it reuse the previous year's monthly sums as
 * this year's values. The previous-year column always comes from monthly sums over the span
 * shifted back one year. The two chart builders read the finished rows to show totals and growth
 * rates.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.MultiChart;
import com.cm55.gs.bl.chart.SampleChart;
import com.cm55.gs.bl.chart.ChartType;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueDefs;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.QueryResult.ResultHandler;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.WhereClause;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;
import com.cm55.util.YearMonth;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * 売上推移表
 * 当月以外は月次集計から、当月は日次集計から集計する。
 */
public class SalesTrendReport {

  private static final Logger log = LogFactory2.getLogger(SalesTrendReport.class);

  /** セッション */
  private Session session;

  /** 月範囲 */
  private MonthSpan monthSpan;
  
  /** 前年月範囲 */
  private MonthSpan prevYearMonthSpan;

  /** カラム数 */
  private int columnCount;

  /** 本日 */
  private EDate today;

  /** 当月 */
  private YearMonth currentMonth;

  /** 分類ツリー */
  private ClassTree classTree;

  /** トップノード */
  private ClassTree.Node topNode;

  /** 行 */
  private List<ReportRow> rows;

  /** 項目 */
  private EnumSet<SummaryItem> metrics = EnumSet.of(
    SummaryItem.SALES_INC, SummaryItem.COST, SummaryItem.GROSS_PROFIT, SummaryItem.CUSTOMERS); 

  /**
   * コンストラクタ
   */
  public SalesTrendReport(Session session) {
    // The date is fixed when the object is created, so a long-lived instance keeps using that day
    // and month.
    this.session = session;
    today = new EDate();
    currentMonth = new YearMonth(today);
  }

  /**
   * 月範囲をセット
   */
  public void setMonthSpan(MonthSpan value) {
    this.monthSpan = value;
    YearMonth ym0 = this.monthSpan.getStartMonth();
    YearMonth ym1 = this.monthSpan.getEndMonth();
    
    // Same months, one year earlier: April of year Y to March of Y+1 becomes April of Y-1 to March
    // of Y.
    this.prevYearMonthSpan = new MonthSpan(new YearMonth(ym0.getYear()-1, ym0.getMonth()), 
      new YearMonth(ym1.getYear()-1, ym1.getMonth()));
    // Inclusive count: a span from January to March gives monthsFrom 2, so three columns.
    columnCount = monthSpan.getEndMonth().monthsFrom(monthSpan.getStartMonth()) + 1;    
    reset();    
  }

  /**
   * 月範囲を取得
   */
  public MonthSpan getMonthSpan() {
    return monthSpan;
  }

  /**
   * 分類ツリーをセット
   */
  public void setClassTree(ClassTree value) {
    if (log.isTraceEnabled()) log.trace("setClassTree " + value);
    this.classTree = value;
    reset();
  }

  /**
   * トップノードをセット
   */
  public void setTopNode(ClassTree.Node value) {
    if (log.isTraceEnabled()) log.trace("setTopNode " + value);
    this.topNode = value;
    reset();
  }

  /**
   * リセット
   */
  private void reset() {
    if (log.isTraceEnabled()) log.trace("reset");
    // A null list is the signal for ensureRows to rebuild.
    rows = null;
  }
  
  /**
   * カラム数を得る。
   * 行が無い場合は0である。
   */
  public int getColumnCount() {
    // Triggers the row build as a side effect, like the other getters here.
    ensureRows(null);
    if (rows.size() == 0) return 0;
    return columnCount;
  }

  /**
   * カラム名を取得
   */
  public String[] getColumnNames() {
    ensureRows(null);
    if (rows.size() == 0) return new String[0];
    
    // Names are consecutive months starting at the span's first month, one per column.
    YearMonth ym = monthSpan.getStartMonth();
    String[] colNames = new String[columnCount];
    for (int i = 0; i < columnCount; i++) {
      colNames[i] = ym.toString();
      ym = ym.addMonths(1);
    }
    return colNames;
  }

  /**
   * 行数を取得
   */
  public int getRowCount() {
    ensureRows(null);
    return rows.size();
  }

  /**
   * 行を取得
   */
  public ReportRow getRow(int rowIndex) {
    ensureRows(null);
    return rows.get(rowIndex);
  }

  /**
   * 行リストが生成されていることを確認する。
   * @param progRoot 進捗。nullでもよい
   */
  public void ensureRows(ProgressTracker progRoot) {

    // A throwaway tracker lets callers pass null.
    if (progRoot == null) progRoot = new ProgressTracker();

    // Rows already built are reused until reset clears them.
    if (rows != null) {
      progRoot.done();
      return;     
    }

    if (log.isTraceEnabled()) log.trace(
      "ensure " + (rows != null) + ", " + 
      (monthSpan != null) + ", " + (classTree != null));
    
    // Without a month span or tree the list is empty, so getColumnCount reports 0.
    if (monthSpan == null || classTree == null) {
      rows = new ArrayList<>();
      progRoot.done();
      return;
    }

    GoodsRowCounter nodeCounter = new GoodsRowCounter(topNode == null ? classTree.getRoot() : topNode, 1);
    
    // 対象商品のIDがある場合は、それのみを検索する。
    Long[] goodsIds = null;
    
    // ルート以外のノードがある場合は、そのノードに含まれる商品ＩＤを得る。
    if (topNode != null && topNode != classTree.getRoot()) {
      
      // 該当する商品IDを得る
      Set<Long> goodsIdSet = nodeCounter.getItemIds();

      // 該当商品ＩＤの数が上限以下なら、それらに限定する
      if (goodsIdSet.size() <= session.getMaxInParams()) {
        // The goods filter is applied only when the ID count fits within the session's
        // IN-parameter limit; otherwise all goods are queried and unmatched IDs are dropped by
        // getRowsForItem.
        goodsIds = nodeCounter.getItemIds().toArray(new Long[0]);
      }
    }

    // Two child steps: the previous year, then this year.
    ProgressTracker prog2 = progRoot.createChild(null, 2);
    
    // 前年同月の売上
    addMonthlySums(prog2.createChild(null, 1), goodsIds, nodeCounter, 1, prevYearMonthSpan, 0);

    YearMonth topMonth = monthSpan.getStartMonth();
    YearMonth endMonth = monthSpan.getEndMonth(); 
    
    // 期間が現在より前ならば、月次は期間のみを見て集計
    if (endMonth.compareTo(currentMonth) < 0) {
      // The whole span is before the current month, so only monthly sums are needed, at column
      // offset 0.
      addMonthlySums(prog2.createChild(null, 1), goodsIds, nodeCounter, 0, monthSpan, 0);
    }
    // 現在より後なら、前年の月次を本年分として集計
    else if (currentMonth.compareTo(topMonth) < 0) {
      // The whole span is after the current month; last year's monthly figures are stored at year
      // index 0, and since both spans start in the same month the columns line up.
      addMonthlySums(prog2.createChild(null, 1), goodsIds, nodeCounter, 0, prevYearMonthSpan, 0);
    }
    // そのいずれでもないなら、月次と日次で集計
    else { // 期間内
      // Three child steps: months before, the current month, months after; a skipped step still
      // calls inc so progress completes.
      ProgressTracker prog3 = prog2.createChild(null, 3);
      YearMonth prevMonth =  currentMonth.addMonths(-1);
      YearMonth nextMonth =  currentMonth.addMonths(1); 

      // currentMonthより前の集計
      if (topMonth.compareTo(prevMonth) <= 0) {
        // Months from the span start up to the month before the current one, at offset 0.
        addMonthlySums(prog3.createChild(null, 1), goodsIds, nodeCounter, 0, new MonthSpan(topMonth, prevMonth), 0);
      } else prog3.inc();

      // current
      addDailySums(prog3.createChild(null, 1), goodsIds, nodeCounter);
      
      // nextMonth以降は前年の月次を本年分として集計
      if (nextMonth.compareTo(endMonth) <= 0) {
        // Later months use last year's figures. For a span January to June with March current,
        // April to June of the previous year fill columns 3 to 5.
        addMonthlySums(
          prog3.createChild(null, 1), goodsIds, nodeCounter, 0, 
          new MonthSpan(
            new YearMonth(nextMonth.getYear()-1, nextMonth.getMonth()),
            new YearMonth(endMonth.getYear()-1, endMonth.getMonth())
          ),
          nextMonth.monthsFrom(topMonth)
        );
      }
      else prog3.inc();
    }
    
    // The counter's rows, filled through getRowsForItem during the queries, become the report.
    rows = nodeCounter.getRows();
    progRoot.done();    
  }
  
  /**
   * 月次集計を行う。
   * 
   * @param goodsIds 対象商品ID。nullなら全商品
   * @param nodeCounter 行カウンタ
   * @param yearIndex 年インデックス。0は本年、1は前年
   * @param monthSpan 集計する月範囲
   * @param monthOffset 月範囲の先頭月に対するカラムオフセット
   */
  private void addMonthlySums(ProgressTracker progRoot, Long[] goodsIds, GoodsRowCounter nodeCounter, int yearIndex, MonthSpan monthSpan, int monthOffset) {
    
    if (log.isTraceEnabled()) log.trace("getMonthlySum " + yearIndex + ", " + monthSpan + ", " + monthOffset);
    
    WhereClause where = new WhereClause();
    where.add("sgd_range=" + SumRange.MONTH.ordinal());
    where.add("sgd_date between ? and ?");
    if (goodsIds != null) {
      where.add("sgd_goods_id in ([)");
    }

    // 集計
    StringBuilder sql = new StringBuilder();
    sql.append("select sgd_goods_id, sum(sgd_sales_price), sum(sgd_cost_price), sum(sgd_gross_profit), sum(sgd_customers), sgd_date");
    sql.append(" from gs_sales_goods_detail_sum");
    sql.append(where.toString());
    // Grouping by goods and date gives one result per goods and month, which the handler maps to a
    // column.
    sql.append("group by sgd_goods_id, sgd_date");
    
    // クエリーを行う。
    session.query(progRoot, sql.toString(), new Object[] {
      monthSpan.getStartMonth().firstDay(), monthSpan.getEndMonth().lastDay(),goodsIds 
    }, new ResultHandler() {
     
      @Override
      public void handle(QueryResult qr) {

        Long goodsId = (Long)qr.getObject(0);
        
        // 商品に該当する行を行カウンタから取得する。
        ReportRow[] rows = nodeCounter.getRowsForItem(goodsId);
        // Goods that belong to no row of the counter are ignored.
        if (rows.length == 0) return;

        // データを得る。
        GsPrice salesPrice = new GsPrice(qr.getNumber(1));
        GsPrice costPrice = new GsPrice(qr.getNumber(2));
        GsPrice grossProfit = new GsPrice(qr.getNumber(3));
        int customers = qr.getInt(4);
        EDate date = qr.getEDate(5);

        // Column is the month's position in the queried span plus the offset; span starting April,
        // a June row and offset 3 give 2 + 3 = 5.
        int col = new YearMonth(date).monthsFrom(monthSpan.getStartMonth()) + monthOffset;
        // 各行の該当カラムに加算する。
        for (ReportRow row: rows) {
          // Every row returned for the goods gets the same amounts added, so one sale may count in
          // several rows.
          ReportCell cell = row.getCell(col);
          cell.add(SummaryItem.SALES_INC, yearIndex, salesPrice);
          cell.add(SummaryItem.COST, yearIndex, costPrice);
          cell.add(SummaryItem.GROSS_PROFIT, yearIndex, grossProfit);
          cell.add(SummaryItem.CUSTOMERS, yearIndex, customers);          
        }
      }
    });    
  }
  
  /**
   * 当月の日次集計を行う。
   * 前日までは本年の実績を、本日以降は前年同日以降の実績を本年分として集計する。
   */
  private void addDailySums(ProgressTracker progRoot, Long[] goodsIds, GoodsRowCounter nodeCounter) {

    // Accepts null, like ensureRows.
    if (progRoot == null) progRoot = new ProgressTracker();
    
    // All daily data goes into the single column of the current month.
    int col = currentMonth.monthsFrom(monthSpan.getStartMonth());

    // 当月初日から前日までのデータ
    if (1 < today.getDay()) {
    
      // Only from the second day onward; on the first of the month there are no earlier days this
      // month.
      WhereClause where = new WhereClause();
      where.add("sgd_range=" + SumRange.DAY.ordinal());
      where.add("sgd_date between ? and ?");
      if (goodsIds != null) {
        where.add("sgd_goods_id in ([)");
      }

      // 集計
      StringBuilder sql = new StringBuilder();
      sql.append("select sgd_goods_id, sum(sgd_sales_price), sum(sgd_cost_price), sum(sgd_gross_profit), sum(sgd_customers)");
      sql.append(" from gs_sales_goods_detail_sum");
      sql.append(where.toString());
      sql.append("group by sgd_goods_id");

      // From the first of the month through yesterday, summed per goods.
      session.query(progRoot, sql.toString(), new Object[] {
        currentMonth.firstDay(), today.addDays(-1), goodsIds 
      }, new ResultHandler() {

        @Override
        public void handle(QueryResult qr) {

          Long goodsId = (Long)qr.getObject(0);

          // 商品に該当する行を行カウンタから取得する。
          // 該当行が無ければ何もしない。
          ReportRow[] rows = nodeCounter.getRowsForItem(goodsId);
          if (rows.length == 0) return;

          // データを得る。
          GsPrice salesPrice = new GsPrice(qr.getNumber(1));
          GsPrice costPrice = new GsPrice(qr.getNumber(2));
          GsPrice grossProfit = new GsPrice(qr.getNumber(3));
          int customers = qr.getInt(4);
          
          // 各行の当月カラムに加算する。
          for (ReportRow row: rows) {
            ReportCell cell = row.getCell(col);
            // Actual daily figures are this year's, so year index 0.
            cell.add(SummaryItem.SALES_INC, 0, salesPrice);
            cell.add(SummaryItem.COST, 0, costPrice);
            cell.add(SummaryItem.GROSS_PROFIT, 0, grossProfit);
            cell.add(SummaryItem.CUSTOMERS, 0, customers);          
          }
        }
      });    
    }
    
    // ２月２９日の場合は前年同日が無いので飛ばす。
    if (today.getMonth() == 2 && today.getDay() == 29) {
      // On February 29 no same day exists a year back, so no estimate for the rest of the month is
      // added.
      progRoot.done();
      return ;
    }

    // 前年同日から前年同月末までのデータを取得して、本年分に足す。
    {
      WhereClause where = new WhereClause();
      where.add("sgd_range=" + SumRange.DAY.ordinal());
      where.add("sgd_date between ? and ?");
      if (goodsIds != null) {
        where.add("sgd_goods_id in ([)");
      }

      // 集計
      StringBuilder sql = new StringBuilder();
      sql.append("select sgd_goods_id, sum(sgd_sales_price), sum(sgd_cost_price), sum(sgd_gross_profit), sum(sgd_customers)");
      sql.append(" from gs_sales_goods_detail_sum");
      sql.append(where.toString());
      sql.append("group by sgd_goods_id");

      // From the same day last year to the end of that month; on the 10th, days 1 to 9 are actual
      // and days 10 to month end come from last year.
      session.query(progRoot, sql.toString(), new Object[] {
        today.addYears(-1), currentMonth.addYears(-1).lastDay(), goodsIds 
      }, new ResultHandler() {

        @Override
        public void handle(QueryResult qr) {

          Long goodsId = (Long)qr.getObject(0);

          // 商品に該当する行を行カウンタから取得する。
          // 該当行が無ければ何もしない。
          ReportRow[] rows = nodeCounter.getRowsForItem(goodsId);
          if (rows.length == 0) return;

          // データを得る。
          GsPrice salesPrice = new GsPrice(qr.getNumber(1));
          GsPrice costPrice = new GsPrice(qr.getNumber(2));
          GsPrice grossProfit = new GsPrice(qr.getNumber(3));
          int customers = qr.getInt(4);

          // 各行の当月カラムに加算する。
          for (ReportRow row: rows) {
            ReportCell cell = row.getCell(col);
            // Added at year index 0 on top of the actual days, so the current column mixes actual
            // and previous-year figures.
            cell.add(SummaryItem.SALES_INC, 0, salesPrice);
            cell.add(SummaryItem.COST, 0, costPrice);
            cell.add(SummaryItem.GROSS_PROFIT, 0, grossProfit);
            cell.add(SummaryItem.CUSTOMERS, 0, customers);          
          }
        }
      });
      
    }

    progRoot.done();
  }

  /**
   * Uses only the first row. It adds a bar series with previous-year and current sales per month
   * and a line series with the growth percentage.
   */
  public MultiChart<String> createYearComparisonChart() {
    Domain<String> domain = new Domain<>("\u5e74\u6708", getColumnNames());
    MultiChart<String> model = new MultiChart<>(
        "\u5408\u8a08\u63a8\u79fb\u3000" + getMonthSpan(), domain);
    
    // Returns null when there are no rows.
    if (getRowCount() == 0) return null;
    
    ReportRow row = getRow(0);
    ValueDef vd = new ValueDef("\u91d1\u984d");
    
    SampleChart<String, String> rangeChart = new SampleChart<>(
      null, domain, new ValueDefs(vd));

    int sampleIndex = 0;
    rangeChart.setSample(sampleIndex, "\u524d\u5e74");
    for (int i = 0; i < domain.count(); i++) {
      // Sample 0 reads year index 1, the previous year; sample 1 below reads index 0.
      rangeChart.addCellValue(sampleIndex, i, vd, row.getCell(i).getYearValue(SummaryItem.SALES_INC, 1));
    }
    sampleIndex = 1;
    rangeChart.setSample(sampleIndex, "\u672c\u5e74");
    for (int i = 0; i < domain.count(); i++) {
      rangeChart.addCellValue(sampleIndex, i, vd,  row.getCell(i).getYearValue(SummaryItem.SALES_INC, 0));
    }
    model.addSeries(rangeChart, ChartType.BAR);
    
    
    // 成長率を作らねばならない。
    ValueDef vd1 = new ValueDef("\u6210\u9577\u7387(%)");
    SampleChart<String,String> achievement = new SampleChart<>(null, domain, new ValueDefs(vd1));

    sampleIndex = 0;
    achievement.setSample(sampleIndex, "\u6210\u9577\u7387");
    for (int i = 0; i < domain.count(); i++) {
      ReportCell cell = row.getCell(i);
      double  prev = cell.getYearValue(SummaryItem.SALES_INC, 1);
      double cur = cell.getYearValue(SummaryItem.SALES_INC, 0);
      Double annualRate = null;
      // No rate when the previous year is zero, so that month has no point; previous 200 and
      // current 250 give 25.0.
      if (prev != 0) {
        annualRate = (cur - prev)/prev*100.0;
      }
      if (annualRate != null) {
        achievement.addCellValue(0, i, vd1, annualRate);
      }
    }
    model.addSeries(achievement, ChartType.LINE);
    
    return model;
  }

  
  /**
   * Builds one sample per row labeled with its indented name, holding the row total for each
   * metric and, per column, the growth rate of each metric against the previous year.
   */
  public SampleChart<String, String> getGeneralChartModel() {

    ensureRows(null);
    
    if (log.isTraceEnabled()) log.trace("getGenralChartModel");
    
    StringBuilder s = new StringBuilder();
    s.append("\u5b9f\u7e3e\u30fb\u4e88\u6e2c\u3000" + getMonthSpan());
    // The metric order here sets the value index used for totals and rates below.
    final SummaryItem[] cellElements = SummaryItem.fromSet(metrics);
    ValueDefs vds = new ValueDefs(
      new ArrayConverter<SummaryItem, ValueDef>(ValueDef.class) {
        @Override
        public ValueDef convert(SummaryItem e) {
          return new ValueDef(e.desc, e.desc);
        }
      }.convertCollection(metrics));
    String[] colNames = getColumnNames();    
    Domain<String> domain = new Domain<>("", colNames);
    SampleChart<String, String> chartModel = new SampleChart<>(s.toString(), domain, vds);
    
    try {
      for (int i = 0; i < getRowCount(); i++) {
        ReportRow row = getRow(i);
        if (log.isTraceEnabled()) log.trace("row:" + i + ", " + row.name);
        
        chartModel.setSample(i, row.getIndentedName());
        
        // 合計値を設定する。
        for (int j = 0; j < cellElements.length; j++) {
          // Row totals come from getTotal, which is cached after its first call.
          chartModel.addValueByIndex(i, j, row.getTotal().getValue(cellElements[j]));
        }
        
        // 各カラムについて
        for (int col = 0; col < domain.count(); col++) {

          // 各要素の成長率
          Double[] annualRates = new Double[cellElements.length];
          // 該当するカラムについて、各エレメントについて成長率を計算する。
          for (int kindIndex = 0; kindIndex < cellElements.length; kindIndex++) {

            ReportCell cell = row.getCell(col);            
            SummaryItem element = cellElements[kindIndex];
            double prev = cell.getYearValue(element, 1);
            double cur = cell.getYearValue(element, 0);
            Double annual = null; // 前年が０なら成長率は無い
            // A previous value of 100 and a current value of 80 give -20.0.
            if (prev != 0) annual = (cur - prev)/prev*100.0;
            
            if (log.isTraceEnabled()) log.trace("col:" + col + ", " + prev + ", " + cur + ", " + annual);
            
            annualRates[kindIndex] = annual;
          }
          
          // 成長率のある要素のみセットする。
          for (int elementIndex = 0; elementIndex < annualRates.length; elementIndex++) {
            Double db = annualRates[elementIndex];
            if (db != null) { 
              // Metrics without a rate are left unset in that column.
              chartModel.addCellValueByIndex(i, col, elementIndex, annualRates[elementIndex]);
            }
          }
        }
      }
    } catch (SampleChart.OverflowException e) {
      // 溢れた分は無視する
    }
    // On OverflowException, samples added before the overflow are kept and the rest are dropped.
    return chartModel;
  }

}
