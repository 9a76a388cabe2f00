/*
 * Thin entry point that keeps a parent control and, on each open, builds a new extract dialog,
 * returning its customer ids or null.
 */
package com.cm55.gs.swt.customer.counting.dialog;

import com.cm55.gs.orm.Session;

import org.eclipse.swt.widgets.Control;

/**
 * 顧客を抽出させる。{@link com.cm55.gs.swt.customer.counting.extract.CustomerExtractDialog}を開く。
 */
public class CustomerExtractDialog {

  protected final Control parent;

  public CustomerExtractDialog(Control parent) {
    this.parent = parent;
  }

  /** 開いて抽出された顧客のIDを返す。キャンセルならnull */
  public Long[] open(Session session) {
    // Each call creates a new dialog, so no conditions carry over from earlier use.
    return new com.cm55.gs.swt.customer.counting.extract.CustomerExtractDialog(parent).selectCustomers(session);
  }
}
