/*
 * Builds a popup of every maker sorted by name and hands the records and their names to setItems
 * as parallel arrays.
 */
package com.cm55.gs.swt.selector;

import org.eclipse.swt.widgets.Shell;

import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;

/**
 * メーカーを名前で並べて一つ選ばせるポップアップ。
 */
public class MakerSelector extends PopupSelector<Maker> {

  public MakerSelector(Shell parentShell, Session session) {
    super(parentShell);
    Maker.MakerStore store = session.getStore(Maker.class);
    Maker[] makers = store.getAllRecords(null);
    // String.valueOf makes a maker without a name sort as the text "null" instead of throwing; the
    // names array below still holds null for that maker.
    java.util.Arrays.sort(makers, (a, b) -> String.valueOf(a.getName()).compareTo(String.valueOf(b.getName())));
    String[] names = new String[makers.length];
    for (int i = 0; i < makers.length; i++) names[i] = makers[i].getName();
    setItems(list, makers, names);
  }
}
