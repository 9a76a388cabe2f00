/*
 * Computes a calendar year's monthly purchases, sales, cost and month-end stock value, optionally
 * limited to one supplier, and turns them into a chart model. Results are cached in monthlySlots.
 * setYear and setSupplier clear the cache. calculate fills it once by running collectPurchases,
 * collectSales and collectStock into slots 0 to 11, then summing those slots into slot 12.
 * Purchases come from buying groups by charged date with returns negated, sales come from monthly
 * goods sums, and stock comes from the inventory log record on each month's last day. buildModel
 * plots the twelve monthly slots as purchase, sales and margin bars plus stock and margin-rate
 * lines.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.ChartType;
import com.cm55.gs.bl.chart.MultiChart;
import com.cm55.gs.bl.chart.SampleChart;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueDefs;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.inventory.InventoryLog;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;
import com.cm55.util.YearMonth;

import java.util.Set;

public class YearlySummary {

  private static final Logger logger = LogFactory2.getLogger(YearlySummary.class);

  protected Session session;

  /**
   * setYear is called first, so a new summary covers the current year and has its date range set
   * before any calculation.
   */
  public YearlySummary(Session session) {
    this.session = session;
    setYear(new EDate().getYear());
    this.consumptionTax = GsConsumptionTax.load(session);
  }

  protected GsConsumptionTax consumptionTax;

  protected Supplier supplier;

  public void setSupplier(Supplier supplier) {
    this.supplier = supplier;
    invalidate();
  }

  /** 集計対象の年 */
  protected int year;
  protected EDate startDate, endDate;

  /**
   * The range is inclusive at both ends. For year Y, the start is January 1 of Y, and the end is
   * January 1 of Y+1 minus one day, which is December 31 of Y.
   */
  public void setYear(int year) {
    this.year = year;
    this.startDate = new EDate(year, 1, 1);
    this.endDate = new EDate(year + 1, 1, 1).addDays(-1);
    invalidate();
  }

  public int getYear() {
    return year;
  }

  protected void invalidate() {
    this.monthlySlots = null;
  }

  /** １年間の集計として、12 months + 1 (SUM) */
  protected MonthlySlot monthlySlots[];
  public static final int MONTH_COUNT = 12;

  public MonthlySlot[] getMonthlySlots() {
    calculate(null);
    return monthlySlots;
  }

  /**
   * Does nothing while the cache is set, so its progress tracker is used only on the first call
   * after an invalidate().
   */
  public void calculate(ProgressTracker progRoot) {
    if (this.monthlySlots != null) {
      return;
    }
    if (progRoot == null) {
      progRoot = new ProgressTracker();
    }
    ProgressTracker progArray = progRoot.createChild(null, 4);

    // monthlySlotsは12カ月分と1年間のサマリを持つ
    monthlySlots = new MonthlySlot[MONTH_COUNT + 1];
    for (int i = 0; i < monthlySlots.length; i++) {
      monthlySlots[i] = new MonthlySlot();
    }

    collectPurchases(progArray.createChild("仕入集計", 1));
    collectSales(progArray.createChild("売上集計", 1));
    collectStock(progArray.createChild("在庫集計", 1));

    // sum
    for (int i = 0; i < MONTH_COUNT; i++) {
      // MonthlySlot.add copies purchase, sales and cost but not stock, so slot 12's stock stays
      // zero.
      monthlySlots[MONTH_COUNT].add(monthlySlots[i]);
    }

    progRoot.done();
  }

  /**
   * Keeps buying groups whose charged date falls in startDate..endDate and adds each price,
   * without tax, into the slot for its month.
   */
  protected void collectPurchases(ProgressTracker progRoot) {
    
    if (logger.isTraceEnabled()) logger.trace("calcBuying ...");
    if (progRoot == null) {
      progRoot = new ProgressTracker();
    }

    Session.WhereClause where = new Session.WhereClause();

    // 仕入先でもって限定
    if (supplier != null) {
      where.add("GR.sbp_supplier_id=" + supplier.f_id);
    }

    // 期間に含まれる仕入のみ
    where.add("GR.sbp_charged_date between ? and ?");
    QueryResult qr = session.query("select GR.sbp_charged_date, "
        + "GR.sbp_total_price, GR.sbp_buying_type from gs_supp_buying_group GR" + where, startDate,
        endDate);
    try {
      while (qr.next()) {
        progRoot.reportActivity();

        EDate chargedDate = qr.getEDate(0);
        GsPrice price = new GsPrice(qr.getDecimal(1));
        // The stored type is an ordinal, so it indexes values(), and the enum's constant order
        // must match the stored numbers.
        BuyingGroup.BuyingType buyingType = BuyingGroup.BuyingType.values()[qr.getInt(2)];
        
        if (logger.isTraceEnabled() && chargedDate.compareTo(new EDate(2007, 12, 1)) >= 0) {
          logger.trace("charged:" + chargedDate + ", price:" + price + ", type:" + buyingType);
        }

        // 返品の場合はマイナス
        if (buyingType == BuyingGroup.BuyingType.RETURN) {
          price = price.negate();
        }

        // その月のデータに追加
        monthlySlots[chargedDate.getMonth() - 1].purchase =
          monthlySlots[chargedDate.getMonth() - 1].purchase.add(price.withoutTax());
      }
    } finally {
      qr.close();
    }
    progRoot.done();
  }


  /**
   * Reads only month-range goods sums dated within the year. When a supplier is set, only goods
   * whose main supplier it is are counted.
   */
  protected void collectSales(ProgressTracker progRoot) {
    
    if (logger.isTraceEnabled()) logger.trace("calcSales... " + startDate + "," + endDate);
    
    if (progRoot == null) {
      progRoot = new ProgressTracker();
    }

    Session.WhereClause where = new Session.WhereClause();

    // 仕入先が限定されているとき、その仕入先の商品に絞る
    if (supplier != null) {
      where.add("GO.gds_main_supplier_id=" + supplier.f_id);
    }
    
    where.add("GS.sgs_range=" + SumRange.MONTH.ordinal());
    where.add("GS.sgs_date between ? and ?");
    QueryResult qr = session.query("select GS.sgs_date, GS.sgs_gross_profit, GS.sgs_cost_price "
        + "from gs_sales_goods_sum GS " 
        + "left outer join gs_goods GO on GO.f_id=GS.sgs_goods_id"
        + where, startDate, endDate);
    try {
      while (qr.next()) {
        progRoot.reportActivity();

        EDate date = (EDate)qr.getObject(0);
        GsPrice grossProfit = new GsPrice(qr.getDecimal(1));
        GsPrice costPrice = new GsPrice(qr.getDecimal(2));
        MonthlySlot slot = monthlySlots[date.getMonth() - 1];
        // The slot's grossProfit field gets profit plus cost. Example: profit 300 and cost 700 add
        // 1000.
        slot.grossProfit = slot.grossProfit.add(grossProfit.add(costPrice));
        slot.costPrice = slot.costPrice.add(costPrice);
      }
    } finally {
      qr.close();
    }
    progRoot.done();
  }

  /**
   * Takes each month's stock value from the inventory log on that month's last day. With no
   * supplier set, goodsIds stays null and all goods are counted.
   */
  protected void collectStock(ProgressTracker progRoot) {
    if (progRoot == null) {
      progRoot = new ProgressTracker();
    }
    
    Set<Long> goodsIds = null;
    if (supplier != null) {
      goodsIds = session.selectIdSet("select f_id from gs_goods where gds_main_supplier_id=" +
       supplier.f_id);
    }

    InventoryLog.InventoryLogStore logStore = session.getStore(InventoryLog.class);

    ProgressTracker prog = progRoot.createChild(null, MONTH_COUNT);
    
    // i: month index
    for (int i = 0; i < MONTH_COUNT; i++) {
      prog.inc();
      
      // その月の月末
      EDate date = new EDate(year, i + 1, 1).addMonths(1).addDays(-1);
      // 在庫ログ
      InventoryLog rec = logStore.findByDate(date);

      // あるとき
      if (rec != null) {
        InventoryLog.DayData data = rec.getDayData();
        GsPrice total = GsPrice.ZERO;
        for (InventoryLog.GoodsInv slot: data.goodsMap.values()) {
          // With a supplier set, goods whose main supplier is a different supplier are skipped.
          if (goodsIds != null && !goodsIds.contains(slot.goodsId)) {
            continue;
          }
          total = total.add(slot.bodyPrice);
        }
        monthlySlots[i].stock = total;
      }
    }
    progRoot.done();
  }

  /**
   * One month's totals, or the year total in slot 12. Every value starts at zero, so months with
   * no data show zero.
   */
  public class MonthlySlot {
    private GsPrice
        purchase = GsPrice.ZERO,
        grossProfit = GsPrice.ZERO,
        costPrice = GsPrice.ZERO;

    public GsPrice getPurchase() {
      return purchase;
    }

    public GsPrice getGrossProfit() {
      return grossProfit;
    }

    public GsPrice getCostPrice() {
      return costPrice;
    }

    public GsPrice getStock() {
      return stock;
    }

    /** 粗利益 */
    public GsPrice getMargin() {
      // Sales minus cost, because grossProfit holds sales.
      return grossProfit.subtract(costPrice);
    }

    /** 粗利益率 */
    public double getMarginRate() {
      // Guards zero sales. The division is by grossProfit, which holds the sales amount.
      // Example: sales 1000 and cost 700 give (1000-700)*100/1000 = 30.
      if (grossProfit.isZero()) {
        return 0;
      }
      return grossProfit.subtract(costPrice).multiplyDivide(100, grossProfit).asDouble();
    }

    private GsPrice
        stock = GsPrice.ZERO;

    /**
     * Used only to build the yearly total in calculate().
     */
    private void add(MonthlySlot slot) {
      this.purchase = this.purchase.add(slot.purchase);
      this.grossProfit = this.grossProfit.add(slot.grossProfit);
      this.costPrice = this.costPrice.add(slot.costPrice);
    }
  };
  
  /**
   * Calls calculate() first, so the chart always reflects the cached slots. The month domain
   * starts at the January of startDate and spans the twelve months. On an OverflowException, each
   * series keeps the values added before it and is still added to the model.
   */
  public MultiChart buildModel() {
    calculate(null);
    Domain.MonthDomain domain = new Domain.MonthDomain("", new YearMonth(startDate), MONTH_COUNT);
    MultiChart<YearMonth> model = new MultiChart<>("", domain);

    SampleChart<YearMonth, String> priceModel = new SampleChart<YearMonth, String>(
      "", domain, 
      new ValueDefs.NamedValueDefs("仕入･売上･粗利金額"));
    try {
      priceModel.setSample(0, "仕入(別)");
      priceModel.setSample(1, "売上(別)");
      priceModel.setSample(2, "粗利");
      for (int i=0; i<MONTH_COUNT;i++) {
        MonthlySlot slot = monthlySlots[i];
        // Samples 0, 1 and 2 are purchase, sales and margin for month index i; the yearly slot 12
        // is not plotted.
        priceModel.addCellValueByIndex(0, i, 0, slot.getPurchase().asDouble());
        priceModel.addCellValueByIndex(1, i, 0, slot.getGrossProfit().asDouble());
        priceModel.addCellValueByIndex(2, i, 0, slot.getMargin().asDouble());
      }
    } catch (SampleChart.OverflowException ex) {
    }
    model.addSeries(priceModel, ChartType.BAR);

    SampleChart<YearMonth, String> stockModel = new SampleChart<YearMonth, String>(
      "", domain, 
      new ValueDefs.NamedValueDefs("在庫金額"));
    try {
      stockModel.setSample(0, "在庫");
      for (int i=0; i<MONTH_COUNT;i++) {
        MonthlySlot slot = monthlySlots[i];
        stockModel.addCellValueByIndex(0, i, 0, slot.getStock().asDouble());
      }
    } catch (SampleChart.OverflowException ex) {
    }
    model.addSeries(stockModel, ChartType.LINE);

    ValueDefs valueDefs = new ValueDefs(new ValueDef("粗利率(%)"));
    SampleChart<YearMonth, String> marginRateModel = new SampleChart<YearMonth, String>(
      "", domain, 
      valueDefs);
    try {
      marginRateModel.setSample(0, "粗利率");
      for (int i=0; i<MONTH_COUNT;i++) {
        MonthlySlot slot = monthlySlots[i];
        // The value is a percentage, and it is 0 for months with no sales, as getMarginRate shows.
        marginRateModel.addCellValueByIndex(0, i, 0, slot.getMarginRate());
      }
    } catch (SampleChart.OverflowException ex) {
    }
    model.addSeries(marginRateModel, ChartType.LINE);

    
    return model;
    
  }
}
