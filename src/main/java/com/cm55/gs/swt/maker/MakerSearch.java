/*
 * Provides the maker search panel on top of the generic SearchPanel for Maker. The columns read
 * each hit by index from the searcher, which createSearcher supplies as a MakerSearcher. search
 * only records the phrase, and getLastPhrase returns it. That phrase lives in a static field, so
 * it is shared by every instance and is still there when the panel is opened again.
 */
package com.cm55.gs.swt.maker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.cm55.gs.bl.search.MakerSearcher;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.search.SearchPanel;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;

import org.eclipse.swt.widgets.Control;

/**
 * メーカー検索
 */
public class MakerSearch extends SearchPanel<Maker> {
    @Override
    protected HelpPage getHelp() {
      return new HelpPage("window/common/MakerSearch.html");
    }

  public static class MakerSearchFactory extends SearchPanelPane<Maker> {
    public MakerSearchFactory(Control parentControl) {
      super(parentControl, "メーカー検索", new MakerSearch());
    }
  }

  public MakerSearch() {
    super(Maker.class);
  }

  /**
   * カラムを生成。
   */
  @Override
  protected List<Column> getColumns() {
    return new ArrayList<Column>(Arrays.asList(new Column[] {
        // コード
        new NumberColumn("ｺｰﾄﾞ", "1234567890") {
          @Override protected Number getNumber(int subIndex) {
            // The code column shows the code of the customer linked to the maker's group.
            return searcher.get(subIndex).getGroup().getCustomer().cst_code;
          }
        },
        // 名前
        new Column("名前", null) {
          @Override protected String getCellText(int subIndex) {
            return searcher.get(subIndex).getName();
          }
        },
        // 電話
        new Column("電話", "1111-11-1111  ") {
          @Override protected String getCellText(int subIndex) {
            // Phone and fax are read from the maker's group, not from the maker itself.
            return searcher.get(subIndex).getGroup().getPhoneNumber();
          }
        },
        // FAX
        new Column("FAX", "1111-11-1111  ") {
          @Override protected String getCellText(int subIndex) {
            return searcher.get(subIndex).getGroup().getFaxNumber();
          }
        },
      }));
  }

  /**
   * 検索対象の生成。
   */
  @Override
  protected MakerSearcher createSearcher() {
    return new MakerSearcher(session);
  }

  @Override
  protected String getLastPhrase() {
    // Returns the phrase recorded by the latest search call on any instance, or null before the
    // first search.
    return savedSearch;
  }

  @Override
  protected void search(String nameSearch) {
    savedSearch = nameSearch;
  }

  // 直近のキーワード
  private static String savedSearch;
}
