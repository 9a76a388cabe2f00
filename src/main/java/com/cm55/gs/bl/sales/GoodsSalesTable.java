/*
 * Presents goods as sortable rows, each joining the goods' summary row from a GoodsSummary with
 * today's stock quantity, tax-included selling price and tax-excluded standard purchase price.
 * Setting the counting span or loading goods IDs clears the cached rows. ensureRows rebuilds them
 * lazily on the next read, fetching inventory and both price kinds in bulk for all goods at once,
 * and then sorts. Reads go through sortedRows, a sorted copy of allRows, so the load order
 * survives for a later change of sort order. Column count and names come straight from the summary
 * model.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.db.counting.CountingPeriod;
import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.Arrays;
import java.util.Comparator;

public class GoodsSalesTable {

  private static final Logger log = LogFactory2.getLogger(GoodsSalesTable.class);

  protected Session session;

  protected CountingPeriod countSpan;

  /**
   * 集計表データ
   */
  protected GoodsSummary tableModel;

  protected Goods[] goodsList = new Goods[0];

  /**
   * すべての商品行
   */
  protected GoodsRow[] allRows;

  /**
   * 並替え後の商品行
   */
  protected GoodsRow[] sortedRows;

  /**
   * 並替え方法
   */
  protected SortOrder sortOrder = SortOrder.NONE;

  /**
   * コンストラクタ
   */
  public GoodsSalesTable(Session session) {

    this.session = session;

    // SalesTableModelを作成する
    tableModel = new GoodsSummary(session);

    // Setting the initial 14-day span here also pushes the matching span into tableModel.
    setCountSpan(CountingPeriod.DAYS_14);
  }

  /**
   * 日数範囲を取得する
   */
  public CountingPeriod getCountSpan() {
    return countSpan;
  }
  
  /**
   * 日数範囲を設定する
   */
  public void setCountSpan(CountingPeriod sumSpan) {
    this.countSpan = sumSpan;
    // The summary span is looked up by the same enum constant name, so CountingPeriod and SumSpan
    // must share names; valueOf throws when a name has no match.
    tableModel.applySpan(SumSpan.valueOf(sumSpan.name()));
    reset();
  }

  /**
   * 商品IDリストを設定する。
   * <p>
   * このことにより、その後のgetRowCountは指定された商品ID数を返すようになる
   */
  public void loadGoods(Long[] ids) {

    var store = (Goods.GoodsStore)session.getStore(Goods.class);
    // Goods are loaded without progress reporting, and the same ID array then drives the summary
    // model; ensureRows later pairs goodsList and the summary rows by position.
    goodsList = store.getByIds(
      (ProgressTracker)null, ids
    );
    tableModel.setGoodsIds(ids);
    reset();
  }

  /**
   * 読み込まれた商品のID一覧
   */
  public Long[] getGoodsIds() {
    ensureRows();
    // IDs follow the current sort order, not the order passed to loadGoods.
    return new ArrayConverter<GoodsRow, Long>(Long.class) {
      @Override
      public Long convert(GoodsRow row) {
        return row.goods.f_id;
      }
    }.convertToArray(sortedRows);
  }

  /**
   * 並替え方法の取得設定
   */
  public SortOrder getSortOrder() {
    return sortOrder;
  }
  
  public void setSortOrder(SortOrder sort) {

    // Rows are built before sorting because sort copies allRows.
    ensureRows();
    this.sortOrder = sort;
    sort();
  }

  protected void reset() {
    allRows = null;
    sortedRows = null;
  }

  /**
   * 内部のテーブルデータを読み込む
   */
  protected void ensureRows() {
    // Cached rows are reused until reset clears them.
    if (allRows != null) return;

    // 行数を取得
    var rowCount = tableModel.getRowCount();

    // 行配列を作成
    allRows = new GoodsRow[rowCount];
    for (var row = 0; row < allRows.length; row++) {
      var gr = new GoodsRow();
      // Goods and summary rows are matched by array position, not by ID.
      gr.goods = goodsList[row];

      // 行データ
      gr.summaryRow = tableModel.getRow(row);      
      allRows[row] = gr;
    }

    // この表の対象となる商品IDリスト
    var goodsIds = new ArrayConverter<Goods, Long>(Long.class) {
      @Override
      public final Long convert(Goods goods) {
        return goods.f_id;
      }
    }.convertToSet(goodsList);

    // 在庫数を取得し、商品ごとに設定する。
    var inventoryStore = (GoodsInventory.GoodsInventoryStore)session.getStore(GoodsInventory.class);

    var quantityMap = inventoryStore.getQuantitiesByGoods(goodsIds);
    for (var row: allRows) {
      var quantity = quantityMap.get(row.goods.f_id);
      // Goods with no inventory entry, and likewise with no selling or purchase price below, keep
      // the ZERO defaults.
      if (quantity != null) row.quantity = quantity;
    }

    // 本日付の商品の販売価格ログを一括取得する
    var psdao = (PriceSlot.PriceSlotDao)session.getStore(PriceSlot.class);
    var prices = psdao.priceValuesByGoods(
      goodsIds, PriceSlot.PriceKind.Selling, new EDate()
    );
    for (var row: allRows) {
      var price = prices.get(row.goods.f_id);
      // Selling price is taken tax included, while purchase price below is taken tax excluded.
      if (price != null) row.salesPrice = price.getTaxIncluded();
    }

    // 本日付の商品の仕入価格ログを一括取得する
    var psdao2 = (PriceSlot.PriceSlotDao)session.getStore(PriceSlot.class);    
    var purchasePrices = psdao2.priceValuesByGoods(
      goodsIds, PriceSlot.PriceKind.StdPurchase, new EDate()
    );
    for (var row: allRows) {
      var price = purchasePrices.get(row.goods.f_id);
      if (price != null) row.purchasePrice = price.getTaxExcluded();
    }

    // 並べ替える
    sort();
  }

  /**
   * 並び順に並び替える
   */
  protected void sort() {

    if (log.isTraceEnabled()) {
      log.trace("sort " + sortOrder);
    }

    // 複製する
    sortedRows = new GoodsRow[allRows.length];
    // A fresh copy is made on each sort, so NONE leaves the rows in load order.
    System.arraycopy(allRows, 0, sortedRows, 0, allRows.length);

    // 比較子
    Comparator<GoodsRow> comparator = null;
    switch (sortOrder) {
      case NONE: return;
      case SALES: {
          comparator = new Comparator<GoodsRow> () {          
          @Override
          public int compare(GoodsRow gs1, GoodsRow gs2) {
            var v1 = gs1.summaryRow.getTotal().get(SummaryItem.SALES_INC);
            var v2 = gs2.summaryRow.getTotal().get(SummaryItem.SALES_INC);
            // Descending order: the signum of v2 - v1 is positive when the second row has the
            // larger total, e.g. totals 100 and 300 give +1, putting 300 first.
            return (int)Math.signum(v2 - v1);
          }
        };
      } break;
      case CUSTOMERS: {
        comparator = new Comparator<GoodsRow> () {          
          @Override
          public int compare(GoodsRow gs1, GoodsRow gs2) {
            var v1 = gs1.summaryRow.getTotal().get(SummaryItem.CUSTOMERS);
            var v2 = gs2.summaryRow.getTotal().get(SummaryItem.CUSTOMERS);
            return (int)Math.signum(v2 - v1);
          }
        };
      } break;
      case SALES_PRICE: {
          comparator = new Comparator<GoodsRow> () {          
          @Override
          public int compare(GoodsRow gs1, GoodsRow gs2) {
            // Negating compareTo turns the natural ascending order into highest price first.
            return -gs1.salesPrice.compareTo(gs2.salesPrice);
          }
        };
      } break;
      case PURCHASE_PRICE: {
        comparator = new Comparator<GoodsRow> () {          
        @Override
        public int compare(GoodsRow gs1, GoodsRow gs2) {
          return -gs1.purchasePrice.compareTo(gs2.purchasePrice);
        }
      };        
      } break;
      case QUANTITY: {
        comparator = new Comparator<GoodsRow> () {          
        @Override
        public int compare(GoodsRow gs1, GoodsRow gs2) {
          return -gs1.quantity.compareTo(gs2.quantity);
        }
      };
      } break;
      default: return;
    }

    // Arrays.sort on objects is stable, so rows with equal keys keep their load order.
    Arrays.sort(sortedRows, comparator);

    if (log.isTraceEnabled()) {
      var store = (Goods.GoodsStore)session.getStore(Goods.class);
      for (var i = 0; i < sortedRows.length; i++) {
        var gr = sortedRows[i];
        log.trace(i+":"+gr.goods.getFullName()+","+gr.quantity);
      }
    }
  }

  /**
   * 商品を1個の行としたものに、集計項目ごとのデータがある。
   * この表のデータ構造では、商品数四行とし、それぞれの商品の行には、
   * 集計項目ごとにの情報が入っているからだ。
   * それともう一つ、商品行ごとに在庫数や販売価格の情報を有する。
   */
  public class GoodsRow {
    public Goods goods;
    public ReportRow summaryRow;

    /**
     * 本日付での販売価格
     */
    public GsPrice salesPrice = GsPrice.ZERO;

    /**
     * 本日付の通常仕入価格
     */
    public GsPrice purchasePrice = GsPrice.ZERO;


    /**
     * 在庫数
     */
    public GsQuantity quantity = GsQuantity.ZERO;

    public GoodsRow() {

    }
  }

  /**
   * 並び順を決めるための列挙型
   */
  public enum SortOrder {
    NONE("なし"),
    SALES ("売上"), 
    CUSTOMERS("客数"),
    SALES_PRICE("販売価格"),
    PURCHASE_PRICE("仕入価格"),
    QUANTITY("在庫数"),
    ;

    /**
     * Labels are collected in declaration order, so descriptions[i] belongs to the constant with
     * ordinal i.
     */
    public final static String[] descriptions = new ArrayConverter<SortOrder, String>(String.class) {
      @Override
      public String convert(SortOrder sort) {
        return sort.desc;
      }
    }.convertToArray(values());

    public final String desc;
    private SortOrder(String desc) {
      this.desc = desc;
    }
  }

  /**
   * 商品行の数
   */
  public int getRowCount() {
    ensureRows();
    // The count comes from allRows, which has the same length as sortedRows.
    return allRows.length;
  }

  /**
   * 集計表レイアウトに対応した、商品データ
   */
  public GoodsRow getRow(int row) {
    ensureRows();
    // The index is a position in the sorted order.
    return sortedRows[row];
  }

  /**
   * 指定した商品の行が、並べ替え後のどの位置にあるかを得る。
   */
  public int indexOfGoods(Long goodsId) {
    ensureRows();
    for (var i = 0; i < sortedRows.length; i++) {
      var gr = sortedRows[i];
      if (gr.goods.f_id.equals(goodsId)) return i;
    }
    // Returns -1 when the ID is not among the loaded rows.
    return -1;
  }


  public int getColumnCount() {
    return tableModel.getColumnCount();
  }

  public String getColumnName(int col) {    
    return tableModel.getColumnName(col);
  }
}
