/*
 * Builds a goods ledger: a list of distinct goods whose column values are computed on demand and
 * exported to CSV or an Excel sheet. Prices and stock are fetched per row on first use and cached
 * there, while sales quantity and amount for all rows come from one grouped query over
 * gs_sales_goods_sum for the sum span ending today. The salesLoaded flag links these parts: adding
 * goods or changing the span clears it, and prepare reloads sales only while it is clear. getSlots
 * prepares, copies and optionally sorts the rows, and both exports read rows through it.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.util.CsvUtil;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.value.GsValue;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.third.excel2.ExcelWriter;
import com.cm55.util.EDate;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * 商品台帳。商品を並べ、列（{@link ColSpec}）毎の値を求めて、CSV・Excelへ書き出す。
 * 売上数・売上額は設定された集計期間（今日まで）の商品別集計の合計。
 */
public class BookMaker {

  /** 台帳の列 */
  public enum ColSpec {
    CODE("コード", true),
    NAME("商品名", false),
    MAKER("メーカー", false),
    JAN("JANコード", false),
    SUPPLIER("主仕入先", false),
    SELLING("売価(込)", true),
    PURCHASE("標準仕入(別)", true),
    STOCK("在庫数", true),
    SALES_QTY("売上数", true),
    SALES("売上(込)", true);

    public final String desc;

    /** 数値の列か */
    public final boolean numeric;

    private ColSpec(String desc, boolean numeric) {
      this.desc = desc;
      this.numeric = numeric;
    }
  }

  /** 初期状態で出力する列 */
  public static final EnumSet<ColSpec> DEFAULT_COLUMNS =
      EnumSet.of(ColSpec.CODE, ColSpec.NAME, ColSpec.MAKER, ColSpec.JAN, ColSpec.SELLING, ColSpec.STOCK);

  private final Session session;

  private final List<Slot> slots = new ArrayList<>();

  /**
   * Goods ids already added; add uses it to skip duplicates.
   */
  private final Set<Long> goodsIds = new HashSet<>();

  private SumSpan sumSpan = SumSpan.values()[0];

  /** 売上集計を読んだか */
  private boolean salesLoaded;

  public BookMaker(Session session) {
    this.session = session;
  }

  /** 売上集計の期間を変える */
  public void setSumSpan(SumSpan sumSpan) {
    this.sumSpan = sumSpan;
    // Sales depend on the span, so the next prepare must reload them.
    salesLoaded = false;
  }

  /** 商品を加える。既にあれば何もしない */
  public void add(Goods goods) {
    // Set.add returns false for a known id, so duplicates and null are ignored before any row is
    // made.
    if (goods == null || !goodsIds.add(goods.f_id)) return;
    slots.add(new Slot(goods));
    salesLoaded = false;
  }

  public void addAll(Goods[] goodsArray) {
    for (Goods goods: goodsArray) add(goods);
  }

  public int getCount() {
    return slots.size();
  }

  public Slot getSlot(int index) {
    return slots.get(index);
  }

  /** 出力の前に売上集計を読む */
  public void prepare() {
    if (salesLoaded) return;
    // Set first so the prepare calls made from getValue for the sales columns return at once.
    salesLoaded = true;
    // Zeroed so goods with no sums in the span show zero instead of an earlier figure.
    for (Slot slot: slots) {
      slot.salesQty = GsQuantity.ZERO;
      slot.sales = GsPrice.ZERO;
    }
    // No goods means an empty id list, so the query is skipped.
    if (slots.isEmpty()) return;
    Map<Long, Slot> map = new HashMap<>();
    for (Slot slot: slots) map.put(slot.goods.f_id, slot);
    DateSpan span = sumSpan.getDateSpan(new EDate());
    // The ([) placeholder takes the id array; each result row is one goods with its summed
    // quantity and sales over the span.
    QueryResult qr = session.query(
        "select sgs_goods_id, sum(sgs_quantity), sum(sgs_sales_price) from gs_sales_goods_sum"
        + " where sgs_goods_id in ([) and sgs_range=? and sgs_date between ? and ? group by sgs_goods_id",
        map.keySet().toArray(new Long[0]), sumSpan.range.ordinal(), span.getStart(), span.getEnd());
    try {
      while (qr.next()) {
        // The id column may come back as any Number type, so it is normalised to long for the map.
        Slot slot = map.get(((Number)qr.getObject(0)).longValue());
        if (slot == null) continue;
        slot.salesQty = new GsQuantity(qr.getNumber(1));
        slot.sales = new GsPrice(qr.getNumber(2));
      }
    } finally {
      qr.close();
    }
  }

  /** 指定列で並べた行。nullならば加えた順 */
  public List<Slot> getSlots(ColSpec sortSpec) {
    prepare();
    // A copy, so sorting never changes the order of addition.
    List<Slot> list = new ArrayList<>(slots);
    if (sortSpec != null) {
      Collections.sort(list, (a, b) -> {
        Object va = a.getValue(sortSpec), vb = b.getValue(sortSpec);
        // Nulls sort before all values and two nulls are equal.
        if (va == null || vb == null) return va == null? (vb == null? 0:-1):1;
        // Numeric columns compare as doubles and others as text, so codes 9 and 10 sort 9, 10
        // rather than 10, 9.
        if (sortSpec.numeric) return Double.compare(toDouble(va), toDouble(vb));
        return va.toString().compareTo(vb.toString());
      });
    }
    return list;
  }

  private static double toDouble(Object value) {
    if (value instanceof GsValue) return ((GsValue<?>)value).doubleValue();
    return ((Number)value).doubleValue();
  }

  /** CSVファイルに書き出す。他のCSVと同じくWindows-31J */
  public void exportCsv(boolean head, File file, EnumSet<ColSpec> specs, ColSpec sortSpec) throws IOException {
    // Creates or truncates the file; the finally block closes it even if a row fails.
    PrintStream ps = new PrintStream(file, "Windows-31J");
    try {
      if (head) ps.println(CsvUtil.toCsvLine((Object[])titles(specs)));
      for (Slot slot: getSlots(sortSpec)) ps.println(CsvUtil.toCsvLine((Object[])slot.getStrings(specs)));
    } finally {
      ps.close();
    }
  }

  /** Excelファイルに書き出す */
  public void exportExcel(boolean head, File file, EnumSet<ColSpec> specs, ColSpec sortSpec) throws IOException {
    ExcelWriter wb = new ExcelWriter(new ExcelWriter.ValueConverter() {
      public Object convert(Object obj) {
        // GsValue cells are written as their raw values.
        if (obj instanceof GsValue) return ((GsValue<?>)obj).getRawValue();
        return null;
      }
    });
    wb.createSheet("商品台帳");
    int y = 0;
    if (head) {
      HSSFCellStyle titleStyle = wb.createBorderedStyle(1);
      int x = 0;
      for (String title: titles(specs)) wb.setStringCell(y, x++, titleStyle, title);
      y++;
    }
    HSSFCellStyle left = wb.createBorderedStyle(0);
    HSSFCellStyle right = wb.createBorderedStyle(2);
    for (Slot slot: getSlots(sortSpec)) {
      int x = 0;
      for (ColSpec spec: specs) {
        Object value = slot.getValue(spec);
        // Numeric columns use the right style; null values become empty strings.
        wb.setCell(y, x++, spec.numeric? right:left, value == null? "":value);
      }
      y++;
    }
    wb.write(file);
  }

  private static String[] titles(EnumSet<ColSpec> specs) {
    List<String> list = new ArrayList<>();
    for (ColSpec spec: specs) list.add(spec.desc);
    return list.toArray(new String[0]);
  }

  /** 台帳の一行。一つの商品 */
  public class Slot {

    private final Goods goods;

    /**
     * Looked up once by getValue at today's date and kept for the life of the row; null means not
     * yet fetched.
     */
    private GsPrice sellingPrice, purchasePrice;

    private GsQuantity stock;

    /**
     * Zero until prepare fills it.
     */
    private GsQuantity salesQty = GsQuantity.ZERO;

    private GsPrice sales = GsPrice.ZERO;

    private Slot(Goods goods) {
      this.goods = goods;
    }

    public Goods getGoods() {
      return goods;
    }

    public Integer getCode() {
      return goods.gds_code;
    }

    public String getName() {
      return goods.getFullName();
    }

    public String getMaker() {
      return goods.getMakerName();
    }

    public String getJanCode() {
      return goods.getJanString();
    }

    /** 列の値 */
    public Object getValue(ColSpec spec) {
      switch (spec) {
      case CODE: return getCode();
      case NAME: return getName();
      case MAKER: return getMaker();
      case JAN: return getJanCode();
      case SUPPLIER: return goods.getMainSupplierName();
      case SELLING:
        if (sellingPrice == null) sellingPrice = priceStore().priceOfKind(goods, PriceKind.Selling, new EDate()).getSalesPrice();
        return sellingPrice;
      case PURCHASE:
        if (purchasePrice == null) purchasePrice = priceStore().priceOfKind(goods, PriceKind.StdPurchase, new EDate()).getCostPrice();
        return purchasePrice;
      case STOCK:
        if (stock == null) stock = ((GoodsInventory.GoodsInventoryStore)session.getStore(GoodsInventory.class)).getQuantityByGoods(goods.f_id);
        return stock;
      // prepare returns at once after the first load, so a whole list of rows costs one query.
      case SALES_QTY: prepare(); return salesQty;
      case SALES: prepare(); return sales;
      }
      return null;
    }

    /** 指定列の文字列。列の順 */
    public String[] getStrings(EnumSet<ColSpec> specs) {
      List<String> list = new ArrayList<>();
      for (ColSpec spec: specs) {
        Object value = getValue(spec);
        // Null becomes an empty string so every line keeps one field per column.
        list.add(value == null? "":value.toString());
      }
      return list.toArray(new String[0]);
    }

    private PriceSlot.PriceSlotDao priceStore() {
      return (PriceSlot.PriceSlotDao)session.getStore(PriceSlot.class);
    }
  }
}
