/*
 * Immutable value that carries the selected goods IDs, the start-selected flag and the order kind
 * from the condition panel. The description is private and appears only through toString.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.gs.db.supplier.OrderKind;

import java.util.Set;

/**
 * 発注対象の条件。
 */
public class OrderCondition {

  /** 対象商品のID。nullなら発注ポリシーのある全商品 */
  public final Set<Long> selectedIds;

  /** 推奨数量の行を、はじめから発注対象とするか */
  public final boolean filter;

  /** 発注種類 */
  public final OrderKind orderKind;

  /** 対象の説明 */
  private final String description;

  public OrderCondition(Set<Long> selectedIds, boolean filter, OrderKind orderKind, String description) {
    this.selectedIds = selectedIds;
    this.filter = filter;
    this.orderKind = orderKind;
    this.description = description;
  }

  @Override
  public String toString() {
    return description + "　発注種類：" + (orderKind == null ? "指定無し" : orderKind.sok_name);
  }
}
