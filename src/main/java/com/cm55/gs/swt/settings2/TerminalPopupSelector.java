/*
 * Builds a popup list of every Terminal record in the session, shown by name. The record and name
 * arrays are built in the same order, so list position i refers to recs[i].
 */
package com.cm55.gs.swt.settings2;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.util.ArrayConverter;

import org.eclipse.swt.widgets.Shell;

public class TerminalPopupSelector extends PopupSelector<Terminal> {

  public TerminalPopupSelector(Shell shell, Session session) {
    super(shell);
    Terminal.TerminalFactory store = (Terminal.TerminalFactory)session.getFactory(Terminal.class);
    Terminal recs[] = store.getAllRecords(null);
    String names[] = new ArrayConverter<Terminal, String>(String.class) {
      @Override
      public String convert(Terminal t) {
        return t.trm_name;
      }
    }.convertToArray(recs);
    setItems(getList(), recs, names);
  }
}
