/*
 * Search panel over Person records. It defines the result grid's columns, each reading the row
 * from the searcher. createSearcher supplies a PersonSearcher on the panel's session. search only
 * stores the entered text, and getLastPhrase returns it. Three nested classes open the panel
 * either as a search dialog or as a separate pane.
 */
package com.cm55.gs.swt.person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.cm55.gs.bl.search.PersonSearcher;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.search.SearchPanel;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;

public class PersonSearch extends SearchPanel<Person> {

  private static final Logger log = LogFactory2.getLogger(PersonSearch.class);
  
  private String searchText;
  
  @Override protected HelpPage getHelp() {return new HelpPage("window/common/PersonSearch.html");}
  
  public PersonSearch() {
    super(Person.class);
  }

  /**
   * Returns a new mutable list on each call. The second argument of each column is its sizing
   * sample, and null leaves the name column without one.
   */
  @Override protected List<Column> getColumns() {
    return new ArrayList<>(Arrays.asList(

      new NumberColumn("コード", "1234567890") {
        @Override protected Number getNumber(int row) {
          // Each cell goes through the row's Customer, so a row is expected to have one.
          return searcher.getRow(row).getCustomer().cst_code;
        }
      },
      
      new TextColumn("ポ", "ぽい") {
        @Override protected String getCellText(int row) {
          // Shows "☆" when the customer's cst_rewards_register flag is set, and blank otherwise.
          return searcher.getRow(row).getCustomer().cst_rewards_register ? "☆" : "";
        }
      },

      new TextColumn("消", "消消") {
        @Override protected String getCellText(int row) {
          // Shows "★" when the customer has a deleted date, and blank otherwise.
          return searcher.getRow(row).getCustomer().getDeletedDate()!= null ? "★" : "";
        }
      },

      new Column("名前", null) {
        @Override protected String getCellText(int row) {
          return searcher.getRow(row).psn_name;
        }
      },
      
      new Column("世帯電話", "1111-11-1111  ") {
        @Override protected String getCellText(int row) {
          // The "世帯電話" column's cells come from getHouseholdYomi, and the "世帯FAX" column's cells
          // from getHouseholdKana.
          return searcher.getRow(row).getHouseholdYomi();
        }
      },
      
      new Column("世帯FAX", "1111-11-1111  ") {
        @Override protected String getCellText(int row) {
          return searcher.getRow(row).getHouseholdKana();
        }
      },
      
      new Column("個人携帯", "111-1111-1111  ") {
        @Override protected String getCellText(int row) {
          return searcher.getRow(row).getPhoneNumber();
        }
      }
      
    ));
  }
  
  @Override protected PersonSearcher createSearcher() {
    return new PersonSearcher(session);
  }

  @Override protected String getLastPhrase() {
    return searchText;
  }
  
  @Override protected void search(String text) {
    // Only the phrase is recorded here, and getLastPhrase later returns it unchanged, or null
    // before the first search.
    searchText = text;
  }
  
  
  public static class Factory extends SearchPanel.SearchDialog<Person> {
    public Factory(Control parent) {
      super(parent, "個人検索", new PersonSearch());
    }
  }
  
  /** 名簿から開く個人検索。閉じるまで待つので、開いた時のセッションで検索できる */
  public static class PersonSearchDialog extends Factory {
    public PersonSearchDialog(Control parent) {
      super(parent);
    }
  }

  /**
   * Opens PersonSearch as a SearchPanelPane rather than a dialog, and PersonSearchItem opens its
   * searches this way.
   */
  public static class DialogFactory extends SearchPanel.SearchPanelPane<Person> {
    public DialogFactory(Control parent) {
      super(parent, "個人検索", new PersonSearch());
    }
  }
    
}
