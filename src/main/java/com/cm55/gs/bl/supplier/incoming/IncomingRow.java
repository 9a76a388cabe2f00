/*
 * Row view for the incoming editor: RowInfo wraps one ArrivalSlot and turns its data into state
 * and display text. Quantity and earliest-date edits are written straight back to the slot. Text
 * getters return an empty string rather than null when the order, trace or date behind them is
 * missing.
 */
package com.cm55.gs.bl.supplier.incoming;

import com.cm55.gs.bl.supplier.adjust.UndeliveredModel.ArrivalSlot;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.util.EDate;

/**
 * 入荷編集画面の一行。
 */
public class IncomingRow {

  /** 行の状態 */
  public enum RowState {
    NORMAL("受入"),
    SUSPEND("保留"),
    PARENT("分割親"),
    CHILD("分割子");

    public final String desc;

    RowState(String desc) {
      this.desc = desc;
    }
  }

  /** 入荷スロット一件を行として見せる */
  public static class RowInfo {
    private final ArrivalSlot slot;

    RowInfo(ArrivalSlot slot) {
      this.slot = slot;
    }

    public RowState getState() {
      // The slot kind is mapped by constant name, so its names must match NORMAL, SUSPEND, PARENT
      // and CHILD; any other name makes valueOf throw IllegalArgumentException.
      return RowState.valueOf(slot.getKind().name());
    }

    /** 元になった保留入荷レコード。無ければnull */
    public SupplierIncoming getHoldInfo() {
      return slot.getSuspending();
    }

    public Supplier getSupplier() {
      return slot.getSupplier();
    }

    public Goods getGoods() {
      return slot.getGoods();
    }

    public String getGoodsName() {
      // The name is taken from the buying goods first, then from the order goods, and only then
      // from the goods record itself.
      if (slot.getBuyingGoods() != null) return slot.getBuyingGoods().getFullGoodsName();
      if (slot.getOrderGoods() != null) return slot.getOrderGoods().getDisplayName();
      return slot.getGoods().getFullName();
    }

    public BuyingGoods getBuyingGoods() {
      return slot.getBuyingGoods();
    }

    public SuppOrderGoods getOrderGoods() {
      return slot.getOrderGoods();
    }

    public String getOrderDateText() {
      SuppOrderGoods orderGoods = slot.getOrderGoods();
      if (orderGoods == null) return "";
      SupplierOrder order = orderGoods.getSuppOrder();
      // A missing order goods, order or trace gives an empty string instead of an exception.
      if (order == null || order.getTrace() == null) return "";
      return order.getTrace().trc_date.toString();
    }

    public String getDeliveryDateText() {
      BuyingGoods buyingGoods = slot.getBuyingGoods();
      if (buyingGoods == null) return "";
      EDate date = buyingGoods.getBuyingGroup().sbp_delivery_date;
      // A buying goods without a delivery date shows as an empty string.
      return date == null? "":date.toString();
    }

    public GsQuantity getQuantity() {
      return slot.getQuantity();
    }

    /** 数量を変更する。未配送情報に基づく行では、その残数までとなる */
    public void setQuantity(GsQuantity quantity) {
      GsQuantity max = slot.getMaxQuantity();
      // The quantity is clamped to the slot's maximum when one exists: with a maximum of 5, a
      // request for 8 stores 5. Without a maximum the value is stored as given.
      if (max != null) quantity = quantity.min(max);
      slot.setQuantity(quantity);
    }

    public String getEarliestDateText() {
      EDate date = slot.getEarliestLimit();
      return date == null? "":date.toString();
    }

    public void setEarliestDate(EDate date) {
      slot.setEarliestLimit(date);
    }

    /** 詳細表示のキー。発注商品のID、発注に基づかない行ではnull */
    public Long getDetailKey() {
      SuppOrderGoods orderGoods = slot.getOrderGoods();
      return orderGoods == null? null:orderGoods.f_id;
    }
  }
}
