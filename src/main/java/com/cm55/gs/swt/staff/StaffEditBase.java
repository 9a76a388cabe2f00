package com.cm55.gs.swt.staff;

import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.swt.person.PersonEditorBase;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * Shared staff editing panel; the person details are delegated to a PersonPanel.
 */
public abstract class StaffEditBase extends RecordPanel<Staff> {

  protected RecordPanel<Person> editPanel;
  
  protected StaffEditBase(boolean editMode) { super(Staff.class, editMode); }    
  
  @Override protected void initialize() {
  }

  @Override protected void refreshView() {
    // editPanel must have been set by the subclass constructor before the view is refreshed.
    editPanel.setRecord(record.getPerson());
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
      editPanel = new PersonEditorBase.PersonEditor();
      panelItem = new ControllerItem(this,new BorderAttachments.VerticalAttachments(
        staffItem,
        editPanel.getPanelItem(),
        null
      ));  
    }

    @Override protected void refreshView() {
      super.refreshView();
      activeCheck.setSelection(record.stf_active);
    }
    
    @Override public RecordPanel.RecordResult buildResult() {
      // The active flag is copied into the record before it is written, so the write includes it.
      record.stf_active = activeCheck.getSelection();
      record.write(this);
      // Builds the person result as well, so the person data is written together with the staff
      // record.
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
