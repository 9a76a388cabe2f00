/*
 * Builds a one-table delivery slip from a sale and shows it in a report dialog. The title and the
 * optional headers come from the customer, the trade and its delivery info. The body has one row
 * for each delivered goods item. A footer is added only when a receivable is to be collected on
 * delivery.
 */
package com.cm55.gs.swt.customer.slip;

import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.DeliveryInfo;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGoods.ProcurementMethod;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.orm.Record;
import com.cm55.gs.swt.report.ReportDialog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;

/**
 * 配送伝票
 */
public class DeliverySlip {

	private static final Log log = LogFactory.getLog(DeliverySlip.class);

	public static void printDeliverySlip(Shell shell, SaleModel model) {
		ExcelTable table = new ExcelTable();

		CustomerTrade custTrade = model.getCustomerTrade();
		Customer customer = custTrade.getCustomer();

		table.setTitle(customer.getName() + " 様(" + customer.cst_code + ")　配送伝票" + "　御取引No." + custTrade.ctd_serial);

		model.getSession();
		DeliveryInfo info = model.getCustomerTrade().getDeliveryInfo();

		// Each delivery header is added only when its value is set, so a trade with no date, time
		// slot or remarks gets none of these lines.
		if (info.getDate() != null) {
			table.addHeader("期日：" + info.getDate().toString(), 3, ExcelColumn.LEFT);
		}

		if (info.getTimeSlot() != null) {
			table.addHeader("時間帯：" + info.getTimeSlot().tsl_name, 3, ExcelColumn.LEFT);
		}

		if (info.getRemarks() != null) {
			table.addHeader("備考：" + info.getRemarks(), 3, ExcelColumn.LEFT);
		}

		Location location = customer.getArea();

		// The phone header is read from the area location, so a customer without an area gets
		// neither an address line nor a phone line.
		if (location != null) {
			table.addHeader("住所：" + location.loc_zip_code + location.describe(), 3, ExcelColumn.LEFT);
			Phone phone = location.getPhone();
			if (phone != null) {
				table.addHeader("電話番号：" + phone.phn_number, 3, ExcelColumn.LEFT);
			}
		}

		// Each row below must add its cells in this same column order. The last column is always
		// filled with an empty string.
		table.setColumns(new ExcelColumn[] { new ExcelColumn("ｺｰﾄﾞ", 5, ExcelColumn.RIGHT), new ExcelColumn("商品名", -60, ExcelColumn.LEFT), new ExcelColumn("JAN", 8, ExcelColumn.RIGHT),
				new ExcelColumn("数量", 5, ExcelColumn.RIGHT), new ExcelColumn("ロケ", -40, ExcelColumn.RIGHT), });

		// Assertions are checked only when enabled. Otherwise zero items produce a slip that has
		// headers but no rows.
		assert model.getItemCount() > 0;
		for (int i = 0; i < model.getItemCount(); i++) {

			SaleModel.Item<?> item = model.getItem(i);

			// 品目が保持するレコードが取引商品のときだけ行を追加する
			Record rec = item.getRecord();

			// Items whose record is not trade goods, and goods marked for bring-back, add no row,
			// so the slip can have fewer rows than the model has items.
			if (rec instanceof CustomerTradeGoods) {
				CustomerTradeGoods tradeGoods = (CustomerTradeGoods) rec;
				// 持ち帰り商品は配送伝票には表示しない
				if (tradeGoods.getMethod() == ProcurementMethod.BRING_BACK) {
					continue;
				}

				ExcelRow row = table.addRow();
				Goods goods = tradeGoods.getGoods();

				row.addCell().setText(goods.gds_code + "");
				row.addCell().setText(goods.getFullName());
				row.addCell().setText(goods.getJanString());
				row.addCell().setText(tradeGoods.ctg_quantity + "");
				row.addCell().setText("");
			}
		}

		// 売掛金があり回収方法番号が0のとき、配達時の回収金額を記載する
		if (custTrade.getReceivableMoney().isNonZero() && custTrade.getRecoveryMethod().rmd_number == 0) {
			// The credit remarks footer is nested inside this branch, so it never appears without
			// the collection amount.
			table.addFooter(("配達時売掛回収金額：" + custTrade.getReceivableMoney().toString()), 3, ExcelColumn.RIGHT);

			if (custTrade.ctd_credit_remarks != null) {
				table.addFooter("備考：" + custTrade.ctd_credit_remarks, 3, ExcelColumn.RIGHT);
			}
		}

		// Shows the single table built above under the slip title.
		ReportDialog.show("配送伝票", new ExcelTable[] { table }, 1);

	}
}
