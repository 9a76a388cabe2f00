/*
 * Declares a query over CashBalance rows joined to CustomerPayMethod, and keeps both view nodes
 * public so callers can read each balance amount and its payment method from the results.
 */
package com.cm55.gs.db.register.query;

import com.cm55.gs.db.cash.CashBalance;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.view.DefaultNestedViewerBuilder;
import com.cm55.gs.orm.view.JoinedTable;
import com.cm55.gs.orm.view.RecordQuery;
import com.cm55.gs.orm.view.ViewElement;
import com.cm55.gs.orm.view.ViewNode;
import com.cm55.gs.orm.view.table.RootTable;

/**
 * レジ残高を読み取るためのクエリ。残高(amountRef)と、その金種(methodRef)。
 */
public class BalanceQuery extends RecordQuery<CashBalance> {

  /** 残高 */
  public ViewNode amountRef;

  /** 金種(支払方法) */
  public ViewNode methodRef;

  public BalanceQuery(Session session) {
    super(session, CashBalance.class);
    // amountRef is also assigned as the root table, and the join to CustomerPayMethod is declared
    // against it, so the root element must come first in this array.
    viewBuilder = new DefaultNestedViewerBuilder(session,
      new ViewElement[] {
        rootTable = amountRef = new RootTable<>(CashBalance.class),
        methodRef = new JoinedTable<>(CustomerPayMethod.class, amountRef)
      }
    );
  }
}
