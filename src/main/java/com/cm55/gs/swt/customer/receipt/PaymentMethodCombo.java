/*
 * Combo of customer payment methods, loaded sorted from the CustomerPayMethod store and labelled
 * by each method's cpm_name; the selection is returned as the method object.
 */
package com.cm55.gs.swt.customer.receipt;

import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.swt.depot.DepotListBase;
import com.cm55.util.ArrayConverter;

/**
 * 得意先支払方法選択コンボ
 */
public class PaymentMethodCombo extends DepotListBase<CustomerPayMethod> {

	public PaymentMethodCombo(String title) {
		super(title);
	}

	@Override
	protected void loadObjects() {
		CustomerPayMethod.CustomerPayMethodStore store = session.getStore(CustomerPayMethod.class);
		objects = store.findAllSorted();
		// items holds the names at the same indexes as objects, so a selected index maps back to
		// the matching method.
		items = new ArrayConverter<CustomerPayMethod,String>(String.class) {
		  @Override
		  public String convert(CustomerPayMethod o) {
		    return o.cpm_name;
		  }
		}.convertToArray(objects);
	}

	/** 選択されている支払方法。選択されていなければnull */
	public CustomerPayMethod getSelectedMethod() {
		return getSelected();
	}
}
