/*
 * Static factories for SortComparator instances that order Goods by code, reading, label, maker
 * name, JAN code, or position in the basic category tree. Each call returns a new anonymous
 * comparator. Only the tree-based comparator overrides doStart, where it loads the basic-category
 * ClassTree through the comparator's session so that doCompare can look up each goods' node.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.TableRegistry;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeStore;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.util.SortComparator;
import com.cm55.util.Logger;

public class GoodsComparators {

  private static final Logger LOG = com.cm55.util.LogFactory2.getLogger(GoodsComparators.class);

  public static SortComparator<Goods> byCode() {
    return new SortComparator<Goods>() {
      @Override
      public int doCompare(Goods aGoods, Goods bGoods) {
        // Orders by the integer difference of the codes, so a smaller code sorts first, for
        // example 12 before 30.
        return aGoods.gds_code - bGoods.gds_code;
      }
    };
  }
  
  public static SortComparator<Goods> byYomi() {
    return new SortComparator<Goods>() {
      @Override
      public int doCompare(Goods aGoods, Goods bGoods) {
        // Uses String.compareTo on the reading, which is a UTF-16 code-unit order rather than a
        // locale collation.
        return aGoods.gds_yomi.compareTo(bGoods.gds_yomi);
      }
    };
  }
  
  public static SortComparator<Goods> sortKeyComparator() {
    return new SortComparator<Goods>() {
      @Override
      public int doCompare(Goods aGoods, Goods bGoods) {
        return aGoods.getLabel().compareTo(bGoods.getLabel());
      }
    };
  }
  
  public static SortComparator<Goods> byMaker() {
    return new SortComparator<Goods>() {
      @Override
      public int doCompare(Goods aGoods, Goods bGoods) {
        return aGoods.getMakerName().compareTo(bGoods.getMakerName());
      }
    };
  }
  
  public static SortComparator<Goods> byJan() {
    return new SortComparator<Goods>() {
      @Override
      public int doCompare(Goods aGoods, Goods bGoods) {
        // Long.compare gives the sign directly instead of subtracting two long values.
        return Long.compare(aGoods.gds_jan_code, bGoods.gds_jan_code);
      }
    };
  }

  /** 基本分類順。{@link #byBasicClass()}と同じ */
  public static SortComparator<Goods> byCategory() {
    // Kept as a second name for the same ordering, so both names always sort identically.
    return byBasicClass();
  }

  public static SortComparator<Goods> byBasicClass() {
    return new SortComparator<Goods>() {
      // Set in doStart and read in doCompare, so doStart has to run before any comparison.
      ClassTree tree;
      @Override
      protected void doStart() {
        if (LOG.isTraceEnabled()) LOG.trace("BasicComparator.doStart");
        ClassTreeStore store = session.getStore(ClassTree.class);
        tree = store.getTree(TableRegistry.basicCategory);
      }
      @Override
      public int doCompare(Goods aGoods, Goods bGoods) {
        Node aNode = tree.findNode(aGoods.f_id);
        Node bNode = tree.findNode(bGoods.f_id);
        if (LOG.isTraceEnabled()) LOG.trace("BasicComparator.doCompare " + aNode + "," + bNode);
        // Goods with no node in the basic tree sort before goods that have one, and two such goods
        // are treated as equal.
        if (aNode == null && bNode == null) return 0;
        if (aNode == null) return -1;
        if (bNode == null) return 1;
        // Compares the nodes' row numbers first, for example rows 2 and 5 give -3, so a is placed
        // first. Ties within the same node fall back to each goods' index inside that node.
        int r = aNode.getRowNumber() - bNode.getRowNumber();
        if (r != 0) return r;
        return aNode.indexOf(aGoods.f_id) - bNode.indexOf(bGoods.f_id);
      }
    };
  }
}
