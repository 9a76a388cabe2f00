package com.cm55.gs.swt.lock.group;

import org.eclipse.swt.widgets.Control;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.swt.area.LocationFormBase;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.LabelControl;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextInput;
import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.util.FieldMarker;

/**
 * グループ（{@link Group2}）の名称・よみと所在地を編集・表示するパネル。
 */
public abstract class GroupPanel extends RecordPanel<Group2> {

  /** 所在地 */
  protected LocationFormBase locationPanel;

  protected GroupPanel(boolean editorMode) {
    super(Group2.class, editorMode);
  }

  @Override
  protected void refreshView() {
    locationPanel.setRecordById(record == null? null:record.grp_location_id);
  }

  /** 編集用 */
  public static class GroupEditPanel extends GroupPanel {

    @FieldMarker public TextInput nameEdit;
    @FieldMarker public TextInput yomiEdit;

    public GroupEditPanel() {
      super(true);
      addChild(locationPanel = new LocationFormBase.EditorForm());
      panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
        new PairedGroup(
          new LabelItem(null, "名称："), new Bind("nameEdit", TextInput.class),
          new LabelItem(null, "よみ："), new Bind("yomiEdit", TextInput.class)),
        locationPanel.getPanelItem(), null));
    }

    @Override
    protected void refreshView() {
      nameEdit.setText(record == null || record.grp_name == null? "":record.grp_name);
      yomiEdit.setText(record == null || record.grp_yomi == null? "":record.grp_yomi);
      super.refreshView();
    }

    @Override
    protected void updateEnabled() {
      nameEdit.setEnabled(enabled);
      yomiEdit.setEnabled(enabled);
      locationPanel.setEnabled(enabled);
    }

    /** 名称が空なら知らせてnull（閉じない）。所在地を書いてからグループを書き、IDを返す */
    @Override
    public RecordResult buildResult() {
      String name = nameEdit.getText().trim();
      if (name.length() == 0) {
        SwtUtils.showNotice(nameEdit.getShell(), "名称を入力してください");
        return null;
      }
      RecordResult locationResult = locationPanel.buildResult();
      record.grp_name = name;
      record.setYomi(yomiEdit.getText().trim());
      record.grp_location_id = locationResult.id;
      record.write(this);
      locationResult.close();
      return new ExistingRecordResult(record.f_id);
    }
  }

  /** 表示用 */
  public static class GroupViewPanel extends GroupPanel {

    @FieldMarker public LabelControl nameLabel;
    @FieldMarker public LabelControl yomiLabel;

    public GroupViewPanel() {
      super(false);
      addChild(locationPanel = new LocationFormBase.ViewerForm());
      panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
        new PairedGroup(
          new LabelItem(null, "名称："), new Bind("nameLabel", LabelControl.class),
          new LabelItem(null, "よみ："), new Bind("yomiLabel", LabelControl.class)),
        locationPanel.getPanelItem(), null));
    }

    @Override
    protected void refreshView() {
      nameLabel.setText(record == null || record.grp_name == null? "":record.grp_name);
      yomiLabel.setText(record == null || record.grp_yomi == null? "":record.grp_yomi);
      super.refreshView();
    }
  }

  /** {@link GroupEditPanel}の別名 */
  public static class GroupEditor extends GroupEditPanel {}
  public static class GroupPanelEditor extends GroupEditPanel {}
  public static class GroupSelectPanel extends GroupEditPanel {}

  /** {@link GroupViewPanel}の別名 */
  public static class GroupViewer extends GroupViewPanel {}
  public static class GroupPanelView extends GroupViewPanel {}
  public static class Viewer extends GroupViewPanel {}

  /** グループの編集ダイアログ。showAndGetId(session, id) で開き、ＯＫなら書いたグループのIDを返す */
  public static class Dialog extends RecordEditDialog<GroupEditPanel> {
    public Dialog(Control parent) {
      super(parent, "グループ編集", new GroupEditPanel());
    }
  }
}
