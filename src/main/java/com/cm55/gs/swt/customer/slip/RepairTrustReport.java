/*
 * Produces a repair-trust receipt from the logo and customer sub-reports and from the trust
 * record's date, number, staff, goods name and remarks. The constructor stores the record, builds
 * the sub-reports and sets the title before fillParameters reads them. The static methods create
 * an original and a copy titled 'お預かり票(控)', bind them into one print, and preview or print it.
 * Unlike the invoice, it has no item-list sub-report.
 */
package com.cm55.gs.swt.customer.slip;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.RepairTrust;
import com.cm55.gs.db.goods.Goods;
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
 * 修理預かり票のレポート。
 */
@RuntimeMarker
public class RepairTrustReport extends ReportBase {

	/** 修理預かり記録 */
	private RepairTrust repairTrust;

	/** 控えかどうか */
	private boolean copy;

	/** 取引タイトル */
	private String title;

	/** ロゴサブレポート */
	private ReportBase logoReport;

	/** 顧客情報サブレポート */
	private ReportBase customerReport;

	public RepairTrustReport(Session session, RepairTrust repairTrust, boolean copy) throws Exception {
		super("repairTrust.jrxml", session);

		// 修理預かり票
		this.repairTrust = repairTrust;

		// サブレポートを作成する
		logoReport = new LogoReport(session);
		customerReport = new CustomerReport(session, repairTrust.rpt_customer_id);

		this.copy = copy;

		// The title is fixed here and not passed in. The copy becomes 'お預かり票(控)'.
		this.title = "お預かり票";
		if (copy) {
			title += "(控)";
		}

		fillParameters();
	}

	protected void fillParameters() {

		// 控のためのフラグ
		parameters.put("copyFlag", new Boolean(copy));

		// ロゴサブレポート
		parameters.put("subreport-logo", logoReport.getTemplate());
		parameters.put("parameters-logo", logoReport.getParameters());
		// 顧客サブレポート
		parameters.put("subreport-customer", customerReport.getTemplate());
		parameters.put("parameters-customer", customerReport.getParameters());

		// The title goes under the same key that InvoiceReport uses for its title.
		parameters.put("納品書種類", title);

		Trace trace = repairTrust.getTrace();

		// 日付時刻
		parameters.put("日付・時刻", trace.trc_date.toString() + " " + trace.trc_time.toString() + "   " + "No." + repairTrust.rpt_number);

		parameters.put("担当者名", trace.getStaff().getName());

		// 品目情報
		Goods goods = repairTrust.getGoods();
		// A missing goods record and null remarks both become empty strings, so the template
		// always gets both keys.
		if (goods == null) {
			parameters.put("品名", "");
		} else {
			parameters.put("品名", goods.getFullName());
		}
		parameters.put("備考", repairTrust.rpt_remarks == null ? "" : repairTrust.rpt_remarks);
	}

	/**
	 * Any exception is printed to the error stream only, and no notice is shown.
	 */
	public static void printRepairTrust(Control parentControl, Session session, RepairTrust repairTrust) {

		WaitCursor wait = new WaitCursor(parentControl);
		try {
			PageNumberingPrinter printBinder = new PageNumberingPrinter(false);

			printBinder.addPrint(new RepairTrustReport(session, repairTrust, false).createPrint());
			printBinder.addPrint(new RepairTrustReport(session, repairTrust, true).createPrint());

			printBinder.viewReport();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			wait.dispose();
		}
	}

	/**
	 * Follows the same flow as printRepairTrust, but checks for a default printer first. When the
	 * global flag is clear, it prints with or without the dialog according to printDialog.
	 */
	public static void printRepairTrustWithDialog(Control parentControl, Session session, RepairTrust record, boolean printDialog) {

		// プリンタ未設定なら通知して終わり
		if (!SwtPrinterUtil.hasDefaultPrinter()) {
			SwtUtils.showNotice(parentControl, "デフォルトプリンタがありません");
			return;
		}

		WaitCursor wait = new WaitCursor(parentControl);
		try {
			PageNumberingPrinter printBinder = new PageNumberingPrinter(false);

			printBinder.addPrint(new RepairTrustReport(session, record, false).createPrint());
			printBinder.addPrint(new RepairTrustReport(session, record, true).createPrint());

			if (GlobalFlag.getValue()) {
				printBinder.viewReport();
			} else {
				printBinder.print(printDialog);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			wait.dispose();
		}
	}

}
