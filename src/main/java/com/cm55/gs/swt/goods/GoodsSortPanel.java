/*
 * Supplies the sort choices for lists of Goods. Each SortOption pairs a display name with a
 * comparator from GoodsComparators. The public constructor hands code, yomi, JAN and basic-class
 * orders to SortMenuPanel, while the boolean constructor registers none. MakerJanOrder builds a
 * two-level comparator from two existing ones.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.bl.pricing.GoodsComparators;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.util.SortComparator;
import com.cm55.gs.swt.SortMenuPanel;

public class GoodsSortPanel extends SortMenuPanel<Goods> {

  public GoodsSortPanel() {
    this.setSorters(new SortMenuPanel.Sorter[] {
      new CodeOrder(),
      new YomiOrder(),
      new JanOrder(),
      new BasicClassOrder()
    });
  }

  /** ソート項目を設定しないコンストラクタ */
  protected GoodsSortPanel(boolean value) {
  }

  public abstract static class SortOption extends SortMenuPanel.Sorter<Goods> {
  }

  public static class CodeOrder extends SortOption {
    @Override
    public String getName() { return "コード順"; } 
    @Override
    public SortComparator<Goods> createComparator() { 
      return GoodsComparators.byCode();
    }
  }

  public static class YomiOrder extends SortOption {
    @Override
    public String getName() { return "よみ順"; } 
    @Override
    public SortComparator<Goods> createComparator() { 
      return GoodsComparators.byYomi();
    }
  }

  public static class JanOrder extends SortOption {
    @Override
    public String getName() { return "JAN順"; } 
    @Override
    public SortComparator<Goods> createComparator() { 
      return GoodsComparators.byJan();
    }
  }

  /**
   * Not in the public constructor's menu; it combines maker order with JAN order.
   */
  public static class MakerJanOrder extends SortOption {
    @Override
    public String getName() { return "メーカー/JAN順"; } 
    @Override
    public SortComparator<Goods> createComparator() { 
      final SortComparator<Goods> byMaker = GoodsComparators.byMaker();
      final SortComparator<Goods> byJan = GoodsComparators.byJan();
      return new SortComparator<Goods>() {
        // setSession is forwarded to both inner comparators, so the wrapper and the comparators it
        // delegates to all use the same session.
        @Override public void setSession(com.cm55.gs.orm.Session session) {
          super.setSession(session);
          byMaker.setSession(session);
          byJan.setSession(session);
        }
        @Override protected int doCompare(Goods a, Goods b) {
          // Maker decides first, and JAN breaks ties only when the makers compare equal; for
          // example, two goods from one maker are ordered by JAN.
          int r = byMaker.compare(a, b);
          return r != 0 ? r : byJan.compare(a, b);
        }
      };
    }
  }

  public static class BasicClassOrder extends SortOption {
    @Override
    public String getName() { return "基本分類順"; } 
    @Override
    public SortComparator<Goods> createComparator() { 
      return GoodsComparators.byBasicClass();
    }
  }
  
}
