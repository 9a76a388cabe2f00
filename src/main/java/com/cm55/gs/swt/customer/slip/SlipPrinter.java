/*
 * Declares the slip-printing operations for the register: sales, returns, cash in and out, points
 * balances, credit collections, receipts, barcode labels, register reports and cash-count checks.
 * Guice's ImplementedBy annotation makes SlipPrinterImpl the default binding when nothing else is
 * bound. The shown implementation opens its printer output from the manager passed to
 * setPrinterManager, so that setter has to be called before any print method.
 */
package com.cm55.gs.swt.customer.slip;

import com.cm55.gs.bl.billing.CreditAllocation;
import com.cm55.gs.bl.billing.ReturnTradeReceipt;
import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.db.cash.CashTransaction;
import com.cm55.gs.db.counting.RegisterReport;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.dev.rp.ReceiptPrinterManager;
import com.cm55.gs.swt.register.cashcount.CashCountGroup;
import com.google.inject.ImplementedBy;

@ImplementedBy(SlipPrinterImpl.class)
public interface SlipPrinter {

    /**
     * Supplies the manager from which every print call obtains its output; the shown
     * implementation dereferences it without a null check.
     */
    public void setPrinterManager(ReceiptPrinterManager printerManager);
    
    /**
     * 印刷を開始
     */
    public void startPrint();
    
    /**
     * 販売を印刷します．
     * @param model
     */
    public void printSale(SaleModel model);
    
    /**
     * 返品を印刷します．
     * @param model
     */
    public void printReturn(ReturnTradeReceipt model);

    /**
     * 出金・入金を印刷します．
     * @param rec
     */
    public void printCashTransaction(CashTransaction rec);

    /**
     * ポイントを印刷します．
     * @param customer
     */
    public void printPoints(Customer customer);

    /**
     * 売掛入金の領収書を印刷します．
     * @param rec
     * @param results
     */
    public void printCreditCollection(CustomerReceiving rec, CreditAllocation.ReconcileResult[] results);

    /**
     * 領収書を印刷します．
     * @param model
     */
    public void printReceipt(SaleModel model);

    /**
     * 金額による領収書印刷。
     */
	public void printAmountReceipt(GsMoney amount);

    /**
     * JANバーコード印刷
     */
    public String printJanBarcode(String janCode);
    
	/**
	 * When noCostInfo is true, the implementation skips every report slot that is flagged as cost.
	 */
	public void printRegisterReport(RegisterReport registerReport, Staff staffUser, boolean noCostInfo);

	/** Same as {@link #printRegisterReport}. */
	public default void print(RegisterReport registerReport, Staff staffUser, boolean noCostInfo) {
		// Delegates unchanged, so implementations only need to provide printRegisterReport.
		printRegisterReport(registerReport, staffUser, noCostInfo);
	}

	/**
	 * Prints each group's per-denomination counts and its totals, then totals for the whole
	 * collection.
	 */
	public void printCashCountCheck(CashCountGroup.CashCountCollection collection);
}
