/*
 * Popup selector that lists every staple-kind record by its stk_name, loading the records from the
 * session's store once, at construction.
 */
package com.cm55.gs.swt.goods.staple;

import com.cm55.gs.db.goods.StapleKind;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.util.ArrayConverter;

import org.eclipse.swt.widgets.Shell;

/**
 * 定番区分選択
 */
public class GoodsPicker extends PopupSelector<StapleKind> {

  public GoodsPicker(Shell parentShell, Session session) {
    super(parentShell);

    StapleKind.StapleKindStore store = session.getStore(StapleKind.class);
    StapleKind[] objects = store.getAllRecords(null);
    String[] strings = new ArrayConverter<StapleKind,String>(String.class) {
      @Override
      protected String convert(StapleKind rec) {
        return rec.stk_name;
      }
    }.convertToArray(objects);

    // The labels are converted from the same array in the same order, so label i names record i.
    initItems(getListControl(), objects, strings);
  }


}
