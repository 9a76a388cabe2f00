/*
 * Factories for TreeObtainer instances that supply the classification trees used for Goods. The
 * unique variant combines the basic, seasonal, maker, supplier and group category trees with every
 * depot goods tree. The basic variant uses only the basic and seasonal trees and drops virtual
 * ones. Both can also drop trees flagged ctr_duplicatable, and both report Goods as their target
 * class. The two ClassTreeSet fields are shared statically by all obtainers.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.TableRegistry;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Depot.DepotStore;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeSet;
import com.cm55.gs.db.br.ClassTree.TreeCategory;
import com.cm55.gs.db.br.ClassTree.TreeObtainer;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * 木取得
 */
public class TreeObtainers {
  
  private static final Logger LOG = LogFactory2.getLogger(TreeObtainers.class);
  
  /**
   * The five category trees; their order here is the order in which the unique obtainer returns
   * them.
   */
  private static final ClassTreeSet mainTreeSet = new ClassTreeSet(new TreeCategory[]{
      TableRegistry.basicCategory, TableRegistry.seasonalCategory, TableRegistry.makerCategory,
      TableRegistry.supplierCategory, TableRegistry.groupCategory
  }, Goods.class);

  /**
   * Only the basic and seasonal trees, used by the basic obtainer.
   */
  private static final ClassTreeSet basicTreeSet = new ClassTreeSet(new TreeCategory[]{
      TableRegistry.basicCategory, TableRegistry.seasonalCategory
  }, Goods.class);
  
  public static TreeObtainer createUniqueTreeObtainer(boolean uniqueOnly) {
    TreeObtainer obtainer = new TreeObtainer() {
      @Override
      public ClassTree[] obtain(Session session) {
        if (LOG.isTraceEnabled()) LOG.trace("CTObtainer.getTrees");
        // Wrapped in an ArrayList because Arrays.asList is fixed-size; removing through its
        // iterator, and adding the depot trees, would throw UnsupportedOperationException.
        ArrayList<ClassTree> list = new ArrayList<>(Arrays.asList(mainTreeSet.obtain(session)));
        if (LOG.isTraceEnabled()) LOG.trace("trees " + list.size()); 
        
        // 倉庫の木を追加
        DepotStore depotStore = session.getStore(Depot.class);
        // Depot trees are appended after the category trees. Virtual trees are not removed on this
        // path.
        for (ClassTree ct: depotStore.listGoodsTrees()) {
          list.add(ct);
        }
        
        if (LOG.isTraceEnabled()) LOG.trace("depots " + list.size()); 
        
        // duplicatableを削除
        if (uniqueOnly) {
          // Removing through the iterator avoids a ConcurrentModificationException while scanning.
          // With uniqueOnly false, duplicatable trees are kept.
          for (Iterator<ClassTree> i = list.iterator(); i.hasNext(); ) {
            if (i.next().ctr_duplicatable) {
              i.remove();
            }
          }
        }
        return list.toArray(new ClassTree[0]); 
      } 
    
      @Override
      public Class<? extends Record> getTargetClass() {
        return Goods.class;
      }
    };
    return obtainer;
  }
  
  public static TreeObtainer createBasicTreeObtainer(boolean uniqueOnly) {
    TreeObtainer obtainer = new TreeObtainer() {
      @Override
      public ClassTree[] obtain(Session session) {
        if (LOG.isTraceEnabled()) LOG.trace("CTObtainer.getTrees");
        // Copied into an ArrayList so the iterator removals below are allowed.
        ArrayList<ClassTree> list = new ArrayList<>(Arrays.asList(basicTreeSet.obtain(session)));
        if (LOG.isTraceEnabled()) LOG.trace("trees " + list.size()); 
        
        // 仮想木を削除
        for (Iterator<ClassTree> i = list.iterator(); i.hasNext(); ) {
          ClassTree ct = i.next();
          // Virtual trees are always removed here, whatever uniqueOnly is.
          if (ct.isVirtual()) i.remove();
        }
        
        // duplicatableを削除
        if (uniqueOnly) {
          // Runs after the virtual trees are removed, so the result holds only non-virtual trees
          // that are also non-duplicatable.
          for (Iterator<ClassTree> i = list.iterator(); i.hasNext(); ) {
            if (i.next().ctr_duplicatable) {
              i.remove();
            }
          }
        }
        
        return list.toArray(new ClassTree[0]); 
      } 
    
      @Override
      public Class<? extends Record> getTargetClass() {
        return Goods.class;
      }
    };
    return obtainer;
  }
}
