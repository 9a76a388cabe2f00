/*
 * Combines a group panel and a supplier panel into one two-page view, with the pages labelled
 * 仕入先情報 and グループ情報. refreshView passes the record's sup_group_id to the group panel and its f_id
 * to the supplier panel, or clears both when there is no record. The editing variant's buildResult
 * takes the group id from the group editor, stores it on the record and then builds the supplier
 * editor's result. The two dialog classes wrap the view and edit variants.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.group.GroupPanel;
import com.cm55.ui.MultiChoiceDefinition;
import com.cm55.ui.TextItem;

import org.eclipse.swt.widgets.Control;

/**
 * 仕入先の編集/表示を行うパネルの基底。
 */
public abstract class SupplierGroupEditorBase extends RecordPanel<Supplier> {
  
  protected GroupPanel groupEditor;
  protected SupplierEditorBase supplierEditor;

  protected SupplierGroupEditorBase(boolean editorMode) {
    super(Supplier.class, editorMode);
  }

  /** {@inheritDoc} */
  @Override
  protected void initPanel() {}

  /** {@inheritDoc} */
  @Override
  protected void refreshView() {
    
    // With no record both subpanels are reset to null and the method returns before reading any
    // field of the record.
    if (record == null) {
      groupEditor.setRecordId(null);
      supplierEditor.setRecordById(null);
      return;
    }
    
    groupEditor.setRecordId(record.sup_group_id);
    supplierEditor.setRecordById(record.f_id);

  }
  
  public static class SupplierGroupWithSupplierEditor extends SupplierGroupEditorBase {

    @Override
    protected HelpPage getHelpLink() {
      return new HelpPage("window/common/SuppWithGroupEdit.html");
    }
    
    public SupplierGroupWithSupplierEditor() {
      super(true);
      
      addSubPanel(groupEditor = new GroupPanel.GroupEditor());
      
      addSubPanel(supplierEditor = new SupplierEditorBase.SupplierInputEditor());

      panelItem = new MultiChoiceDefinition(
        null, 
        null,
          new MultiChoiceDefinition.NamedItem("仕入先情報", 
              new TextItem(null, "仕入先情報", supplierEditor.getPanelItem())
              ),
              new MultiChoiceDefinition.NamedItem("グループ情報", groupEditor.getPanelItem())
          );
    }
    
    @Override public RecordResult buildResult() {
      // Casts the group editor's result to ExistingRecordResult and takes its id, so the group
      // editor must return that type. The id is set on this record before the supplier editor
      // builds its own result.
      Long group_id = ((ExistingRecordResult)groupEditor.buildResult()).id;
      record.sup_group_id = group_id;
      supplierEditor.buildResult();
      // The supplier keeps its own id; the group choice does not change which record is reported.
      return new ExistingRecordResult(record.getRecordId());
    }
  }
  
  /**
   * 仕入先編集ダイアログ
   */
  public static class SupplierGroupEditDialog extends RecordEditDialog<SupplierGroupWithSupplierEditor> {
    public SupplierGroupEditDialog(Control parentControl) {
      super(parentControl, "仕入先編集", new SupplierGroupWithSupplierEditor());
    }
  }
  
  /**
   * 仕入先表示パネル
   */
  public static class SupplierGroupViewEditor extends SupplierGroupEditorBase {
    public SupplierGroupViewEditor() {
      super(false);
      
      addSubPanel(groupEditor = new GroupPanel.GroupViewer());
      
      addSubPanel(supplierEditor = new SupplierEditorBase.SupplierViewEditor());

      panelItem = new MultiChoiceDefinition(
        null, 
        null,
          new MultiChoiceDefinition.NamedItem("仕入先情報", 
              new TextItem(null, "仕入先情報", supplierEditor.getPanelItem())
              ),
              new MultiChoiceDefinition.NamedItem("グループ情報", groupEditor.getPanelItem())
          );
    }
  }
  
  /**
   * 仕入先表示ダイアログ
   */
  public static class SupplierGroupEditorDialog extends RecordViewDialog<Supplier> {
    public SupplierGroupEditorDialog(Control parentControl) {
      super(parentControl, "仕入先", new SupplierGroupViewEditor());
    }
  }

}
