/*
 * Gathers lent items to return and records them under one return in one commit. add accepts an
 * item only while it carries a lending history id, and keeps that history with it. save writes a
 * trace and one LendReturn, links each history to it, clears each item's history id so it can be
 * lent again, and closes a receipt with today's date once none of its histories lacks a return.
 * The list is cleared after the commit.
 */
package com.cm55.gs.bl.lending;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.lend.LendHist;
import com.cm55.gs.db.lend.LendIndiv;
import com.cm55.gs.db.lend.LendReturn;
import com.cm55.gs.db.lend.Lending;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

import java.util.ArrayList;
import java.util.List;

/**
 * 貸出品の返却の入力。貸出中の個体を集め、確定すると返却を記録して個体を貸出可能に戻す。
 * 貸出伝票の個体がすべて返却されたら、伝票に返却日を記録する。
 */
public class ReturnModel {

  /** 返却する個体 */
  public static class ReturnItem {
    private final LendIndiv indiv;
    private final LendHist hist;
    ReturnItem(LendIndiv indiv, LendHist hist) {
      this.indiv = indiv;
      this.hist = hist;
    }
    public LendIndiv getLending() {
      return indiv;
    }
    public String getJan() {
      return indiv.getGoods().getInstoreCode();
    }
    /** 借りている顧客 */
    public Customer getCustomer() {
      return hist.getLending().getCustomer();
    }
  }

  private final Session session;
  private final List<ReturnItem> items = new ArrayList<>();

  public ReturnModel(Session session) {
    this.session = session;
  }

  /**
   * 貸出品のコードで個体を加える。
   * @return 加えられないときの理由。加えたらnull
   */
  public String add(String text) {
    // Same code rule as LendingModel.addItemByCode.
    if (text == null || !text.trim().matches("[0-9]{1,9}")) return "貸出品コードではありません";
    LendIndiv.LendIndivTable table = session.getStore(LendIndiv.class);
    LendIndiv indiv = table.findByCode(Integer.parseInt(text.trim()));
    if (indiv == null) return "貸出品が見つかりません";
    if (indiv.ldi_lend_hist_id == null) return "貸出中ではありません";
    for (ReturnItem item: items) {
      if (item.indiv.f_id.equals(indiv.f_id)) return "すでに入力されています";
    }
    // The history linked at entry time is what getCustomer and save use.
    items.add(new ReturnItem(indiv, indiv.getLendHist()));
    return null;
  }

  public int size() {
    return items.size();
  }

  public ReturnItem getItem(int row) {
    return items.get(row);
  }

  public void remove(int row) {
    items.remove(row);
  }

  public void clear() {
    items.clear();
  }

  /** 確定できないときの理由。できるならnull */
  public String check() {
    if (items.isEmpty()) return "返却品がありません";
    return null;
  }

  /** 返却を確定する */
  public void save(Terminal terminal, Staff staff) {
    Trace.TraceStore traceStore = session.getStore(Trace.class);
    Trace trace = traceStore.newTrace(terminal, staff);
    LendReturn.LendReturnTable returnTable = session.getStore(LendReturn.class);
    LendReturn ret = returnTable.newRecord();
    ret.ldr_trace_id = trace.f_id;
    ret.write(null);
    LendHist.LendHistTable histTable = session.getStore(LendHist.class);
    for (ReturnItem item: items) {
      item.hist.ldh_return_id = ret.f_id;
      item.hist.write(null);
      item.indiv.ldi_lend_hist_id = null;
      item.indiv.write(null);
      Lending lending = item.hist.getLending();
      // Counts the receipt's histories still open; the history written just above now has a return
      // id, so the last item of a receipt brings this to zero.
      int open = histTable.getRecordsWithParams(null,
          "ldh_lending_id=? and ldh_return_id is null", lending.f_id).length;
      // The null check keeps an earlier returned date.
      if (open == 0 && lending.len_returned_date == null) {
        lending.len_returned_date = new EDate();
        lending.write(null);
      }
    }
    session.commit();
    // Not reached if commit throws, so the entered items remain.
    items.clear();
  }
}
