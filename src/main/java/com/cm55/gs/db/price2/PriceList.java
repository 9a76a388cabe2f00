/*
 * Keeps a date-ordered schedule of price slots, each giving a unit price and tax treatment from
 * its date on. setPriceWithTax discards the schedule and leaves a single slot from
 * DateConstants.MIN_DATE. addSlot inserts in date order and rejects a repeated date, findSlot
 * picks the slot in force on a date, and removeSlot may drop only the last slot.
 */
package com.cm55.gs.db.price2;

import com.cm55.gs.DateConstants;
import com.cm55.gs.db.tax.TaxTreatment;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.util.Bean;
import com.cm55.util.EDate;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 商品単価を保持するクラス。
 */
@Bean
public class PriceList implements Serializable {

  private static final Log log = LogFactory.getLog(PriceList.class);

  private static final long serialVersionUID = 1L;

  /**
   * Held in ascending date order with distinct dates, as addSlot keeps it; findSlot's backward
   * scan relies on this order.
   */
  private ArrayList<PriceSlot> priceList = new ArrayList<PriceSlot>();

  public PriceList() {}

  public void setPrice(GsPrice value) {
    setPriceWithTax(value, TaxTreatment.EXCLUDED);
  }

  public void setPriceWithTax(GsPrice value, TaxTreatment type) {
    PriceSlot priceSlot = new PriceSlot(DateConstants.MIN_DATE, value, type);
    // A new list replaces the old one, so every earlier slot is dropped.
    priceList = new ArrayList<PriceSlot>();
    priceList.add(priceSlot);
  }

  /**
   * ある日付の時点での価格スロットを見つける
   */
  public PriceSlot findSlot(EDate date) {

    if (log.isTraceEnabled()) log.trace("get " + date);
    if (priceList.size() == 0) {
      if (log.isTraceEnabled()) log.trace("  no slot");
      return null;
    }

    if (log.isTraceEnabled()) {
      for (PriceSlot slot: priceList) log.trace("  " + slot);
    }

    // Working back from the newest slot, the first slot dated on or before the date wins. With
    // slots at d1 < d2 < d3, a date between d2 and d3 gives d2, and a date before d1 gives null.
    for (int i = priceList.size() - 1; i >= 0; i--) {
      PriceSlot slot = priceList.get(i);
      if (slot.getDate().compareTo(date) <= 0) return slot;
    }
    return null;
  }

  public int count() {
    return priceList.size();
  }

  public PriceSlot getSlot(int index) {
    return priceList.get(index);
  }

  /**
   * 新しい価格スロットを日付順の位置に追加する。今日以降の日付でなければならない
   * @param priceSlot
   * @return -1=同じ日付のスロットが既にある, >=0 追加された場所
   */
  public int addSlot(PriceSlot priceSlot) {

    // 現時点以降からでなければならない
    assert new EDate().compareTo(priceSlot.getDate()) <= 0;
    EDate newDate = priceSlot.getDate();

    int i;
    for (i = priceList.size() - 1; i >= 0; i--) {
      EDate listDate = priceList.get(i).getDate();
      int r = newDate.compareTo(listDate);
      if (r == 0) return -1;
      if (r >= 0) break;
    }

    // リストに追加
    i++;
    // i ends at the last slot dated earlier, or at -1 when every slot is later, so i+1 is the
    // insertion point: adding d2 to d1,d3 stops at i=0 and inserts at 1, and an empty list inserts
    // at 0.
    priceList.add(i, priceSlot);
    return i;
  }

  /**
   * 最終スロットを削除する。現時刻より前のスロットを削除することはできない
   */
  public boolean removeSlot(int i) {
    assert i >= 0 && i == priceList.size() - 1;
    PriceSlot slot = priceList.get(i);
    // Returns false and keeps the slot when the last slot is dated before a new EDate.
    if (slot.getDate().compareTo(new EDate()) < 0) return false;
    priceList.remove(i);
    return true;
  }

  public String toString() {
    StringBuilder buf = new StringBuilder();
    for (PriceSlot slot: priceList) {
      buf.append(slot + " ");
    }
    return buf.toString();
  }

}
