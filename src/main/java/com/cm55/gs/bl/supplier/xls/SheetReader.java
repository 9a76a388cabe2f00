/*
 * Base for readers that turn one sheet of a GoodsList into goods. The constructor takes the
 * template and session from the list; subclasses name the sheet, fill rows and build the Goods
 * array in loadGoods, and count and getRow expose those rows. It also keeps one shared
 * CellValueReader per column type, built once in static fields and registered in a map that
 * getProcessor looks up.
 */
package com.cm55.gs.bl.supplier.xls;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressTracker;

import java.util.HashMap;
import java.util.Map;

public abstract class SheetReader {

  protected GoodsList goodsList;

  protected Template template;

  protected Session session;

  /**
   * Filled by subclasses; count and getRow read it directly, so it must be set before either is
   * called.
   */
  protected SheetRow[] rows;

  protected SheetReader(GoodsList goodsList) {
    this.goodsList = goodsList;
    this.template = goodsList.getTemplate();
    this.session = goodsList.getSession();
  }

  public int count() {
    return rows.length;
  }

  public SheetRow getRow(int index) {
    return rows[index];
  }

  public abstract String getSheetName();
  
  public abstract Goods[] loadGoods(ProgressTracker progRoot);

  /**
   * プロセッサ。一度のみ生成される
   */
  public static final CellValueReader.TextReader janCodeColumn = 
      new CellValueReader.TextReader(ColumnType.JAN_CODE);
  public static final CellValueReader.TextReader goodsNameColumn = 
      new CellValueReader.TextReader(ColumnType.GOODS_NAME);
  public static final CellValueReader.TextReader goodsYomiColumn = 
      new CellValueReader.TextReader(ColumnType.GOODS_YOMI);
  /**
   * Count readers serve the three item-quantity columns and price readers serve the purchase price
   * and the eight 別/込 prices; the other registered columns use text readers.
   */
  public static final CellValueReader.CountReader itemsPerCaseColumn = 
      new CellValueReader.CountReader(ColumnType.ITEMS_PER_CASE);
  public static final CellValueReader.CountReader itemsPerBoardColumn = 
      new CellValueReader.CountReader(ColumnType.ITEMS_PER_BOARD);
  public static final CellValueReader.CountReader itemOrderUnitColumn = 
      new CellValueReader.CountReader(ColumnType.ITEM_ORDER_UNIT);
  public static final CellValueReader.TextReader supplierCodeColumn = 
      new CellValueReader.TextReader(ColumnType.SUPPLIER_CODE);
  public static final CellValueReader.PriceReader stdPurchasePriceExcColumn = 
      new CellValueReader.PriceReader(ColumnType.STD_PURCHASE_PRICE_EXC);
  public static final CellValueReader.PriceReader makerPriceExcColumn =
      new CellValueReader.PriceReader(ColumnType.MAKER_PRICE_EXC);
  public static final CellValueReader.PriceReader displayPriceExcColumn = 
      new CellValueReader.PriceReader(ColumnType.DISPLAY_PRICE_EXC);
  public static final CellValueReader.PriceReader sellingPriceExcColumn = 
      new CellValueReader.PriceReader(ColumnType.SELLING_PRICE_EXC);
  public static final CellValueReader.PriceReader discountPriceExcColumn = 
      new CellValueReader.PriceReader(ColumnType.DISCOUNT_PRICE_EXC);
  public static final CellValueReader.PriceReader makerPriceIncColumn =
      new CellValueReader.PriceReader(ColumnType.MAKER_PRICE_INC);
  public static final CellValueReader.PriceReader displayPriceIncColumn = 
      new CellValueReader.PriceReader(ColumnType.DISPLAY_PRICE_INC);
  public static final CellValueReader.PriceReader sellingPriceIncColumn = 
      new CellValueReader.PriceReader(ColumnType.SELLING_PRICE_INC);
  public static final CellValueReader.PriceReader discountPriceIncColumn =
      new CellValueReader.PriceReader(ColumnType.DISCOUNT_PRICE_INC);
  public static final CellValueReader.TextReader imagePathColumn = 
      new CellValueReader.TextReader(ColumnType.IMAGE_PATH); 

  
  /**
   * Keyed by each reader's getFunc(). No reader is built for NONE or MAKER_NAME, so getProcessor
   * returns null for those two.
   */
  private static final Map<ColumnType, CellValueReader> columnProcessors = 
  new HashMap<ColumnType, CellValueReader>();
  static {
    // The reader fields are declared above this block, so Java's textual initialization order has
    // already built them when the loop runs; moving this block above them would put nulls in the
    // array.
    for (CellValueReader proc: new CellValueReader[] {
        janCodeColumn, goodsNameColumn, goodsYomiColumn,
        itemsPerCaseColumn, itemsPerBoardColumn, itemOrderUnitColumn,
        supplierCodeColumn,
        stdPurchasePriceExcColumn, 
        makerPriceExcColumn, displayPriceExcColumn, sellingPriceExcColumn, discountPriceExcColumn,
        makerPriceIncColumn, displayPriceIncColumn, sellingPriceIncColumn, discountPriceIncColumn,
        imagePathColumn    
    }) {
      columnProcessors.put(proc.getFunc(), proc);
    }
  }
  
  /**
   * Every call for the same type returns the same shared reader instance.
   */
  public static CellValueReader getProcessor(ColumnType func) {
    return columnProcessors.get(func);
  }
}
