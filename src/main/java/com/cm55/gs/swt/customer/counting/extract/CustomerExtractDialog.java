/*
 * Dialog around a CustomerCountingPanel. selectCustomers runs showDialog with the session. On OK,
 * getOutput returns the ids that pass the conditions, and the caller gets those ids or null.
 */
package com.cm55.gs.swt.customer.counting.extract;

import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.counting.CustomerCountingPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.SwtUtils;

import org.eclipse.swt.widgets.Control;

/**
 * 顧客抽出ダイアログ。条件を指定して顧客を抽出し、ＯＫでその顧客のIDを返す。キャンセルではnull。
 */
public class CustomerExtractDialog extends BasePanel.InputResultDialog<CustomerCountingPanel, Object, Long[]> {

  public CustomerExtractDialog(Control parent) {
    super(parent, "顧客抽出", new CustomerCountingPanel());
  }

  /** 抽出された顧客が無ければ閉じない */
  @Override
  protected Long[] getOutput() {
    Long[] ids = panel.getCustomerIds();
    if (ids.length == 0) {
      // The notice tells the user why OK had no effect. Returning null leaves them free to change
      // the conditions.
      SwtUtils.showNotice(getShell(), "抽出された顧客がありません");
      return null;
    }
    return ids;
  }

  /** 抽出した顧客のID。キャンセルされればnull */
  public Long[] selectCustomers(Session session) {
    return showDialog(session);
  }
}
