/*
 * Builds a popup list of the payment methods returned by listAll(null), each labelled by its
 * pmd_name. The methods array and the names array are passed together, so name i labels method i.
 */
package com.cm55.gs.swt.customer.payment;

import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.util.ArrayConverter;

import org.eclipse.swt.widgets.Shell;

/**
 * 支払い方法選択ダイアログ
 */
public class MethodSelectDialog extends PopupSelector<PayMethod> {

  public MethodSelectDialog(Shell shell, Session session) {
    super(shell);
    PayMethod.PayMethodDao methodStore = (PayMethod.PayMethodDao)session.getDao(PayMethod.class);
    PayMethod[] methods = methodStore.listAll(null);
    String[] strings = new ArrayConverter<PayMethod, String>(String.class) {
      @Override public String convert(PayMethod method) {
        return method.pmd_name;
      }
    }.convertToArray(methods);

    this.setItems(getListControl(), methods, strings);
  }

}
