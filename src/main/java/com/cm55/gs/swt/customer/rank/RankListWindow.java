/*
 * Lists every customer rank in a grid with new, edit and delete buttons. rankList is a copy of the
 * rank store's findAll result made in reset. Every column reads rankList by row index, so reset
 * also sets the row count to its size. reset runs again after each successful create, edit or
 * delete so the grid and the list stay in step. Create and edit open RankEditEditor and reload
 * only when it returns a non-null id. Ranks with a non-null crn_system are shown as system ranks
 * and cannot be deleted.
 */
package com.cm55.gs.swt.customer.rank;

import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.TopAligned;
import com.cm55.ui.GridControl.BooleanColumn;
import com.cm55.ui.GridControl.Column;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class RankListWindow extends BasePanel {
  private static final Logger logger = LogFactory2.getLogger(RankListWindow.class);

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/customer/CustomerRank.html");
  }

  @FieldMarker public GridControl2 rankGrid;
  @FieldMarker public Button editButton;
  @FieldMarker public Button deleteButton;

  public RankListWindow() {
    Item2 buttons = new ItemList(
      new UDButton(null, "新規", "newRank"),
      new UDButton("editButton","編集", "editRank"),
      new UDButton("deleteButton","削除", "deleteRank")
    );
    panelItem = new ControllerItem(this, new HorizontalAttachments(
      null,
      new Bind("rankGrid", GridControl2.class),
      new TopAligned(buttons)
    ));
  }

  private CustomerRank.CustomerRankStore rankStore;
  private ArrayList<CustomerRank> rankList;

  @Override
  protected void createControls() {
    // The store is fetched here, once session is available, and before the reset call at the end
    // of this method, which reads from it.
    rankStore = (CustomerRank.CustomerRankStore)session.getStore(CustomerRank.class);
    rankGrid.setColumns(
      new BooleanColumn("ｼｽﾃﾑ","ｼｽﾃﾑ＊") {
        @Override public boolean getBoolean(int row) {
          // A non-null crn_system marks a system rank, the same test deleteRank uses to refuse
          // deletion.
          if (rankList.get(row).crn_system != null)  return true;
          return false;
        };
      },
      new Column("名称",null) {
        @Override public String getCellText(int row) {
          return rankList.get(row).crn_name;
        }
      },
      new BooleanColumn("売掛不可", "売掛不可＊") {
        @Override protected boolean getBoolean(int row) {
          return rankList.get(row).crn_no_urikake;
        }
      },
      new BooleanColumn("ｸﾚｼﾞｯﾄ不可", "ｸﾚｼﾞｯﾄ不可＊") {
        @Override protected boolean getBoolean(int row) {
          return rankList.get(row).crn_no_credit;
        }
      },
      new BooleanColumn("事務所確認", "事務所確認＊") {
        @Override protected boolean getBoolean(int row) {
          return rankList.get(row).crn_need_confirmation;
        }
      }
    );
    rankGrid.setMultiSelect(true);
    reset();
  }

  protected void reset() {
    rankList = new ArrayList<>(Arrays.asList(rankStore.findAll(null)));
    rankGrid.setRowCount(rankList.size());
    // Selects the last row after each reload; with an empty store this is row -1.
    rankGrid.setSelection(rankList.size()-1, 0);
  }

  private final void doNothing() {}

  public static class RankListEditor extends PanelFactory<RankListWindow> {

    public RankListEditor(Control parentControl) {
      super(parentControl, "顧客ランク", new RankListWindow());
    }
  }

  @MethodAnnotation public void newRank(SelectionEvent e) {
    // Passing null as the id opens the editor for a new rank; a null result means the dialog
    // produced no record, so the list is not reloaded.
    Long result = new RankEditWindow.RankEditEditor(getShell()).showAndGetId(session, null);
    if (result == null) return;
    reset();
  }

  @MethodAnnotation public void editRank(SelectionEvent e) {
    int index = rankGrid.getSelectedRow();
    // getSelectedRow returns -1 when nothing is selected, and then no dialog opens.
    if (index < 0) return;
    CustomerRank rec = rankList.get(index);
    Long result = new RankEditWindow.RankEditEditor(getShell()).showAndGetId(session, rec.f_id);
    if (result == null) return;
    reset();
  }

  @MethodAnnotation public void deleteRank(SelectionEvent e) {
    int index = rankGrid.getSelectedRow();
    if (index < 0) return;

    // システム用ランクは削除できない
    CustomerRank rec = rankList.get(index);
    // System ranks are rejected before the confirmation prompt, so the user is never asked about a
    // rank that cannot be deleted.
    if (rec.crn_system != null) {
      SwtUtils.showNotice(getShell(), "システム用です。削除できません");
      return;
    }
    boolean yes = SwtUtils.askRetry(getShell(), "このランクを削除します\n※既に使用されている場合は削除できません");
    if (!yes) return;
    // Any exception from delete, such as the in-use case the prompt warns of, is shown as a
    // notice. reset is then skipped and the list keeps its current rows.
    try {
      rec.delete(this);
      reset();
    } catch (Exception ex) {
      SwtUtils.showNotice(getShell(), "削除できません");
    }
  }

}
