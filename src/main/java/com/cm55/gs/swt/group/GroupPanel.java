/*
 * Provides the base of group panels: setRecordId loads a group by id, and a null id clears it.
 * GroupViewer fills six labels from the group and, when it has one, its location record.
 * GroupEditor nests a location edit form whose record follows the group's location id. Its
 * buildResult writes the location first so that the id can be stored in the group before the group
 * is written. The four subclasses at the end add nothing to the viewer or editor they extend.
 */
package com.cm55.gs.swt.group;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.swt.area.LocationFormBase;
import com.cm55.gs.swt.input.MultiLineTextInput;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.util.FieldMarker;

/**
 * グループ（法人等、{@link Group2}）の基本情報パネル。名称・よみ・住所を表示／編集する。
 * <p>
 * 表示用（{@link GroupViewer}）と編集用（{@link GroupEditor}）があり、顧客・メーカー・仕入先の画面が
 * 子パネルとして使う。編集用はbuildResult()でグループとその所在（{@link Location}、電話・FAXを含む）を
 * 書き込む（所在が無ければ作る）。
 */
public abstract class GroupPanel extends RecordPanel<Group2> {

  protected GroupPanel(boolean editorMode) {
    super(Group2.class, editorMode);
  }

  /** IDでグループを設定する。nullなら空 */
  @Override
  public boolean setRecordId(Long id) {
    // A null id clears the panel instead of trying to load a record.
    if (id == null) return setRecord(null);
    return setRecordById(id);
  }

  /**
   * Maps null to an empty string so label and field text is never null.
   */
  protected static String nz(String s) {
    return s == null ? "" : s;
  }

  // ------------------------------------------------------------------------------------------
  // 表示
  // ------------------------------------------------------------------------------------------

  /** 表示用 */
  public static class GroupViewer extends GroupPanel {
    @FieldMarker public Label2 nameLabel;
    @FieldMarker public Label2 yomiLabel;
    @FieldMarker public Label2 zipLabel;
    @FieldMarker public Label2 addressLabel;
    @FieldMarker public Label2 phoneLabel;
    @FieldMarker public Label2 faxLabel;

    public GroupViewer() {
      super(false);
      panelItem = new ControllerItem<GroupViewer>(this, new PairedGroup(new Item2[] {
        new LabelItem(null, "名称"), new NamedLabel("nameLabel", ""),
        new LabelItem(null, "よみ"), new NamedLabel("yomiLabel", ""),
        new LabelItem(null, "郵便番号"), new NamedLabel("zipLabel", ""),
        new LabelItem(null, "住所"), new NamedLabel("addressLabel", ""),
        new LabelItem(null, "電話"), new NamedLabel("phoneLabel", ""),
        new LabelItem(null, "FAX"), new NamedLabel("faxLabel", ""),
      }));
    }

    @Override
    protected void refreshView() {
      if (record == null) {
        // With no group, all six labels are blanked.
        for (Label2 l : new Label2[] {nameLabel, yomiLabel, zipLabel, addressLabel, phoneLabel, faxLabel}) l.setText("");
        return;
      }
      nameLabel.setText(nz(record.grp_name));
      yomiLabel.setText(nz(record.grp_yomi));
      // The location is looked up only when the group has a location id.
      Location loc = record.grp_location_id == null ? null : record.getLocation();
      zipLabel.setText(loc == null ? "" : loc.getZipCode());
      // The two address parts are joined with no separator.
      addressLabel.setText(loc == null ? "" : loc.getAddress1() + loc.getAddress2());
      phoneLabel.setText(loc == null ? "" : loc.getPhoneNumber());
      faxLabel.setText(loc == null ? "" : loc.getFaxNumber());
    }

    /** 表示用は何も書かない */
    @Override
    public RecordResult buildResult() {
      // Nothing is written; the group id is passed through, and it is null when the panel is
      // empty.
      return new ExistingRecordResult(record == null ? null : record.f_id);
    }
  }

  /** メーカー画面の表示用 */
  public static class GroupPanelView extends GroupViewer {
  }

  // ------------------------------------------------------------------------------------------
  // 編集
  // ------------------------------------------------------------------------------------------

  /** 編集用。所在（郵便番号・住所・電話・FAX等）は{@link LocationFormBase.EditorForm}で編集する */
  public static class GroupEditor extends GroupPanel {
    @FieldMarker public NameTextField nameEdit;
    @FieldMarker public MultiLineTextInput yomiEdit;
    protected LocationFormBase locationEditor;

    public GroupEditor() {
      super(true);
      // The location form is registered as a child panel, and its item is laid out below the name
      // and reading fields.
      addPanel(locationEditor = new LocationFormBase.EditorForm());
      panelItem = new ControllerItem<GroupEditor>(this, new ItemList(new PairedGroup(new Item2[] {
        new LabelItem(null, "名称"), new Bind("nameEdit", NameTextField.class),
        new LabelItem(null, "よみ"), new Bind("yomiEdit", MultiLineTextInput.class),
      }), locationEditor.getItem()));
    }

    @Override
    protected void refreshView() {
      nameEdit.setText(record == null ? "" : nz(record.grp_name));
      yomiEdit.setText(record == null ? "" : nz(record.grp_yomi));
      // Passes null when the group has no location.
      locationEditor.setRecordById(record == null ? null : record.grp_location_id);
    }

    /**
     * 所在（無ければ新しく作る）を書き込んでからグループを書き込み、そのIDを返す。
     */
    @Override
    public RecordResult buildResult() {
      String name = nameEdit.getText().trim();
      // The location is written before the group so that its id is available.
      RecordResult locationResult = locationEditor.buildResult();
      record.grp_location_id = locationResult.id;
      record.grp_name = name;
      record.grp_yomi = yomiEdit.getText().trim();
      record.write(this);
      // Closed only after the group is written, so any work the location result defers to close
      // runs after the group holds its location id.
      locationResult.close();
      return new ExistingRecordResult(record.f_id);
    }
  }

  /** メーカー画面の編集用 */
  public static class GroupPanelEditor extends GroupEditor {
  }

  /** 顧客画面（法人顧客）の編集用 */
  public static class GroupEditPanel extends GroupEditor {
  }

  /** 顧客画面（世帯付き）の編集用 */
  public static class GroupSelectPanel extends GroupEditor {
  }
}
