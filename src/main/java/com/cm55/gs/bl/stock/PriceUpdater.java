/*
 * Sets every goods inventory record's unit costs from the price table as of today, inside one
 * transaction. Body and tax come from the standard purchase price, and carfare comes from the
 * tax-included carfare price. An optional ProgressTracker gets one step per record.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.GoodsInventory.GoodsInventoryStore;
import com.cm55.gs.db.value.PriceValue;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.Set;

public class PriceUpdater {

  private static final Logger logger = LogFactory2.getLogger(PriceUpdater.class);

  private Session session;
  
  public PriceUpdater(Session session) {
    this.session = session;
  }
  
  public void update(ProgressTracker progRoot) {
    if (progRoot == null) progRoot = new ProgressTracker();
    Transaction savept = session.beginTransaction();
    try {
      GoodsInventoryStore goodsInvStore = session.getStore(GoodsInventory.class);
      Set<Long> invIds = goodsInvStore.listAllIdSet();
      EDate today = new EDate();
      PriceSlotDao priceStore = session.getStore(PriceSlot.class);
      // A child tracker is sized to the number of records, so each inc below matches one processed
      // record.
      ProgressTracker progCounter = progRoot.createChild(null, invIds.size());
      for (Long invId:invIds) {
        progCounter.inc();
        GoodsInventory goodsInv = (GoodsInventory)session.getById(invId);
        PriceValue purchasePrice = priceStore.priceOfKind(goodsInv.getGoods(), PriceKind.StdPurchase, today);
        PriceValue carfarePrice = priceStore.priceOfKind(goodsInv.getGoods(), PriceKind.Carfare, today);
        goodsInv.giv_body_price = purchasePrice.getBodyPrice();
        goodsInv.giv_tax_price = purchasePrice.getTaxPrice();
        // Carfare takes the tax-included amount, while the purchase price is stored split into
        // body and tax.
        goodsInv.giv_carfare = carfarePrice.getTaxIncluded();
        goodsInv.write(null);
      }
      progRoot.done();
      savept.commit();
    } finally {
      // Runs on every exit, including after commit; if an exception comes before commit, the
      // transaction ends with this rollback.
      savept.rollback();
    }
  }

}
