/*
 * A value holder with final fields for a goods condition: a depot, whether inventory is required,
 * and a location count; the no-argument form gives a null depot, false and zero.
 */
package com.cm55.gs.bl.pricing.inventory;

import com.cm55.gs.db.server.Depot;

/**
 * 在庫・ロケーションによる商品の絞り込み条件。デポ、在庫の有無、ロケーション数（0:無し、1:一つ、2:複数）。
 */
public class InventoryLocCondition {

  private final Depot depot;
  private final boolean inventory;
  private final int locCount;

  /** デポ指定無し、在庫無し、ロケーション無し */
  public InventoryLocCondition() {
    this(null, false, 0);
  }

  public InventoryLocCondition(Depot depot, boolean inventory, int locCount) {
    this.depot = depot;
    this.inventory = inventory;
    this.locCount = locCount;
  }

  public Depot getDepot() {
    return depot;
  }

  /** 在庫がある商品か */
  public boolean hasInventory() {
    return inventory;
  }

  public int getLocCount() {
    return locCount;
  }
}
