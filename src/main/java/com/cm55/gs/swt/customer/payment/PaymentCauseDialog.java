/*
 * Popup list of payment causes for the user to pick from, loading only causes whose pyc_system is
 * null and showing each by pyc_name.
 */
package com.cm55.gs.swt.customer.payment;

import com.cm55.gs.db.pay.PaymentCause;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.util.ArrayConverter;

import org.eclipse.swt.widgets.Shell;

public class PaymentCauseDialog extends PopupSelector<PaymentCause> {

  public PaymentCauseDialog(Shell shell, Session session) {
    super(shell);
    PaymentCause.PaymentCauseDao causeStore = (PaymentCause.PaymentCauseDao)session.getDao(PaymentCause.class);
    // Only causes with no pyc_system value are offered.
    PaymentCause[] causes = causeStore.findWhere(null, "pyc_system is null");
    // With no matching causes the list gets an empty label array alongside the empty causes array.
    String[] strings = new String[0];
    if (causes.length > 0) {
      strings = new ArrayConverter<PaymentCause, String>(String.class) {
        @Override
        public String convert(PaymentCause m) {
          return m.pyc_name;
        }
      }.convertToArray(causes);
    }
    // The causes and labels share order, so a chosen label index maps to the matching cause.
    initList(getContent(), causes, strings);
  }

}
