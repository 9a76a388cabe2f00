/*
 * Builds the customer sub-report by loading the customer record for the given id and putting its
 * fields into the parameter map. InvoiceReport and RepairTrustReport embed this sub-report.
 */
package com.cm55.gs.swt.customer.slip;

import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.report.ReportBase;
import com.cm55.util.RuntimeMarker;

/**
 * 顧客情報のレポート。
 */
@RuntimeMarker
public class CustomerReport extends ReportBase {

	public CustomerReport(Session session, Long customer_id) throws Exception {
		super("customer.jrxml", session);

		// 顧客情報を取得する
		CustomerInfo custInfo = CustomerInfo.find(session, customer_id);

		// When no record is found, each of the five keys still gets an empty string, so the
		// template always receives every key.
		if (custInfo == null) {
			parameters.put("顧客郵便番号", "");
			parameters.put("顧客住所", "");
			parameters.put("顧客名", "");
			parameters.put("タイトル・顧客コード", "");
			parameters.put("タイトル・顧客電話番号", "");
		} else {
			// パラメータとして顧客情報を詰める
			parameters.put("顧客郵便番号", custInfo.zipCode);
			parameters.put("顧客住所", custInfo.getAddress());
			parameters.put("顧客名", custInfo.name);
			// Only the two title fields get a caption prefix. For example, code 123 becomes
			// 'お客様コード 123'.
			parameters.put("タイトル・顧客コード", "お客様コード " + custInfo.code);
			parameters.put("タイトル・顧客電話番号", "電話番号 " + custInfo.getPhone());
		}
	}
}
