/*
 * Prints each kind of slip on a receipt printer, opening a fresh output from the printer manager
 * for every slip and closing it in a finally block, so the output is released even when printing
 * throws. Sale, return, points and credit-collection printing repeat a private per-copy method
 * receiptSetting.receiptCopies times. Most slips share one layout: optional form feed, header from
 * the ReceiptHeadFoot preference, centred wide title, body, footer, paper cut. Sale and return
 * bodies are written by the models themselves, while the other bodies are built here from record
 * fields. The printer manager must be set before any print method runs.
 */
package com.cm55.gs.swt.customer.slip;

import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.bl.billing.CreditAllocation;
import com.cm55.gs.bl.billing.ReturnTradeReceipt;
import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.Preference.PreferenceStore;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.counting.RegisterReport;
import com.cm55.gs.db.counting.RegisterReport.CashTypeSlot;
import com.cm55.gs.db.counting.RegisterReport.Slot;
import com.cm55.gs.db.cash.CashTransaction;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.customer.CustomerReward.CustomerRewardTable;
import com.cm55.gs.db.customer.CustomerReward.RewardBalance;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.dev.rp.Barcode;
import com.cm55.gs.dev.rp.FontStyle;
import com.cm55.gs.dev.rp.ReceiptHeadFoot;
import com.cm55.gs.dev.rp.ReceiptOutput;
import com.cm55.gs.dev.rp.ReceiptPrinterManager;
import com.cm55.gs.dev.rp.ReceiptSetting;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.register.cashcount.CashCountGroup;
import com.cm55.gs.swt.register.cashcount.CashCountGroup.CashCountCollection;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;

import java.util.Formatter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SlipPrinterImpl implements SlipPrinter {
    
  /**
   * Named after the interface class, so logging is configured under that name rather than the
   * implementation's.
   */
  private static final Log log = LogFactory.getLog(SlipPrinter.class);
  
    /**
     * Null until setPrinterManager is called; every print method dereferences it.
     */
    private ReceiptPrinterManager printerManager;

    /**
     * Its receiptCopies field sets how many copies the multi-copy methods print; zero prints none.
     */
    private ReceiptSetting receiptSetting;
    
    public SlipPrinterImpl(Session session) {
      // Read once here and reused by every later print call on this instance.
      this.receiptSetting = Preference.getPreference(session, ReceiptSetting.class, true);
    }
    
    @Override
    public void setPrinterManager(ReceiptPrinterManager printerManager) {
        this.printerManager = printerManager;
    }
  
    @Override
    public void startPrint() {
        // Only feeds the form; no header, content or paper cut is printed.
        ReceiptOutput printer = printerManager.getOutput();
        try {
            printer.formFeed();
        } finally {
            printer.close();
        }
    }
    
    /**
     * 販売
     */
    @Override
    public void printSale(SaleModel model) {
    	// Each copy opens and closes its own output, so copies come out as separate cut slips.
    	for (int i = 0 ; i < receiptSetting.receiptCopies ; i++) printSaleCopy(model);
    }

    private void printSaleCopy(SaleModel model) {

      // Header and footer settings are fetched through the model's session for each copy.
      Session session = model.getSession();
      PreferenceStore prefStore = session.getStore(Preference.class);
      ReceiptHeadFoot headFoot = prefStore.getOrCreateInstance(ReceiptHeadFoot.class, true);
      
      ReceiptOutput printer = printerManager.getOutput();
        try {

            printer.formFeed();
            
            headFoot.printHead(printer);            
            
            printer.setStyle(FontStyle.WIDE);
            printer.printCentered("＊＊ 販売 ＊＊");
            printer.setStyle(FontStyle.NORMAL);
            printer.printEmptyLine();
            // The model writes its own item and total lines between the title and the footer.
            model.print(printer);
            
            printer.printEmptyLine();
            
            headFoot.printFoot(printer);
            
            // The trade's serial barcode prints after the footer and before the cut, and only when
            // the trade has one.
            String janCode = model.getTrade().getSerialJanCode();
            if (janCode != null) {
            	printer.printBarcode(Barcode.SMALL_JAN13, janCode);
            }

            printer.cutPaper();
        } finally {
            printer.close();
        }
    }

    /**
     * 返品
     */
    @Override
    public void printReturn(ReturnTradeReceipt model) {
    	if (log.isTraceEnabled()) log.trace("printReturn ... ");
    	for (int i = 0 ; i < receiptSetting.receiptCopies ; i++) printReturnCopy(model);
        
        // 元の取引に売掛が残っていれば返品伝票を出す
        if (receiptSetting.receiptCopies > 0 && model.getOldTrade().ctd_sales_price.compareTo(model.getOldTrade().ctd_on_sales_receiving) > 0) {
        	// Reached only when at least one copy was configured and the original sale price
        	// exceeds what was already received; for example, 5000 sold against 3000 received
        	// gives 5000 > 3000, so the credit return slip table is built. With zero copies no
        	// dialog opens, even when credit is outstanding.
        	ExcelTable table = model.buildSlipTable();
        	ReportDialog.open("売掛返品伝票", new ExcelTable[]{ table }, 1);
        }
    }

	/**
	 * Prints one return receipt.
	 */
	private void printReturnCopy(
		ReturnTradeReceipt model) {
		
    	if (log.isTraceEnabled()) log.trace("printReturn ... ");

		Session session = model.getSession();
		PreferenceStore prefStore = session.getStore(Preference.class);
		ReceiptHeadFoot headFoot = prefStore.getOrCreateInstance(ReceiptHeadFoot.class, true);

		ReceiptOutput printer = printerManager.getOutput();
        try {

            // Same layout as a sale slip, but no barcode is printed.
            printer.formFeed();
            
            headFoot.printHead(printer);  
            
            printer.setStyle(FontStyle.WIDE);
            printer.printCentered("＊＊ 返品 ＊＊");
            printer.setStyle(FontStyle.NORMAL);
            printer.printEmptyLine();
            model.print(printer);
            
            printer.printEmptyLine();

            headFoot.printFoot(printer);       
            printer.cutPaper();
            
        } finally {
            printer.close();
        }
        
	}

    /**
     * 出金・入金
     */
    @Override
    public void printCashTransaction(CashTransaction rec) {
      
      Session session = rec.getSession();
      PreferenceStore prefStore = session.getStore(Preference.class);
      ReceiptHeadFoot headFoot = prefStore.getOrCreateInstance(ReceiptHeadFoot.class, true);
      
      ReceiptOutput printer = printerManager.getOutput();
      try {

            printer.formFeed();

            headFoot.printHead(printer);
            
            printer.setStyle(FontStyle.WIDE);
            // Only received and disbursed types get a title; any other type prints none and goes
            // straight to the normal style.
            switch(rec.getKind().getType()) {
                case RECEIVED:
                    printer.printCentered("＊＊ 入金 ＊＊");
                    break;
                case DISBURSED:
                    printer.printCentered("＊＊ 出金 ＊＊");
                    break;
                default:
            }
            printer.setStyle(FontStyle.NORMAL);
            printer.printEmptyLine();

            // Prints date, time and terminal on one line and the staff name on the next.
            printTraceHeader(printer, rec.getTrace());
            
            printer.printHorizontalLine();
            // Body lines: transaction kind name, cash kind name and amount, framed by horizontal
            // rules.
            printer.printDividedLine("種別：", rec.getKind().rak_name);              
            printer.printDividedLine("金種：", rec.getCashKind().cpm_name);                            
            printer.printDividedLine("金額：", rec.rac_amount.toString());
            printer.printHorizontalLine();            
          
            printer.printEmptyLine();

            headFoot.printFoot(printer);
            
            printer.cutPaper();
        } finally {
            printer.close();
        }
    }

    /**
     * ポイント
     */
    @Override
    public void printPoints(Customer customer) {
      // One slip per configured copy, as with sales.
      for (int i = 0 ; i < receiptSetting.receiptCopies ; i++) printPointsCopy(customer);
    }

  private void printPointsCopy(Customer customer) {

    Session session = customer.getSession();
    PreferenceStore prefStore = session.getStore(Preference.class);
    ReceiptHeadFoot headFoot = prefStore.getOrCreateInstance(ReceiptHeadFoot.class, true);
      
        ReceiptOutput printer = printerManager.getOutput();
        try {
            // Unlike the other slips, no form feed precedes the header.
            headFoot.printHead(printer);
            
            printer.setStyle(FontStyle.WIDE);
            printer.printCentered("＊ ポイント ＊");
            printer.setStyle(FontStyle.NORMAL);
            printer.printEmptyLine();

            // The customer's reward balance is looked up through the customer's session and
            // printed as a single line from its toString.
            CustomerRewardTable store = session.getStore(CustomerReward.class);
            RewardBalance summary = store.getBalance(customer);
            printer.println(summary.toString());
            
            printer.printHorizontalLine();
            printer.printEmptyLine();
            
            headFoot.printFoot(printer);
            
            printer.cutPaper();
        } finally {
            printer.close();
        }
    }
  
    /**
     * Writes two lines: date and time on the left with the terminal name on the right, then the
     * staff name right-aligned. The trace must have a terminal and a staff person, because both
     * are dereferenced directly. Protected so that subclasses can reuse it.
     */
    protected void printTraceHeader(ReceiptOutput printer, Trace trace) {
        Terminal terminal = trace.getTerminal();
        Person staffPerson = trace.getStaffPerson();
        
        printer.setStyle(FontStyle.NORMAL);
        printer.printDividedLine(new StringBuilder().append(trace.trc_date.toString()).append(" ")
        	.append(trace.trc_time.toString()).toString(),
          terminal.trm_name);              
        printer.printDividedLine("", new StringBuilder("担当:").append(staffPerson.psn_name).toString());
    }

    /**
     * 売掛入金
     */
    @Override
    public void printCreditCollection(CustomerReceiving rec, 
      CreditAllocation.ReconcileResult[] results) {
      
      // One slip per configured copy; each copy prints the same allocation results.
      for (int i = 0 ; i < receiptSetting.receiptCopies ; i++) printCreditCollectionCopy(rec, results);
    }

  private void printCreditCollectionCopy(CustomerReceiving rec, CreditAllocation.ReconcileResult[] results) {
    
    Session session = rec.getSession();
    PreferenceStore prefStore = session.getStore(Preference.class);
    ReceiptHeadFoot headFoot = prefStore.getOrCreateInstance(ReceiptHeadFoot.class, true);
    
    ReceiptOutput printer = printerManager.getOutput();
        try {

            printer.formFeed();
            headFoot.printHead(printer);
            
            printer.setStyle(FontStyle.WIDE);
            printer.printCentered("＊ 売掛入金 ＊");
            printer.setStyle(FontStyle.NORMAL);
            printer.printEmptyLine();

            printTraceHeader(printer, rec.getTrace());

            printer.printEmptyLine();
            
            Customer customer = rec.getCustomer();
            // The addressee line is omitted when the receiving has no customer.
            if (customer != null) {
                printer.printCentered(customer.getName() + " 様");
            }
           
            printer.printHorizontalLine();
            // The amount tendered is the amount kept plus the change. Example: 8000 kept with
            // 2000 change prints 10000.
            printer.printDividedLine("お預かり　" + rec.getMethod().cpm_name,
              rec.getAmountWithChange().toString());
            // The change line appears only for a non-zero change amount.
            if (rec.crc_change.isNonZero()) {
                printer.printDividedLine("お釣り", rec.crc_change.toString());
            }
            printer.printHorizontalLine();

            // One line per allocation result: the allocated sale's date and time on the left and
            // the amount applied to it on the right, e.g. 3000 applied prints a backslash, 3000
            // and 円.
            printer.println("但し");
            for (CreditAllocation.ReconcileResult r : results) {
                Trace trace = r.custTrade.getTrace();
                printer.printDividedLine(new StringBuilder().append("　").append(trace.trc_date.toString()).append(" ")
                .append(trace.trc_time.toString()).append("販売分として").toString(),
                    new StringBuilder().append("\\").append(r.amount.toString()).append("円").toString());
            }
            
            printer.printEmptyLine();
                    
            headFoot.printFoot(printer);
            printer.cutPaper();
        } finally { 
            printer.close();
        }
    }

    /**
     * 領収書
     */
    @Override
    public void printReceipt(SaleModel model) {
        // With no customer the name stays empty, so only the 様 suffix prints on the addressee
        // line.
        String customerName = "";
        Customer customer = model.getTrade().getCustomer();
        
        if (customer != null)customerName = customer.getName();
        Trace trace = model.getTrade().getTrace();
        // The receipt is dated with the trade's recorded date and time, not the current time.
        printReceiptBody(trace.trc_date, trace.trc_time, customerName, model.getTrade().ctd_sales_price);
    }
    
	@Override
	public void printAmountReceipt(GsMoney salesPrice) {
        // Amount-only receipts use the current date and time and a blank addressee.
        printReceiptBody(new EDate(), new ETime(), "", salesPrice);
	}
    
    private void printReceiptBody(EDate date, ETime time, String customerName, GsMoney salesPrice) {
        
        // The session comes from the printer manager because there is no model to take it from
        // here.
        Preference.PreferenceStore prefStore = printerManager.getSession().getStore(Preference.class);
        ReceiptHeadFoot headFoot = prefStore.getOrCreateInstance(ReceiptHeadFoot.class, true);

        ReceiptOutput printer = printerManager.getOutput();
        try {
        	headFoot.printHead(printer);            
            printer.setStyle(FontStyle.BIG);
            printer.printCentered("領 収 書");
            printer.setStyle(FontStyle.NORMAL);
            printer.printEmptyLine();
            printer.println("　" + date.toString() + " " + time.toString());
            // Prints a fixed empty bracketed box of five lines below the date line.
            printer.println("　┌　　　┐");
            printer.println("　");
            printer.println("　");
            printer.println("　");
            printer.println("　└　　　┘");
            printer.setStyle(FontStyle.TALL);
            printer.printEmptyLine();
            printer.printDividedLine( "　　" + customerName ,"様　　");
            printer.printHorizontalLine();
            printer.setStyle(FontStyle.BIG);
            String priceString= "";
            // A zero amount leaves the figure blank, so only 円 prints on the amount line.
            if (salesPrice.isNonZero()) {
            	priceString = salesPrice.toString();
            }
            printer.printDividedLine("", priceString +"円" + "　");
            printer.printHorizontalLine();            
            printer.setStyle(FontStyle.NORMAL);
            printer.println("　　内訳");
            printer.printHorizontalLine();
            printer.println("　");
            printer.println("　");
            // No footer is printed on receipts, unlike the other slips.
            printer.cutPaper();
        } finally {
            printer.close();
        }
    }

	@Override
	public String printJanBarcode(String janCode) {
		
		// A null code throws here, before any validation takes place.
		int janLength = janCode.length();
		
		Session session = printerManager.getSession();
		
		// Only 8, 12 and 13 characters are accepted; any other length returns this message and
		// prints nothing. A null return means the label was printed.
		if (janLength != 8 && janLength != 12 && janLength != 13) {
			return "バーコードが不適当です";			
		}
		
		InstoreJan instoreJan = InstoreJan.load(session);
		
		String title = null;
		
		GoodsStore goodsStore = session.getStore(Goods.class);
		
		// Only 13-character codes are checked against the in-store indexes: first goods, then
		// customers. A goods hit with no matching goods gives the unknown-goods title; a customer
		// hit with no customer gives 顧客不明. If neither index matches, title stays null and the
		// general JAN lookup below is used.
		if (janLength == 13) {
			Integer code = instoreJan.getGoodsIndex().find(janCode);
			if (code != null) {
				Goods goods = goodsStore.findByCode(code);
				if (goods != null) title = buildGoodsTitle(new Goods[]{ goods });
				else title = buildGoodsTitle(new Goods[0]);
			} else  {
				code = instoreJan.getCustomerIndex().find(janCode);
				if (code != null) {
					CustomerStore custStore = session.getStore(Customer.class); 
					Customer customer = custStore.findByCode(code);
					if (customer != null) {
						title = customer.cst_code + "：" + customer.getName() + " 様";
					} else  {
						title = "（顧客不明）";
					}
				}
			}
		}
		
		if (title == null) {
			// Zero matches print the unknown-goods title, and more than one prints the
			// duplicate-registration title.
			title = buildGoodsTitle(goodsStore.findByJan(janCode));
		}
		
		ReceiptOutput printer = printerManager.getOutput();
		try {
			printer.setStyle(FontStyle.NORMAL);
			printer.println(title);
			
			Barcode barcode = null;
			// The length check above guarantees one of these cases matches, so a barcode is always
			// chosen here.
			switch(janLength) {
			case 8: barcode = Barcode.MEDIUM_JAN8; break;
			case 12: barcode = Barcode.MEDIUM_UPC_A; break;
			case 13: barcode = Barcode.MEDIUM_JAN13; break;
			}
			if (barcode != null) printer.printBarcode(barcode, janCode);
			
			printer.cutPaper();
		} finally {
			printer.close();
		}
		return null;
	}
	
	/**
	 * Builds a title only for exactly one goods; an empty array gives the unknown title and two or
	 * more give the duplicate title. Example: code 123, name X, empty maker, supplier S and a
	 * tax-included price of 500 give "123：X(メーカー不明、S) \500円(込)".
	 */
	protected static String buildGoodsTitle(Goods[] goodsList) {
		
		switch(goodsList.length) {
		case 0: return "（商品不明）";
		case 1: break;
		default: return "（JANコード重複登録）";
		}
		
		StringBuilder title = new StringBuilder();
		Goods goods = goodsList[0];

		title.append(goods.gds_code + "：" + goods.getFullName());
		
		String maker = goods.getMakerName();
		if (maker.length() == 0) maker = "メーカー不明";
		
		String supplier = goods.getMainSupplierName();
		if (supplier.length() == 0) supplier = "仕入先不明";
		title.append("(" + maker + "、" + supplier + ")" );

		PriceSlotDao priceSlotDao = 
			goods.getSession().getStore(PriceSlot.class);
		// Looks up the selling price in effect today.
		com.cm55.gs.db.value.PriceValue priceSlot = priceSlotDao.priceOfKind(goods, PriceKind.Selling, new EDate());
		// The tax-included selling price is added when there is one.
		GsPrice price = priceSlot == null ? null : priceSlot.getTotal();
		if (price != null) title.append(" \\" + price.toString() + "円(込)");
		
		return title.toString();
	}

	@Override
	public void printRegisterReport(RegisterReport report, Staff staff, boolean noCostInfo) {

		ReceiptOutput printer = printerManager.getOutput();
		printer.setStyle(FontStyle.NORMAL);
		try {
			printer.setStyle(FontStyle.NORMAL);
			printer.printHorizontalLine();			
			printer.setStyle(FontStyle.WIDE);			
			// Header: wide title with today's date, then the current time and the staff name.
			printer.printDividedLine("レジ集計 ", new EDate().toString());
			printer.setStyle(FontStyle.NORMAL);
			printer.printDividedLine(new ETime().toString(), "担当：" + staff.getName());			
			printer.printHorizontalLine();
			printer.printEmptyLine();
			printer.setStyle(FontStyle.WIDE);
			printer.println("集計");
			printer.setStyle(FontStyle.NORMAL);			
			printer.printHorizontalLine();
			// Prints each summary slot as a name and value pair, skipping cost slots when
			// noCostInfo is set.
			int count = report.getSlotCount();
			for (int i = 0 ; i < count ; i++) {
				Slot slot = report.getSlot(i);
				if (noCostInfo && slot.cost) continue;
				printer.printDividedLine(slot.name, slot.value);
			}
			
			printer.printEmptyLine();

			// Indexes match the positions in each cash-type slot's values: index 0 is the name,
			// used as a heading, and indexes 1 to 7 are printed under these labels, e.g. values[2]
			// under 返金-.
			String columnName[] = {
				"名称","販売入+", "返金-", "[純売上]", "売掛入+", "入金+","出金-", "合計"
			};
        
			printer.setStyle(FontStyle.WIDE);
			printer.println("金種別");
			printer.setStyle(FontStyle.NORMAL);			
			printer.printHorizontalLine();			
			
			// The number of cash types is resolved through the staff member's session.
			int slotCount = report.getCashTypeCount(staff.getSession());
			for (int i = 0 ; i < slotCount ; i++) {
				CashTypeSlot typeSlot = report.getCashTypeSlot(i);
				// Empty slots and the cash-total row are skipped, so only individual cash types
				// are listed.
				if (typeSlot.isEmpty()) continue;
				String values[] = typeSlot.getValues();
				if (values[0].equals("[現金類合計]")) continue;
				printer.println(values[0]);
				for (int j = 1 ; j < columnName.length ; j++) {
					// Blank and "----" cells are omitted, so each cash type lists only the columns
					// that have figures.
					if (values[j].equals("") || values[j].equals("----")) continue;
					printer.printDividedLine("  " + columnName[j], values[j]);
				}
			}
			printer.printEmptyLine();            
			printer.cutPaper();
		} finally {
			printer.close();
		}
	}

    @Override
    public void printCashCountCheck(CashCountCollection collection) {
      
      // Unlike the other slips, the paper cut is inside the finally block, so it runs even when
      // printing fails.
      ReceiptOutput printer = printerManager.getOutput();
      try {
        printer.setStyle(FontStyle.TALL);
        printer.printCentered("現金類在高確認");
        printer.setStyle(FontStyle.NORMAL);
        // Header shows the current terminal's name and the current timestamp.
        printer.printDividedLine("端末：", Terminal.getCurrent().trm_name);              
        printer.printDividedLine("日時：", new ETimestamp().toString());
        printer.println("");
        
        for (CashCountGroup group: collection) {
          printer.setStyle(FontStyle.WIDE);
          printer.println(group.title);
          printer.setStyle(FontStyle.NORMAL);
          printer.printHorizontalLine();
          for (int i = 0 ;  i < group.getSlotCount() ; i++) {
            // Each line shows the count, then the amount right-aligned in ten characters; e.g.
            // count 3 and amount 3000 give "3枚" followed by seven spaces and 3000.
            Formatter f = new Formatter();
            f.format("%d枚 %10s",group.getCount(i), group.getAmount(i).toString());
            printer.printDividedLine(" " + group.getName(i), f.toString());
          }
          // Group totals come from the group itself: counted total, calculated amount and
          // shortage.
          printer.printDividedLine("合計在高：", group.getTotal().toString());
          printer.printDividedLine("計算値：", group.getCalculated().toString());
          printer.printDividedLine("過不足：", group.getShortage().toString());
          printer.println("");
        }
        printer.setStyle(FontStyle.WIDE);
        printer.println("[合計]");
        printer.setStyle(FontStyle.NORMAL);
        printer.printHorizontalLine();
        // Totals for the whole collection, after every group has been printed.
        printer.printDividedLine("在高：", collection.getTotal().toString());
        printer.printDividedLine("計算値：", collection.getCalculated().toString());
        printer.printDividedLine("過不足：", collection.getShortage().toString());
        
      } finally {
        printer.cutPaper();
        printer.close();
      }
    }
}
