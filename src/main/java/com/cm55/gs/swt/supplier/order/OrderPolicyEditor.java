/*
 * Builds a dialog panel whose grid edits three per-goods order settings: order point, adequate
 * stock and order unit. Dialog.setInput passes goods ids to loadGoods, which builds an
 * OrderPolicyList from the session and sizes the grid to match. Every column and cell editor then
 * reads and writes the slot for its row through slots.getSlot(row). The three bulk buttons
 * overwrite one field in every slot. Dialog.getOutput calls validate, which saves through
 * slots.save, so nothing reaches storage until the dialog produces its output.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.ui.GridControl.CustomTextEditor;
import com.cm55.ui.GridControl.CellEditor;
import com.cm55.gs.biz.supplier.OrderPolicyList;
import com.cm55.gs.biz.supplier.OrderPolicyList.OrderPolicySlot;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.RightAligned;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class OrderPolicyEditor extends BasePanel {

  /**
   * The dialog takes an array of goods ids as input. Its output is validate's result: Boolean.TRUE
   * when the save succeeds, and null when slots.save reports an error.
   */
  public static class Dialog
    extends BasePanel.InputResultDialog<OrderPolicyEditor, Long[], Boolean> {

    public Dialog(Control parent) {
      super(parent, "発注ポリシー編集", new OrderPolicyEditor());
    }

    @Override
    protected void setInput(Long[] goodsIds) {
      panel.loadGoods(goodsIds);
    }

    @Override
    protected Boolean getOutput() {
      return panel.validate();
    }

  }

  private static final Log log = LogFactory.getLog(OrderPolicyEditor.class);

  public OrderPolicyEditor() {
    // The Bind name "grid" matches the grid field below. Each button's third argument matches the
    // name of one of the @MethodAnnotation handler methods further down.
    Item2 gridItem = new TextItem(null, "商品発注ポリシー",
        new VerticalAttachments(null,
            new Bind("grid", GridControl2.class),
            // 下方に右詰めでボタンがならぶ

            new RightAligned(new ItemGroup(new Item2[] {
                new UDButton(null, "全発注点設定", "allOrderPoint"),
                new UDButton(null, "全適正在庫設定", "allAdequateStock"),
                new UDButton(null, "全発注単位設定", "allOrderUnit"),
            }))
        ));

    // This panel is the controller for the item tree, which is what links the bound field and
    // named handlers back to this object.
    panelItem = new ControllerItem(this, gridItem);
  }

  @FieldMarker
  public GridControl2 grid;

  /**
   * This stays null until loadGoods runs, and every column callback indexes into it by grid row,
   * so rows must not be drawn before goods are loaded.
   */
  protected OrderPolicyList slots;

  @Override
  protected void setupColumns() {
    // The argument order here fixes the on-screen column order. The selection handler is
    // registered by its method name as a string, so renaming goodsSelection silently disconnects
    // it.
    grid.setColumns(columnCode, columnGoodsName, columnOrderPoint, columnAdequateStock, columnOrderUnit);
    grid.addNamedListener(GridSelectionEvent.class, this, "goodsSelection");
  }

  /**
   * 商品リストをロードする
   */
  public void loadGoods(Long[] goodsIds) {
    // Each call replaces the whole slot list, and the grid row count is reset to match it so that
    // each row maps to exactly one slot.
    slots = new OrderPolicyList(session, goodsIds);
    grid.setRowCount(slots.size());
  }

  /**
   * 選択された商品を表示する
   */
  @MethodAnnotation
  public void goodsSelection(GridSelectionEvent e) {
    // A negative row means the selection was cleared, so there is no slot to look up.
    if (e.row < 0) return;

    GoodsStore goodsStore = session.getStore(Goods.class);
    // The selected goods record is announced as changed on the Goods store with this panel as the
    // source, which lets other listeners show that goods.
    goodsStore.fireChangedRecord(this, slots.getSlot(e.row).getGoods());
  }

  @MethodAnnotation
  public void allOrderPoint(SelectionEvent e) {
    // This asks the grid to close any open cell editor before the bulk overwrite; the flag it
    // returns is not checked.
    grid.canCloseEditor();
    Integer q = new IntInputDialog(getShell(), "全発注点設定").open();
    // A null result means the input dialog was cancelled. A negative value is dropped without any
    // notice. Zero is accepted, and the columns display zero as a blank cell.
    if (q == null) return;
    if (q < 0) return;
    GsQuantity quantity = new GsQuantity(q);
    // The same GsQuantity instance is assigned to every slot. For example, entering 5 with three
    // goods loaded sets orderPoint to 5 in all three slots.
    for (int i = 0; i < slots.size(); i++) {
      slots.getSlot(i).orderPoint = quantity;
    }
    // The whole grid is repaired because every row has changed.
    grid.redraw();
  }

  @MethodAnnotation
  public void allAdequateStock(SelectionEvent e) {
    grid.canCloseEditor();
    Integer q = new IntInputDialog(getShell(), "全適正在庫設定").open();
    if (q == null) return;
    if (q < 0) return;
    GsQuantity quantity = new GsQuantity(q);
    for (int i = 0; i < slots.size(); i++) {
      slots.getSlot(i).adequateStock = quantity;
    }
    grid.redraw();
  }

  @MethodAnnotation
  public void allOrderUnit(SelectionEvent e) {
    grid.canCloseEditor();
    Integer q = new IntInputDialog(getShell(), "全発注単位設定").open();
    if (q == null) return;
    if (q < 0) return;
    GsQuantity quantity = new GsQuantity(q);
    for (int i = 0; i < slots.size(); i++) {
      slots.getSlot(i).orderUnit = quantity;
    }
    grid.redraw();

  }


  //////////////////////////////////////////////////////
  //
  // カラム
  //
  //////////////////////////////////////////////////////
  protected Column columnCode = new NumberColumn("コード", "コード*****") {
    @Override
    protected boolean isEditable() {
      return false;
    }

    @Override
    protected Number getNumber(int row) {
      // This column is read-only and shows the goods code as a number.
      return slots.getSlot(row).getGoods().gds_code;
    }
  };

  protected Column columnGoodsName = new Column("商品", null) {

    @Override
    protected boolean isEditable() {
      return false;
    }

    @Override
    protected String getCellText(int row) {
      return slots.getSlot(row).getGoods().getFullName();
    }

  };

  protected Column columnOrderPoint = new RightAlignedColumn("発注点", "123456789") {

    @Override
    protected String getCellText(int row) {
      GsQuantity quantity = slots.getSlot(row).orderPoint;
      // Zero is rendered as an empty string, so a zero quantity and an untouched one look the same
      // in the grid.
      if (quantity.isZero()) return "";
      return quantity.toString();
    }

    @Override
    public CellEditor createEditor(int row) {
      // This editor reads and writes orderPoint. Its setter always returns true, so an edit in
      // this column is never rejected at the slot level.
      return new QuantityCellEditor() {

        @Override
        public int getSlotQuantity(OrderPolicySlot slot) {
          return slot.orderPoint.intValue();
        }

        @Override
        public boolean setSlotQuantity(OrderPolicySlot slot, int q) {
          slot.orderPoint = new GsQuantity(q);
          return true;
        }

      };
    }

    @Override
    protected boolean isEditableCell(int row) {
      return true;
    }

  };

  protected Column columnAdequateStock = new RightAlignedColumn("適正在庫", "123456789") {

    @Override
    protected String getCellText(int row) {
      GsQuantity quantity = slots.getSlot(row).adequateStock;
      if (quantity.isZero()) return "";
      return quantity.toString();
    }

    @Override
    public CellEditor createEditor(int row) {
      // The same editor pattern is bound to the adequateStock field.
      return new QuantityCellEditor() {

        @Override
        public int getSlotQuantity(OrderPolicySlot slot) {
          return slot.adequateStock.intValue();
        }

        @Override
        public boolean setSlotQuantity(OrderPolicySlot slot, int q) {
          slot.adequateStock = new GsQuantity(q);
          return true;
        }

      };
    }

    @Override
    protected boolean isEditableCell(int row) {
      return true;
    }

  };

  protected Column columnOrderUnit = new RightAlignedColumn("発注単位", "123456789") {

    @Override
    protected String getCellText(int row) {
      GsQuantity quantity = slots.getSlot(row).orderUnit;
      if (quantity.isZero()) return "";
      return quantity.toString();
    }

    @Override
    public CellEditor createEditor(int row) {
      // The same editor pattern is bound to the orderUnit field.
      return new QuantityCellEditor() {

        @Override
        public int getSlotQuantity(OrderPolicySlot slot) {
          return slot.orderUnit.intValue();
        }

        @Override
        public boolean setSlotQuantity(OrderPolicySlot slot, int q) {
          slot.orderUnit = new GsQuantity(q);
          return true;
        }

      };
    }

    @Override
    protected boolean isEditableCell(int row) {
      return true;
    }

  };
  
  /**
   * This is an inner, non-static class because it needs the enclosing slots and grid. Subclasses
   * only supply how one quantity field of a slot is read and written.
   */
  public abstract class QuantityCellEditor extends CustomTextEditor {

    protected QuantityCellEditor() {
      super(EditBase.class, null);
    }

    @Override
    public void beginEdit(int row, int col) {
      // The current slot value is loaded into the text field before the base class begins editing,
      // so the editor opens showing the stored number.
      EditBase edit = (EditBase) customText;
      OrderPolicySlot slot = slots.getSlot(row);
      edit.setInt(getSlotQuantity(slot));
      super.beginEdit(row, col);
    }

    @Override
    public boolean validate() {
      // If the text was not changed, nothing is written, which leaves the slot's existing
      // GsQuantity object untouched.
      if (!isModified()) return true;
      EditBase edit = (EditBase) customText;
      OrderPolicySlot slot = slots.getSlot(editingRow);
      // When the setter returns false, validate returns false and the modified flag stays set. The
      // flag is cleared only after a successful write, so a second validate does not write the
      // value again.
      if (!setSlotQuantity(slot, edit.getInt())) return false;
      edit.clearModified();
      // Only the edited row is repainted, because only that row's slot changed.
      grid.redrawRow(editingRow);
      return true;
    }

    protected abstract int getSlotQuantity(OrderPolicySlot slot);

    protected abstract boolean setSlotQuantity(OrderPolicySlot slot, int value);

  }

  //////////////////////////////////////////////////////
  //
  // 入力
  //
  //////////////////////////////////////////////////////

  public Boolean validate() {

    // slots.save returns an error message or null. On an error the message is shown to the user
    // and null is returned, which becomes the dialog's output.
    String err = slots.save(this);
    if (err != null) {
      SwtUtils.showNotice(getShell(), err);
      return null;
    }
    return Boolean.TRUE;
  }

}
