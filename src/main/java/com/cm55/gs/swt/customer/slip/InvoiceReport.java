/*
 * Produces a delivery invoice for a sale. It puts the logo, customer and item-list sub-reports
 * into its parameter map, together with the trade date, staff, recovery date and money totals. The
 * constructor builds the sub-reports and stores the trade fields before it calls fillParameters,
 * which reads them, so they must be set before that call. Each static print method builds two
 * reports, the original and then a copy with '(控)' appended to the title. It binds them into one
 * page-numbered print, previews or prints it, and shows a notice when any step throws.
 */
package com.cm55.gs.swt.customer.slip;

import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panels.GlobalFlag;
import com.cm55.gs.swt.device.SwtPrinterUtil;
import com.cm55.gs.swt.report.PageNumberingPrinter;
import com.cm55.gs.swt.report.ReportBase;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.WaitCursor;
import com.cm55.util.RuntimeMarker;

import org.eclipse.swt.widgets.Control;

/**
 * 納品書レポート。
 */
@RuntimeMarker
public class InvoiceReport extends ReportBase {

	/** 控えかどうか */
	protected boolean copy;

	/** 取引タイトル */
	protected String title;

	/** 取引モデル */
	protected SaleModel tradeModel;

	/** ロゴサブレポート */
	protected ReportBase logoReport;

	/** 顧客情報サブレポート */
	protected ReportBase customerReport;

	/** 品目リストサブレポート */
	protected ReportBase itemListReport;

	public InvoiceReport(Session session, SaleModel tradeModel, String title, boolean copy) throws Exception {
		super("invoice.jrxml", session);

		// サブレポートを作成する
		logoReport = new LogoReport(session);
		// The sub-reports are created first because fillParameters reads their templates,
		// parameters and data source.
		customerReport = new CustomerReport(session, tradeModel.getCustomerTrade().ctd_customer_id);
		itemListReport = new ItemListReport(session, tradeModel, false);

		this.copy = copy;
		this.tradeModel = tradeModel;
		this.title = title;
		// A copy gets the suffix. For example, '納品書' becomes '納品書(控)'.
		if (copy) {
			this.title += "(控)";
		}

		fillParameters();
	}

	/**
	 * This method is protected and is called from the constructor. An override therefore runs
	 * before the fields of any subclass are initialized.
	 */
	protected void fillParameters() {

		// 控のためのフラグ
		parameters.put("copyFlag", new Boolean(copy));

		// ロゴサブレポート
		parameters.put("subreport-logo", logoReport.getTemplate());
		parameters.put("parameters-logo", logoReport.getParameters());
		// 顧客サブレポート
		parameters.put("subreport-customer", customerReport.getTemplate());
		parameters.put("parameters-customer", customerReport.getParameters());
		// 品目リストサブレポート
		parameters.put("subreport-itemList", itemListReport.getTemplate());
		// The item list is passed as a data source, not as a parameter map like the logo and
		// customer sub-reports.
		parameters.put("datasource-itemList", itemListReport.getDataSource());

		parameters.put("納品書種類", title);

		// 取引
		CustomerTrade custTrade = tradeModel.getCustomerTrade();
		Trace trace = custTrade.getTrace();

		// 日付時刻
		parameters.put("日付・時刻", trace.trc_date.toString() + " " + trace.trc_time.toString() + "   " + "No."+ custTrade.ctd_serial);

		// タイトル入金予定日
		if (custTrade.ctd_recovery_date == null) {
			parameters.put("タイトル・入金予定日", "");
		} else {
			parameters.put("タイトル・入金予定日", "入金予定日 " + custTrade.ctd_recovery_date.toString());
		}

		parameters.put("担当者名", trace.getStaff().getName());

		parameters.put("御買上額", custTrade.ctd_sales_price.toString());
		parameters.put("消費税額", tradeModel.getTaxAmount().toString());
		parameters.put("合計", custTrade.ctd_sales_price.toString());
		parameters.put("御入金額", custTrade.ctd_on_sales_receiving.toString());
		// The amount billed is the sales price minus the amount received at sale. For example,
		// 10800 with 5000 received gives 5800.
		parameters.put("御請求額", custTrade.ctd_sales_price.subtract(custTrade.ctd_on_sales_receiving).toString());
	}

	public static void printInvoice(Control parentControl, Session session, SaleModel tradeModel, String title) {

		WaitCursor wait = new WaitCursor(parentControl);
		try {

			PageNumberingPrinter printBinder = new PageNumberingPrinter(false);

			// The original is added before the copy, so it comes first in the bound print.
			printBinder.addPrint(new InvoiceReport(session, tradeModel, title, false).createPrint());
			printBinder.addPrint(new InvoiceReport(session, tradeModel, title, true).createPrint());

			// This path always opens a preview and never sends the job straight to the printer.
			printBinder.viewReport();

		} catch (Exception ex) {
			// The wait cursor is still disposed in finally.
			ex.printStackTrace();
			SwtUtils.showNotice(parentControl, "納品書を印刷できませんでした: " + ex.getMessage());
		} finally {
			wait.dispose();
		}
	}

	/**
	 * Checks for a default printer first and returns before any report is built when none exists.
	 */
	public static void printInvoiceWithDialog(Control parentControl, Session session, SaleModel tradeModel, String title, boolean printDialog) {

		// プリンタ未設定なら通知して終わり
		if (!SwtPrinterUtil.hasDefaultPrinter()) {
			SwtUtils.showNotice(parentControl, "デフォルトプリンタがありません");
			return;
		}

		WaitCursor wait = new WaitCursor(parentControl);
		try {

			PageNumberingPrinter printBinder = new PageNumberingPrinter(false);

			printBinder.addPrint(new InvoiceReport(session, tradeModel, title, false).createPrint());
			printBinder.addPrint(new InvoiceReport(session, tradeModel, title, true).createPrint());

			// When the global flag is set, a preview is shown instead of printing. Otherwise
			// printDialog is passed on to print.
			if (GlobalFlag.getValue()) {
				printBinder.viewReport();
			} else {
				printBinder.print(printDialog);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			SwtUtils.showNotice(parentControl, "納品書を印刷できませんでした: " + ex.getMessage());
		} finally {
			wait.dispose();
		}
	}

}
