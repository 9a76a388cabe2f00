/*
 * Builds a bargain sales report for one Bargain, comparing the bargain goods' daily sales with
 * overall sales. The constructor expands the bargain's slots into one GoodsSlot per goods id, with
 * each assembly member getting its own slot. It also collects the distinct ids and derives a cover
 * span and a display span from the bargain's date selections. ensureLoaded lazily queries the
 * Counting store for daily sums over the display span, filling the bargain row and the overall
 * row, and restrictSpan narrows the span and drops the cache so the next accessor reloads. Rate
 * rows and charts are derived from those two rows, while each GoodsSlot queries its own goods'
 * sums on demand.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.bl.chart.ChartType;
import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.MultiChart;
import com.cm55.gs.bl.chart.SampleChart;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueDefs;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.bargain.BargainData;
import com.cm55.gs.db.bargain.BargainData.AbstractGoods;
import com.cm55.gs.db.bargain.BargainData.AssemblyGoods;
import com.cm55.gs.db.bargain.BargainData.AssemblyMember;
import com.cm55.gs.db.bargain.BargainData.RealGoods;
import com.cm55.gs.db.counting.Counting;
import com.cm55.gs.db.counting.SalesSumBase;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSelection;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 特売の対象商品について、期間内の売上実績を集計するモデル。
 */
public class BargainAchieveModel {

  private static final Logger log = LogFactory2.getLogger(BargainAchieveModel.class);      
  public final Bargain bargain;
  private final Session session;
  public final BargainData data;

  
  /**
   * Distinct goods ids of all slots, so an id that appears in several slots is passed to the store
   * queries only once.
   */
  private Set<Long> goodsIds;
  /**
   * One entry per real goods or per assembly member, in the bargain data's slot order, fixed at
   * construction.
   */
  private GoodsSlot[] goodsSlots;
  /**
   * Per-goods sums for the display span; null means not loaded, which makes ensureLoaded query
   * again.
   */
  private Map<Long, Counting.Sum> sumsByGoods;
  private ReportRow salesRow;
  private ReportRow overallRow;
  
  /**
   * Spans the first selection's start to the last selection's end; either end may be null, and
   * then it does not limit restrictSpan.
   */
  private DateSpan coverSpan;
  /**
   * The days actually reported; every row, chart and daily-value array is indexed by day within
   * this span.
   */
  private DateSpan span;

  /**
   * Default length of the display span when an end is open, counted inclusively, so an offset of
   * SPAN_DAYS-1 gives ten days.
   */
  private static final int SPAN_DAYS = 10;
  
  public BargainAchieveModel(Bargain bargain) {
    if (log.isTraceEnabled()) log.trace("BargainAchieveModel " + bargain);
    this.bargain = bargain;
    this.session = bargain.getSession();
    this.data = bargain.getData();

    List<GoodsSlot> goodsSlotList = new ArrayList<GoodsSlot>(); 
    for (int idx = 0; idx < data.getSlotCount(); idx++) {
      
      //商品またはアセンブリ
      AbstractGoods abstractGoods = data.getGoodsAt(idx);
      if (abstractGoods instanceof RealGoods) {        
        RealGoods realGoods = (RealGoods)abstractGoods;
        goodsSlotList.add(new GoodsSlot(realGoods.goodsId, abstractGoods));
      }
      
      else if (abstractGoods instanceof AssemblyGoods) {
        AssemblyGoods assemblyGoods = (AssemblyGoods)abstractGoods;
        for (AssemblyMember member: assemblyGoods.getMembers()) {
          // Each member becomes a slot that shares the assembly's AbstractGoods, so active state
          // and daily values come from the assembly, not from the member.
          goodsSlotList.add(new GoodsSlot(member.goodsId, abstractGoods));
        }
      }
      
      else assert(false);
      
    }
    // The bounds come from element 0 and the last element only, so the order of the selection
    // array decides the cover span.
    goodsSlots = goodsSlotList.toArray(new GoodsSlot[0]);
    
    //商品IDの集合
    goodsIds = new HashSet<Long>();
    for (GoodsSlot slot: goodsSlotList) goodsIds.add(slot.goodsId);
    
    // 適用期間集合中の最初と最後
    DateSelection[] dateSelections = data.dateTimeSelection.dateSelectionArray.toArray();

    // With no selections, the cover span is left as a default DateSpan and the display span is the
    // ten days ending yesterday; for example, day 20 gives days 10 through 19.
    if (dateSelections.length == 0) {
      coverSpan = new DateSpan();
      EDate today = new EDate();      
      //表示期間はわりと短めに。
      span = new DateSpan(today.addDays(-SPAN_DAYS), today.addDays(-1));
      return;
    }

    DateSpan firstSpan = dateSelections[0].getSpan();
    DateSpan lastSpan = dateSelections[dateSelections.length-1].getSpan();
    if (log.isTraceEnabled()) log.trace("firstSpan:" + firstSpan + ", lastSpan:" + lastSpan);
    EDate startDate = firstSpan.getStart();
    EDate endDate = lastSpan.getEnd();
    if (log.isTraceEnabled()) log.trace("startDate:" + startDate + ", lastDate:" + endDate);

    //どの日も含まれる期間
    coverSpan = new DateSpan(startDate, endDate);
    
    // Chooses the display span by which ends are present; an open end is replaced by a ten-day
    // window anchored on the known end.
    if (startDate == null && endDate == null) {
      //両方とも空 => 今日
      span = new DateSpan(new EDate(), new EDate());
    } else if (startDate != null && endDate != null) {
      // 両方とも有効 => その両端が適用範囲
      span = new DateSpan(startDate, endDate);
    } else if (startDate == null) {
      // 開始日無し -> 終了日がMAX、10日前から
      span = new DateSpan(endDate.addDays(-(SPAN_DAYS-1)), endDate);
    } else {
      // 終了日無し => 開始日からMAX、10日後まで
      span = new DateSpan(startDate, startDate.addDays(SPAN_DAYS-1));
    }
  }

  public DateSpan getCoverSpan() {
    return coverSpan;
  }
  
  public DateSpan getSpan() {
    return span;
  }
  
  /**
   * Clamps the requested span into the cover span, and a null cover end leaves that side as
   * requested; for example, cover days 5–15 with a request for days 1–20 gives days 5–15. The
   * requested start is dereferenced whenever the cover span has a start.
   */
  public void restrictSpan(DateSpan requestingSpan) {    
    //リクエストされた日付範囲を、covering日付範囲の枠内へ制限
    EDate start = requestingSpan.getStart();
    EDate end = requestingSpan.getEnd();
    EDate coveringStart = coverSpan.getStart();
    EDate coveringEnd = coverSpan.getEnd();
    if (coveringStart != null && start.compareTo(coveringStart) < 0) {
      start = coveringStart;
    }
    if (coveringEnd != null && coveringEnd.compareTo(end) < 0) {
      end = coveringEnd;
    }
    span = new DateSpan(start, end);
    // 表示範囲が変化したので、データをクリアしこれを再読み込み
    sumsByGoods = null;
  }
  
  //----------------------------------------------------
  //
  // 特売分合計
  //
  //----------------------------------------------------
  
  /**開始日付から終了日付まで*/
  public ReportRow getBargainRow() {
    ensureLoaded(null);
    return salesRow;
  }
  
  public ReportRow getOverallRow() {
    ensureLoaded(null);
    return overallRow;
  }
  
  /**
   * Builds a row of percentages, bargain value over overall value per day, for sales, cost, gross
   * profit and customers; for example, bargain sales of 300 against overall sales of 1200 gives
   * 25.0. It loops over the bargain row's cells and indexes the overall row by the same position.
   */
  public ReportRow buildRateRow() {
    ReportCell overallArray[] = getBargainRow().getCells();
    ReportCell overallRow[] = getOverallRow().getCells();
    SummaryItem items[] = new SummaryItem[] {
      SummaryItem.SALES_INC, SummaryItem.COST,  SummaryItem.GROSS_PROFIT, SummaryItem.CUSTOMERS};      
    ReportRow rateRow = new ReportRow("比率");
    for (int i = 0; i < overallArray.length; i++) {
      ReportCell rateRecord = rateRow.getCell(i);
      for (SummaryItem ot: items) {
        rateRecord.put(ot, overallArray[i].get(ot) * 100.0 / overallRow[i].get(ot));
      }
    }
    return rateRow;
  }
  
  
  public MultiChart<String> bargainChart() {
    return buildSalesChart(span, getBargainRow(), false);
  }
  
  public MultiChart<String> rateChart() {
    return buildRateChart(span, buildRateRow());
  }
  
//--------------------------------------------------------------
//
//   以下はgoodsIds、goodsSlotsのAPI
//
//--------------------------------------------------------------
  
  public int slotCount() {
    ensureLoaded(null);
    return goodsSlots.length;
  }

  public GoodsSlot getSlot(int index) {
    ensureLoaded(null);
    return goodsSlots[index];
  }

  /**
   * Linear search that returns the first slot with the id, or -1; several assembly members can
   * share an id.
   */
  public int indexOfGoods(Long goodsId) {
    ensureLoaded(null);
    for (int i = 0; i < goodsSlots.length; i++) {
      if (goodsSlots[i].goodsId.equals(goodsId)) return i;
    }
    return -1;
  }

  /**
   * 集計データが読み出されているようにする。
   * 対象商品、期間が変更されたらこれをリセットしなければならない。
   */
  public void ensureLoaded(ProgressTracker progRoot) {
    if (progRoot == null) progRoot = new ProgressTracker();
    if (sumsByGoods != null && salesRow != null) {
      progRoot.done();
      return;
    }

    ProgressTracker progArray = progRoot.createChild(null, 3);
    
    //sumArrayはi番目の日付のもの
    Counting.CountingStore salesStore = session.getStore(Counting.class);
    // Stored only; the rows below are built from separate total queries.
    sumsByGoods = salesStore.getSumsByGoods(progArray.createChild(null, 1), goodsIds, SumRange.DAY, span);

    // Element i holds the totals of all bargain goods for the i-th day of the span, and it becomes
    // cell i of the bargain row.
    Counting.Sum[] sumArray = salesStore.getSums(progArray.createChild(null, 1), goodsIds, SumRange.DAY, span);
    salesRow = new ReportRow("集計");
    for (int i = 0; i < sumArray.length; i++) {
      ReportCell record = salesRow.getCell(i);
      record.put(SummaryItem.SALES_INC, sumArray[i].sales);
      record.put(SummaryItem.SALES_QUANTITY, sumArray[i].quantity);
      record.put(SummaryItem.COST, sumArray[i].cost);
      record.put(SummaryItem.CUSTOMERS, sumArray[i].customers);
      record.put(SummaryItem.GROSS_PROFIT, sumArray[i].grossProfit);
    }
    
    // The same daily query with null for the goods set; its result becomes the overall row used as
    // the denominator in buildRateRow.
    Counting.Sum[] overallSumArray = salesStore.getSums(progArray.createChild(null, 1), null, SumRange.DAY, span);
    overallRow = new ReportRow("集計");
    for (int i = 0; i < overallSumArray.length; i++) {
      ReportCell record = overallRow.getCell(i);
      record.put(SummaryItem.SALES_INC, overallSumArray[i].sales);
      record.put(SummaryItem.SALES_QUANTITY, overallSumArray[i].quantity);
      record.put(SummaryItem.COST, overallSumArray[i].cost);
      record.put(SummaryItem.CUSTOMERS, overallSumArray[i].customers);
      record.put(SummaryItem.GROSS_PROFIT, overallSumArray[i].grossProfit);
    }
    
    progRoot.done();
  }
  
  /**
   * Adds up each slot's total over the span; every slot runs its own store query, and ensureLoaded
   * is not called.
   */
  public ReportCell sumSlots() {
    ReportCell record = new ReportCell();    
    for (GoodsSlot slot: goodsSlots) {
      record.accumulate(slot.toCell());
    }
    return record;
  }
  
  /**
   * BargainDataの1つのスロット。
   * BargainDataにおいては、AssemblyGoodsなどは1データであるが、こちらにおいては、
   * その構成商品ごとに個別スロットを保持する。
   *
   */
  public class GoodsSlot {

    public final Long goodsId;
    public final AbstractGoods abstractGoods;
    /**
     * Read from the bargain data at construction, so for an assembly member it reflects the
     * assembly.
     */
    public final boolean active;

    private GoodsSlot(
      Long goodsId, AbstractGoods abstractGoods
    ) {
      this.goodsId = goodsId;
      this.abstractGoods = abstractGoods;
      this.active = data.isActive(abstractGoods);
    }
    
    public Goods getGoods() {
      return session.getRecord(goodsId);
      
    }
    
    /**
     * Returns one entry per day of the span, both ends included, so days 1 to 10 give 10 arrays,
     * each read from the bargain data for this slot's goods on that day.
     */
    public Integer[][] getDailyValues() {      
      int days = span.getStart().daysUntil(span.getEnd())+1;
      Integer[][] ret = new Integer[days][];
      EDate when = span.getStart();
      for (int i = 0; i < ret.length; i++) {
        ret[i] = data.getValues(abstractGoods, when);
        when = when.addDays(1);
      }
      return ret;
    }
    
    /**
     * Queries this slot's goods alone over the current span on every call; nothing is cached here,
     * unlike the bargain row.
     */
    public ReportRow buildSumRow() {
      Counting.CountingStore salesStore = session.getStore(Counting.class);
      Counting.Sum[] sumArray = salesStore.getSumsForGoods(goodsId, SumRange.DAY, span);
      ReportRow row = new ReportRow("集計値");
      for (int i = 0; i < sumArray.length; i++) {
        ReportCell cell = row.getCell(i);
        cell.put(SummaryItem.SALES_INC, sumArray[i].sales);
        cell.put(SummaryItem.COST, sumArray[i].cost);
        cell.put(SummaryItem.CUSTOMERS, sumArray[i].customers);
        cell.put(SummaryItem.GROSS_PROFIT, sumArray[i].grossProfit);
        cell.put(SummaryItem.SALES_QUANTITY, sumArray[i].quantity);
      }
      return row;
    }
    
    public ReportCell toCell() {
      // Collapses the per-day row into one cell of totals over the span.
      return buildSumRow().getTotal();
    }
    
    public MultiChart<String> buildChart() {
      // Passes true so the per-goods chart also plots sales quantity.
      return buildSalesChart(span, buildSumRow(), true);
    }
    
    public Integer getDiscount() {
      // Assembly slots return null even though they carry the assembly's goods object.
      if (!(abstractGoods instanceof RealGoods)) return null;
      return abstractGoods.discountValue;
    }
    
  }
  
  /**
   * Builds a chart with day titles for the span as its domain: a bar series of sales, cost and
   * gross profit, and a line series of customers, plus quantity when the flag is set. Every x
   * position reads the row's cell at the same index.
   */
  private static MultiChart<String> buildSalesChart(DateSpan countingSpan, ReportRow salesRow, boolean quantity) {

    
    Domain<String> domain = new Domain<String>("日付", SalesSumBase.makeTitles(SumRange.DAY, countingSpan));
    
    // valuetype bar 金額
    MultiChart<String> model = new MultiChart<String>("特売分合計推移", domain);
    ValueDef ytBar = new ValueDef("金額");
    SampleChart<String, String> rangeModel = new SampleChart<String, String>(null, domain, new ValueDefs(ytBar));
    int s = 0;
    rangeModel.setSample(s, "売上(込)");
    for (int x = 0; x < domain.count(); x++) {
      rangeModel.addCellValue(s, x, ytBar, salesRow.getCell(x).get(SummaryItem.SALES_INC));
    }
    s = 1;
    rangeModel.setSample(s, "原価(別)");
    for (int x = 0; x < domain.count(); x++) {
      rangeModel.addCellValue(1, x, ytBar, salesRow.getCell(x).get(SummaryItem.COST));
    }
    s = 2;
    rangeModel.setSample(s, "粗利");
    for (int x = 0; x < domain.count(); x++) {
      rangeModel.addCellValue(2, x, ytBar, salesRow.getCell(x).get(SummaryItem.GROSS_PROFIT));
    }
    model.addSeries(rangeModel, ChartType.BAR);
    

    ValueDef ytLine;
    if (quantity) {
      ytLine = new ValueDef("客数・数量");
    } else {
      ytLine = new ValueDef("客数");
    }    
    SampleChart<String, String> lineModel = new SampleChart<String, String>(null, domain, new ValueDefs(ytLine));
    lineModel.setSample(0, "客数");
    for (int x = 0; x < domain.count(); x++) {
      lineModel.addCellValue(0, x, ytLine, salesRow.getCell(x).get(SummaryItem.CUSTOMERS));
    }
    
    if (quantity) {
      lineModel.setSample(1, "売上数量");
      for (int x = 0; x < domain.count(); x++) {
        lineModel.addCellValue(1, x, ytLine, salesRow.getCell(x).get(SummaryItem.SALES_QUANTITY));
      }      
    }
    model.addSeries(lineModel, ChartType.LINE);
    
    return model;
  }
  
  /**
   * Builds four line series (sales, cost, gross profit and customers) on a single percent axis
   * from a row produced by buildRateRow, using day titles for the span as its domain.
   */
  private static MultiChart<String> buildRateChart(DateSpan countingSpan, ReportRow rateRow) {

    Domain<String> domain = new Domain<String>("日付", SalesSumBase.makeTitles(SumRange.DAY, countingSpan));
    
    MultiChart<String> model = new MultiChart<String>("特売分比率推移", domain);
    ValueDef ytBar = new ValueDef("比率(%)");
    SampleChart<String, String> lineModel = new SampleChart<String, String>(null, domain, new ValueDefs(ytBar));
    int s = 0;
    lineModel.setSample(s, "売上(込)");
    for (int x = 0; x < domain.count(); x++) {
      lineModel.addCellValue(s, x, ytBar, rateRow.getCell(x).get(SummaryItem.SALES_INC));
    }
    s = 1;
    lineModel.setSample(s, "原価(別)");
    for (int x = 0; x < domain.count(); x++) {
      lineModel.addCellValue(1, x, ytBar, rateRow.getCell(x).get(SummaryItem.COST));
    }
    s = 2;
    lineModel.setSample(s, "粗利");
    for (int x = 0; x < domain.count(); x++) {
      lineModel.addCellValue(2, x, ytBar, rateRow.getCell(x).get(SummaryItem.GROSS_PROFIT));
    }
    s = 3;
    lineModel.setSample(s, "客数");
    for (int x = 0; x < domain.count(); x++) {
      lineModel.addCellValue(3, x, ytBar, rateRow.getCell(x).get(SummaryItem.CUSTOMERS));
    }

    model.addSeries(lineModel, ChartType.LINE);
    
    return model;
  }

  
  
}
