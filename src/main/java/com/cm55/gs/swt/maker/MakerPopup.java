/*
 * Loads every maker from the store, sorts the makers by reading, and hands them with their names
 * to the popup list as parallel arrays.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.widgets.Shell;

/**
 * 全メーカーを読み順に並べて選ばせるポップアップ。
 */
public class MakerPopup extends PopupSelector<Maker> {

  public MakerPopup(Shell parentShell, Session session) {
    super(parentShell);
    Maker.MakerStore store = session.getStore(Maker.class);
    Maker[] makers = store.getAllRecords(null);
    Arrays.sort(makers, new Comparator<Maker>() {
      @Override
      public int compare(Maker a, Maker b) {
        // String.valueOf turns a null reading into the text "null", so the sort does not throw and
        // such makers are ordered as that text.
        return String.valueOf(a.getYomi()).compareTo(String.valueOf(b.getYomi()));
      }
    });
    String[] names = new String[makers.length];
    // names[i] is the display text for makers[i]; the two arrays must stay in the same order.
    for (int i = 0; i < makers.length; i++) names[i] = makers[i].getName();
    setItems(getList(), makers, names);
  }
}
