/*
 * Shows the debt model's deduction slots in a grid, one row per slot. Each row can be switched
 * between applied and not applied, two buttons set every row at once, and a right-aligned label
 * shows the deduction total. The constructor lays out the grid, buttons and label. initialize
 * defines the columns and subscribes to grid selection and to buying-group selection on the
 * session's BuyingGroup store. setModel supplies the model that every column reads and subscribes
 * to its total, sort and deduction events. Selecting a row fires that row's buying group through
 * the store, and a buying-group selection made elsewhere moves this grid to the matching row, so
 * the panel follows its sibling panels.
 */
package com.cm55.gs.swt.supplier.debt;

import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.gs.biz.supplier.DebtModel;
import com.cm55.gs.biz.supplier.DebtModel.DeductionChangedEvent;
import com.cm55.gs.biz.supplier.DebtModel.DeductionSlot;
import com.cm55.gs.biz.supplier.DebtModel.SortChangedEvent;
import com.cm55.gs.biz.supplier.DebtModel.TotalChangedEvent;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.BuyingGroup.BuyingGroupDao;
import com.cm55.gs.orm.RecordSelectionEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;

public class DebtDeductionPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(DebtDeductionPanel.class);

  /**
   * Null until setModel runs; every column callback and button handler dereferences it, so
   * setModel has to come before the grid draws rows or a button is pressed.
   */
  private DebtModel debtModel;

  /**
   * The names passed to Bind and NamedLabel in the constructor are the same as these two field
   * names, and initialize uses both fields, so a rename must change both places.
   */
  @FieldMarker public GridControl2 deductionGrid;
  @FieldMarker public Label2 deductionTotalLabel;
  
  public DebtDeductionPanel() {
    // The last UDButton argument is the handler name as a string, so renaming markAllDeductions or
    // unmarkAllDeductions also needs these strings changed.
    this.panelItem =new ControllerItem(this,
      new VerticalAttachments(null,
        new Bind("deductionGrid", GridControl2.class),
        new HorizontalAttachments(
          new ItemGroup(
            new UDButton(null, "全適用", "markAllDeductions"),
            new UDButton(null, "全非適用", "unmarkAllDeductions")
          ),
          new NamedLabel("deductionTotalLabel", ""),
          null
        )
      )
    );
  }


  
  
  @Override
  protected void initialize() {
    this.deductionGrid.setMultiSelect(true);
    this.deductionGrid.setColumns(new Column[] {
      new RightAlignedColumn("納品No.", "12345678") {
        @Override protected String getCellText(int row) {
          return debtModel.getDeductionSlot(row).getBuyingGroup().sbp_delivery_number;
        }
      },
      new Column("納品日", "1111/11/11  ") {
        @Override protected String getCellText(int row) {
          return debtModel.getDeductionSlot(row).getBuyingGroup().sbp_delivery_date.toString();
        }
      },
      new Column("計上日", "1111/11/11  ") {
        @Override protected String getCellText(int row) {
          return debtModel.getDeductionSlot(row).getBuyingGroup().sbp_charged_date.toString();
        }
      },
      new RightAlignedColumn("金額", "123456789012") {
        @Override protected String getCellText(int row) {
          // Shows the stored deduction with its sign flipped, so an sdd_deduction of -500 appears
          // as 500.
          return debtModel.getDeductionSlot(row).deduction.sdd_deduction.negate().format();
        }
      },
      new TextColumn("適用", "適用適用") {
        @Override protected String getCellText(int row) {
          if (debtModel.getDeductionSlot(row).isDeducted()) return "○"; 
          return "";
        }
        @Override protected boolean isEditableCell(int row) {
          return true;
        }
        // Clicking the cell flips the slot's flag, repaints just that row and refreshes the total
        // label directly, without waiting for a model event.
        @Override protected void onRowClicked(int row) {
          DeductionSlot slot = debtModel.getDeductionSlot(row);
          slot.setDeducted(!slot.isDeducted());
          redrawRow(row);
          showTotal();
        }
      },
      new Column("", null) {
        @Override protected String getCellText(int row) { return "";}
      }
        
    });
    // The handler is named by string and must stay public with a matching signature.
    this.deductionGrid.addChildListener(GridSelectionEvent.class, this, "deductionGridSelection");
    
    this.deductionTotalLabel.setAlignment(SWT.RIGHT);
    BuyingGroupDao groupStore = session.st(BuyingGroup.class);
    groupStore.addChildListener(RecordSelectionEvent.class, this, "buyingGroupSelection");
  }

  @MethodAnnotation
  public void deductionGridSelection(GridSelectionEvent event) {
    // A negative row means nothing is selected, so no record is fired.
    if (event.row < 0) return;
    BuyingGroupDao groupStore = session.st(BuyingGroup.class);
    // Passes this panel as the sender. The store then calls buyingGroupSelection on this panel as
    // well.
    groupStore.fireChangedRecord(this, debtModel.getDeductionSlot(event.row).getBuyingGroup());
  }
  
  
  @MethodAnnotation
  public void buyingGroupSelection(RecordSelectionEvent<BuyingGroup> event) {
    if (log.isTraceEnabled()) log.trace("buyingGroupSelection");
    if (deductionGrid.isDisposed()) return;
    for (int row = 0; row < debtModel.getDeductionCount(); row++) {
      // Compares by reference, so only the very BuyingGroup object held by the slot matches, not
      // an equal copy.
      if (debtModel.getDeductionSlot(row).getBuyingGroup() == event.getRecord()) {
        // A selection made in this grid comes back here through the store; when the row is already
        // selected the method returns without touching the grid.
        if (deductionGrid.getSelectedRow() == row) return;
        deductionGrid.setSelection(row, 0);
        return;
      }
    }
    // No slot holds the selected group, so the grid selection is cleared with -1, -1.
    deductionGrid.setSelection(-1, -1);
  }
  
  private final void doNothing() {}

  /**
   * 納品モデル設定
   * @param model
   */
  public void setModel(DebtModel model) {
    this.debtModel = model;
    // The row count is set only here; the sort and deduction handlers redraw without changing it.
    deductionGrid.setRowCount(model.getDeductionCount());
    model.addChildListener(TotalChangedEvent.class, this, "modelTotalChanged");
    model.addChildListener(SortChangedEvent.class, this, "modelSortChanged");
    model.addChildListener(DeductionChangedEvent.class, this, "modelDeductionChanged");
  }
  
  @MethodAnnotation
  public void modelTotalChanged() {
    showTotal();
  }
  
  @MethodAnnotation
  public void modelSortChanged() {
    deductionGrid.redraw();
  }
  
  @MethodAnnotation
  public void modelDeductionChanged() {
    deductionGrid.redraw();
  }
  
  @MethodAnnotation
  public void markAllDeductions(SelectionEvent event) {
    // The null first argument is passed through as is; true marks every deduction. The redraw and
    // the label refresh follow directly.
    debtModel.setAllDeductions(null, true);
    deductionGrid.redraw();
    showTotal();
  }

  @MethodAnnotation 
  public void unmarkAllDeductions(SelectionEvent event) {
    debtModel.setAllDeductions(null, false);
    deductionGrid.redraw();
    showTotal();
  }
  
  private void showTotal() {
    deductionTotalLabel.setText("値引分合計："+debtModel.getDeductionTotal().toString());
  }
  
}
