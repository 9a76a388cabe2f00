/*
 * Builds a Jasper report for one supplier order. The constructor fills the header parameters from
 * the order, its trace, its supplier and the company data. createDataSource() then loads the
 * order's goods rows and wraps each in an OrderLine bean, numbering rows within each order group.
 * JRBeanArrayDataSource reads each row through OrderLine's getters. print() sends a single order
 * to the printer, printQuick() calls viewReport() instead, and buildMasterBinder() puts several
 * orders, each in its own sub-binder, into one master binder.
 */
package com.cm55.gs.swt.supplier.order.print;

import com.cm55.ui.WaitCursor;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.report.ReportBase;
import com.cm55.util.RuntimeMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.TypeMarker;

import java.util.List;

import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.eclipse.swt.widgets.Control;

/**
 * 発注書.
 * <p>
 */
@TypeMarker
public class OrderSheet extends ReportBase {
  private static final Logger LOG = LogFactory2.getLogger(OrderSheet.class);
  
  /** 仕入 */
  private Trace transaction;

  /**
   * コンストラクタ.
   */
  public OrderSheet(Session session, SupplierOrder suppOrder, boolean copy) throws Exception {
    super("orderSheet.jrxml", session);
    if (LOG.isTraceEnabled()) LOG.trace("OrderSheet");

    // Kept as a field because getUedai() looks up maker prices for this trace's trc_date.
    transaction = suppOrder.getTrace();

    // 仕入先
    Supplier supplier = suppOrder.getSupplier();
    // A full-width space and 御中 are appended to the supplier name.
    parameters.put("仕入先名", supplier.getName() + "　御中");

    // 仕入日時
    parameters.put("注文日", "注文日時：" + transaction.trc_date + " " + transaction.trc_time);

    // 税別総額
    parameters.put("総合計", "税別総合計：" + suppOrder.sor_total_price.toString());

    // 自社情報(名前が無いときはブランクにする)
    CompanyData companyData = CompanyData.load(session);
    // A missing company name becomes an empty string, so the 自社名 parameter is always present.
    if (companyData.name == null) parameters.put("自社名", "".toString());
    else parameters.put("自社名", companyData.name);

    // タイトル
    if (suppOrder.sor_return_reason_id == null) {
      // 返品理由が無い場合は「注　文　書」
      parameters.put("タイトル", "注　文　書");
    } else {
      // 返品理由がある場合は「返 品 申 請 書」
      parameters.put("タイトル", "返 品 申 請 書");
    }

    // 備考
    parameters.put("備考", suppOrder.getDestinationText());

    // 直送先と返品理由が両方指定されることはない
    assert (suppOrder.sor_direct_cust_id != null & suppOrder.sor_return_reason_id != null) == false;

    // データソース
    createDataSource(suppOrder);

  }

  /**
   * データソースを作成する.
   */
  private final void createDataSource(SupplierOrder suppOrder) {
    if (LOG.isTraceEnabled()) LOG.trace("createDataSource");
    // 発注商品一覧を取得する
    SuppOrderGoods.Store goodsStore = session.getStore(SuppOrderGoods.class);
    // Grouping depends on the order of these rows: numbering restarts whenever a group id differs
    // from the previous row's. For example, group ids A,A,B,A give indexes 0,1,0,0, so group A
    // prints a serial header twice.
    SuppOrderGoods[] recs = goodsStore.findBySuppOrderId(suppOrder.f_id);

    // JRBeanArrayDataSourceを準備する
    Object[] beans = new Object[recs.length];
    // Starts as null, so the first row's equals(null) is false and its count starts at 0; a row
    // whose own group id is null throws a NullPointerException at the equals call.
    Long currentGroupId = null;
    int groupIndex = 0;
    for (int index = 0; index < beans.length; index++) {
      SuppOrderGoods rec = recs[index];
      // グループが違えば
      if (!rec.sog_order_group_id.equals(currentGroupId)) {
        // 新しくカウントを始める
        groupIndex = 0;
        currentGroupId = rec.sog_order_group_id;
      }
      // 一行をつくる
      beans[index] = new OrderLine(suppOrder.sor_supplier_id, rec, groupIndex);
      groupIndex++;
    }
    // Assigns the inherited dataSource, which the report uses when createPrint() is called.
    dataSource = new JRBeanArrayDataSource(beans);
    if (LOG.isTraceEnabled()) LOG.trace("end of createDataSource");
  }


  /**
   * 帳票の一行を提供するクラス。
   */
  @RuntimeMarker public class OrderLine {
    private SuppOrderGoods orderGoods;
    private com.cm55.gs.db.goods.Goods goods;

    private int groupIndex;

    /**
     * Stays "" when the supplier has no PurchasePrice record for this goods id.
     */
    private String suppCode = "";

    private OrderLine(Long supplier_id, SuppOrderGoods orderGoods, int groupIndex) {
      this.orderGoods = orderGoods;
      this.goods = orderGoods.getGoods();
      this.groupIndex = groupIndex;

      // この商品番号と仕入先の関連をさがす
      PurchasePrice.PurchasePriceStore priceStore = OrderSheet.this.session.getStore(PurchasePrice.class);
      // One store lookup is made per order line, at construction time.
      PurchasePrice goodsInfo = priceStore.findBySupplierAndGoods(supplier_id, orderGoods.sog_goods_id);
      if (goodsInfo != null) suppCode = goodsInfo.pcp_goods_code;
      
    }

    /** 取引グループを提供する */
    public Long getGroupId() {
      if (LOG.isTraceEnabled()) LOG.trace("getGroupId");
      return orderGoods.sog_order_group_id;
    }

    /** 連番を提供する */
    public String getSerialNo() {
      if (LOG.isTraceEnabled()) LOG.trace("getSerialNo");
      // Only the first row of a group carries the group serial. With serial 123 and three rows,
      // the lines read "123-1", "-2", "-3".
      if (groupIndex == 0) return orderGoods.getOrderGroup().sgr_serial + "-1";
      return "-" + (groupIndex + 1);
    }

    /** 商品番号を提供する */
    public Integer getGoodsCode() {
      if (LOG.isTraceEnabled()) LOG.trace("getGoodsCode");
      // A row without goods prints 0 here and "----" in the text getters.
      if (goods == null) return 0;
      return goods.gds_code;
    }

    /** 商品JANコードを提供する */
    public String getJanCode() {
      if (LOG.isTraceEnabled()) LOG.trace("getJanCode");
      if (goods == null) return "----";
      return goods.getJanString();
    }

    /** メーカー名を提供する */
    public String getMakerName() {
      if (LOG.isTraceEnabled()) LOG.trace("getMakerName");
      if (goods == null) return "----";
      return goods.getMakerName();
    }

    /** 商品名を提供する */
    public String getGoodsName() {
      if (LOG.isTraceEnabled()) LOG.trace("getGoodsName");
      if (goods == null) return "----";
      // The name comes from the order row's display name, not from goods, but only when goods is
      // present.
      return orderGoods.getDisplayName();
    }

    /** 非課税か否かを提供する */
    public String getNontaxable() {
      // Prints 非 for non-taxable rows and nothing otherwise.
      return orderGoods.sog_nontaxable ? "非" : "";
    }

    /** 上代を提供する */
    public Double getUedai() {

      // メーカー定価
      PriceSlot.PriceSlotDao priceSlotStore = OrderSheet.this.session.getStore(PriceSlot.class);
      // The maker price is looked up for the transaction's date, not the current date. A row
      // without goods has no maker price and prints blank.
      if (goods == null) return null;
      // Asks for the Maker price kind and converts the amount to Double for the report.
      com.cm55.gs.db.value.TaxedPrice taxedPrice = priceSlotStore.priceOfKind(
        goods, PriceSlot.PriceKind.Maker, OrderSheet.this.transaction.trc_date);

      return taxedPrice.getAmount().toDouble();
    }


    /** 単価(税別)を提供する。 */
    public Double getUnitPrice() {
      return orderGoods.sog_unit_price.toDouble();
    }

    /** 数を提供する。 */
    public Double getQuantity() {
      return orderGoods.sog_quantity.toDouble();
    }

    /** 単位。 */
    public String getUnit() {
      if (goods == null) return "";
      // Reads the unit through orderGoods.getGoods() again rather than the cached goods field.
      return orderGoods.getGoods().getUnit();
    }

    /** 価格(税別)を提供する */
    public Double getTotalPrice() {
      return orderGoods.getOrderAmount().toDouble();
    }

    /** 仕入先商品番号 */
    public String getSuppCode() {
      return suppCode;
    }


    /** 備考 */
    public String getRemarks() {
      // Always empty; the column is left blank for every row.
      return "";
    }
  }

  /** 発注書を印刷するメソッド */
  public static void print(Control parentControl, Session session, SupplierOrder suppOrder,
    String title) {
    // Any exception, including one from building the report, is printed and swallowed, and the
    // wait cursor is disposed in finally either way.
    if (LOG.isTraceEnabled()) LOG.trace("print " + suppOrder);
    WaitCursor wait = new WaitCursor(parentControl);
    try {
      // 個別読み込み
      com.cm55.gs.swt.report.PageNumberingPrinter printBinder = new com.cm55.gs.swt.report.PageNumberingPrinter(true);
      printBinder.addPrint(new OrderSheet(session, suppOrder, false).createPrint());
      if (LOG.isTraceEnabled()) LOG.trace("orderSheet created, added to printBinder");
      printBinder.print(true);
      if (LOG.isTraceEnabled()) LOG.trace("end of print");
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      wait.dispose();
    }
  }
  
  /** 発注書を即時印刷するメソッド */
  public static void printQuick(Control parentControl, Session session, SupplierOrder suppOrder,
    String title) {
    if (LOG.isTraceEnabled()) LOG.trace("print " + suppOrder);
    WaitCursor wait = new WaitCursor(parentControl);
    try {
      // 個別読み込み
      com.cm55.gs.swt.report.PageNumberingPrinter printBinder = new com.cm55.gs.swt.report.PageNumberingPrinter(true);
      printBinder.addPrint(new OrderSheet(session, suppOrder, false).createPrint());
      if (LOG.isTraceEnabled()) LOG.trace("orderSheet created, added to printBinder");
      // Differs from print() only in calling viewReport() in place of print(true).
      printBinder.viewReport();
      if (LOG.isTraceEnabled()) LOG.trace("end of print");
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      wait.dispose();
    }
  }


  
  /**
   * Each order gets its own sub-binder, whose result is added to a master binder built with false.
   * Exceptions propagate to the caller, and an empty list yields a master binder with no prints.
   */
  public static com.cm55.gs.swt.report.PageNumberingPrinter buildMasterBinder(Session session, List<SupplierOrder> suppOrders)
    throws Exception {
    com.cm55.gs.swt.report.PageNumberingPrinter masterBinder = new com.cm55.gs.swt.report.PageNumberingPrinter(false);
    for (SupplierOrder suppOrder: suppOrders) {
      com.cm55.gs.swt.report.PageNumberingPrinter subBinder = new com.cm55.gs.swt.report.PageNumberingPrinter(true);
      subBinder.addPrint(new OrderSheet(session, suppOrder, false).createPrint());
      masterBinder.addPrint(subBinder.getResult());
    }
    return masterBinder;
  }

}
