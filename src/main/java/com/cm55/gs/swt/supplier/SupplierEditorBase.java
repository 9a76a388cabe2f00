/*
 * Provides supplier panels for viewing or editing a Supplier record in place. The abstract base
 * keeps the maker-list subpanel in idField and reloads it by the record's f_id on each
 * refreshView; each subclass must assign idField in its constructor. The view variant shows the
 * order-sheet line count as text, and the input variant shows it in a spinner. Both put the
 * attributes next to the maker list with column weights 80 and 20. The input variant's buildResult
 * gathers the subpanels' results, stores the record and reports it as an existing record.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.ui.Item2;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MethodItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * 仕入先のインライン編集を行うパネル。
 * <p>
 * 仕入先編集/表示など、個別にインライン編集を行う際に使用される。
 * 
 */

public abstract class SupplierEditorBase extends RecordPanel<Supplier> {

  protected SupplierMakerListBase idField;
  
  protected SupplierEditorBase(boolean editorMode) {
    super(Supplier.class, editorMode);
  }
      
  @Override
  protected void initPanel() {}
  
  /** {@inheritDoc} */
  @Override
  protected void refreshView() {
    if (record == null) {
      // A null record clears the maker list instead of leaving the previous supplier's makers
      // shown.
      idField.setRecordById(null);
    } else {
      idField.setRecordById(record.f_id);
    }
  }
  
  /**
   * 仕入先表示パネル
   *
   */
  public static class SupplierViewEditor extends SupplierEditorBase {

    /** 発注伝票行数 */
    @FieldMarker public Label orderSheetLinesLabel;

    /** 計上締日と支払日 */
    private ClosePayDatePanel groupPart;

    /** 連絡先 */
    private NotifyMailPanel contactPart;
    public SupplierViewEditor() {
      super(false);
      
      addSubPanel(groupPart = new ClosePayDatePanel.ClosePayDateViewer());
      
      addSubPanel(idField = new SupplierMakerListBase.SupplierMakerListView());
      
      addSubPanel(contactPart = new NotifyMailPanel.NotifyMailViewer());

      // The name "orderSheetLinesLabel" matches the @FieldMarker field above, which this class
      // never assigns itself but which refreshView uses.
      Item2 attrItem = new ItemList(
          new LabelItem("orderSheetLinesLabel", ""),
          groupPart.getPanelItem(),
          contactPart.getPanelItem()
      );
      
      panelItem = new ControllerItem(this,
        new WeightedColumnGroup(
          new Item2[] {
          attrItem,
          new TextItem("取引メーカー", idField.getPanelItem())
          },
        new int[] {
          80, 20  
        }
        )
      );
    }

    @Override
    protected void refreshView() {
      super.refreshView();
      // A null record blanks the label; otherwise it shows the line count. The two subpanels
      // receive the record, null or not.
      if (record == null) {
        orderSheetLinesLabel.setText("");
      } else {
        orderSheetLinesLabel.setText("発注伝票行数：" + record.sup_order_sheet_lines + "");
      }
      groupPart.setRecord(record);
      contactPart.setRecord(record);
    }
  }

  /**
   * 仕入先表示ダイアログ
   *
   */
  public static class SupplierEditorDialog extends RecordViewDialog<Supplier> {
    public SupplierEditorDialog(Control parentControl) {
      super(parentControl, "仕入先", new SupplierViewEditor());
    }
  }
  
  public static class SupplierInputEditor extends SupplierEditorBase {
    @FieldMarker public Spinner orderSheetLinesSpinner;
    private ClosePayDatePanel groupPart;
    private NotifyMailPanel contactPart;

    public SupplierInputEditor() {
      super(true);
      addSubPanel(idField = new SupplierMakerListBase.SupplierMakerListEditor());
      
      // The close/pay-date and contact editors are created with event suppression switched on
      // before they are added as subpanels.
      addSubPanel(groupPart = (ClosePayDatePanel) new ClosePayDatePanel.ClosePayDateEditor().setSuppressEvents(true));
      
      addSubPanel(contactPart = (NotifyMailPanel) new NotifyMailPanel.NotifyMailEditor().setSuppressEvents(true));

      // The spinner name in the MethodItem matches the orderSheetLinesSpinner field, which
      // refreshView and buildResult read without this class assigning it.
      Item2 attrItem = new ItemList(
        new HorizontalAttachments(
          new LabelItem(null, "発注伝票行数："),
          new MethodItem("orderSheetLinesSpinner", null), null
        ),
        groupPart.getPanelItem(),
        contactPart.getPanelItem()
      );
      
      panelItem = new ControllerItem(this,
        new WeightedColumnGroup(
          new Item2[] {
          attrItem,
          new TextItem("取引メーカー", idField.getPanelItem())
          },
        new int[] {
          80, 20  
        }
        )
      );
    }
    
    @Override
    protected void refreshView() {
      super.refreshView();
      // Unlike the view variant, this reads record.sup_order_sheet_lines with no null branch, so
      // it expects a loaded record.
      orderSheetLinesSpinner.setSelection(record.sup_order_sheet_lines);
      groupPart.setRecord(record);
      contactPart.setRecord(record);
    }
    
    /** {@inheritDoc} */
    @Override public RecordResult buildResult() {
      // The two subpanels build their results and the spinner value is copied before
      // record.write(this) stores the record. The result then reports the same f_id as an existing
      // record.
      groupPart.buildResult();
      contactPart.buildResult();
      record.sup_order_sheet_lines = orderSheetLinesSpinner.getSelection();
      record.write(this);
      return new ExistingRecordResult(record.f_id);
    }

    
    
  }
}
