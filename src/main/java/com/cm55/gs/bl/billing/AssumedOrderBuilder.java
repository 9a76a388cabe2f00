/*
 * Builds an order list from customer goods states in the assumed-order state. The constructor
 * queries the CustomerGoodsState records whose cgs_state equals the ASSUMED_ORDER ordinal. Each
 * record's customer trade goods become a CustomerRow tied to the goods' main supplier, added
 * through the inherited addRow. getRow casts the inherited row back to CustomerRow.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.biz.supplier.OrderBuilder;
import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 仮注文を取得する
 */
public class AssumedOrderBuilder extends OrderBuilder {

  private static final Logger LOG = LogFactory2.getLogger(AssumedOrderBuilder.class);

  public AssumedOrderBuilder(Session session) { // 仮注文構築
    super(session);
    if (LOG.isTraceEnabled()) LOG.trace("creating ... ");
    // 仮注文状態からCustomerGoodsStateを取得する
    CustomerGoodsState.CustomerGoodsStateTable stateStore = session.getStore(CustomerGoodsState.class);
    // Records are matched by the enum ordinal, so reordering the GoodsStateKind constants changes
    // which stored records match.
    CustomerGoodsState[] stateRecs = stateStore.getRecordsWhere(null, "cgs_state="+CustomerGoodsState.GoodsStateKind.ASSUMED_ORDER.ordinal());
    // With no matching records the constructor adds no rows of its own.
    if (stateRecs.length == 0) return;

    // 仮注文状態のレコードが得られた
    for (CustomerGoodsState stateRec: stateRecs) {
            
      // 仮注文状態のレコードに付帯する顧客取引品を取得
      CustomerTradeGoods tradeGoods = stateRec.getTradeGoods();
      
      // 取引品に付帯する用品
      Goods goods = tradeGoods.getGoods();

      // 仮注文残数は、取引品数を超えてはならない
      assert !tradeGoods.ctg_quantity.lessThan(stateRec.cgs_quantity);
      
      // 取引品から仮注文行を生成する。
      PriceRow goodsRow = new CustomerRow(goods.getMainSupplier(), tradeGoods);
      
      // 行を追加
      addRow(goodsRow);
    }    
  }
  
  @Override
  public CustomerRow getRow(int row) {
    // The cast relies on the rows of this builder being CustomerRow instances, as the constructor
    // adds them.
    return (CustomerRow)super.getRow(row);
  }
}
