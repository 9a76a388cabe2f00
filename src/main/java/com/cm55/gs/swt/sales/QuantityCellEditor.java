/*
 * Edits a grid cell's quantity in a QuantityField; subclasses supply each row's value and check
 * new input. beginEdit fills the field before the base editor starts. validate checks input only
 * when it was changed.
 */
package com.cm55.gs.swt.sales;

import com.cm55.ui.GridControl.CustomTextEditor;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.swt.input.QuantityField;

public abstract class QuantityCellEditor extends CustomTextEditor {

  protected boolean editable;

  protected QuantityCellEditor() {
    super(QuantityField.class, null);
  }

  /**
   * Returns this for chaining; the flag is applied to the field at the next beginEdit.
   */
  public QuantityCellEditor setEditable(boolean value) {
    this.editable = value;
    return this;
  }

  @Override
  public void beginEdit(int row, int col) {

    QuantityField textEdit = (QuantityField)customText;

    // テキストをセットする（初期テキスト位置は常に左）
    textEdit.setEditable(editable);
    textEdit.setSelection(0);
    textEdit.setQuantity(quantityAt(row));

    super.beginEdit(row, col);
  }

  @Override
  public boolean validate() {

    // Unchanged input passes without calling validateQuantity.
    if (!isModified()) return true;
    QuantityField textEdit = (QuantityField)customText;
    GsQuantity qt = textEdit.getQuantity();
    // Quantity形式が不正の場合
    if (!validateQuantity(editingRow, qt)) return false;

    // After a pass, the modified flag is cleared and the row repainted. On failure both are left
    // alone, so the edit stays pending.
    textEdit.clearModified();
    grid.redrawRow(editingRow);

    return true;
  }

  public void setCustomEnabled(boolean value) {
    ((QuantityField)customText).setEnabled(value);
  }

  /**
   * 指定行の数量を得る。
   */
  protected abstract GsQuantity quantityAt(int row);

  /**
   * 指定行の数量を検証する。
   */
  protected abstract boolean validateQuantity(int row, GsQuantity quantity);
}
