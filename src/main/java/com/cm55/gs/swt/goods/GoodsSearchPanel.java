/*
 * Goods search panel built on the generic SearchPanel: it supplies a GoodsSearchQuery bound to the
 * panel's session, a help page, and four grid columns that each read their row from the searcher's
 * current results. The phrase given to search is kept in a static field that getLastPhrase
 * returns, so it is shared by every GoodsSearchPanel instance. Two nested wrappers show the panel:
 * a resizable window that activates itself when a result is selected, and a resizable dialog that
 * can be built with or without the noSelection option.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.bl.search.GoodsSearchQuery;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.search.SearchPanel;
import com.cm55.ui.GridControl;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Control;

public class GoodsSearchPanel extends SearchPanel<Goods> {

  /**
   * Static, so one value is shared by all panels; it is written only by search and stays null
   * until the first search.
   */
  private static String savedKeyword;
  
  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/common/GoodsSearch.html");
  }

  public GoodsSearchPanel() {
    super(Goods.class);
  }
  
  public GoodsSearchPanel(boolean noSelection) {
    super(Goods.class, noSelection);
  }

  @Override
  protected GoodsSearchQuery createSearcher() {
    return new GoodsSearchQuery(session);
  }
  
  @Override
  protected List<GridControl.Column> getColumns() {
    // Each column calls searcher.getResult(row), so a row index must be within the current result
    // set. The list is copied into an ArrayList so that the caller can add or remove columns,
    // which the fixed-size Arrays.asList list would not allow.
    return new ArrayList<>(Arrays.asList(
      
      new GridControl.NumberColumn("コード", "コード****") {
        @Override
        protected Number getNumber(int row) {
          return searcher.getResult(row).gds_code;
        }          
      },
      
      new GridControl.Column("商品名", null) {
        @Override
        protected String getCellText(int row) {
          return searcher.getResult(row).getFullName();
        }
      },
  
      new GridControl.Column("メーカー", "メーカーメーカーメーカー") {
        @Override
        protected String getCellText(int row) {
          return searcher.getResult(row).getMakerName();
        }
      },
  
      new GridControl.Column("JAN", "012345678901234") {
        @Override
        protected String getCellText(int row) {
          return  searcher.getResult(row).getJanString();
        }
      }
    ));
  }

  @Override
  protected String getLastPhrase() {
    return savedKeyword;
  }
  
  @Override
  protected void search(String value) {
    // This override only records the phrase; it runs no query itself and does not call super.
    savedKeyword = value;
  }
  

  /**
   * 商品検索ウインドウ
   *
   */
  public static class GoodsSearchWindow extends SearchPanelPane<Goods> implements SizedDialog.ValueConsumer { 
    
    public GoodsSearchWindow(Control parentControl) {
      super(parentControl, "商品検索", new GoodsSearchPanel());
      setResizable(true);
      // The handler is named by a string, so the method doSelection must keep exactly this name
      // for the subscription to find it.
      panel.subscribeMethod(ResultSelectionEvent.class, this, "doSelection");
    }

    /**
     * 選択されたときにはウインドウをアクティブにする
     */
    @MethodAnnotation
    protected void doSelection(ResultSelectionEvent e) {
      activate();
    }    
  }

  public static class GoodsSearchDialog extends SearchDialog<Goods> {

    public GoodsSearchDialog(Control control) {
      // Passes false for noSelection.
      this(control, false);
    }
    
    public GoodsSearchDialog(Control control, boolean noSelection) {
      super(control, "商品検索", new GoodsSearchPanel(noSelection));
      setResizable(true);
    }
  }
}
