/*
 * Lets the user either choose a single customer or fall back to an "all customers" state, and
 * shows the chosen customer's name. The "all customers" button exists only when a non-null label
 * is given, so every access to noneCheck checks it for null first. setCustomer is the single path
 * that updates the field, the name label and the button, and then fires a CustomerChange. Setting
 * the same instance again returns early and fires nothing.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class CustomerSelectPanel2 extends BasePanel {

	/** 「全顧客」のボタン */
	@FieldMarker public Button noneCheck;

	/** 顧客名 */
	@FieldMarker public Label customerNameLabel;

	/** 「顧客指定」ボタン */
	@FieldMarker public Button searchCustomerButton;

	/** 選択されている顧客。noneCheckがtrueならnull */
	private Customer customer;

	/**
	 * Uses the default label, so the "all customers" button is created.
	 */
	public CustomerSelectPanel2() {
		this("全顧客");
	}

	public CustomerSelectPanel2(String noneLabel) {
		Item2 noneItem = null;
		// With a null label, noneItem stays null and the left slot of the layout is empty.
		if (noneLabel != null) noneItem = new CommandButton("noneCheck", noneLabel, "nonChecked");

		Item2 customerPanel =
				new BorderAttachments.HorizontalAttachments(
					noneItem, // 全顧客チェック
					new PairedGroup(
						new Item2[] {
							new UDButton("searchCustomerButton", "顧客指定", "searchCustomer"),
							new LabelItem("customerNameLabel", "\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000")
						}
					),
					null
				);

		panelItem = new ControllerItem(this, customerPanel);
	}

	public Customer getCustomer() {
		return customer;
	}

	/**
	 * The comparison is by reference; the name shown comes from a CustomerInfo lookup by the
	 * customer's id.
	 */
	public void setCustomer(Customer newCustomer) {
		if (customer == newCustomer) return;

		customer = newCustomer;
		if (customer != null) {
			CustomerInfo info = CustomerInfo.find(session, newCustomer.f_id);
			customerNameLabel.setText(""+info.name);
		} else {
			customerNameLabel.setText("");
		}
		// Keeps the button checked exactly when no customer is selected.
		if (noneCheck != null) noneCheck.setSelection(customer == null);
		changed();
	}

	@Override
	protected void init() {
		// Starts in the "all customers" state.
		if (noneCheck != null) noneCheck.setSelection(true);
	}

	@MethodAnnotation
	public void searchCustomer(SelectionEvent e) {
		Customer.CustomerStore store = session.getStore(Customer.class);
		// Runs before the search dialog opens.
		store.createMissingCustomers();

		Customer customer = pickCustomer(searchCustomerButton);
		// A cancelled search leaves the current selection and fires no event.
		if (customer == null) return;
		setCustomer(customer);
	}

	@MethodAnnotation
	public void nonChecked(SelectionEvent e) {
		// Re-checks the button, so clicking it while it is already checked cannot leave it
		// unticked.
		if (noneCheck != null) noneCheck.setSelection(true);
		setCustomer(null);
	}

	/**
	 * Protected so subclasses can supply a different way of picking a customer.
	 */
	protected Customer pickCustomer(Control parent) {
		return new CustomerSearch.CustomerSearchTab(parent).select(session);
	}

	protected void changed() {
		fire(new CustomerChange(customer));
	}

	/**
	 * Event carrying the newly selected customer, or null for "all customers"; its private
	 * constructor means only this panel creates it.
	 */
	public static class CustomerChange {

		public final Customer customer;

		private CustomerChange(Customer customer) {
			this.customer = customer;
		}
	}
}
