/*
 * Totals sales over a date span from the database and writes the results as an Excel workbook.
 * compute runs two queries: one for trades that are not returns, and one for return trades whose
 * quantities are negated. Each row goes to every counter, and each counter keeps sums keyed by
 * date, maker, goods group or a mix of these. Every getter calls compute(null) first, so the first
 * access does the aggregation and later accesses reuse it until setDateSpan clears the computed
 * flag. SheetWriter reads the counters through those getters and turns maker and group ids into
 * records sorted by yomi, with the unknown entry last. It then writes three sheets of amounts
 * followed by the same three sheets of quantities.
 */
package com.cm55.gs.bl.sales2;

import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.third.excel.ExcelWriter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.Pair;
import com.cm55.util.ProgressTracker;
import com.cm55.util.Triple;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jxl.write.DateFormat;

/**
 * 売上情報を集計する。
 *
 */
public class SalesReport {

  private static final Logger LOG = LogFactory2.getLogger(SalesReport.class);

  /** IDが不明である場合の疑似ID */
  private static final Long UNKNOWN_ID = new Long(0);

  /** セッション */
  private Session session;

  /** 分析対象期間 */
  private DateSpan dateSpan = new DateSpan();

  /** 計算済みか否か */
  private boolean computed;

  
  // 以下の分析結果

  /** 全体集計 */
  private TotalCounter totalCounter;

  /** 日付集計 */
  private DaySales daySales;
  
  /** メーカー別集計 */
  private MakerSales makerSales;

  /** 商品グループ別集計 */
  private GroupSales groupSales;

  /** 日付＋メーカー別集計 */
  private DateMakerSales dateMakerSales;

  /** 日付＋商品グループ別集計 */
  private DateGroupSales dateGroupSales;

  /** 日付＋メーカー＋商品グループ別集計 */
  private DateMakerGroupSales dateMakerGroupSales;

  /** メーカー＋商品グループ別集計 */
  private MakerGroupSales makerGroupSales;
  
  /** メーカー毎商品グループ集計 */
  private MakerGroupMap makerGroupMap;

  /** 手数料 */
  private int commissionRate;
  
  /**
   * 
   * コンストラクタ。
   *
   * @param session セッション
   */
  public SalesReport(Session session) {
    this.session = session;
  }

  /**
   * Percentage read only when the amount version of the maker sheet is written; a value of 0
   * leaves out the commission and 積算金額 rows. Changing it does not reset computed, because the
   * counters do not depend on it.
   */
  public void setCommissionRate(int value) {
    this.commissionRate = value;
  }
  
  public int getCommissionRate() {
    return commissionRate;
  }
  
  /**
   * 集計対象となる期間を取得する
   */
  public DateSpan getDateSpan() {
    return dateSpan;
  }

  /**
   * 集計対象となる期間を再設定する。
   */
  public void setDateSpan(DateSpan dateSpan) {
    // Clearing the flag makes the next getter or writeTo rerun both queries and replace every
    // counter object, so counters fetched earlier keep the old span's figures.
    this.dateSpan = dateSpan;
    this.computed = false;
  }

  /**
   * 全体集計を取得する。
   */
  public TotalCounter getTotalCounter() {
    // Every public getter follows this pattern: compute(null) returns at once when already
    // computed, otherwise it aggregates with a throwaway progress tracker.
    compute(null);
    return totalCounter;
  }

  /**
   * 日付集計を取得する。
   */
  public DaySales getDaySales() {
    compute(null);
    return daySales;
  }
  
  /**
   * メーカー別集計を取得する。
   */
  public MakerSales getMakerSales() {
    compute(null);
    return makerSales;
  }

  /**
   * 商品グループ別集計を取得する。
   */
  public GroupSales getGroupSales() {
    compute(null);
    return groupSales;
  }

  /**
   * 日付＋メーカー別集計を取得する。
   */
  public DateMakerSales getDateMakerSales() {
    compute(null);
    return dateMakerSales;
  }

  /**
   * 日付＋商品グループ別集計を取得する。
   */
  public DateGroupSales getDateGroupSales() {
    compute(null);
    return dateGroupSales;
  }

  /**
   * メーカー＋商品グループ別集計を取得する。
   */
  public MakerGroupSales getMakerGroupSales() {
    compute(null);
    return makerGroupSales;
  }

  /**
   * 日付＋メーカー＋商品グループ別集計を取得する。
   */
  private DateMakerGroupSales getDateMakerGroupSales() {
    compute(null);
    return dateMakerGroupSales;
  }

  /**
   * メーカー毎商品グループ集計を取得する。
   */
  private MakerGroupMap getMakerGroupMap() {
    compute(null);
    return makerGroupMap;
  }

  /**
   * 全計算する。未計算のもののみを計算する。
   *
   */
  public void compute(ProgressTracker prog) {

    // The flag is set before the queries run, so repeated getter calls within one date span
    // aggregate only once.
    if (computed) return;
    computed = true;
    
    // Replacing a null tracker lets the loops call reportActivity and done without null checks.
    if (prog == null) prog = new ProgressTracker();

    // 全レポーターをここに作って、これらに対して集計を行う。
    SalesCounter[] counters = new SalesCounter[] {
      totalCounter = new TotalCounter(),
      daySales = new DaySales(),
      makerSales = new MakerSales(),
      groupSales = new GroupSales(),
      dateMakerSales = new DateMakerSales(),
      dateGroupSales = new DateGroupSales(),
      dateMakerGroupSales = new DateMakerGroupSales(),
      makerGroupSales = new MakerGroupSales(),
      makerGroupMap = new MakerGroupMap(),
      };

    // 返品されていない商品を順番に処理する
    QueryResult qr = session.query("select "
        + "trc_date, gds_maker_id, gds_goods_group_id, ctg_real_price, ctg_quantity from gs_cust_trade CTD "
        + "left outer join gs_trace TRC on TRC.f_id=ctd_trace_id "
        + "left outer join gs_cust_trade_goods CTG on ctg_cust_trade_id=CTD.f_id "
        + "left outer join gs_goods GDS on GDS.f_id=ctg_goods_id "
        + "where ctd_return_trade_id is null "
        + "and trc_date between ? and ?",
        dateSpan.getStart(), dateSpan.getEnd());
    // The finally block closes the result set even when a counter or value conversion throws
    // partway through the rows.
    try {
      while (qr.next()) {

        prog.reportActivity();

        // 行を取得する
        EDate date = qr.getDate(0);
        // Maker and group ids can come back null, because every join is an outer join or the
        // column itself is null. They are mapped to UNKNOWN_ID so such rows collect under one key,
        // which the sheets show as "不明".
        Long makerId = (Long) qr.getObject(1);
        Long groupId = (Long) qr.getObject(2);
        GsPrice salesPrice = new GsPrice(qr.getDecimal(3));
        GsQuantity salesQuantity = new GsQuantity(qr.getDecimal(4));
        if (makerId == null) makerId = UNKNOWN_ID;
        if (groupId == null) groupId = UNKNOWN_ID;
        // Counters receive the line total, not the unit price: a unit price of 150 with quantity 3
        // gives 450.
        GsPrice sumPrice = salesPrice.times(salesQuantity);

        // 各レポーターに登録する
        for (SalesCounter counter: counters) {
          // Every counter sees the same row, so the sums in any single breakdown (by day, maker,
          // group and so on) add up to the TotalCounter figure.
          counter.count(date, makerId, groupId, sumPrice, salesQuantity);
        }
      }
    } finally {
      qr.close();
    }

    // Return trades are those with ctd_return_trade_id set. Each returned goods row is joined back
    // to its original trade goods line to get the unit price and the goods, while the quantity
    // comes from crg_quantity. Rows are dated by the return trade's own trace date.
    qr = session.query("select "
        + "trc_date, gds_maker_id, gds_goods_group_id, ctg_real_price, crg_quantity from gs_cust_trade CTD "
        + "left outer join gs_trace TRC on TRC.f_id=ctd_trace_id "
        + "left outer join gs_cust_return_goods CRG on crg_cust_trade_id=CTD.f_id "
        +"left outer join gs_cust_trade_goods CTG on CTG.f_id=crg_cust_trade_goods_id "
        +"left outer join gs_goods GDS on GDS.f_id=ctg_goods_id "
        +"where ctd_return_trade_id is not null "
        +"and trc_date between ? and ?",
        dateSpan.getStart(), dateSpan.getEnd());
    try {
      while (qr.next()) {

        prog.reportActivity();

        EDate date = qr.getDate(0);
        Long makerId = (Long)qr.getObject(1);
        Long groupId = (Long)qr.getObject(2);
        GsPrice salesPrice = new GsPrice(qr.getDecimal(3));
        GsQuantity salesQuantity = new GsQuantity(qr.getDecimal(4));
        if (makerId == null) makerId = UNKNOWN_ID;
        if (groupId == null) groupId = UNKNOWN_ID;

        // 返品なので数量を反転する
        salesQuantity = salesQuantity.negate();
        // Because the quantity was negated first, the amount also comes out negative: 150 × −2 =
        // −300. A return therefore subtracts from the same slots that sales add to.
        GsPrice sumPrice = salesPrice.times(salesQuantity);

        // 登録する
        for (SalesCounter counter: counters) {
          counter.count(date, makerId, groupId, sumPrice, salesQuantity);
        }
      }
    } finally {
      qr.close();
    }

    prog.done();
  }

  /**
   * 複数メーカーIDからメーカー情報を得る。
   */
  public Maker[] getMakers(Set<Long> makerIds) {
    // Looks up the Maker records for the ids, sorts them by reading (yomi), and appends null when
    // UNKNOWN_ID is among the ids, so the unknown maker is always the last column or block.
    Maker.MakerStore store = session.getStore(Maker.class);
    // The array is copied into an ArrayList because the list from Arrays.asList has a fixed size,
    // and the add of null below would fail on it.
    List<Maker> rc = new ArrayList<Maker>(Arrays.asList(store.getRecordsByIds(null, makerIds)));
    Collections.sort(rc, new Comparator<Maker>() {
      public int compare(Maker o1, Maker o2) {
        return o1.getYomi().compareTo(o2.getYomi());
      }
    });
    if (makerIds.contains(UNKNOWN_ID)) rc.add(null);
    return rc.toArray(new Maker[0]);
  }

  /**
   * グループ情報を得る。
   * @param groupIds 商品グループID
   */
  public GoodsGroup[] getGroups(Set<Long> groupIds) {
    // Same steps as getMakers, for goods groups sorted by ggr_yomi, with null appended last for
    // UNKNOWN_ID.
    GoodsGroup.GoodsGroupStore store = session.getStore(GoodsGroup.class);
    List<GoodsGroup> rc = new ArrayList<GoodsGroup>(Arrays.asList(store.getRecordsByIds(null, groupIds)));
    Collections.sort(rc, new Comparator<GoodsGroup>() {
      public int compare(GoodsGroup o1, GoodsGroup o2) {
        return o1.ggr_yomi.compareTo(o2.ggr_yomi);
      }
    });
    if (groupIds.contains(UNKNOWN_ID)) rc.add(null);
    return rc.toArray(new GoodsGroup[0]);
  }
  

  //---------------------------------------------------------------------------
  // インナークラス
  //---------------------------------------------------------------------------

  /** 集計1カウンタ */
  public static class SalesSlot {

    /** 金額 */
    private GsPrice price = GsPrice.ZERO;

    /** 数量 */
    private GsQuantity quantity = GsQuantity.ZERO;

    /** 加算する */
    private void add(GsPrice price, GsQuantity quantity) {
      // The value objects are not changed in place; the results of add are assigned back to the
      // fields.
      this.price = this.price.add(price);
      this.quantity = this.quantity.add(quantity);
    }

    /** 金額取得 */
    public GsPrice getPrice() { return price; }
    public GsQuantity getQuantity() { return quantity; }

  }

  /** カウンタ抽象クラス */
  protected static abstract class SalesCounter {

    /** カウントする */
    protected abstract void count(EDate date, Long makerId, Long groupId, GsPrice price, GsQuantity quantity);
  }

  /** キー集計抽象クラス */
  protected static abstract class KeyedCounter<K> extends SalesCounter {

    /** スロットマップ */
    protected Map<K, SalesSlot> slots = new HashMap<K, SalesSlot>();

    /** カウントするとマップに格納される */
    @Override
    protected void count(EDate date, Long makerId, Long groupId, GsPrice price, GsQuantity quantity) {
      // A slot is created only the first time a key occurs, so slots exist only for combinations
      // that appeared in the data. The for… lookups in the subclasses return null for other
      // combinations, and writeValue then writes null.
      K key = keyOf(date, makerId, groupId);
      SalesSlot salesSlot = slots.get(key);
      if (salesSlot == null) {
        salesSlot = new SalesSlot();
        slots.put(key, salesSlot);
      }
      salesSlot.add(price, quantity);
    }

    /** キーを作成する */
    protected abstract K keyOf(EDate date, Long makerId, Long groupId);
  }

  /**
   * 総売上を数え上げるリポータ
   */
  public static class TotalCounter extends SalesCounter {

    /** 総計スロット */
    private SalesSlot total = new SalesSlot();

    /** カウントする */
    @Override
    protected void count(EDate date, Long makerId, Long groupId, GsPrice price, GsQuantity quantity) {
      // Adds every row regardless of date, maker or group, giving the grand total used in the last
      // column and the ratio base.
      total.add(price, quantity);
    }

    /** 総計スロットを取得する */
    public SalesSlot getTotal() { return total; }
  }
  
  /** 日付集計 */
  public static class DaySales extends KeyedCounter<EDate> {

    /** 全日付 */
    private Set<EDate> dates = new HashSet<EDate>();

    /** キーを作成する */
    @Override
    protected EDate keyOf(EDate date, Long makerId, Long groupId) {
      // Each date is recorded while it is used as a key, so dates holds exactly the keys of slots
      // and can be listed without reading the map.
      dates.add(date);
      return date;
    }

    /** スロットを取得する */
    public SalesSlot forDate(EDate date) {
      return slots.get(date);
    }

    /** 全日付を取得する */
    public EDate[] getDates() {
      EDate[] r = dates.toArray(new EDate[0]);
      // Arrays.sort uses natural ordering, so the date columns and rows appear in ascending order.
      java.util.Arrays.sort(r);
      return r;
    }
  }

  /** メーカー別集計 */
  public static class MakerSales extends KeyedCounter<Long> {

    /** 全メーカーID */
    private Set<Long> makerIds = new HashSet<Long>();

    /** キーを作成する */
    @Override
    protected Long keyOf(EDate date, Long makerId, Long groupId) {
      // Records the maker id as a key. The sheets take their maker list from this set, so every
      // listed maker has a slot here.
      makerIds.add(makerId);
      return makerId;
    }

    /** メーカーIDに対応するスロットを取得する */
    public SalesSlot forMaker(Long makerId) {
      // Returns null for a maker id that never occurred.
      return slots.get(makerId);
    }

    /** 全メーカーIDを取得する */
    public Set<Long> getMakerIds() { return makerIds; }
  }

  /** 商品グループ別集計 */
  public static class GroupSales extends KeyedCounter<Long> {

    /** 全商品グループID */
    private Set<Long> groupIds = new HashSet<Long>();

    /** キーを作成する */
    @Override
    protected Long keyOf(EDate date, Long makerId, Long groupId) {
      // Records the group id as a key. This set drives the rows of the group sheet.
      groupIds.add(groupId);
      return groupId;
    }

    /** グループIDに対応するスロットを取得する */
    public SalesSlot forGroup(Long groupId) {
      return slots.get(groupId);
    }

    /** 全グループIDを取得する */
    public Set<Long> getGroupIds() { return groupIds; }
  }

  /** 日付ーメーカー別集計 */
  public static class DateMakerSales extends KeyedCounter<DateMakerSales.DateMakerKey> {

    /** キーを作成する */
    @Override
    protected DateMakerKey keyOf(EDate date, Long makerId, Long groupId) {
      // Lookups build a fresh key object, so finding the stored slot depends on the equals and
      // hashCode inherited from Pair comparing the wrapped values.
      return new DateMakerKey(date, makerId);
    }

    /** 日付＋メーカーに対応したスロットを取得する */
    public SalesSlot forDateMaker(EDate date, Long makerId) {
      return slots.get(new DateMakerKey(date, makerId));
    }

    /** 日付ーメーカーキー */
    private class DateMakerKey extends Pair<EDate, Long> {
      public DateMakerKey(EDate date, Long makerId) {
        super(date, makerId);
      }
    }
  }

  /** 日付ー商品グループ集計 */
  public static class DateGroupSales extends KeyedCounter<DateGroupSales.DateGroupKey> {

    /** キーを作成する */
    @Override
    protected DateGroupKey keyOf(EDate date, Long makerId, Long groupId) {
      return new DateGroupKey(date, groupId);
    }

    /** 日付＋商品グループに対応するスロットを取得する */
    public SalesSlot forDateGroup(EDate date, Long groupId) {
      return slots.get(new DateGroupKey(date, groupId));
    }

    /** 日付ー商品グループキー */
    private class DateGroupKey extends Pair<EDate, Long> {
      private DateGroupKey(EDate date, Long groupId) {
        super(date, groupId);
      }
    }
  }

  /** メーカー＋商品グループ集計 */
  public static class MakerGroupSales extends KeyedCounter<MakerGroupSales.MakerGroupKey> {

    /** キーを作成する */
    @Override
    protected MakerGroupKey keyOf(EDate date, Long makerId, Long groupId) {
      // The date is ignored, so this slot equals the sum of the matching date+maker+group slots
      // over all dates.
      return new MakerGroupKey(makerId, groupId);
    }

    /** メーカー＋商品グループに対応するスロットを取得する */
    public SalesSlot forMakerGroup(Long makerId, Long groupId) {
      return slots.get(new MakerGroupKey(makerId, groupId));
    }

    /** メーカー商品グループーキー */
    private class MakerGroupKey extends Pair<Long, Long> {
      private MakerGroupKey(Long makerId, Long groupId) {
        super(makerId, groupId);
      }
    }
  }

  /** 日付ーメーカー＋商品グループ集計 */
  public static class DateMakerGroupSales extends KeyedCounter<DateMakerGroupSales.DateMakerGroupKey> {

    /** キーを作成する */
    @Override protected DateMakerGroupKey keyOf(EDate date, Long makerId, Long groupId) {
      // The finest key; the detail sheet reads one cell per maker, group and date from it.
      return new DateMakerGroupKey(date, makerId, groupId);
    }

    /** 日付＋メーカー＋商品グループに対応するスロットを取得する */
    public SalesSlot forDateMakerGroup(EDate date, Long makerId, Long groupId) {
      return slots.get(new DateMakerGroupKey(date, makerId, groupId));
    }

    /** 日付ーメーカー＋商品グループキー */
    private class DateMakerGroupKey extends Triple<EDate, Long, Long> {
      private DateMakerGroupKey(EDate date, Long makerId, Long groupId) {
        super(date, makerId, groupId);
      }
    }
  }

  /** メーカー別商品グループカウンタ */
  public static class MakerGroupMap extends SalesCounter {

    /** mapはメーカー別に、商品グループのSetを保持する */
    private Map<Long, Set<Long>> groupsByMaker = new HashMap<Long, Set<Long>>();

    @Override
    protected void count(EDate date, Long makerId, Long groupId, GsPrice price, GsQuantity quantity) {
      // Amounts are ignored. This counter only records which group ids occurred under each maker,
      // including UNKNOWN_ID for either id.
      Set<Long> groups = groupsByMaker.get(makerId);
      if (groups == null) {
        groups = new HashSet<Long>();
        groupsByMaker.put(makerId, groups);
      }
      groups.add(groupId);
    }

    /**
     * メーカーに対応する商品グループIDのセットを取得する。
     * @param makerId メーカーID
     * @return 商品グループID
     */
    public Set<Long> groupsOf(Long makerId) {
      // Returns null for a maker that never occurred. Makers passed from the detail sheet always
      // have a set, because this counter and MakerSales saw the same rows.
      return groupsByMaker.get(makerId);
    }
  }

  /** ファイルに対して出力する */
  public void writeFile(ProgressTracker prog, File fout) throws Exception  {
    // Creates or overwrites the file and hands the stream to writeTo.
    FileOutputStream out = new FileOutputStream(fout);
    writeTo(prog, out);
    out.close();
  }

  /** OutputStreamに対して出力する */
  public void writeTo(ProgressTracker prog, OutputStream out) throws Exception {
    // The counters must exist before the sheets are written. compute gets no tracker here, so prog
    // measures only the sheet writing.
    compute(null);
    ExcelWriter writer = new ExcelWriter(out);
    // Date cells are shown as month/day only.
    writer.setDateFormat(new DateFormat("MM/dd"));
    SheetWriter sheetWriter = new SheetWriter(writer);
    sheetWriter.write(prog);
    writer.flush();
  }
  
  /**
   * EXCELシート作成を行う。
   */
  private class SheetWriter {

    private ExcelWriter writer;

    /** 数量シートを出力中か否か */
    private boolean quantityMode;
    
    /** セル表示罫線。なし、 */
    private ExcelWriter.CellBorder plainBorder;

    /** セル表示罫線、四辺とも細線 */
    private ExcelWriter.CellBorder thinBorder;

    /** セル表示罫線、一辺のみ太い、他は細線 */
    private ExcelWriter.CellBorder mediumBorder;

    /** コンストラクタ  */
    private SheetWriter(ExcelWriter writer) {
      this.writer = writer;
    }
    
    /**
     * 作成する 
     * @throws Exception 
     */
    private void write(ProgressTracker prog) throws Exception {

      if (prog == null) prog = new ProgressTracker();
      // Sheets are written first with quantityMode false (amounts), then with it true
      // (quantities). createSheet and writeValue both read this field.
      quantityMode = false;
      
      // よく使うExcelStyle
      plainBorder = new ExcelWriter.CellBorder(); // null border
      thinBorder = new ExcelWriter.CellBorder(ExcelWriter.BorderStyle.THIN, ExcelWriter.BorderStyle.THIN, ExcelWriter.BorderStyle.THIN, ExcelWriter.BorderStyle.THIN);
      mediumBorder = new ExcelWriter.CellBorder(ExcelWriter.BorderStyle.THIN, ExcelWriter.BorderStyle.THIN, ExcelWriter.BorderStyle.MEDIUM, ExcelWriter.BorderStyle.THIN);
      // Thin borders on all four sides become the default for every cell. pushBorder and popBorder
      // temporarily change this for title, header and total rows.
      writer.pushBorder(thinBorder);

      // Six steps, one for each sheet written below.
      ProgressTracker child = prog.createChild(null, 6);
      writeMakerSheet(writer); child.inc();
      writeDetailSheet(writer); child.inc();
      writeGroupSheet(writer); child.inc();
      quantityMode = true;
      writeMakerSheet(writer); child.inc();
      writeDetailSheet(writer); child.inc();
      writeGroupSheet(writer); child.inc();
      prog.done();
    }
    private void createSheet(String title) {
      // The suffix makes the two passes produce distinct sheet names, for example メーカー別売上 and
      // メーカー別数量.
      writer.createSheet(title+(quantityMode? "数量" : "売上"));
      writer.resetPosition();
    }
    private void writeValue(Object o) throws Exception {
      // A slot is written as its price or its quantity depending on the mode. Anything else,
      // including null from a lookup with no data, goes to the writer unchanged.
      if (o instanceof SalesSlot) {
        SalesSlot slot = (SalesSlot)o;
        if (!quantityMode) {
          writer.write(slot.getPrice());
        } else {
          writer.write(slot.getQuantity());
        }
      } else {
        writer.write(o);
      }
    }
    
    /**
     * メーカーシートを作成する。
     * @param writer 出力先
     * @throws Exception 出力失敗など
     */
    private void writeMakerSheet(ExcelWriter writer) throws Exception {

      // Rows are dates and columns are makers, followed by a 総計 column with the day's total and a
      // final 総計 row with each maker's total.
      createSheet("メーカー別");

      DaySales daySales = getDaySales();
      EDate[] dates = daySales.getDates();

      // メーカーリストを得る
      Maker[] makers = getMakers(getMakerSales().getMakerIds());

      // 作成、ヘッダを作成
      writer.resetPosition();
      writeValue("日付");
      for (Maker maker: makers) {
        writeValue(maker == null ? "不明" : maker.getName());
      }
      writeValue("総計");
      writer.nextRow();

      // 日付毎に、全メーカー、最後に列合計
      DateMakerSales dateMakerSales = getDateMakerSales();
      for (EDate date: dates) {
        writeValue(date);

        for (Maker maker: makers) {
          // The null entry appended by getMakers stands for the unknown maker, so it is mapped
          // back to UNKNOWN_ID for the lookup.
          Long makerId = maker == null ? UNKNOWN_ID : maker.f_id;
          writeValue(dateMakerSales.forDateMaker(date, makerId));
        }

        writeValue(daySales.forDate(date));

        writer.nextRow();
      }

      // メーカー毎、最後に総合計を書き込む
      MakerSales makerSales = getMakerSales();
      TotalCounter totalCounter = getTotalCounter();
      writeValue("総計");
      for (Maker maker: makers) {
        Long makerId = maker == null ? UNKNOWN_ID: maker.f_id;
        writeValue(makerSales.forMaker(makerId));
      }
      writeValue(totalCounter.getTotal());
      writer.nextRow();

      // 数量シートでは手数料を出力しない
      if (quantityMode) {
        return;
      }
      
      // 手数料を書き込む。
      if (getCommissionRate() != 0) {
        writeValue("手数料");
        GsMoney[] commissions = new GsMoney[makers.length];
        GsMoney totalCommisiion = GsMoney.ZERO;
        for (int i = 0; i < makers.length; i++) {
          Maker maker = makers[i];
          Long makerId = maker == null ? UNKNOWN_ID : maker.f_id;
          // The slot exists because each listed maker comes from the ids that MakerSales
          // collected.
          SalesSlot slot = makerSales.forMaker(makerId);
          // Commission is the maker's sales amount × rate / 100, converted to money. For example,
          // 12,000 at a rate of 5 gives 600. The last cell is the sum of the per-maker
          // commissions.
          commissions[i] = slot.getPrice().multiply(getCommissionRate()).divide(100).toMoney();
          writeValue(commissions[i]);
          totalCommisiion = totalCommisiion.add(commissions[i]);
        }
        writeValue(totalCommisiion);
        writer.nextRow();

        writeValue("積算金額");
        GsPrice sekisanTotal = GsPrice.ZERO;
        for (int i = 0; i < makers.length; i++) {
          Maker maker = makers[i];
          Long makerId = maker == null ? UNKNOWN_ID : maker.f_id;
          SalesSlot slot = makerSales.forMaker(makerId);
          // 積算金額 is the maker's sales minus its commission: 12,000 − 600 = 11,400. The total cell
          // sums these per-maker values.
          GsPrice sekisan = slot.getPrice().subtract(commissions[i].getAmount());
          writeValue(sekisan);
          sekisanTotal = sekisanTotal.add(sekisan);
        }
        writeValue(sekisanTotal);
        writer.nextRow();
      }
    }

    /**
     * メーカー・商品グループ別シートを作成する。
     * @param writer 出力先
     */
    private void writeDetailSheet(ExcelWriter writer) throws Exception {

      // Rows are makers and their groups, columns are dates, and each maker block ends in a total
      // row followed by a page break.
      createSheet("ﾒｰｶｰ･商品ｸﾞﾙｰﾌﾟ別");

      DaySales daySales = getDaySales();
      EDate[] dates = daySales.getDates();

      // 見出しの行・列を印刷タイトルにする
      writer.setPrintTitlesRow(0, 1);
      writer.setPrintTitlesCol(0, 1);

      // 表題
      writer.resetPosition();
      // The title row is written without borders; popBorder then returns to the border set
      // before.
      writer.pushBorder(plainBorder);
      // The title is the span's start and end joined by ～, written without borders.
      writeValue(dateSpan.getStart() + "～" + dateSpan.getEnd() + "売上詳細");
      writer.popBorder();
      writer.nextRow();

      // ヘッダを作成
      writer.pushBorder(mediumBorder);
      writeValue("メーカー");
      writeValue("商品グループ");
      for (EDate date: dates) {
        writeValue(date);
      }
      writeValue("総計");
      writer.popBorder();
      writer.nextRow();

      // メーカー毎に、商品グループ毎の行と、メーカー合計行を出力
      DateMakerGroupSales dateMakerGroupSales = getDateMakerGroupSales();
      DateMakerSales dateMakerSales = getDateMakerSales();
      MakerGroupSales makerGroupSales = getMakerGroupSales();
      MakerSales makerSales = getMakerSales();
      Maker[] makers = getMakers(makerSales.getMakerIds());
      MakerGroupMap makerGroupMap = getMakerGroupMap();
      for (Maker maker: makers) {
        String makerName = maker == null ? "不明" : maker.getName();
        Long makerId = maker == null ? UNKNOWN_ID : maker.f_id;
        // The groups listed for each maker are only those that occurred with it, sorted by yomi
        // with the unknown group last.
        GoodsGroup[] groups = getGroups(makerGroupMap.groupsOf(makerId));

        // メーカー名は最初の行にのみ出力する
        boolean firstLine = true;
        for (GoodsGroup group: groups) {
          // Only the first group row of a maker shows its name; the following rows leave the first
          // cell empty.
          if (firstLine) {
            writeValue(makerName);
            firstLine = false;
          } else {
            writeValue(null);
          }
          String groupName = group == null ? "不明" : group.ggr_name;
          Long groupId = group == null ? UNKNOWN_ID : group.f_id;
          writeValue(groupName);
          for (EDate date: dates) {
            writeValue(dateMakerGroupSales.forDateMakerGroup(date, makerId, groupId));
          }
          writeValue(makerGroupSales.forMakerGroup(makerId, groupId));
          writer.nextRow();
        }

        // メーカー合計行
        writer.pushBorder(mediumBorder);
        writeValue(makerName + "合計");
        writeValue(null);
        for (EDate date: dates) {
          writeValue(dateMakerSales.forDateMaker(date, makerId));
        }
        writeValue(makerSales.forMaker(makerId));
        writer.popBorder();
        writer.nextRow();
        // The page break after each maker keeps every maker's block on its own printed pages.
        writer.addPageBreak();
      }

      // 総合計の処理
      writeValue("総計");
      writeValue(null);
      for (EDate date: dates) {
        writeValue(daySales.forDate(date));
      }
      // Reads the outer totalCounter field directly, which writeTo's compute call has already
      // filled.
      writeValue(totalCounter.getTotal());
    }

    /**
     * 商品グループシートを作成する。
     * @param writer 出力先
     */
    private void writeGroupSheet(ExcelWriter writer) throws Exception {

      // Rows are goods groups. Columns are the group's total, its share of the grand total, one
      // column per date, and the total again.
      createSheet("商品グループ別");

      writer.resetPosition();

      // 作成、ヘッダを作成
      DaySales daySales = getDaySales();
      EDate[] dates = daySales.getDates();
      writeValue("商品グループ");
      writeValue("売上金額計");
      writeValue("比率");
      for (EDate date: dates) {
        writeValue(date);
      }
      writeValue("総計");
      writer.nextRow();

      // 商品グループ毎、日毎を出力、最後に合計列を出力
      TotalCounter totalCounter = getTotalCounter();
      DateGroupSales dateGroupSales = getDateGroupSales();
      GroupSales groupSales = getGroupSales();
      GoodsGroup[] groups = getGroups(groupSales.getGroupIds());
      for (GoodsGroup group: groups) {

        String groupName = group == null ? "不明" : group.ggr_name;
        Long groupId = group == null ? UNKNOWN_ID : group.f_id;

        // 商品グループ名。
        writeValue(groupName);

        // 商品グループ名に対応する合計と比率

        SalesSlot groupSalesSlot = groupSales.forGroup(groupId);

        // Listed groups come from GroupSales ids, so the slot is normally present; when it is
        // missing, both cells are left empty.
        if (groupSalesSlot != null) {
          if (!quantityMode) {
            writeValue(groupSalesSlot.getPrice());
            // The group's amount is multiplied by 100 and passed to ratio with the grand total
            // amount, giving the share in percent. The quantity branch does the same with
            // quantities.
            writeValue(groupSalesSlot.getPrice().multiply(100).ratio(totalCounter.getTotal().getPrice()));
          } else {
            writeValue(groupSalesSlot.getQuantity());
            writeValue(groupSalesSlot.getQuantity().multiply(100).ratio(totalCounter.getTotal().getQuantity()));
          }
        } else {
          writeValue(null);
          writeValue(null);
        }

        // 日毎の処理
        for (EDate date: dates) {
          SalesSlot dgoSales = dateGroupSales.forDateGroup(date, groupId);
          writeValue(dgoSales);
        }
        SalesSlot groupSlot = groupSales.forGroup(groupId);
        writeValue(groupSlot);

        writer.nextRow();
      }

      // 総合計の処理
      TotalCounter tc = getTotalCounter();
      writeValue("総計");
      // The grand total appears twice, once under 売上金額計 and once in the final 総計 column, matching
      // the layout of the group rows.
      writeValue(tc.getTotal());
      // Against the grand total, the share of the total row is by definition 100.
      writeValue(Double.valueOf(100));
      for (EDate date: dates) {
        SalesSlot salesSlot = daySales.forDate(date);
        writeValue(salesSlot);
      }
      writeValue(tc.getTotal());
    }
  }
}
