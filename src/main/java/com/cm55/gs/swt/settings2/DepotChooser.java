/*
 * Popup selector listing the depots that listDisplayed returns from the given session, each shown
 * by its dpt_name. The depot array and the label array are passed together, so index i of one
 * matches index i of the other.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.util.ArrayConverter;

import org.eclipse.swt.widgets.Shell;

/** Depot選択ウィンドウ */
public class DepotChooser extends PopupSelector<Depot> {

  public DepotChooser(Shell shell, Session session) {
    super(shell);
    // 一覧を表示するものとして、ストアを得る
    Depot.DepotStore store = session.getStore(Depot.class);
    // Depot一覧を取得
    final Depot[] recs = store.listDisplayed();

    // Label配列に変換
    String[] labels = new ArrayConverter<Depot, String>(String.class) {
      @Override
      public String convert(Depot depot) {
        return depot.dpt_name;
      }
    }.convertToArray(recs);

    // 一覧をセットする
    setItems(getListControl(), recs, labels);
  }
}
