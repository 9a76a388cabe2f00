/*
 * Edits the deduction amount of a buying and the list of price-difference records it covers,
 * working on a BuyingModel. The constructor lays out controls whose names match the marked fields.
 * initialize hooks up text and grid-selection listeners, setModel loads the model's values, and
 * refreshState recomputes enablement and the status text after each change. Adding or removing a
 * record resets the deduction to the records' total. Editing is blocked when the panel is
 * read-only, has no model, or the model is fully completed.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.gs.biz.supplier.BuyingModel;
import com.cm55.gs.db.supplier.CompletedType;
import com.cm55.gs.db.supplier.SupplierPriceDiff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.menu.ContextMenu;
import com.cm55.gs.swt.menu.Menus;
import com.cm55.ui.Item2;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextInput;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class BuyingDiffPanel extends BasePanel {
  private static final Logger log = LogFactory2.getLogger(BuyingDiffPanel.class);

  // ////////////////////////////////////////////////////
  // UI

  @FieldMarker
  public Label2 valueLabel;
  @FieldMarker
  public EditBase deductionEdit;
  @FieldMarker
  public GridControl2 diffGrid;
  @FieldMarker
  public Label2 statusLabel;
  @FieldMarker
  public Button addDiffButton;
  @FieldMarker
  public Button removeDiffButton;

  // ////////////////////////////////////////////////////
  // モデル
  private BuyingModel model;

  /**
   * Set by setReadOnly and combined with the model state in refreshState.
   */
  private boolean editable = true;

  public BuyingDiffPanel() {
    // The names given to Bind, NamedLabel and UDButton match the marked fields, and each button's
    // third string matches its handler method's name.
    panelItem = new ControllerItem(this, //
    new BorderAttachments.Vertical( //
        new BorderAttachments.Horizontal(new NamedLabel("valueLabel", "値引額："), 
          new Bind("deductionEdit", EditBase.class), 
          null), 
        new BorderAttachments.Horizontal(new TextItem(null, "異常値", new ItemList(new Item2[] { new UDButton("addDiffButton", "追加", "addDiff"), new UDButton("removeDiffButton", "除去", "removeDiff") })),
            new Bind("diffGrid", GridControl2.class), null), 
        new NamedLabel("statusLabel", "")));
  }

  @Override
  protected void initialize() {
    // The handler is named by string, so renaming editModified means changing this argument too.
    deductionEdit.addListener(TextInput.TextChangedEvent.class, this, "editModified");
    diffGrid.setHeaderVisible(true);
    diffGrid.setColumns(new Column[] { //
        new Column("作成日時", "1111:11:11 11/11/11 ") {
          @Override
          protected String getCellText(int row) {
            // Cells are read from the model on demand by row index, so the grid row count must
            // track model.getDiffCount().
            return model.getPriceDiff(row).getTrace().getDateTimeString();
          }
        }, //
        new RightAlignedColumn("金額", null) {
          @Override
          protected String getCellText(int row) {
            return model.getPriceDiff(row).spd_difference.toString();
          }
        }});
    diffGrid.addListener(GridEvents.GridSelectionEvent.class, this, "diffSelection");
    // Remove stays disabled until a grid row is selected.
    removeDiffButton.setEnabled(false);
  }

  private final void noop() {
  }

  public void setModel(BuyingModel model) {
    this.model = model;
    // With no model, the three inputs are disabled and the method returns before anything is read
    // from the model.
    if (model == null) {
      deductionEdit.setEnabled(false);
      addDiffButton.setEnabled(false);
      removeDiffButton.setEnabled(false);
      return;
    }
    if (log.isTraceEnabled())        log.trace("setModel " + model);
    // A fully completed model gets a different label, and refreshState then locks editing.
    if (model.getCompletedType() ==  CompletedType.FULL) {
      valueLabel.setText("値引額(被請求済)：");
    } else {
      valueLabel.setText("値引額：");
    }
    deductionEdit.setInt(model.getDeductionValue().intValue());
    diffGrid.setRowCount(model.getDiffCount());
    refreshState();
  }

  // //////////////////////////////////////////////////////////////////////////////////
  //
  // 状態更新などの実際の動作
  //
  // //////////////////////////////////////////////////////////////////////////////////

  public void setReadOnly(boolean readOnly) {
    editable = !readOnly;
    refreshState();
  }

  /** 値引き額が編集された場合 */
  @MethodAnnotation
  public void editModified(TextInput.TextChangedEvent e) {
    // Each text change writes the typed amount straight into the model; the edit is disabled when
    // there is no model.
    GsMoney deductionValue = new GsMoney(deductionEdit.getInt());
    model.setDeductionValue(deductionValue);
    refreshState();
  }

  // ///////////////////////////////////////////////////////////////////////////
  //
  // 値引き対象異常値
  //
  // ///////////////////////////////////////////////////////////////////////////

  @MethodAnnotation
  public void diffSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means nothing is selected.
    removeDiffButton.setEnabled(e.row >= 0);
  }

  @MethodAnnotation
  public void addDiff(SelectionEvent e) {
    if (model.getAvailableDiffCount() == 0) {
      SwtUtils.showNotice(getShell(), "申請・了承済みの仕入異常データがありません");
      return;
    }
    // The chosen menu index is the same index passed to getAvailableDiff and model.addDiff.
    ContextMenu menu = new ContextMenu(getShell(), model.getAvailableDiffLabels());
    menu.show(addDiffButton, SWT.DOWN,
        new Menus.IndexCallback() {
          public void onSelect(Integer index) {
            SupplierPriceDiff rec = model.getAvailableDiff(index);
            
            // 他端末でロックされていないか確認
            Object lock = rec.tryLock(null);
            // A non-null result names whatever holds the lock, and that is shown to the user.
            if (lock != null) {
              SwtUtils.showNotice(getShell(), "他端末でロックされています\n"+lock);
              return;
            }
            
            assert rec.getProcType() == SupplierPriceDiff.ProcStatus.NOTIFIED || rec.getProcType() == SupplierPriceDiff.ProcStatus.CONFIRMED || rec.getProcType() == SupplierPriceDiff.ProcStatus.COMPLETED;
            // 未了承の場合、警告する
            if (rec.getProcType() == SupplierPriceDiff.ProcStatus.NOTIFIED) {
              boolean yes = SwtUtils.askRetry(getShell(), "この異常値は「" + SupplierPriceDiff.ProcStatus.NOTIFIED.desc + "」のままで、" + 
                  "「" + SupplierPriceDiff.ProcStatus.CONFIRMED.desc + "」になっていません。\nこの処理により、強制的に「" + SupplierPriceDiff.ProcStatus.COMPLETED.desc + "」になり、" +
                  "了承金額として申請金額（" + rec.spd_difference + "）が適用されます。");
              if (!yes) return;
            }
            model.addDiff(index);
            diffGrid.setRowCount(model.getDiffCount());
            // Selects the new record, which is appended as the last row.
            diffGrid.setSelection(model.getDiffCount() - 1, 0);
            // Overwrites any hand-typed deduction with the sum of the records.
            updateTotal();
            refreshState();
          }
        });
  }

  @MethodAnnotation
  public void removeDiff(SelectionEvent e) {
    int row = diffGrid.getSelectedRow();
    if (row < 0) return;
    boolean yes = SwtUtils.askRetry(getShell(), "この仕入異常値を除去しますか？\n※削除はされません");
    if (!yes) return;
    model.removeDiff(row);
    diffGrid.setRowCount(model.getDiffCount());
    // Removing the last row moves the selection up: with 3 rows, removing row 2 leaves 2 rows and
    // selects row 1.
    if (row >= model.getDiffCount()) row--;
    diffGrid.setSelection(row, 0);
    updateTotal();
    refreshState();
  }

  private void updateTotal() {
    GsMoney total = model.getDiffTotal();
    model.setDeductionValue(total);
    deductionEdit.setInt(total.intValue());
  }

  private void refreshState() {
    // Applies both with and without a model; with no model the status is cleared and the method
    // returns early.
    boolean canModify = editable && model != null && model.getCompletedType() != CompletedType.FULL;

    addDiffButton.setEnabled(canModify && model.getAvailableDiffCount() > 0);
    removeDiffButton.setEnabled(canModify && diffGrid.getSelectedRow() >= 0);
    deductionEdit.setEnabled(canModify);

    if (model == null) {
      statusLabel.setText("");
      return;
    }
    
    StringBuilder s1= new StringBuilder();
    GsMoney diffTotal = model.getDiffTotal();
    // Warns when the deduction is below the records' total, e.g. 500 against 800.
    if (model.getDeductionValue().compareTo(diffTotal) < 0) {
      s1.append("※値引額過少　");
    }
    // The records' total is shown only when it is non-zero.
    if (diffTotal.isNonZero()) {
      s1.append("異常値合計：" + diffTotal.toString() + "　");
    }

    statusLabel.setText(s1.toString());
  }
}
