/*
 * List chooser of every terminal returned by getAllRecords(null), labelled by trm_name. loadItems
 * uses the inherited session to fill the inherited objects and labels arrays in matching order.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.swt.depot.DepotListBase;
import com.cm55.util.ArrayConverter;

public class TerminalChooser extends DepotListBase<Terminal> {

  public TerminalChooser() {
    super(null);
  }

  public TerminalChooser(boolean none, String title) {
    super(none, title);
  }

  public TerminalChooser(String title) { super(title); }

  @Override
  protected void loadItems() {
      Terminal.TerminalFactory store = session.getStore(Terminal.class);
      objects = store.getAllRecords(null);
      labels = new ArrayConverter<Terminal, String>(String.class) {
        @Override
        public String convert(Terminal terminal) {
          return terminal.trm_name;
        }
      }.convertToArray(objects);
  }
}
