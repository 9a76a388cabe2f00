package com.cm55.gs.swt.group;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.input.MultiLineTextInput;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.widgets.Control;

/**
 * Editor of a group's name and reading, used by the group tree to create a group.
 * <p>
 * With a null id the dialog edits a new group (RecordPanel.getOrCreate), which is inserted on OK;
 * the saved group's id is returned, or null when the dialog is cancelled.
 */
public class GroupEditor extends RecordPanel<Group2> {

  @FieldMarker public NameTextField nameEdit;
  @FieldMarker public MultiLineTextInput yomiEdit;

  public GroupEditor() {
    super(Group2.class, true);
    panelItem = new ControllerItem<GroupEditor>(this, new TextItem(null, "", new PairedGroup(new Item2[] {
      new LabelItem(null, "名称"), new Bind("nameEdit", NameTextField.class),
      new LabelItem(null, "よみ"), new Bind("yomiEdit", MultiLineTextInput.class)
    })));
  }

  @Override
  protected void refreshView() {
    nameEdit.setText(record.grp_name);
    yomiEdit.setText(record.grp_yomi);
  }

  /** Returns null without writing when the name is empty. */
  @Override
  public RecordResult buildResult() {
    String name = nameEdit.getText().trim();
    // A name that is empty after trimming shows a notice and returns null without writing.
    if (name.length() == 0) {
      SwtUtils.showNotice(getShell(), "名称を入力してください");
      return null;
    }
    // Both name and reading are stored trimmed.
    record.grp_name = name;
    record.grp_yomi = yomiEdit.getText().trim();
    // The record is written before its id is read, so the result carries the id of the saved
    // group.
    record.write(this);
    return new RecordResult(record.f_id);
  }

  /** グループ編集ダイアログ。open(session, id)は保存したグループのID、キャンセルならnullを返す */
  public static class EditDialog extends RecordEditDialog<GroupEditor> {
    public EditDialog(Control parentControl) {
      super(parentControl, "グループ編集", new GroupEditor());
    }

    public Long open(Session session, Long groupId) {
      // Returns whatever showAndGetId gives: the saved group's id, or null.
      return showAndGetId(session, groupId);
    }
  }
}
