/*
 * Searches location records and lists each hit with its two address lines, its household or group,
 * and its phone and fax numbers. The base search panel is given a LocationSearcher over the
 * database, and every column reads its cell from that searcher by row index. The last search
 * phrase is kept in a static field, so it is shared by every instance and offered again the next
 * time the list opens. LocationSearchDialog wraps a new list in a pane titled for location search.
 */
package com.cm55.gs.swt.area;

import com.cm55.gs.bl.search.LocationSearcher;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.LocationUser;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.search.SearchPanel;
import com.cm55.ui.GridControl;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Control;

public class LocationSearchList extends SearchPanel<Location> {

  private static final Logger logger = LogFactory2.getLogger(LocationSearchList.class);

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/common/LocationSearch.html");
  }

  /**
   * Static, so the phrase persists across dialogs and is shared by all instances.
   */
  private static String searchText;

  public LocationSearchList() {
    super(Location.class);
  }

  @Override
  protected LocationSearcher createSearcher() {
    return new LocationSearcher(database);
  }

  @Override
  protected List<GridControl.Column> getColumns() {

    // Wrapping the list in an ArrayList makes the returned list resizable, unlike the fixed-size
    // view from Arrays.asList.
    List<GridControl.Column> columns = 
        new ArrayList<GridControl.Column>(
            Arrays.asList(
                new GridControl.Column("住所1", null) {
                  @Override
                  protected String getCellText(int row) {
                    return searcher.getRecord(row).getAddress1();
                  }
                },
                new GridControl.Column("住所2", "＊＊＊＊＊＊＊＊") {
                  @Override
                  protected String getCellText(int row) {
                    return searcher.getRecord(row).getAddress2();
                  }
                },
                new GridControl.Column("世帯・グループ", null) {
                  @Override
                  protected String getCellText(int row) {
                    // Derives the household or group display text from the location shown in that
                    // row.
                    LocationUser user = LocationUser.forLocation(searcher.getRecord(row));
                    return user.toString();
                  }
                },
                new GridControl.Column("電話", "1111-11-1111  ") {
                  @Override
                  protected String getCellText(int row) {
                    return searcher.getRecord(row).getPhoneNumber();
                  }
                },
                new GridControl.Column("FAX", "1111-11-1111  ") {
                  @Override
                  protected String getCellText(int row) {
                    return searcher.getRecord(row).getFaxNumber();
                  }
                }
                )
            );
    return columns;
  }

  @Override
  protected String getLastPhrase() {
    return searchText;
  }

  @Override
  protected void search(String text) {
    // Only records the phrase for getLastPhrase; no query runs in this method.
    searchText = text;
  }

  public static class LocationSearchDialog
  extends SearchPanelPane<Location> {

    public LocationSearchDialog(Control parent) {
      // Each dialog gets a fresh list, while the last phrase still carries over through the static
      // field.
      super(parent, "住所検索", new LocationSearchList());
      setModeless(false);
    }

  }
}
