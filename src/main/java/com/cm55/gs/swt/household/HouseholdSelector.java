/*
 * Lists the members of a household in a grid backed by memberList, which is loaded from the Person
 * store by household id. Selecting a row fires HouseholdSelection. The editor changes only
 * in-memory lists: members are added, removed into removedList, or moved up. buildResult copies
 * both lists and returns a result whose close writes them. Removed people still in this household
 * are detached, then every member is given this household and an order equal to its position.
 * Changes are stored only if the caller closes that result.
 */
package com.cm55.gs.swt.household;

import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.person.PersonSearch;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 世帯構成員パネル。
 * 世帯に属する個人を世帯内順序で一覧し、選択された構成員を{@link HouseholdSelection}で通知する。
 * 編集用では構成員の追加・除去・順序の変更ができ、buildResultの結果をcloseした時点で書き込まれる。
 */
public abstract class HouseholdSelector extends RecordPanel<Household> {

  /**
   * Used only to trace member selections.
   */
  private static final Logger log = LogFactory2.getLogger(HouseholdSelector.class);

  /** 構成員グリッド */
  @FieldMarker public GridControl2 memberGrid;

  /**
   * The three buttons exist only in the editor, and updateButtons returns early otherwise.
   */
  @FieldMarker public Button addButton;
  @FieldMarker public Button removeButton;
  @FieldMarker public Button upButton;

  /** 構成員リスト（世帯内順序） */
  protected List<Person> memberList = new ArrayList<>();

  /** 除去された構成員 */
  protected List<Person> removedList = new ArrayList<>();

  protected HouseholdSelector(boolean editorMode) {
    super(Household.class, editorMode);
    // Stays null in the viewer, so no button row is laid out.
    Item2 buttonItem = null;
    if (editorMode) {
      buttonItem = new AlignedItem.RightAligned(new ItemGroup(new Item2[] {
        new UDButton("addButton", "追加", "addMember"),
        new UDButton("removeButton", "除去", "removeMember"),
        new UDButton("upButton", "上へ", "upMember")
      }));
    }
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
      null,
      new Bind("memberGrid", GridControl2.class),
      buttonItem));
  }

  @Override
  protected void setupColumns() {
    // The row count is set from whatever list exists before any refresh.
    memberGrid.setRowCount(memberList.size());
    memberGrid.setColumns(new Column[] {
      new NumberColumn("コード", "123456789") {
        @Override
        protected Number getNumber(int row) {
          // A person without a customer shows no code.
          if (memberList.get(row).getCustomer() == null) return null;
          return memberList.get(row).getCustomer().cst_code;
        }
      },
      new Column("名前", null) {
        @Override
        public String getCellText(int row) {
          // The name column reads the person directly from memberList by row.
          return memberList.get(row).psn_name;
        }
      }
    });
    memberGrid.addListener(GridEvents.GridSelectionEvent.class, this, "memberSelection");
  }

  @Override
  protected void refreshView() {
    // Removals from an earlier edit are discarded when reloading.
    removedList = new ArrayList<>();
    if (record == null) {
      memberList = new ArrayList<>();
    } else {
      // Copied into an ArrayList because the list from Arrays.asList has a fixed size and cannot
      // take add or remove.
      memberList = new ArrayList<>(Arrays.asList(
        ((Person.PersonStore)session.getStore(Person.class)).findByHousehold(record.f_id)));
    }
    memberGrid.setRowCount(memberList.size());
    // Clears the selection and resets the buttons to match it.
    memberGrid.setSelection(-1, -1);
    updateButtons(-1);
  }

  /** 構成員数 */
  public int getMemberCount() {
    return memberList.size();
  }

  protected void updateButtons(int row) {
    if (!editorMode) return;
    // Adding needs a household to add to.
    addButton.setEnabled(record != null);
    removeButton.setEnabled(row >= 0);
    // Up needs a row above the selected one.
    upButton.setEnabled(row > 0);
  }

  /** 構成員の選択 */
  @MethodAnnotation
  public void memberSelection(GridEvents.GridSelectionEvent event) {
    // Buttons are updated even when the selection is cleared.
    updateButtons(event.row);
    // A cleared selection is not reported.
    if (event.row < 0) return;
    Person member = memberList.get(event.row);
    if (log.isTraceEnabled()) log.trace("memberSelection " + member);
    fireEvent(new HouseholdSelection(member));
  }

  /** 構成員選択通知 */
  public static class HouseholdSelection {
    public final Person member;
    /**
     * Private, so only this class creates selections.
     */
    private HouseholdSelection(Person member) {
      this.member = member;
    }
  }

  /** 読み込み専用 */
  public static class Viewer extends HouseholdSelector {
    public Viewer() {
      super(false);
    }
  }

  /** 編集用 */
  public static class Editor extends HouseholdSelector {

    public Editor() {
      super(true);
    }

    @Override
    protected void applyEnabledState() {
      // Enabling or disabling the editor toggles the member grid.
      memberGrid.setEnabled(enabled);
    }

    @MethodAnnotation
    public void addMember(SelectionEvent event) {
      // The search returns null when cancelled.
      Person person = new PersonSearch.Factory(getShell()).select(session);
      if (person == null) return;
      // Compared by id, since the search can return a different object for an existing member.
      for (Person member: memberList) {
        if (member.f_id.equals(person.f_id)) {
          SwtUtils.showNotice(getShell(), "既に構成員です");
          return;
        }
      }
      // A person who belongs to another household is moved here when the result is written.
      if (person.psn_household_id != null && !person.psn_household_id.equals(record.f_id)) {
        if (!SwtUtils.askYesNo(getShell(), person.psn_name + " さんは他の世帯の構成員です。この世帯に移しますか？")) return;
      }
      // A person removed and then added back in the same edit is not detached on close.
      removedList.remove(person);
      memberList.add(person);
      memberGrid.setRowCount(memberList.size());
      // Selects the newly added last row.
      memberGrid.setSelection(memberList.size() - 1, 0);
    }

    @MethodAnnotation
    public void removeMember(SelectionEvent event) {
      int row = memberGrid.getSelectedRow();
      if (row < 0) return;
      Person person = memberList.get(row);
      if (!SwtUtils.askRetry(getShell(), "「" + person.psn_name + "」さんを構成員から除去しますか？\n※個人は削除されません")) return;
      // The person moves from the member list to the removed list; the person record itself stays.
      removedList.add(memberList.remove(row));
      memberGrid.setRowCount(memberList.size());
      // Selects the row that takes the removed row's place, or the new last row. With 3 members,
      // removing row 2 selects row 1; removing the only member gives -1 and clears the selection.
      if (row > memberList.size() - 1) row--;
      memberGrid.setSelection(row, 0);
      updateButtons(row);
    }

    @MethodAnnotation
    public void upMember(SelectionEvent event) {
      int row = memberGrid.getSelectedRow();
      if (row <= 0) return;
      // Removing at row and inserting at row - 1 swaps the person with the one above.
      memberList.add(row - 1, memberList.remove(row));
      // The row count is unchanged, so a redraw is enough.
      memberGrid.redraw();
      memberGrid.setSelection(row - 1, 0);
      updateButtons(row - 1);
    }

    /**
     * 構成員の変更は、結果をcloseした時に書き込む。世帯レコードが書かれた後である。
     */
    @Override
    public RecordResult buildResult() {
      // Copies taken now mean that later edits in the panel do not change what close writes.
      final Long householdId = record.f_id;
      final List<Person> members = new ArrayList<>(memberList);
      final List<Person> removed = new ArrayList<>(removedList);
      return new ClosingRecordResult() {
        @Override
        public void close() {
          for (Person person: removed) {
            // Only a person still in this household is taken out of it.
            if (!householdId.equals(person.psn_household_id)) continue;
            // Membership and order are cleared for people taken out of this household.
            person.psn_household_id = null;
            person.psn_order = 0;
            person.write(HouseholdSelector.Editor.this);
          }
          // Removed people are processed first. Members then get 0, 1, 2, and so on by list
          // position; for example, three members get orders 0 to 2.
          short order = 0;
          for (Person person: members) {
            person.psn_household_id = householdId;
            person.psn_order = order++;
            person.write(HouseholdSelector.Editor.this);
          }
        }
      };
    }
  }
}
