/*
 * Builds a per-item sales report for one supplier over an inclusive date range and renders it as
 * CSV or Excel bytes. The constructor runs one grouped query that sums the daily sales totals of
 * every goods item whose main supplier is this supplier. The query joins in the JAN code and the
 * supplier's own item code, and the resulting SalesSlot rows are then sorted by supplier code and
 * JAN code. getTitle, toCsv and toExcel only read these sorted slots, so output order is fixed at
 * construction. Each slot looks up its Goods through the supplier's session when a row is written.
 */
package com.cm55.gs.bl.supplier.notify;

import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.TypeMarker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

public class SupplierSalesNotify {
  private static final Logger logger = LogFactory2.getLogger(SupplierSalesNotify.class);
  
  private Supplier supplier;
  private EDate startDate;
  private EDate endDate;
  private SalesSlot [] slots;
  
  public SupplierSalesNotify(Supplier supplier, EDate startDate, EDate endDate) {
    // startDate must not be after endDate; equal dates give a single-day report.
    assert supplier != null && startDate.compareTo(endDate) <= 0;
    this.supplier = supplier;
    this.startDate = startDate;
    this.endDate = endDate;
    Session session = supplier.getSession();
    if (logger.isTraceEnabled()) {
      logger.trace("SuppNotify " + supplier.getName() + ", " + startDate + ", " + endDate);
    }
    
    Map<Long,SalesSlot> goodsMap = new HashMap<Long,SalesSlot>();
    // Only rows of the DAY sum range inside the date range are summed. The purchase-price join is
    // an outer join, so an item with no price row for this supplier still appears, with a null
    // supplier code. The JAN code arrives as a number and passes through setJanCode.
    slots = session.select(
      SalesSlot.class, 
      "select "
      + ":goodsId=sgs_goods_id,:janCode=gds_jan_code,:suppCode=pcp_goods_code,:quantity=sum(sgs_quantity) "
      + "from gs_sales_goods_sum SGS "
      + "left outer join gs_goods GDS on GDS.f_id=SGS.sgs_goods_id "
      + "left outer join gs_purchase_price PCP on pcp_goods_id=sgs_goods_id and pcp_supplier_id="+supplier.f_id+" "
      + "where sgs_range="+SumRange.DAY.ordinal()+" "
      + "and gds_main_supplier_id="+supplier.f_id+" "
      + "and sgs_date between ? and ? "
      + "group by sgs_goods_id, gds_jan_code, pcp_goods_code"
      ,
      startDate,
      endDate
      ).toArray();
    if (logger.isTraceEnabled()) {
      logger.trace("got " + slots.length + " slots");
    }
    // Each slot gets the supplier so that getGoods can reach the session.
    for (SalesSlot slot: slots) {
      slot.supplier = supplier;
      goodsMap.put(slot.goodsId, slot);
    }
    if (logger.isTraceEnabled()) logger.trace("start sorting");
    // The getters turn null codes into "", so the comparator never meets null, and items without a
    // supplier code sort before the rest.
    Arrays.sort(slots, new Comparator<SalesSlot>() {
      @Override
      public int compare(SalesSlot o1, SalesSlot o2) {
        int r = o1.getSuppCode().compareTo(o2.getSuppCode());
        if (r != 0) return r;
        return o1.getJanCode().compareTo(o2.getJanCode());
      };
    });
    if (logger.isTraceEnabled()) logger.trace("end sorting");
  }
  
  public String getTitle() {
    StringBuilder s = new StringBuilder();
    s.append(supplier.getName() + "様 ");
    // A single day gives "name様 date分"; a range joins both dates with ～.
    if (startDate.equals(endDate)) s.append(startDate+"分");
    else s.append(startDate + "～" + endDate + "分");
    return s.toString();
  }

  /**
   * Writes a header line and then one line per slot, each ending in lineSep. An IOException,
   * including an unsupported encoding name, is rethrown unchecked.
   */
  public byte [] toCsv(String encoding, String lineSep) {
    if (logger.isTraceEnabled()) {
      logger.trace("getCSV "+ encoding);
    }
    try {
      
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      Writer writer = new OutputStreamWriter(bout, encoding);
      
      writer.write(com.cm55.gs.db.util.CsvUtil.toCsvLine(
          "貴社品番",
          "商品名",
          "JANコード",
          "販売数量"
          )
          + lineSep
          );
      
      for (SalesSlot slot : slots) {
        String line = com.cm55.gs.db.util.CsvUtil.toCsvLine(
            slot.getSuppCode(),
            slot.getGoods().getFullName(),
            slot.getJanCode(),
            slot.quantity.getText()
            );
        writer.write(line + lineSep);
      }
      // Closing flushes the characters buffered in the writer into bout; reading bout before this
      // could lose the tail of the text.
      writer.close();
      
      return bout.toByteArray();
      
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * Writes the same four columns as toCsv: the header in style 1 on row 0, then one row per slot
   * from row 1. Text cells use style 0 and the quantity uses style 2.
   */
  public byte[] toExcel() {
    com.cm55.third.excel2.ExcelWriter wb = new com.cm55.third.excel2.ExcelWriter(null);
    
    wb.createSheet("商品リスト");
    
    HSSFCellStyle titleCs = wb.createStyle(1);
    int row = 0, col = 0;
    for (String title: new String[] {
      "貴社品番",
      "商品名",
      "JANコード",
      "販売数量"
      }) {
      wb.setCell(row, col++, titleCs, title);        
    }
    row++;
  
    HSSFCellStyle contentLeftCs = wb.createStyle(0);
    HSSFCellStyle contentRightCs = wb.createStyle(2);
    for (SalesSlot slot: slots) {
      wb.setCell(row, 0, contentLeftCs, slot.getSuppCode());
      wb.setCell(row, 1, contentLeftCs, slot.getGoods().getFullName());
      wb.setCell(row, 2, contentLeftCs, slot.getJanCode());
      // The quantity is written as a number here, whereas the CSV uses its text form.
      wb.setCell(row, 3, contentRightCs, slot.quantity.getNumber());
      row++;
    }
    
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    try {
      wb.write(bout);
      bout.close();
      return bout.toByteArray();
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    } 
  }
  
  /**
   * One result row of the query, filled through the public fields and the setters below.
   */
  @TypeMarker static public class SalesSlot {
    private Supplier supplier;
    public Long goodsId;
    public String janCode;
    public String suppCode;
    public GsQuantity quantity;

    /**
     * Looks the item up on every call; toCsv and toExcel each call this once per slot.
     */
    public Goods getGoods() {
      
      return (Goods)supplier.getSession().findById(goodsId);
    }
    
    public void setJanCode(Long value) {
      // A zero value leaves janCode null, which getJanCode reports as "".
      if (value == 0) return;
      // the stored number carries a leading digit that is not part of the code
      janCode = "" + value;
      janCode = janCode.substring(1);
    }
    
    public void setSuppCode(String v) {
      this.suppCode = v;
    }
    public void setQuantity(Double v) {
      this.quantity = new GsQuantity(v);
    }
    
    public String getJanCode() {
      if (janCode == null) return "";
      return janCode;
    }
    public String getSuppCode() {
      if (suppCode == null) return "";
      return suppCode;
    }
  }

}
