/*
 * Supplies the sort choices for order rows. The four SortOption entries adapt a goods comparator
 * to rows by comparing each row's goods. The fifth orders rows by supplier reading, then by
 * supplier goods code looked up in the purchase price store, then by goods JAN.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.gs.biz.supplier.OrderBuilder;
import com.cm55.gs.bl.pricing.GoodsComparators;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.util.SortComparator;
import com.cm55.gs.swt.SortMenuPanel;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 発注項目のためのソート・パネル。
 *
 */
public class OrderSortPanel extends SortMenuPanel<OrderBuilder.PriceRow> {

  final static private Logger logger = LogFactory2.getLogger(OrderSortPanel.class);

  public OrderSortPanel() {
    setSorters(new SortMenuPanel.Sorter[] {
      new SortOption("コード順", GoodsComparators.byCode()),
      new SortOption("よみ順", GoodsComparators.byYomi()),
      new SortOption("JAN順", GoodsComparators.byJan()),
      new SortOption("基本分類順", GoodsComparators.byCategory()),
      // 仕入先・品番順
      new SortMenuPanel.Sorter<OrderBuilder.PriceRow>() {
        @Override
        public String getName() {
          return "仕入先・品番順";
        }
        @Override
        public SortComparator<OrderBuilder.PriceRow> createComparator() {
          return new SortComparator<OrderBuilder.PriceRow>() {
            SortComparator<Goods> goodsComparator = GoodsComparators.byJan();
            @Override
            public int doCompare(OrderBuilder.PriceRow a, OrderBuilder.PriceRow b) {
              // Suppliers compare by reading first; rows from suppliers whose readings differ
              // never reach the code lookup.
              int r = a.getSupplier().getYomi().compareTo(b.getSupplier().getYomi());
              if (r != 0) return r;
              // Both codes are fetched from the store on every comparison.
              PurchasePrice.PurchasePriceStore infoStore = session.getStore(PurchasePrice.class);
              String ao = infoStore.getGoodsCode(a.getSupplier().f_id, a.getGoods().f_id);
              String bo = infoStore.getGoodsCode(b.getSupplier().f_id, b.getGoods().f_id);
              boolean an = isNumeric(ao), bn = isNumeric(bo);
              // Two numeric codes compare by value, so 9 sorts before 10, although as text 10
              // would come first.
              if (an && bn) return Double.valueOf(ao).compareTo(Double.valueOf(bo));
              // Numeric codes sort before text codes; two text codes compare as text, then by goods JAN.
              if (an != bn) return an ? -1 : 1;
              r = ao.compareTo(bo);
              if (r != 0) return r;
              return goodsComparator.compare(a.getGoods(), b.getGoods());
            }
          };
        }
      }});
  }

  /**
   * Any exception from parsing, including the one for a null code, makes the code count as text.
   */
  private static boolean isNumeric(String s) {
    try {
      Double.valueOf(s);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Wraps a goods comparator; prepare hands it the session before comparisons start.
   */
  private class SortOption extends Sorter<OrderBuilder.PriceRow> {
    private String name;
    private SortComparator<Goods> comparator;

    private SortOption(String name, SortComparator<Goods> comp) {
      this.name = name;
      this.comparator = comp;
    }
    @Override
    public String getName() {
      return name;
    }

    @Override
    public SortComparator<OrderBuilder.PriceRow> createComparator() {
      return new SortComparator<OrderBuilder.PriceRow>() {
        @Override
        protected void prepare() {
          comparator.setSession(session);
        }

        @Override
        public int doCompare(OrderBuilder.PriceRow a, OrderBuilder.PriceRow b) {
          return comparator.compare(a.getGoods(), b.getGoods());
        }
      };
    }
  }
}
