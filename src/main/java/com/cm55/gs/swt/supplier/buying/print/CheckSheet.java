/*
 * Builds the "checkSheet.jrxml" report for a set of buying groups. It sets parameters for the
 * creation timestamp and the grand total, and builds a data source with one LineBean per bought
 * item across all groups. showSheet wraps the report in a PageNumberingPrinter, then either
 * previews or prints it while a wait cursor is shown.
 */
package com.cm55.gs.swt.supplier.buying.print;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.report.PageNumberingPrinter;
import com.cm55.gs.swt.report.ReportBase;
import com.cm55.ui.WaitCursor;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.RuntimeMarker;
import com.cm55.util.TypeMarker;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;

/** 仕入チェックリスト */
@RuntimeMarker
public class CheckSheet extends ReportBase {
 
  private static final Log log = LogFactory.getLog(CheckSheet.class);
  
  
  /**
   * The totals are computed over all the groups passed in, not per group. The data source is built
   * last, after the parameters.
   */
  public CheckSheet(Session session, BuyingGroup[] groups, String title, boolean copy) throws Exception {
    super("checkSheet.jrxml", session);
    
    parameters.put("印刷日時", "作成日時：" + new EDate().toString() + " " + new ETime().toString());
    BuyingGroup.BuyingGroupTotals total = new BuyingGroup.BuyingGroupTotals(null, session, groups);
    parameters.put("総合計", total.toString());
    buildDataSource(groups);
    
  }
  
  
  
  /**
   * Items are flattened group by group, so each group's lines are contiguous. A line is flagged as
   * first in its group when its group id differs from the previous line's id. For example, ids 5,
   * 5, 7 give true, false, true. The first line is always flagged, because currentGroupId starts
   * as null and no id equals null.
   */
  protected void buildDataSource(BuyingGroup[]ds) {
    
    
    List<BuyingGoods>goodsList = new ArrayList<>();
    for (BuyingGroup group: ds) {
      for (BuyingGoods goods: group.getBuyingGoods()) {
        goodsList.add(goods);
      }
    }
    
    BuyingGoods[] recs = goodsList.toArray(new BuyingGoods[0]);
    Object[] beans = new Object[recs.length];
    Long currentGroupId = null;
    for (int i = 0; i < beans.length; i++) {
      BuyingGoods rec = recs[i];
      boolean firstInGroup = false;
      if (!rec.sbg_buying_group_id.equals(currentGroupId)) {
        firstInGroup = true;
        currentGroupId = rec.sbg_buying_group_id;
      }
      beans[i] = new LineBean(i, rec, firstInGroup);
    }
    
    dataSource = new JRBeanArrayDataSource(beans);
  }
  
  /**
   * One report row. The report reads its fields through these getters.
   */
  @TypeMarker
  public class LineBean {
    
    int lineIndex;
    BuyingGroup group;
    BuyingGoods orderGoods;
    Goods goods;
    boolean firstInGroup;
    String placeholder = "";
    
    /**
     * The group and the goods are looked up once here, and every getter reuses them.
     */
    private LineBean(int index, BuyingGoods orderGoods, boolean firstInGroup) {
      lineIndex = index;
      this.orderGoods = orderGoods;
      this.group = orderGoods.getBuyingGroup();
      this.goods = orderGoods.getGoods();
      this.firstInGroup = firstInGroup;
    }
    
    
    
    public Long getGroupId() {
      return orderGoods.sbg_buying_group_id;
    }
    /**
     * The serial appears only on a group's first line, so it prints once per slip.
     */
    public String getSerialNo() {
      if (firstInGroup) return "" + group.sbp_serial;
      return "";
    }
    public String getSupplierName() {
      return group.getSupplier().getName();
    }
    public String getDeliveryDate() {
      return group.sbp_delivery_date.toString();
    }
    public String getDeliveryNo() {
      return group.sbp_delivery_number;
    }
    public Integer getGoodsCode() {
      return goods.gds_code;
    }
    public String getJanCode() {
      return goods.getBarcodeCode(true);
    }
    public String getMakerName() {
      return goods.getMakerName();
    }
    public String getGoodsName() {
      return goods.getFullName();
    }
    /**
     * Prices and quantities are converted to Double for the report.
     */
    public Double getUnitPrice() {
      return orderGoods.sbg_unit_price.toDouble();
    }
    public Double getQuantity() {
      return orderGoods.sbg_quantity.toDouble();
    }
    /**
     * Computed from price times quantity, for example a unit price of 120 and a quantity of 3 give
     * 360.
     */
    public Double getTotalPrice() {
      return orderGoods.sbg_unit_price.multiply(orderGoods.sbg_quantity).toDouble();
    }
  }
  
  
  /**
   * 伝票を表示する。プレビューか印刷か選択できる。
   * @param preview trueならプレビュー、falseなら印刷
   */
  public static void showSheet(
      Control parentControl, Session session,
      BuyingGroup[] groups, 
      String title,
      boolean preview) {
    
    // The wait cursor is disposed in finally, even when building or printing fails. Exceptions are
    // printed and not rethrown, so the caller is not told about a failure.
    WaitCursor wait = new WaitCursor(parentControl);
    try {
      PageNumberingPrinter printBinder = new PageNumberingPrinter(true);
      printBinder.addPrint(new CheckSheet(session, groups, title, false).createPrint());
      // preview true opens the viewer, and false sends the report straight to print.
      if (preview) printBinder.viewReport();
      else printBinder.print(true);
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      wait.dispose();
    }
  }

}
