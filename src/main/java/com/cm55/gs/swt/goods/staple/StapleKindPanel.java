/*
 * Tab panel for maintaining the list of staple-kind records, built around a ListPanel subclass.
 * initContents loads all records from the session store into the list. New entries and renames
 * prompt for a name and write the record at once, and deletions ask first and then delete the
 * record. flush, called by the tab's commit, writes each record with stk_order set to its list
 * position, saving the order made by the up and down buttons.
 */
package com.cm55.gs.swt.goods.staple;

import com.cm55.gs.db.goods.StapleKind;
import com.cm55.gs.db.goods.StapleKind.StapleKindStore;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.InputDialog;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.GridControl.Column;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;

/**
 * 定番区分パネル
 */
public class StapleKindPanel extends BasePanel {

  @SuppressWarnings("unused")
  private static final Logger log = LogFactory2.getLogger(StapleKindPanel.class);

  private StapleKindListEditor listEditor;
  private StapleKindStore store;

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/goods/StapleKind.html");
  }

  public StapleKindPanel() {
    addChild(listEditor = new StapleKindListEditor());

    panelItem = new ControllerItem(this, listEditor.getPanelItem());
  }

  @Override
  protected void initContents() {
    // The store is kept for createEntry in the inner editor, so initContents must run before any
    // entry is added.
    store = (StapleKindStore)session.getStore(StapleKind.class);
    listEditor.setItems(store.getAllRecords(null));
  }

  private void doNothing() {}

  public void flush() {
    try {
      // Order numbers start at 0 and follow list order. For example, after the third of three
      // records is moved to the top, it gets 0 and the others get 1 and 2.
      int order = 0;
      for (StapleKind rec: listEditor.getItems()) {
        rec.stk_order = order++;
        rec.write(null);
      }
    } catch (DbException e) {
      SwtUtils.showNotice(getShell(), "書き込めません");
    }
  }

  /**
   * ListPanel subclass that edits the records and uses the outer panel's store.
   */
  private class StapleKindListEditor extends ListPanel<StapleKind> {
    @Override
    protected void initContents() {
      super.initContents();
      // A single column showing stk_name of the record at each row.
      listGrid.setColumns(new Column[]{
          new Column("名称", null) {
            @Override
            protected String getCellText(int row) {
              return items.get(row).stk_name;
            }
          }
      });
    }

    @Override
    protected StapleKind createEntry() {
      String s = InputDialog.promptTextWithoutIme(getShell(), "新規定番区分", "新しい定番区分の名称を入力してください", null);
      // A cancelled prompt returns null, so ListPanel adds no row.
      if (s == null) return null;
      StapleKind rec = store.newRecord();
      rec.stk_name = s;
      // The record is inserted into the store immediately, before any flush.
      rec.insert(null);
      return rec;
    }

    @Override
    protected boolean confirmEdit(StapleKind data) {
      String s = InputDialog.promptTextWithoutIme(getShell(), "定番区分編集", "定番区分の名称を変更します", data.stk_name);
      // Cancelling returns false, so the row is not redrawn.
      if (s == null) return false;
      data.stk_name = s;

      try {
        data.write(null);
      } catch (DbException e) {
        SwtUtils.showNotice(getShell(), "変更できません");
      }
      return true;
    }

    @Override
    protected boolean confirmDelete(StapleKind data) {
      boolean yes = SwtUtils.askRetry(getShell(), "この定番区分を削除します。\n※既に使用されているときは削除できません");
      // Declining returns false, so the row stays in the list.
      if (!yes) return false;

      try {
        data.deleteRecord(null);
        // Returns true only after the delete succeeds; any exception keeps the row and shows a
        // notice.
        return true;
      } catch (Exception e) {
        SwtUtils.showNotice(getShell(), "削除できません");
        return false;
      }
    }

  }

  public static class StapleKindTab extends PanelFactory<StapleKindPanel> {

    public StapleKindTab(Control parentControl) {
      super(parentControl, "定番区分", new StapleKindPanel());
    }

    @Override
    protected void commit() {
      // Committing the tab saves the current list order through flush.
      panel.flush();
    }
  }
}
