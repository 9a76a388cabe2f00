/*
 * Collects customers into a SlotTable, from a search dialog or from the clipboard, shows them in a
 * seven-column string table and exports them to CSV or Excel, with or without a header row. init
 * must run before any handler, since it creates customerStore and loads the per-terminal
 * Preference. Each addition is followed by reset, which rebuilds the columns and all the rows from
 * the store. After an export attempt, the chosen file's parent directory is saved back to the
 * terminal's preference.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.bl.billing.SlotTable;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.table.StringTable;
import com.cm55.gs.swt.clip.ClipboardUtil;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.FileChooser;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.Bean;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class CustomerListPanel extends BasePanel {

	private final static Log log = LogFactory.getLog(CustomerListPanel.class);

	/**
	 * Created in init from the session; customers added by search or clipboard accumulate here,
	 * and this class never clears them.
	 */
	protected SlotTable customerStore;

	/** 顧客リスト */
	@FieldMarker
	public StringTable customerTable;

	/** ヘッダ付チェック */
	@FieldMarker
	public Button headCheck;

	/**
	 * Lays out the table in the center, with the search and clipboard controls and the export
	 * controls in the bottom bar.
	 */
	public CustomerListPanel() {
		Item2 buttonsItem = new ItemGroup(
				new Item2[] {
						new UDButton(null, "ｸﾘｯﾌﾟ取得", "getCustomerClip")
				}
		);

		Item2 controlItem = new TextItem(null, "",
				new BorderAttachments.HorizontalAttachments(
						new UDButton(null, "検索", "searchCustomer"),
						null,
						buttonsItem
				)
		);

		Item2 exportItem = new TextItem(null, "",
				new ItemGroup(
						new Item2[] {
								new CommandButton("headCheck", "ﾍｯﾀﾞ付", null),
								new UDButton(null, "CSVへ", "exportToCSV"),
								new UDButton(null, "excelへ", "exportToExcel")
						}
				)
		);

		panelItem = new ControllerItem(this,
			new BorderAttachments.VerticalAttachments(
					null,
					new Bind("customerTable", StringTable.class),
					new BorderAttachments.HorizontalAttachments(
							null,
							controlItem,
							exportItem
					)
			)
		);
	}

	protected Preference preference;

	@Override
	protected void init() {
		// The header option starts checked.
		headCheck.setSelection(true);
		customerStore = new SlotTable(session);
		preference = TerminalPreference.getForCurrentTerminal(session, Preference.class);
	}

	@MethodAnnotation
	public void searchCustomer(SelectionEvent e) {
		// select returns null when the search is cancelled, and then nothing is added.
		Customer customer = new CustomerSearch.CustomerSearchTab(getShell()).select(session);
		if (customer == null) return;
		customerStore.addCustomer(customer);
		reset();
	}

	public void deleteRow(SelectionEvent e) {}

	@MethodAnnotation
	public void getCustomerClip(SelectionEvent e) {
		Customer[] customers = ClipboardUtil.getCustomers(session);
		// An empty clipboard result leaves the store and the table unchanged.
		if (customers.length == 0) return;
		customerStore.addCustomers(customers);
		reset();
	}

	/**
	 * Replaces both the columns and the data each time, so the table always reflects the whole
	 * store.
	 */
	protected void reset() {
		ArrayList<StringTable.Column> columns = new ArrayList<>();
		columns.add(new StringTable.Column("種類", 80, 0));
		columns.add(new StringTable.Column("コード", 80, 2));
		columns.add(new StringTable.Column("名前", 200, 0));
		columns.add(new StringTable.Column("電話", 150, 0));
		columns.add(new StringTable.Column("〒", 100, 0));
		columns.add(new StringTable.Column("住所１", 200, 2));
		columns.add(new StringTable.Column("住所２", 200, 2));
		customerTable.setColumns(columns.toArray(new StringTable.Column[0]));

		// Flat, row-major array with seven strings per slot, in the same order as the seven
		// columns; for example, three slots give 21 strings.
		ArrayList<String> dataList = new ArrayList<>();
		for (int i = 0; i < customerStore.getSize(); i++) {
			SlotTable.Slot slot = customerStore.getSlot(i);
			dataList.add(slot.getKind());
			dataList.add(""+slot.getCode());
			dataList.add(slot.getName());
			dataList.add(slot.getPhone());
			dataList.add(slot.getAddressLine1());
			dataList.add(slot.getAddressLine2());
			dataList.add(slot.getAddressLine3());
		}
		customerTable.setData(dataList.toArray(new String[0]));
	}

	@MethodAnnotation
	public void exportToCSV(SelectionEvent e) {
		File file = FileChooser.chooseFile(getShell(), "書き込み先CSVファイルの指定", "csv", null,
				true);
		// A null file means the chooser was cancelled, and neither the export nor the preference
		// save happens.
		if (file == null) return;
		// A write failure only shows a notice; the method then continues and still saves the
		// directory.
		try {
			customerStore.writeCsv(headCheck.getSelection(), file);
		} catch (IOException ex) {
			SwtUtils.showNotice(getShell(), "書き込みできません：" + ex.getMessage());
		}

		// Stores the folder of the chosen file in this terminal's preference.
		preference.defaultDir = file.getParent().toString();
		TerminalPreference.setForCurrentTerminal(session, preference);
	}

	@MethodAnnotation
	public void exportToExcel(SelectionEvent e) {
		// Same flow as exportToCSV, but with the xls extension and writeExcel.
		File file = FileChooser.chooseFile(getShell(), "書き込み先Excelファイルの指定", "xls", null,
				true);
		if (file == null) return;
		try {
			customerStore.writeExcel(headCheck.getSelection(), file);
		} catch (IOException ex) {
			SwtUtils.showNotice(getShell(), "書き込みできません：" + ex.getMessage());
		}

		preference.defaultDir = file.getParent().toString();
		TerminalPreference.setForCurrentTerminal(session, preference);
	}

	/**
	 * Serializable bean stored per terminal through TerminalPreference.
	 */
	@Bean
	public static class Preference implements Serializable {
		private static final long serialVersionUID = 1L;

		public String defaultDir;
	}

	/**
	 * Dialog wrapper that hosts a new CustomerListPanel.
	 */
	public static class CustomerListDialog extends PanelFactory<CustomerListPanel> {

		public CustomerListDialog(Control parent) {
			super(parent, "エクスポート", new CustomerListPanel());
		}
	}
}
