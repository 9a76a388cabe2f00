/*
 * Builds a popup listing every set-parent record by its goods' full name, sorted by that name. The
 * names are read once, an index array is sorted by them, and records and names are then copied out
 * in that order, so the two arrays handed to setItems stay aligned position by position.
 */
package com.cm55.gs.swt.search;

import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.widgets.Shell;

/**
 * セット親商品を商品名の順に並べて選ばせるポップアップ。
 */
public class GoodsSearchPopup extends PopupSelector<SetParent> {

  public GoodsSearchPopup(Shell parentShell, Session session) {
    super(parentShell);
    SetParent.SetParentStore store = session.getStore(SetParent.class);
    SetParent[] parents = store.getAllRecords(null);
    String[] names = new String[parents.length];
    for (int i = 0; i < parents.length; i++) names[i] = parents[i].getGoods().getFullName();
    // Sorting indices instead of records keeps each name paired with its record: for names b, a, c
    // the order becomes 1, 0, 2.
    Integer[] order = new Integer[parents.length];
    for (int i = 0; i < order.length; i++) order[i] = i;
    // Arrays.sort on objects is stable, so records with equal names keep the order the store
    // returned.
    Arrays.sort(order, new Comparator<Integer>() {
      @Override
      public int compare(Integer a, Integer b) {
        return names[a].compareTo(names[b]);
      }
    });
    SetParent[] sortedParents = new SetParent[parents.length];
    String[] sortedNames = new String[parents.length];
    for (int i = 0; i < order.length; i++) {
      sortedParents[i] = parents[order[i]];
      sortedNames[i] = names[order[i]];
    }
    setItems(getList(), sortedParents, sortedNames);
  }
}
