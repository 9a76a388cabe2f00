/*
 * Holds the pay tables found for one pay method, plus the sorted slots of whichever table is
 * selected, for a caller to browse by index. loadTables fetches the tables through the session's
 * PayTable store and clears both the selection and the slot list. selectTable then loads the
 * chosen table's slots. reset re-runs loadTables with the last method passed to it.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.db.pay.PaySlot;
import com.cm55.gs.db.pay.PaySlot.Store;
import com.cm55.gs.db.pay.PayTable;
import com.cm55.gs.db.pay.PayTable.PayTableStore;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class PayTableSet {

	private static final Logger log = LogFactory2.getLogger(PayTableSet.class);

	private Session session;
	
	public PayTableSet(Session session) {
		this.session = session;
	}
	
	////////////////////////////////////////////////////////
	//
	// 支払方法
	//
	////////////////////////////////////////////////////////
	
	/** 支払方法 */
	private PayMethod payMethod;

	
	/** 支払方法を取得 */
	public PayMethod getPayMethod() { return payMethod; }

	////////////////////////////////////////////////////////
	//
	// テーブル
	//
	////////////////////////////////////////////////////////

	/** DB上のテーブル一覧 */
	private ArrayList<PayTable> tables = new ArrayList<> ();
	
	/** 選択中の項目 */
	private int selectedIndex = -1;
	

	/** 支払方法に対応したテーブルをロードする */
	public void loadTables(PayMethod method) {
		this.payMethod = method;
		PayTableStore tableStore = session.getStore(PayTable.class);
		// The store's array is copied into a new ArrayList, and the selection goes back to -1 with
		// no slots, so indexes from an earlier load are never reused against the new list.
		tables = new ArrayList<>(Arrays.asList(tableStore.findByMethod(method)));
		selectedIndex = -1;
		details = new PaySlot[0]; 
	}
	
	/** リセットする */
	public void reset() {
		loadTables(payMethod);
	}
	
	/** テーブル数を返す */
	public int getTableCount() { return tables.size(); }

	/** テーブルを取得する */
	public PayTable getTable(int index) { return tables.get(index); }
	
	/** テーブルをリセットする */
	public void resetTable(int index) {
		PayTable payTable = tables.get(index);
		// Only the table object is reset. The selection and the loaded slots stay as they were.
		payTable.reset(null);
	}
	
	public int getSelectedIndex() { return selectedIndex; }
	
	public void selectTable(int index) {	
		selectedIndex = index;
		// A negative index means no selection. The slot array is emptied so that getDetailCount
		// returns 0.
		if (index < 0) {
			details = new PaySlot[0];
			return;
		}
		Store store = session.getStore(PaySlot.class);		
		details = store.findByTable(tables.get(index));
		// 読みの順に並べる
		Arrays.sort(details, new Comparator<PaySlot>() { public int compare(
			PaySlot left, PaySlot right) {
			// Slots are ordered ascending by their customer's getYomi value, so detail index 0 is
			// the first customer in reading order.
			return left.getCustomer().getYomi().compareTo(
					right.getCustomer().getYomi());
			}});
	}
	
	////////////////////////////////////////////////////////
	//
	// テーブル内
	//
	////////////////////////////////////////////////////////
	private PaySlot [] details = new PaySlot[0];

	public int getDetailCount() {
		return details.length;
	}
	
	public PaySlot getDetail(int index) {
		return details[index];
	}


	
}
