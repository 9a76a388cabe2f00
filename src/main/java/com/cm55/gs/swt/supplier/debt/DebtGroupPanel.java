/*
 * Shows the debt model's buying groups in a grid, with sort radios above and print and slip-view
 * buttons below. Each row shows the delivery number, dates and slip total; RETURN slips are drawn
 * in the alert colour and their totals are negated. Two toggle columns for goods selection and
 * deduction application are editable only on slots the model has marked. Choosing a radio sets the
 * model's sort type, and the model's sort, goods and deduction events make the grid clear its
 * selection or redraw. Selecting a row fires its buying group through the session store and
 * enables the view button, while a buying-group selection from a sibling panel moves this grid to
 * the matching row. Print writes every slot to a report table, and view opens a read-only detail
 * dialog for the selected slip.
 */
package com.cm55.gs.swt.supplier.debt;

import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.gs.biz.supplier.BuyingGroupBase.PlainBuyingGroup;
import com.cm55.gs.biz.supplier.DebtModel;
import com.cm55.gs.biz.supplier.DebtModel.DeductionChangedEvent;
import com.cm55.gs.biz.supplier.DebtModel.GoodsChangedEvent;
import com.cm55.gs.biz.supplier.DebtModel.GroupSlot;
import com.cm55.gs.biz.supplier.DebtModel.SortChangedEvent;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.BuyingGroup.BuyingGroupDao;
import com.cm55.gs.db.supplier.BuyingGroup.BuyingType;
import com.cm55.gs.db.supplier.BuyingGroup.SortType;
import com.cm55.gs.db.supplier.CompletedType;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.RecordSelectionEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.supplier.buying.detail.BuyingDetailDialog;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;

/**
 * 納品リスト。
 *
*/
public class DebtGroupPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(DebtGroupPanel.class);

  /**
   * The names given to RadioItem, Bind and UDButton in the constructor match these field names,
   * and the methods below use the fields.
   */
  @FieldMarker public RowPanel sortRadios;
  @FieldMarker public GridControl2 groupGrid;
  @FieldMarker public Button viewButton;
  
  /**
   * Null until setModel runs; every column callback reads it.
   */
  private DebtModel debtModel;
  
  public DebtGroupPanel() {
    if (log.isTraceEnabled()) log.trace("DebtGroupPanel ");
    // The radios are built from SortType.descriptions, and both setModel and sortChanged treat a
    // radio index as a SortType ordinal, so the descriptions must stay in enum order.
    this.panelItem = new ControllerItem(this,
      new VerticalAttachments(
        new RadioItem("sortRadios", SortType.descriptions, "sortChanged"),
        new Bind("groupGrid", GridControl2.class),
        new AlignedItem.RightAligned(
          new ItemGroup(
            new UDButton(null, "印刷", "print"),
            new UDButton("viewButton", "伝票表示", "viewGroup")
          )
        )
      )
    );
  }
  
  
  @Override
  protected void initialize() {
    // Multi-select is on, but groupGridSelection and viewGroup each use only one row.
    this.groupGrid.setMultiSelect(true);
    this.groupGrid.setColumns(new Column[] {
      new RightAlignedColumn("納品No.", "123456789012") {
        @Override protected String getCellText(int row) {
          return debtModel.getGroupSlot(row).getBuyingGroup().sbp_delivery_number;
        }
        @Override protected Color getForeground(int row) {
          // Only RETURN slips get the alert colour; the goods panel, by contrast, negates values
          // for any type other than NORMAL.
          if (debtModel.getGroupSlot(row).getBuyingGroup().getBuyingType() == BuyingType.RETURN) {
            return ColorDefs.ALERT;
          }
          return null;
        }
      },
      new Column("納品日", "1111/11/11  ") {
        @Override protected String getCellText(int row) {
          return debtModel.getGroupSlot(row).getBuyingGroup().sbp_delivery_date.toString();
        }
        @Override protected Color getForeground(int row) {
          if (debtModel.getGroupSlot(row).getBuyingGroup().getBuyingType() == BuyingType.RETURN) {
            return ColorDefs.ALERT;
          }
          return null;
        }
      },
      new Column("計上日", "1111/11/11  ") {
        @Override protected String getCellText(int row) {
          return debtModel.getGroupSlot(row).getBuyingGroup().sbp_charged_date.toString();
        }
        @Override protected Color getForeground(int row) {
          if (debtModel.getGroupSlot(row).getBuyingGroup().getBuyingType() == BuyingType.RETURN) {
            return ColorDefs.ALERT;
          }
          return null;
        }
      },
      new RightAlignedColumn("伝票計", "12345678901234") {
        @Override protected String getCellText(int row) {
          GsMoney money = debtModel.getGroupSlot(row).getBuyingGroup().sbp_total_price;
          // A RETURN slip with sbp_total_price 3000 shows as -3000, in the alert colour.
          if (isReturned(row)) money = money.negate();
          return money.toString();
        }
        @Override protected Color getForeground(int row) {
          if (isReturned(row)) {
            return ColorDefs.ALERT; 
          }
          return null;
        }
        // Shared by the text and colour callbacks of this column so both use the same test.
        private boolean isReturned(int row) {
          if (debtModel.getGroupSlot(row).getBuyingGroup().getBuyingType() == BuyingType.RETURN) {
            return true;          
          }
          return false;
        }
      },
      new TextColumn("商品選択", "○○○○○　") {
        @Override protected String getCellText(int row) {
          return debtModel.getGroupSlot(row).getGoodsType().desc;
        }
        @Override protected boolean isEditableCell(int row) {
          // A row can be toggled only when its slot is goods-marked.
          return debtModel.getGroupSlot(row).isGoodsMarked();
        }
        @Override protected void onRowClicked(int row) {
          GroupSlot groupSlot = debtModel.getGroupSlot(row);
          // Passes true when the current type is NONE and false for any other type, so a click on
          // a slot that is not NONE deselects its goods.
          groupSlot.setGoodsSelected(groupSlot.getGoodsType() == CompletedType.NONE);
        }
      },
      new TextColumn("値引適用", "○○○○○　") {
        @Override protected String getCellText(int row) {
          return debtModel.getGroupSlot(row).getDeductionType().desc;
        }
        @Override protected boolean isEditableCell(int row) {
          return debtModel.getGroupSlot(row).isDeductionMarked();
        }
        @Override protected void onRowClicked(int row) {
          GroupSlot groupSlot = debtModel.getGroupSlot(row);
          // Same toggle rule as the goods column: NONE becomes applied, and any other type becomes
          // not applied.
          groupSlot.setDeductionApplied(groupSlot.getDeductionType() == CompletedType.NONE); 
        }
      },
      new Column("", null) {
        @Override protected String getCellText(int row) { return "";}
      }
        
    });
    this.groupGrid.addChildListener(GridSelectionEvent.class, this, "groupGridSelection");
    
    BuyingGroupDao groupStore = session.st(BuyingGroup.class);
    groupStore.addChildListener(RecordSelectionEvent.class, this, "buyingGroupSelection");
    
    // Stays disabled until a row is selected.
    this.viewButton.setEnabled(false);
  }

  @MethodAnnotation
  public void groupGridSelection(GridSelectionEvent event) {
    // Runs before the early return, so clearing the selection also disables the button.
    this.viewButton.setEnabled(event.row >= 0);
    if (event.row < 0) return;
    BuyingGroupDao groupStore = session.st(BuyingGroup.class);
    groupStore.fireChangedRecord(this, debtModel.getGroupSlot(event.row).getBuyingGroup());
  }
  
  
  @MethodAnnotation
  public void buyingGroupSelection(RecordSelectionEvent<BuyingGroup> event) {
    if (log.isTraceEnabled()) log.trace("processEvent " + event);
    // Checks the panel itself, where the other panels check their table or grid.
    if (isDisposed()) return;
    for (int row = 0; row < debtModel.getGroupCount(); row++) {
      // Reference comparison; the scan stops at the first matching row.
      if (debtModel.getGroupSlot(row).getBuyingGroup() == event.getRecord()) {
        // The echo of this grid's own fire reaches here; an already selected row is left alone.
        if (groupGrid.getSelectedRow() == row) return;
        groupGrid.setSelection(row, 0);
        return;
      }
    }
  }

  /**
   * 納品モデル設定
   * @param model
   */
  public void setModel(DebtModel model) {
    this.debtModel = model;
    // The radio index is the enum ordinal, which matches the order of SortType.descriptions.
    sortRadios.select(model.getSortType().ordinal());
    // The row count is set only here; the model events only redraw.
    groupGrid.setRowCount(model.getGroupCount());
    
    model.addChildListener(SortChangedEvent.class, this, "modelSortChanged");
    // Goods and deduction changes share one handler because both affect the two toggle columns.
    model.addChildListener(GoodsChangedEvent.class, this, "modelGoodsOrDeductionChanged");
    model.addChildListener(DeductionChangedEvent.class, this, "modelGoodsOrDeductionChanged");
  }
  
  @MethodAnnotation
  public void modelSortChanged() {
    // Row indices point to other slots after a re-sort, so the selection is cleared before
    // repainting.
    groupGrid.setSelection(-1, -1);
    groupGrid.redraw();
  }
  
  @MethodAnnotation
  public void modelGoodsOrDeductionChanged() {
    if (log.isTraceEnabled()) log.trace("modelGoodsOrDeductionChanged");
    groupGrid.redraw();
  }
  
  @MethodAnnotation 
  public void sortChanged(SelectionEvent event) {
    // Converts the selected radio index back to a SortType through values().
    debtModel.setSortType(SortType.values()[sortRadios.getSelectionIndex()]);
  }
  
  /**
   * 印刷する。
   */
  @MethodAnnotation 
  public void print(SelectionEvent event) {
    
    ExcelTable table = new ExcelTable();
    table.setTitle(debtModel.getSupplier().getName() + " 仕入伝票");
    // The header line combines the sort description, the last charged date and the payment due
    // date.
    table.addParagraph(debtModel.getSortType().desc+"順　　最終計上日："+debtModel.getLastChargedDate()+"　　支払予定日："+debtModel.getPaymentDueDate(), 3.0f, 2);
    table.setColumns(new ExcelColumn[] {
      new ExcelColumn("納品No.", 7, 2),
      new ExcelColumn("納品日", 7, 2),
      new ExcelColumn("計上日", 7, 2),
      new ExcelColumn("伝票計", 8, 2),
      new ExcelColumn("メモ", -100, 0)
    });
    
    // Writes every slot in the model's current sort order, whatever is selected in the grid.
    for (int row = 0; row < debtModel.getGroupCount(); row++) {
      ExcelRow erow = table.addRow();
      BuyingGroup buyingGroup = debtModel.getGroupSlot(row).getBuyingGroup();
      erow.getCells().write(buyingGroup.sbp_delivery_number);
      erow.getCells().write(buyingGroup.sbp_delivery_date);
      erow.getCells().write(buyingGroup.sbp_charged_date);
      GsMoney totalPrice = buyingGroup.sbp_total_price;
      // Negates RETURN totals exactly as the grid column does, so the printout and the screen
      // agree.
      if (buyingGroup.getBuyingType() == BuyingType.RETURN) {
        totalPrice = totalPrice.negate();
      }
      erow.getCells().write(totalPrice);
      // The memo cell is written empty for each row.
      erow.getCells().write("");
    }
    ReportDialog.open(getShell(), "仕入伝票リスト", new ExcelTable[] {table});
  }
  
  
  @MethodAnnotation
  public void viewGroup(SelectionEvent event) {
    // Returns early when no row is selected, although the button is normally disabled then.
    int row = groupGrid.getSelectedRow();
    if (row < 0) return;
    BuyingGroup buyingGroup = debtModel.getGroupSlot(row).getBuyingGroup();
    // The dialog opens read-only on the slip, wrapped as a PlainBuyingGroup.
    new BuyingDetailDialog(getShell()).setReadOnly(true).
      open(session, new PlainBuyingGroup(buyingGroup));
  }

}
