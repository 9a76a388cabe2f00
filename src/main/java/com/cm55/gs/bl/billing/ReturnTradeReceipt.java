/*
 * Builds the receipt for a customer return trade. The constructor loads the original trade, the
 * return reason and the returned lines, and it sums the value of the returned goods once. print
 * sends this state to a receipt printer, and buildSlipTable renders it as a spreadsheet table. In
 * both, the refund text depends on the trade's on-sales receiving amount: a negative value is
 * shown negated as the refund, and any other value produces a note that no refund is given.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReturnReason;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.ReturnGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.dev.rp.FontStyle;
import com.cm55.gs.dev.rp.ReceiptOutput;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 返品伝票。
 *
 */
public class ReturnTradeReceipt  {
  
  private static final Logger log = LogFactory2.getLogger(ReturnTradeReceipt.class);
  
  private Session session;
  
  /** 返品 */
  private CustomerTrade trade;
  
  /** 返品対象の元取引 */
  private CustomerTrade oldTrade;

  /** 返品理由 */
  private CustomerReturnReason returnReason;
  
  /** 返品項目 */
  private ReturnGoods [] returnGoods;
  
  /** 返品商品額 */
  private GsPrice totalPrice;
  
  public ReturnTradeReceipt(CustomerTrade t) {
    // Only return trades, which carry the id of the trade being returned, are accepted.
    assert t.ctd_return_trade_id!=null;
    
    this.session = t.getSession();
    
    // 返品取引
    this.trade = t;
    
    // 元取引
    this.oldTrade = t.getReturnTrade();
    
    // 返品理由
    returnReason = (CustomerReturnReason)session.getRecord(t.ctd_return_reason_id);
    
    // 返品のリスト
    returnGoods=t.getCharges();
    
    // 返品商品合計
    totalPrice=GsPrice.ZERO;
    for (ReturnGoods rg:returnGoods) {
      CustomerTradeGoods ctg = rg.getTradeGoods();
      // Each line is valued at the original goods line's real price times the returned quantity.
      // Returning 3 units at 500 adds 1500 to the total.
      totalPrice = totalPrice.add(ctg.ctg_real_price.multiply(rg.crg_quantity));
    }
  }
  
  public Session getSession() {
    return session;
  }
  
  public CustomerTrade getOldTrade() {
    return oldTrade;
  }

  /**
   * 返品領収書を印刷する。
   */
  public void print(ReceiptOutput printer) {

    // The header shows the return's date, time and terminal, then its serial and staff name, and
    // then the original trade's date, time and serial.
    Trace trc = trade.getTrace();
    Terminal terminal = trc.getTerminal();
    Person staff = trc.getStaffPerson();
    
    printer.setStyle(FontStyle.NORMAL);
    
    // 日時
    printer.printDividedLine(
      trc.trc_date.toString()+" "+trc.trc_time.toString(),
      terminal.trm_name
    
    );
    
    printer.printDividedLine(
      "No."+trade.ctd_serial,
      "担当:"+staff.psn_name
    );
    printer.printHorizontalLine();
    Trace oldTrc = oldTrade.getTrace();
    printer.printDividedLine(
        oldTrc.trc_date.toString()+" "+oldTrc.trc_time.toString(),
        "No."+oldTrade.ctd_serial+" からの返品"
    );
    printer.println("返品理由："+returnReason.crr_reason);
    printer.printHorizontalLine();
    
    for (ReturnGoods rg:returnGoods) printReturnGoods(printer, rg);
    printer.printHorizontalLine();
    
    printer.printDividedLine("返品商品額計",totalPrice.toString());

    if (log.isTraceEnabled()) log.trace("on_sales_receiving "+trade.ctd_on_sales_receiving);
    // A negative amount means money was paid back. For example, -1200 prints a refund of 1200,
    // followed by one line per receiving with its payment method name and its amount negated.
    if (trade.ctd_on_sales_receiving.compareTo(GsMoney.ZERO)<0) {
      printer.printDividedLine("返金額", "\\"+trade.ctd_on_sales_receiving.negate().toString());
      for (CustomerReceiving rec:trade.getReceivings()) {
        printer.printDividedLine("　"+rec.getMethod().cpm_name, rec.crc_amount.negate().toString());
      }
    } else {
      printer.println("※返金はありません。");
    }
  }
  
  protected void printReturnGoods(ReceiptOutput printer, ReturnGoods rg) {
    CustomerTradeGoods ctg = rg.getTradeGoods();
    GsPrice realPrice = ctg.ctg_real_price;

    // A single-unit line fits on one row. Otherwise the goods name gets its own row, and the next
    // row shows quantity times unit price with the line total, for example 3 × 500@ and 1500.
    if (rg.crg_quantity.isEqualTo(GsQuantity.ONE)) {
      printer.printDividedLine(ctg.getGoodsDisplayName(), realPrice.toString());
      return;
    }
    
    printer.println(ctg.getGoodsDisplayName());
    printer.printDividedLine(
        "  "+rg.crg_quantity+ "ｹ" + " × " + realPrice.toString()+"@",
        realPrice.multiply(rg.crg_quantity).toString()
    );
  }
    
  /**
   * Excelワークシートを作成する。
   * @return
   */
  public ExcelTable buildSlipTable() {
    ExcelTable table = new ExcelTable();
    table.setTitle("売掛返品伝票");
    
    Trace trc = trade.getTrace();
    Terminal terminal = trc.getTerminal();
    // The customer is taken from the original trade. The customer header row is skipped when that
    // trade has no customer.
    Customer customer = oldTrade.getCustomer();
    if (customer!=null) {
      table.addHeader(
          customer.cst_code+"："+customer.getName()+" 様"+"　"+customer.getAddress()+"　"+customer.getZipCode(),
              3.0F, ExcelColumn.RIGHT);
    }
    
    table.addHeader(
      trc.trc_date.toString()+" "+trc.trc_time.toString()+" "
      +"端末："+terminal.trm_name+" "
      +"No."+trade.ctd_serial+" "
      +"担当者："+trc.getStaff().getName()
      , 3.0F, ExcelColumn.RIGHT
    );
    Trace oldTrc = oldTrade.getTrace();
    table.addHeader(
        oldTrc.trc_date.toString()+" "+oldTrc.trc_time.toString()
        +" "+"No."+oldTrade.ctd_serial+" からの返品 "
        +"返品理由："+returnReason.crr_reason

        , 3.0F, ExcelColumn.RIGHT
    );
    // Each row added below fills cells in this column order: code, full name, real unit price,
    // quantity and line total.
    table.setColumns(new ExcelColumn[]{
        new ExcelColumn("コード",5,ExcelColumn.RIGHT), // 0
        new ExcelColumn("商品名",-100, ExcelColumn.LEFT), // 1
        new ExcelColumn("実態単価",5,ExcelColumn.RIGHT), // 2
        new ExcelColumn("数量",3,ExcelColumn.RIGHT), // 3
        new ExcelColumn("合計",5,ExcelColumn.RIGHT)
    });
    
    for (ReturnGoods rg:returnGoods) {
      CustomerTradeGoods ctg = rg.getTradeGoods();
      GsPrice realPrice = ctg.ctg_real_price;
      
      Goods goods = ctg.getGoods();
      ExcelRow row = table.addRow();
      
      row.addCell().setText(""+goods.gds_code);
      row.addCell().setText(goods.getFullName());
      row.addCell().setText(realPrice.toString());
      row.addCell().setText(""+rg.crg_quantity);
      row.addCell().setText(realPrice.multiply(rg.crg_quantity).toString());
      
     }
    String s = "返品商品額計："+totalPrice.toString();
    // Uses the same refund rule as print, but shows only the total refund, without the per-method
    // breakdown.
    if (trade.ctd_on_sales_receiving.isNegative()) {
      s+="　　返金額：\\"+trade.ctd_on_sales_receiving.negate().toString();
    } else {
      s+="　　※返金はありません。";
    }
    
    table.addFooter(s, 3.0F, ExcelColumn.RIGHT);
    return table;
  }

}
