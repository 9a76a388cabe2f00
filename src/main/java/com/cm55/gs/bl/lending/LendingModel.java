/*
 * Gathers one customer and the items to lend, then writes the lending in one commit. addItemByCode
 * looks an item up by numeric code and returns a message instead of adding it when the code is
 * malformed, unknown, disposed, already lent or already entered; validate reports a missing
 * customer or an empty list the same way. settle writes a trace, one Lending receipt and one
 * LendHist per item, and marks each item as lent by storing its history id on it. The due date is
 * the lend date plus extraDays, and settle resets the lend date before computing it.
 */
package com.cm55.gs.bl.lending;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.lend.LendHist;
import com.cm55.gs.db.lend.LendIndiv;
import com.cm55.gs.db.lend.Lending;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

import java.util.ArrayList;
import java.util.List;

/**
 * 貸出一件の入力。顧客と貸出品（個体）を集め、確定すると貸出伝票と各個体の貸出履歴を記録する。
 * 返却期限は貸出日の延長日数（泊数）後。
 */
public class LendingModel {

  /** 貸出する個体 */
  public static class LendingItem {
    private final LendIndiv product;
    LendingItem(LendIndiv product) {
      this.product = product;
    }
    public LendIndiv getProduct() {
      return product;
    }
    /** 貸出品の商品のインストアJAN */
    public String getJanCode() {
      return product.getGoods().getInstoreCode();
    }
  }

  private final Session session;
  private Customer customer;
  private final List<LendingItem> items = new ArrayList<>();
  /**
   * Defaults to one night, so an untouched model is due the day after lending.
   */
  private int extraDays = 1;
  private Lending receipt;
  /**
   * Set when the model is created, so getDueDate before settle is counted from that moment.
   */
  private EDate lendDate = new EDate();

  public LendingModel(Session session) {
    this.session = session;
  }

  public void setCustomer(Customer customer) {
    this.customer = customer;
  }

  public Customer getCustomer() {
    return customer;
  }

  /**
   * 貸出品のコードで個体を加える。
   * @return 加えられないときの理由。加えたらnull
   */
  public String addItemByCode(String text) {
    // Trimmed text of one to nine digits always fits an int, so parseInt cannot overflow; " 0123 "
    // becomes 123.
    if (text == null || !text.trim().matches("[0-9]{1,9}")) return "貸出品コードではありません";
    LendIndiv.LendIndivTable table = session.getStore(LendIndiv.class);
    LendIndiv indiv = table.findByCode(Integer.parseInt(text.trim()));
    if (indiv == null) return "貸出品が見つかりません";
    if (indiv.ldi_disposed_date != null) return "廃棄された貸出品です";
    if (indiv.ldi_lend_hist_id != null) return "貸出中です";
    for (LendingItem item: items) {
      // Duplicates are found by record id, so the same item typed as "0123" and then "123" is
      // still rejected.
      if (item.product.f_id.equals(indiv.f_id)) return "すでに入力されています";
    }
    items.add(new LendingItem(indiv));
    return null;
  }

  public int getItemCount() {
    return items.size();
  }

  public LendingItem getItem(int index) {
    return items.get(index);
  }

  public void removeItem(int index) {
    items.remove(index);
  }

  public void clearItems() {
    items.clear();
  }

  /** 延長日数（泊数） */
  public int getExtraDays() {
    return extraDays;
  }

  public void setExtraDays(int extraDays) {
    this.extraDays = extraDays;
  }

  /** 返却期限 */
  public EDate getDueDate() {
    return lendDate.addDays(extraDays);
  }

  /**
   * 確定できるかを調べる。
   * @return できないときの理由。できるならnull
   */
  public String validate() {
    if (customer == null) return "顧客が指定されていません";
    if (items.isEmpty()) return "貸出品がありません";
    return null;
  }

  /** 貸出を確定し、貸出伝票と貸出履歴を記録する */
  public void settle(Terminal terminal, Staff staff) {
    lendDate = new EDate();
    Trace.TraceStore traceStore = session.getStore(Trace.class);
    Trace trace = traceStore.newTrace(terminal, staff);
    Lending.LendingTable lendingTable = session.getStore(Lending.class);
    receipt = lendingTable.newRecord();
    receipt.len_trace_id = trace.f_id;
    // customer must be set here, so call validate first.
    receipt.len_customer_id = customer.f_id;
    receipt.len_expected_date = getDueDate();
    receipt.write(null);
    LendHist.LendHistTable histTable = session.getStore(LendHist.class);
    for (LendingItem item: items) {
      LendHist hist = histTable.newRecord();
      hist.ldh_lending_id = receipt.f_id;
      hist.ldh_lend_indiv_id = item.product.f_id;
      hist.ldh_expected_date = receipt.len_expected_date;
      hist.write(null);
      // The stored history id makes addItemByCode reject this item until ReturnModel clears it.
      item.product.ldi_lend_hist_id = hist.f_id;
      item.product.write(null);
    }
    session.commit();
  }

  /** 確定した貸出伝票。確定前はnull */
  public Lending getReceipt() {
    return receipt;
  }
}
