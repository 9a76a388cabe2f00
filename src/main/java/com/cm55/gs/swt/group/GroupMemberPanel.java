/*
 * A RecordPanel that lists the members of one Group2 in a grid with three columns: title, customer
 * code and name. The grid reads from memberList, which refreshView rebuilds from the record each
 * time. A selection change fires MemberSelection to listeners and, in edit mode, enables the title
 * and remove buttons. The editable subclass adds, retitles and removes members through the
 * GroupMember store and record methods. Each change updates memberList and the grid row count
 * together so that row indexes keep matching list positions.
 */
package com.cm55.gs.swt.group;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.GroupMember;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.orm.ForeignKeyException;
import com.cm55.gs.orm.LockException;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.person.PersonSearch;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * グループメンバー管理パネル。
 */
public class GroupMemberPanel extends RecordPanel<Group2> {

  private static final Log log = LogFactory.getLog(GroupMemberPanel.class);
  
  /** グリッド */
  @FieldMarker public GridControl2 memberGrid;
  
  /** メンバーリスト */
  public ArrayList<GroupMember> memberList = new ArrayList<>(); 

  /**
   * These are only created when editMode is true, and every access to them sits behind an
   * editorMode check or inside the editable subclass.
   */
  @FieldMarker public Button addButton;
  @FieldMarker public Button titleButton;
  @FieldMarker public Button removeButton;

  /**
   * The UDButton names match the fields above, and the handler names match methods that exist only
   * in EditableGroupMemberPanel. In read-only mode buttonItem stays null, which leaves the bottom
   * slot empty.
   */
  public GroupMemberPanel(boolean editMode) {  
    super(Group2.class, editMode);
    Item2 buttonItem = null;
    if (editMode) {
      buttonItem = new AlignedItem.RightAligned(new ItemGroup(
        new UDButton("addButton", "追加", "addMember"),
        new UDButton("titleButton", "肩書", "titleMember"),
        new UDButton("removeButton", "除去", "removeMember")
      ));
    }
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
      null, 
      new Bind("memberGrid", GridControl2.class), 
      buttonItem));
  }

  @Override
  protected void setupColumns() {
    memberGrid.setMultiSelect(true);
    // memberList is still empty here, so the grid starts with no rows until refreshView runs.
    memberGrid.setRowCount(memberList.size());
    memberGrid.setColumns(new Column[] {
      new Column("肩書", null) {
        @Override
        public String getCellText(int row) {
          return memberList.get(row).grm_title;
        }
      },
      new NumberColumn("コード", "123456789") {
        @Override
        protected Number getNumber(int row) {
          assert memberList != null;
          GroupMember member = memberList.get(row);
          assert member != null;
          Person person = member.getPerson();
          assert person != null;
          // The code column goes from the member through its Person to the Customer; the asserts
          // state that every member must resolve to a person.
          return person.getCustomer().cst_code;
        }
      },
      new Column("名前", null) {
        @Override
        public String getCellText(int row) {
          return memberList.get(row).getPerson().psn_name;
        }        
      }      
    });
    // The string must match the method name memberSelection below.
    memberGrid.addListener(GridEvents.GridSelectionEvent.class, this, "memberSelection");
  }

  @Override
  protected void refreshView() {
    if (record == null) {
      memberList = new ArrayList<>();
    } else {
      // The members are copied into a new ArrayList because Arrays.asList gives a fixed-size list,
      // while add and remove later change memberList.
      memberList = new ArrayList<>(Arrays.asList(record.getMembers())); 
    }   
    memberGrid.setRowCount(memberList.size());
    // Selection is cleared, so title and remove start disabled; adding is allowed only once a
    // record is loaded.
    memberGrid.setSelection(-1, -1);
    if (editorMode) {
      addButton.setEnabled(record != null);
      removeButton.setEnabled(false);
      titleButton.setEnabled(false);
    }
  }

  /**
   * メンバー選択変化イベント
   * @param event
   */
  @MethodAnnotation public void memberSelection(GridEvents.GridSelectionEvent event) {
    if (editorMode) {
      removeButton.setEnabled(event.row >= 0);
      titleButton.setEnabled(event.row >= 0);
    }
    Person person = null;
    // When the selection is cleared the row is -1, so listeners receive a MemberSelection whose
    // person is null.
    if (event.row >= 0) person = memberList.get(event.row).getPerson();
    fireEvent(new MemberSelection(person));
  }

  /** メンバー選択通知 */
  public class MemberSelection {
    public final Person person;
    private MemberSelection(Person person) {
      this.person = person;
    }
  }
  
  /** 読み込み専用コントロール */
  public static class ReadOnlyGroupMemberPanel extends GroupMemberPanel {
    public ReadOnlyGroupMemberPanel() {
      super(false);
    }    
  }

  /** 編集可能コントロール */
  public static class EditableGroupMemberPanel extends GroupMemberPanel {
    public EditableGroupMemberPanel() {
      super(true);
    }
    
    /**
     * メンバー追加ボタンが押された時の処理
     * @param event
     */
    @MethodAnnotation public void addMember(SelectionEvent event) {
      // メンバーを検索。見つからない場合、処理しない      
      Person person = new PersonSearch.Factory(getShell()).select(session);
      // A null person means the search was closed without a choice.
      if (person == null) return;
      
      // 既存メンバーであれば処理しない。
      for (GroupMember member: memberList) {
        // The duplicate check looks only at the in-memory list, comparing the person id with each
        // member's grm_person_id.
        if (person.f_id.equals(member.grm_person_id)) {
          SwtUtils.showNotice(getShell(), "既に指定されています");
          return;
        }
      }
            
      // 肩書の取得
      String title = InputDialog.promptText(
        getShell(), 
        "肩書の入力", 
        "肩書があれば入力してください", 
        null,
        42);
      // Cancelling the prompt still adds the member, with an empty title; in titleMember a cancel
      // aborts instead.
      if (title == null) title = "";
      
      // Store取得
      GroupMember.GroupMemberStore memberStore = session.getStore(GroupMember.class);
      
      // 作成      
      GroupMember member;
      try {
        // The row links the current group, the chosen person and the title. On ForeignKeyException
        // nothing is added to the list.
        member = memberStore.create(
          record.f_id,
          person.f_id,
          title
        );
      } catch (ForeignKeyException fke) {
        SwtUtils.showNotice(getShell(), "エラー：おそらく他端末で同様の操作が行われています");
        return;
      }
      
      memberList.add(member);
      memberGrid.setRowCount(memberList.size());
      // The new member is last, so with 3 existing members the new row 3 becomes selected.
      memberGrid.setSelection(memberList.size()-1, 0); 
    }
        
    @MethodAnnotation public void titleMember(SelectionEvent event) {
      int selectedRow = memberGrid.getSelectedRow();
      // With no row selected the button does nothing.
      if (selectedRow < 0) return;    
      GroupMember member = memberList.get(selectedRow);
      String title = InputDialog.promptText(
        getShell(),
        "肩書の入力",
        "肩書を変更してください",
        member.grm_title,
        42);
      // Cancel leaves the title as it was, while an empty string is stored as a real value.
      if (title == null) return;
      member.grm_title = title;
      member.write(null);
      // Only the changed row is redrawn, because the row count is unchanged.
      memberGrid.redrawRow(selectedRow);
    }

    @MethodAnnotation public void removeMember(SelectionEvent event) {
      // 選択行が無い場合
      int selectedRow = memberGrid.getSelectedRow();
      if (selectedRow < 0) return;

      // 選択行のメンバーを取得
      GroupMember member = memberList.get(selectedRow);
      Person person = member.getPerson();

      // 除去するか
      boolean doit = SwtUtils.askRetry(getShell(), "「" + person.getCustomer().cst_code + "：" + person.psn_name + "」さんをメンバーから除去しますか？\n※レコードは削除されません");
      if (!doit) return;

      // 除去する
      try {
        member.deleteRecord(null);
      } catch (LockException le) {
        SwtUtils.showNotice(getShell(), "変更できません");
        return;
      }
      // The row leaves the list only after deleteRecord succeeds, so a lock failure keeps grid and
      // store in step.
      memberList.remove(selectedRow);
      
      // グリッドリフレッシュ
      memberGrid.setRowCount(memberList.size());      
      
      // This keeps the selection within range after the removal. Removing row 2 of 3 leaves 2
      // rows, so row 1 is selected. Removing the only row gives -1, which clears the selection.
      if (selectedRow > memberList.size() -1) selectedRow--;
      memberGrid.setSelection(selectedRow, 0);
    }
  } 
}
