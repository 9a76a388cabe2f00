/*
 * Builds a printable supplier order sheet from the "orderSheet.jrxml" template. The constructor
 * fills the report parameters from the order: supplier name, order date and time, pre-tax total,
 * title and a remarks line. It then calls fillDataSource, which wraps one OrderGoodsRow bean per
 * order line in a JasperReports bean-array data source. The remarks line depends on the order: it
 * carries the direct-shipping destination when a direct customer id is set, or the return reason
 * (with a changed title) when a return reason id is set, and is otherwise empty. printSheet is the
 * entry point, and it either previews or prints the report depending on GlobalFlag.
 */
package com.cm55.gs.swt.goods.ledger.print;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.ReturnReason;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panels.GlobalFlag;
import com.cm55.gs.swt.report.PageNumberingPrinter;
import com.cm55.gs.swt.report.ReportBase;
import com.cm55.ui.WaitCursor;
import com.cm55.util.RuntimeMarker;
import com.cm55.util.TypeMarker;

import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.eclipse.swt.widgets.Control;

/**
 * 発注書を印刷する。
 */
@TypeMarker
public class LedgerSheet extends ReportBase {

  public LedgerSheet(Session session, SupplierOrder suppOrder, String title, boolean copy) throws Exception {
    // The session handed to the base class is the one later used by fillDataSource and by every
    // row bean for store lookups.
    super("orderSheet.jrxml", session);

    //
    // 発注日を得る
    final Trace trace = suppOrder.getTrace();
    // 発注先を得る
    Supplier supplier = suppOrder.getSupplier();

    //
    // この印刷のパラメータを設定する
    // 発注先
    parameters.put("仕入先名", supplier.getName() + "　御中");
    // 発注日
    parameters.put("注文日", "注文日時：" + trace.trc_date + " " + trace.trc_time);
    // 税別総合計
    parameters.put("総合計", "税別総合計：" + suppOrder.sor_total_price.toString());

    // 表題（返品の場合は後で置き換える）
    parameters.put("タイトル", "注　文　書");

    // 直送と返品は同時に指定されない
    assert !(suppOrder.sor_direct_cust_id != null & suppOrder.sor_return_reason_id != null);

    // 直送の場合（直送先）
    if (suppOrder.sor_direct_cust_id != null) {
      Customer.CustomerStore custStore = (session.getStore(Customer.class));
      Customer customer = custStore.findRecord(suppOrder.sor_direct_cust_id);

      String destName;
      Location destLoc;
      // The customer's owner is handled as either a Person, which supplies a name and branch
      // location, or, by cast, a Group2, which supplies a name and location.
      Record gp = customer.getOwner();
      if (gp instanceof Person) {
        Person person = (Person) gp;
        destName = person.psn_name;
        destLoc = person.getBranch();
      } else {
        Group2 group = (Group2) gp;
        destName = group.grp_name;
        destLoc = group.getLocation();
      }

      StringBuilder buf = new StringBuilder();
      buf.append("直送先：" + destName + "様" + "　");
      buf.append(destLoc.loc_zip_code + "　");
      buf.append(destLoc.getAddress1()).append(destLoc.getAddress2());

      // Phone and fax are each optional and are appended only when present, directly after the
      // address with no separator.
      Phone phone = destLoc.getPhone();
      Phone fax = destLoc.getFax();
      if (phone != null) {
        buf.append("TEL:" + phone.phn_number);
      }
      if (fax != null) {
        buf.append("FAX:" + fax.phn_number);
      }
      parameters.put("備考", buf.toString());
    }
    // 返品の場合
    else if (suppOrder.sor_return_reason_id != null) {
      ReturnReason reason = suppOrder.getReturnReason();
      parameters.put("備考", "返品理由：" + reason.srr_reason);
      // This overwrites the default title put in place before the branch, so a return sheet gets
      // its own heading.
      parameters.put("タイトル", "返 品 申 請 書");
    } else {
      // Remarks always receives a value, so the template never sees the parameter missing.
      parameters.put("備考", "");
    }

    fillDataSource(suppOrder);
  }

  /** データソースを作成 */
  @SuppressWarnings("unchecked")
  protected void fillDataSource(SupplierOrder suppOrder) {
    @SuppressWarnings("rawtypes")
    SuppOrderGoods.Store goodsStore =
        session.getStore(SuppOrderGoods.class);
    // Rows are numbered in the order the store returns them, and numbering restarts whenever the
    // group id changes from the previous row. For example, group ids A, A, B give group indexes 0,
    // 1, 0.
    SuppOrderGoods[] recs = goodsStore.findBySuppOrderId(suppOrder.f_id);
    // 行ごとのbeanを作成する。
    Object[] beans = new Object[recs.length];

    Long currentGroupId = null;
    int groupIndex = 0;
    for (int index = 0; index < beans.length; index++) {
      SuppOrderGoods rec = recs[index];
      // 発注グループが異なった場合はgroupIndexは０から
      if (!rec.sog_order_group_id.equals(currentGroupId)) {
        groupIndex = 0;
        currentGroupId = rec.sog_order_group_id;
      }
      beans[index] =
          new OrderGoodsRow(suppOrder.sor_supplier_id, rec, groupIndex);
      groupIndex++;
    }
    dataSource = new JRBeanArrayDataSource(beans);
  }

  /** 注文商品行 */
  @RuntimeMarker
  public class OrderGoodsRow {

    SuppOrderGoods orderGoods;
    Goods goods;
    int groupIndex;
    /**
     * This stays empty when no purchase price exists for this supplier and goods.
     */
    String suppCode = "";

    /**
     * Each bean looks up its goods record and the supplier-specific goods code once, through the
     * enclosing report's session. Its getters then only read those values and the order line.
     */
    private OrderGoodsRow(final Long supplier_id, SuppOrderGoods orderGoods, int groupIndex) {
      this.orderGoods = orderGoods;
      @SuppressWarnings("rawtypes")
      Goods.GoodsStore goodsStore =
          session.getStore(Goods.class);
      goods = goodsStore.findRecord(orderGoods.sog_goods_id);
      this.groupIndex = groupIndex;

      PurchasePrice.PurchasePriceStore priceStore = session.getStore(PurchasePrice.class);
      PurchasePrice price = priceStore.findBySupplierAndGoods(supplier_id, orderGoods.sog_goods_id);
      if (price != null) {
        suppCode = price.pcp_goods_code;
      }
    }

    public Long getGroupId() {
      return orderGoods.sog_order_group_id;
    }

    /**
     * The first row of a group shows the group serial followed by "-1", and later rows show only
     * the suffix. For example, serial 42 gives "42-1", "-2", "-3".
     */
    public String getSerialNo() {
      if (groupIndex == 0) {
        return "" + orderGoods.getOrderGroup().sgr_serial + "-1";
      } else {
        return "-" + (groupIndex + 1);
      }
    }

    public Integer getGoodsCode() {
      return goods.gds_code;
    }

    public String getJanCode() {
      return goods.getJanString();
    }

    public String getMakerName() {
      return goods.getMakerName();
    }

    public String getGoodsName() {
      return goods.getFullName();
    }

    public Integer getUedai() {
      return 0;
    };

    public GsPrice getUnitPrice() {
      return orderGoods.sog_unit_price;
    };

    public GsQuantity getQuantity() {
      return orderGoods.sog_quantity;
    };

    /**
     * The line total is computed here as unit price times quantity rather than read from a stored
     * field.
     */
    public GsPrice getTotalPrice() {
      return orderGoods.sog_unit_price.multiply(orderGoods.sog_quantity);
    };

    public String getSuppCode() {
      return suppCode;
    }

    public String getRemarks() {
      return "";
    }
  }

  /**
   * Any exception from building or printing the report is printed to stderr and not rethrown, so
   * the caller gets no failure signal. The wait cursor is disposed in every case.
   */
  public static void printSheet(Control parentControl, Session session,
      SupplierOrder suppOrder, String title) {
    WaitCursor wait = new WaitCursor(parentControl);
    try {
      PageNumberingPrinter printBinder = new PageNumberingPrinter(true);
      printBinder.addPrint(new LedgerSheet(session, suppOrder, title, false).createPrint());
      // When the flag is true the report is shown in a preview window instead of being sent to the
      // printer.
      if (GlobalFlag.getValue()) {
        printBinder.viewReport();
      } else {
        printBinder.print(true);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      wait.dispose();
    }
  }
}
