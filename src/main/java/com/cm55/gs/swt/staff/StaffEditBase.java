/*
 * Provides an abstract record panel for editing one Staff record, with a nested person panel added
 * as a child. recordChanged copies the base record into editingRecord, and refreshView passes that
 * record's person to the child panel. StaffEditPanel adds an active checkbox, which it fills on
 * refresh and writes back in buildResult. StaffEditDialog places that panel in a record edit
 * dialog.
 */
package com.cm55.gs.swt.staff;

import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.lock.person.PersonPanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public abstract class StaffEditBase extends RecordPanel<Staff> {

  /**
   * Must be set by a subclass constructor, because refreshView uses it without a null check.
   */
  protected PersonPanel editPanel;
  
  /** 編集中のスタッフ。{@link #record}と同じもの */
  protected Staff editingRecord;

  protected StaffEditBase(boolean editMode) { super(Staff.class, editMode); }    
  
  /** 個人パネルを子パネルとして加える。セッションとロックの確認が渡される */
  protected void setEditPanel(PersonPanel panel) { addChild(panel); }

  @Override protected void recordChanged() { editingRecord = record; }
  
  @Override protected void initialize() {
  }

  @Override protected void refreshView() {
    // Relies on recordChanged having set editingRecord first.
    editPanel.setRecord(editingRecord.getPerson());
  }
  
  public static class StaffEditPanel extends StaffEditBase {  

    public @FieldMarker Button activeCheck;
    
    public StaffEditPanel() {
      super(true);
      Item2 staffItem = new TextItem("スタッフ",
        new ItemList(
          new CommandButton("activeCheck", "アクティブ",null)
        )
      );
      // Stores the panel in editPanel and registers it as a child in one step.
      setEditPanel(editPanel = new PersonPanel.EditPanel(true));
      panelItem = new ControllerItem(this,new BorderAttachments.VerticalAttachments(
        staffItem,
        editPanel.getPanelItem(),
        null
      ));  
    }

    @Override protected void refreshView() {
      super.refreshView();
      activeCheck.setSelection(editingRecord.stf_active);
    }
    
    @Override public RecordPanel.RecordResult buildResult() {
      // The checkbox value is copied into the record before write so the write includes it. The
      // person panel's result is then built and closed.
      editingRecord.stf_active = activeCheck.getSelection();
      editingRecord.write(this);
      editPanel.buildResult().close();
      return new RecordPanel.RecordResult();
    }
  }  

  public static class StaffEditDialog extends RecordPanel.RecordEditDialog<StaffEditPanel> {
    public StaffEditDialog(Control parent) {
      super(parent, "スタッフ編集",new StaffEditPanel());
    }
  }
  
}
