/*
 * Lists all staff sorted by id and offers new and edit actions. reload reads every staff record
 * into staves, which the grid columns index by row, and then resets the row count and the edit
 * button. newStaff creates a chain of linked records in one transaction and keeps them only when
 * the edit dialog closes with OK; editStaff opens the same dialog for the selected row's id. Both
 * reload afterwards, so the grid matches the store.
 */
package com.cm55.gs.swt.staff;

import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * スタッフ一覧。スタッフの新規登録と編集を行う。
 */
public class StaffList extends BasePanel {

  public static class StaffListWindow extends BasePanel.PanelFactory<StaffList> {
    public StaffListWindow(Control parent) {
      super(parent, "スタッフ一覧", new StaffList());
    }
  }

  @FieldMarker public GridControl2 staffGrid;
  @FieldMarker public Button editButton;

  /**
   * Starts empty, so the grid callbacks never see null before the first reload.
   */
  private Staff[] staves = new Staff[0];

  public StaffList() {
    panelItem = new ControllerItem(this, new BorderAttachments.HorizontalAttachments(null,
        new TextItem(null, "スタッフ", new Bind("staffGrid", GridControl2.class)),
        new ItemList(new Item2[] {
            new UDButton(null, "新規(&N)", "newStaff"),
            new UDButton("editButton", "編集(&E)", "editStaff")
        })));
  }

  @Override
  protected void initPanel() {
    staffGrid.setColumns(new GridControl.Column[] {
        new GridControl.TextColumn("名前", "あいうえおかきくけこさしす") {
          @Override protected String getCellText(int row) { return staves[row].getName(); }
        },
        new GridControl.TextColumn("状態", "アクティブ") {
          // Inactive staff get an empty cell.
          @Override protected String getCellText(int row) { return staves[row].stf_active ? "アクティブ" : ""; }
        }
    });
    staffGrid.addListener(GridSelectionEvent.class, this, "staffSelection");
    reload();
  }

  /** 全スタッフを読み直す */
  private void reload() {
    Staff.StaffStore store = session.getStore(Staff.class);
    staves = store.getAllRecords(null);
    // Sorting by f_id keeps the row order fixed between reloads, so a row index keeps pointing at
    // the same staff member.
    Arrays.sort(staves, (a, b) -> a.f_id.compareTo(b.f_id));
    staffGrid.setRowCount(staves.length);
    staffGrid.redraw();
    // After a reload the selection may have changed, so the edit button state is computed again.
    staffSelection();
  }

  @MethodAnnotation
  public void staffSelection() {
    // Edit is enabled only while a row is selected.
    editButton.setEnabled(staffGrid.getSelectedRow() >= 0);
  }

  /** 住所・世帯・個人・スタッフを作成し、編集する。キャンセルなら作成しない */
  @MethodAnnotation
  public void newStaff(SelectionEvent e) {
    Transaction transaction = session.beginTransaction();
    try {
      // Each record is written before the next one, and its f_id is stored as the link: household
      // to location, person to household, staff to person.
      Location loc = (Location) session.getStore(Location.class).newRecord();
      loc.write(null);
      Household house = (Household) session.getStore(Household.class).newRecord();
      house.hsh_location_id = loc.f_id;
      house.write(null);
      Person person = (Person) session.getStore(Person.class).newRecord();
      person.psn_household_id = house.f_id;
      person.write(null);
      Staff staff = (Staff) session.getStore(Staff.class).newRecord();
      staff.stf_person_id = person.f_id;
      staff.write(null);
      // スタッフ編集の結果はIDを持たないので、ＯＫで閉じたことをIDで知らせる
      if (new StaffEditBase.StaffEditDialog(getShell()) {
        @Override @MethodAnnotation public void ok(SelectionEvent ev) { super.ok(ev); resultId = staff.f_id; }
      }.showAndGetId(session, staff.f_id) == null) return;
      transaction.commit();
    } finally {
      // Runs on every exit from the try block, including after commit and on exceptions.
      transaction.rollback();
    }
    reload();
  }

  @MethodAnnotation
  public void editStaff(SelectionEvent e) {
    int row = staffGrid.getSelectedRow();
    if (row < 0) return;
    // The list is reloaded whether the dialog closed with OK or was cancelled.
    new StaffEditBase.StaffEditDialog(getShell()).showAndGetId(session, staves[row].f_id);
    reload();
  }
}
