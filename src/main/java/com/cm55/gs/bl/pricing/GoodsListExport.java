/*
 * Builds an export table of goods, one row per distinct goods object. Each row captures the
 * current maker, selling, standard purchase and carfare prices plus gross profit at the moment it
 * is added. getObjects yields the cells in the same order as getColumnNames. writeCsv and
 * writeExcel walk the rows in insertion order and write either a CSV file or a single-sheet Excel
 * workbook, optionally with a title row.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.util.CsvUtil;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsValue;
import com.cm55.gs.orm.Session;
import com.cm55.third.excel2.ExcelWriter;
import com.cm55.third.excel2.ExcelWriter.ValueConverter;
import com.cm55.util.EDate;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * 商品一覧を出力する
 *
 */
public class GoodsListExport {

  protected Session session;

  /**
   * Rows are kept in insertion order, and duplicates are rejected by object identity.
   */
  protected ArrayList<GoodsListRow> slotList = new ArrayList<>();

  public GoodsListExport(Session session) {
    this.session = session;
  }

  /**
   * True only when the goods was not already listed and a row was added.
   */
  public boolean addGoods(Goods goods) {
    if (addAll(new Goods[]{goods}) > 0) return true;
    return false;
  }

  /**
   * Returns how many rows were added. Goods already present, or repeated within the array, are
   * skipped, so adding {a, a, b} to an empty list returns 2.
   */
  public int addAll(Goods[] goodsList) {
    int count = 0;
    for (Goods goods : goodsList) {
      if (containsGoods(goods)) continue;
      slotList.add(new GoodsListRow(goods));
      count++;
    }
    return count;
  }

  /**
   * Compares with !=, so two distinct Goods objects for the same record both count as new.
   */
  private boolean containsGoods(Goods goods) {
    for (GoodsListRow slot : slotList) {
      if (slot.goods != goods) continue;
      return true;
    }
    return false;
  }

  public int size() {
    return slotList.size();
  }

  public GoodsListRow getSlot(int index) {
    return slotList.get(index);
  }

  /**
   * 商品一覧
   *
   */
  public class GoodsListRow {

    public final Goods goods;
    public final GsPrice makerPrice;
    public final GsPrice sellingPrice;
    public final GsPrice purchasePrice;
    public final GsPrice carfare;
    public final int grossProfit;

    private GoodsListRow(Goods goods) {
      this.goods = goods;

      // All four prices are looked up for the same instant, so a row is a snapshot taken when it
      // is added and does not follow later price changes.
      EDate now = new EDate();
      PriceSlotDao store = session.getStore(PriceSlot.class);
      this.makerPrice = store.priceOfKind(goods, PriceKind.Maker, now).getTaxIncluded();
      this.sellingPrice = store.priceOfKind(goods, PriceKind.Selling, now).getTaxIncluded();

      // Purchase price and carfare are taken without tax, maker and selling prices with tax.
      this.purchasePrice = store.priceOfKind(goods, PriceKind.StdPurchase, now).getTaxExcluded();
      this.carfare = store.priceOfKind(goods, PriceKind.Carfare, now).getTaxExcluded();
      // The gross profit is rounded to the nearest whole number before it is stored as an int.
      this.grossProfit = Math.round(store.getGrossProfit(goods, now));
    }

    /**
     * Nine cells in the order of getColumnNames: code, full name, maker name, JAN string, the four
     * prices, then gross profit.
     */
    public Object[] getObjects() {
      return new Object[] {goods.gds_code,
          goods.getFullName(),
          goods.getMakerName(),
          goods.getJanString(),
          makerPrice,
          sellingPrice,
          purchasePrice,
          carfare,
          grossProfit};
    }

    /**
     * Same cells as getObjects, with null shown as an empty string and everything else passed
     * through toString.
     */
    public String[] getStrings() {
      Object[] objs = getObjects();
      String[] result = new String[objs.length];
      for (int i = 0; i < objs.length; i++) {
        if (objs[i] == null) {
          result[i] = "";
        } else {
          result[i] = objs[i].toString();
        }
      }
      return result;
    }
  }

  /**
   * 商品一覧をCSVファイルに書き込む
   */
  public void writeCsv(boolean title, File file) throws IOException {
    // PrintStream creates or truncates the file, and the finally block closes it even if a row
    // fails.
    PrintStream ps = new PrintStream(file);
    try {
      if (title) {
        ps.println(CsvUtil.toCsvLine(getColumnNames()));
      }
      for (int i = 0; i < size(); i++) {
        getSlot(i);
        ps.println(CsvUtil.toCsvLine(getSlot(i).getObjects()));
      }
    } finally {
      ps.close();
    }
  }

  /**
   * 商品一覧をExcelファイルに書き込む
   */
  public void writeExcel(boolean title, File file) throws IOException {
    // The converter passes GsValue cells on as their raw values and returns null for any other
    // type.
    ExcelWriter wb = new ExcelWriter(new ValueConverter() {
      public Object convert(Object obj) {
        if (obj instanceof GsValue) {
          return ((GsValue)obj).getRawValue();
        }
        return null;
      }
    });
    wb.createSheet("商品リスト");
    // Title cells get their own bordered style. Data rows start on row 1 when a title is written,
    // else on row 0.
    HSSFCellStyle titleStyle = wb.createBorderedStyle(1);
    int x = 0; int y = 0;
    if (title) {
      for (String name : getColumnNames()) {
        wb.setStringCell(y, x, titleStyle, name);
        x++;
      }
      y++;
    }
    HSSFCellStyle left = wb.createBorderedStyle(0);
    HSSFCellStyle right = wb.createBorderedStyle(2);
    for (int i = 0; i < size(); i++) {
      Object[] completes = getSlot(i).getObjects();
      x = 0;
      // Number cells, such as the boxed gross profit, use the style held in right; all other cells
      // use the one in left.
      for (Object obj : completes) {
        if (obj instanceof Number) {
          wb.setCell(y, x, right, obj);
        } else {
          wb.setCell(y, x, left, obj);
        }
        x++;
      }
      y++;
    }
    // The workbook is written to the file only after every row has been set.
    wb.write(file);
  }

  /**
   * The titles must stay in step, count and order, with the cells from getObjects.
   */
  protected String[] getColumnNames() {
    ArrayList<String> titles = new ArrayList<>();
    titles.add("コード");
    titles.add("名称");
    titles.add("メーカー");
    titles.add("JANコード");
    titles.add("メーカー価格");
    titles.add("販売価格");
    titles.add("標準仕入価格");
    titles.add("標準運賃");
    titles.add("粗利");
    return titles.toArray(new String[0]);
  }

}
