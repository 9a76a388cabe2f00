/*
 * Shows a deduction's amount, a one-column grid of its price differences, and the sum of those
 * differences. setDeduction writes to the widgets, so it needs initContents to have run first. The
 * grid column reads the differences field row by row whenever it redraws.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.gs.db.supplier.Deduction;
import com.cm55.gs.db.supplier.SupplierPriceDiff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Label;

/**
 * 値引差異パネル
 */
public class DeductionDiffPanel extends BasePanel {

  static private final Logger log = LogFactory2.getLogger(DeductionDiffPanel.class);

  @FieldMarker
  public Label deductionLabel;
  
  @FieldMarker
  public GridControl2 diffGrid;
  
  @FieldMarker
  public Label diffTotalLabel;

  protected Deduction deduction;
  /**
   * Replaced only when a non-null deduction is set. For a null deduction the row count is 0, so
   * the grid does not read this array.
   */
  protected SupplierPriceDiff[] differences;
  
  public DeductionDiffPanel() {
    panelItem = new ControllerItem(this, new VerticalAttachments(
      new LabelItem("deductionLabel", ""),
      new Bind("diffGrid", GridControl2.class),
      new LabelItem("diffTotalLabel","")
    ));
  }
  @Override
  protected void initContents() {
    diffGrid.setHeaderVisible(true);
    // Each cell shows the difference amount at that row as text.
    diffGrid.setColumns(new Column[] {
      new RightAlignedColumn("金額", "01234567890") {
        @Override protected String getCellText(int row) {
          return differences[row].spd_difference.toString();
        }
      }
    });
  }
  private final void emptyHook() {}
  
  
  /**
   * The total label is cleared first, so it stays empty both for a null deduction and for one with
   * no differences. The sum starts from GsMoney.ZERO. For example, differences of 100 and -30 give
   * a total of 70.
   */
  public void setDeduction(Deduction target) {
    this.deduction = target;
    diffTotalLabel.setText("");
    if (target == null) {
      deductionLabel.setText("値引きなし");
      diffGrid.setRowCount(0);
    } else {
      this.deductionLabel.setText("値引額：" + target.sdd_deduction.toString());
      this.differences = target.getSpdDeductions();
      // The row count is set after the array is replaced, so the grid reads the new differences.
      diffGrid.setRowCount(differences.length);
      if (differences.length > 0) {
        GsMoney total = GsMoney.ZERO;
        for (SupplierPriceDiff diff: differences)
          total = total.add(diff.spd_difference.toMoney());
        diffTotalLabel.setText("仕入異常値合計：" + total.toString());
      }
    }
  }
}
