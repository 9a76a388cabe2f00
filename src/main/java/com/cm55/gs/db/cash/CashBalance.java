/*
 * Maps cash balances per terminal and payment method, with a store that adjusts them. add loads or
 * creates the single row for the key, changes the amount and writes it, and subtract, addAmount
 * and recordRefund all go through add. clearBalances zeroes each existing row of a terminal.
 */
package com.cm55.gs.db.cash;

import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * レジの残高。端末・金種ごとに、レジの中にあるべき金額。
 * 売上の入金と入金で増え、返金と出金で減り、回収でゼロに戻る。
 */
@TableMapping(
  tableName="gs_regi_balance",
  keyClass=CashBalance.BalanceStore.class,
  description="レジ残高",
  primaryKeys="0:rgb_terminal_id,rgb_pay_method_id",
  sequenceName="rgb"
)
public class CashBalance extends Record {

  @Column(refClass=Terminal.class, description="端末")
  public Long rgb_terminal_id;

  @Column(refClass=CustomerPayMethod.class, description="金種(支払方法)")
  public Long rgb_pay_method_id;

  @Column(description="残高", type=Integer.class)
  public GsMoney rgb_balance = GsMoney.ZERO;

  public static class Store extends RecordStore<CashBalance> {
    public Store(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /** 端末・金種の残高。無ければ作成する（保存はされない） */
    public CashBalance getOrCreate(Long terminalId, Long methodId) {
      // The primary key is terminal plus method, so at most one row matches.
      CashBalance rec = getSingleRecord("rgb_terminal_id=? and rgb_pay_method_id=?", terminalId, methodId);
      if (rec != null) return rec;
      // A new row starts at zero and is not written here; add writes it.
      rec = newRecord();
      rec.rgb_terminal_id = terminalId;
      rec.rgb_pay_method_id = methodId;
      return rec;
    }

    /** 残高に加える */
    public void add(Long terminalId, Long methodId, GsMoney amount) {
      CashBalance rec = getOrCreate(terminalId, methodId);
      // e.g. a balance of 1000 with subtract(300), which passes -300 here, becomes 700, and then
      // the whole row is written.
      rec.rgb_balance = rec.rgb_balance.add(amount);
      rec.write(null);
    }

    /** 残高から引く */
    public void subtract(Long terminalId, Long methodId, GsMoney amount) {
      add(terminalId, methodId, amount.negate());
    }

    /** 売上の入金を加える */
    public void addAmount(Long terminalId, Long methodId, GsMoney amount) {
      add(terminalId, methodId, amount);
    }

    /** 返金を引く */
    public void recordRefund(Long terminalId, Long methodId, GsMoney amount) {
      subtract(terminalId, methodId, amount);
    }

    /** 端末の残高。金種ID順 */
    public CashBalance[] getBalances(Long terminalId) {
      // The order clause is carried in the where text.
      return getRecordsWhere(null, "rgb_terminal_id=? order by rgb_pay_method_id", terminalId);
    }

    /** 端末の残高をすべてゼロにする（回収） */
    public void clearBalances(Long terminalId) {
      // Only rows that already exist are zeroed; a method with no row stays without one.
      for (CashBalance rec : getBalances(terminalId)) {
        rec.rgb_balance = GsMoney.ZERO;
        rec.write(null);
      }
    }
  }

  public static class BalanceStore extends Store {
    public BalanceStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
