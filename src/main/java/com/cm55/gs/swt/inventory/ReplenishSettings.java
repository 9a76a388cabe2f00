/*
 * Edits the display and replenishment settings of selected goods at one depot, in a grid backed by
 * a SlotModel. The dialog first calls setInput with the depot and goods ids; that builds the model
 * and sizes the grid, and the model must exist before any cell is drawn. A single cell is changed
 * either by a click toggle (display) or through IntCellEditor, which loads the slot's value when
 * editing begins and writes it back on validate. Each bulk button closes any open editor, applies
 * one value to all slots through the model and redraws. Saving validates the model, shows any
 * error and returns null, and otherwise writes the model and returns true.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl.CellEditor;
import com.cm55.ui.GridControl.CustomTextEditor;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.gs.bl.stock.SlotModel;
import com.cm55.gs.bl.stock.SlotModel.Slot;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * 補充点・補充数量設定
 */
public class ReplenishSettings extends BasePanel {

  /**
   * Feeds the dialog's input to setInput and takes its result from save, so null means the
   * settings failed validation and were not written.
   */
  public static class ReplenishSettingsDialog extends BasePanel.InputResultDialog<ReplenishSettings, ReplenishInput, Boolean> {

    public ReplenishSettingsDialog(Control parentControl) {
      super(parentControl, "補充点・補充数量設定", new ReplenishSettings());
    }

    @Override
    protected void setInput(ReplenishInput in) {
      panel.setInput(in);
    }

    @Override
    protected Boolean getOutput() {
      return panel.save();
    }

  }

  private static final Log log = LogFactory.getLog(ReplenishSettings.class);

  protected SlotModel rowModel;

  @FieldMarker
  public Group group;

  @FieldMarker
  public GridControl2 grid;

  public ReplenishSettings() {
    // The button strings name the handler methods below, such as "allDisplay" and "allFillQty",
    // and "group" and "grid" name the public fields; renaming either side must keep them matched.
    Item2 gridItem = new TextItem("group", "補充点・適正展示数設定", new VerticalAttachments(null, new Bind("grid", GridControl2.class),
        new RightAligned(new ItemGroup(new Item2[] {new TextItem(null, "全展示・非展示", new ItemGroup(new Item2[] {new UDButton(null, "全展示", "allDisplay"), new UDButton(null, "全非展示", "allNoDisplay")})),
            new TextItem(null, "全適正展示数", new ItemGroup(new Item2[] {new UDButton(null, "全適正展示数", "allShowQty"), new UDButton(null, "適正在庫数取得", "getAdequateStock")})),
            new TextItem(null, "全補充点・補充数量", new ItemGroup(new Item2[] {new UDButton(null, "全補充点", "allMinQty"), new UDButton(null, "全補充点率", "allMinQtyRate"), new UDButton(null, "全補充数量", "allFillQty")}))}))));
    panelItem = new ControllerItem(this, gridItem);
  }

  @Override
  protected void setupControls() {

    // The code, name, adequate stock, order point and order unit columns are read-only. Display
    // toggles on click, and the show quantity, replenish point and fill quantity columns edit
    // integers through IntCellEditor.
    grid.setColumns(new GridControl.Column[] {
        new GridControl.NumberColumn("ｺｰﾄﾞ", "1234567890") {
          @Override
          protected Number getNumber(int row) {
            return rowModel.getSlot(row).getGoods().gds_code;
          }
          @Override protected boolean isEditable() {return false;}
        },
        new GridControl.Column("商品", null) {
          @Override protected String getCellText(int row) {
            return rowModel.getSlot(row).getGoods().getFullName();
          }
          @Override protected boolean isEditable() {return false;}
        },
        new GridControl.RightAlignedColumn("適正在庫数", "123456789012") {
          @Override protected String getCellText(int row) {
            return rowModel.getSlot(row).getAdequateStock().format();
          }
          @Override protected boolean isEditable() {return false;}
        },
        new GridControl.RightAlignedColumn("発注点", "123456789") {
          @Override protected String getCellText(int row) {
            return rowModel.getSlot(row).getOrderPoint().format();
          }
          @Override protected boolean isEditable() {return false;}
        },

        new GridControl.RightAlignedColumn("発注単位", "123456789") {
          @Override protected String getCellText(int row) {
            return rowModel.getSlot(row).getOrderUnit().format();
          }
          @Override protected boolean isEditable() {return false;}
        },

        new GridControl.TextColumn("展示", "展示する") {
          @Override protected String getCellText(int row) {
            if (rowModel.getSlot(row).display) return "する"; else return "";
          }
          @Override protected void onRowClicked(int row) {
            Slot slot = rowModel.getSlot(row);
            // Each click flips the flag, and only that row is redrawn.
            slot.display = !slot.display;
            grid.redrawRow(row);
          }
          @Override protected boolean isEditableCell(int row) {
            return true;
          }
        },
        new GridControl.RightAlignedColumn("適正展示数", "123456789012") {
          @Override protected String getCellText(int row) {
            return rowModel.getSlot(row).showQty.format();
          }
          @Override public CellEditor createEditor(int row) {
            return new IntCellEditor() {
              @Override public int getValue(Slot slot) {
                return slot.showQty.intValue();
              }
              // Any integer is accepted because true is always returned; negative values are not
              // filtered here, unlike in the bulk buttons.
              @Override public boolean setValue(Slot slot, int value) {
                slot.showQty = new GsQuantity(value);
                return true;
              }
            };
          }
        },
        new GridControl.RightAlignedColumn("補充点", "123456789") {
          @Override protected String getCellText(int row) {
            return rowModel.getSlot(row).minQty.format();
          }
          @Override public CellEditor createEditor(int row) {
            return new IntCellEditor() {
              @Override public int getValue(Slot slot) {
                return slot.minQty.intValue();
              }
              @Override public boolean setValue(Slot slot, int value) {
                slot.minQty = new GsQuantity(value);
                return true;
              }
            };
          }
          @Override protected boolean isEditableCell(int row) {
            return true;
          }
        },
        new GridControl.RightAlignedColumn("補充数量", "123456789") {
          @Override protected String getCellText(int row) {
            return rowModel.getSlot(row).getOrderQty().format();
          }
          // Fill quantity goes through getOrderQty and setStock instead of a field,
          // unlike the other two editable columns.
          @Override public CellEditor createEditor(int row) {
            return new IntCellEditor() {
              @Override public int getValue(Slot slot) {
                return slot.getOrderQty().intValue();
              }
              @Override public boolean setValue(Slot slot, int value) {
                slot.setStock(new GsQuantity(value));
                return true;
              }
            };
          }
          @Override protected boolean isEditableCell(int row) {
            return true;
          }
        }
    });
  }

  /** 入力値 */
  public static class ReplenishInput {

    public final Depot depot;
    /**
     * Ids of the goods whose slots are loaded for the depot.
     */
    public final Long[] goodsIds;

    public ReplenishInput(Depot depot, Long[]goodsIds) {
      this.depot = depot;
      this.goodsIds = goodsIds;
    }

    @Override
    public String toString() {
      return "Input depot:"+depot+", goodsIds:"+goodsIds;
    }
  }

  public void setInput(ReplenishInput in) {
    if (log.isTraceEnabled()) log.trace("setInput "+in);
    // The group title is rebuilt with the depot name each time input is set.
    group.setText("「"+in.depot.dpt_name+"」補充点・適正展示数設定");
    DepotLocation.DepotLocationFactory factory = session.getStore(DepotLocation.class);

    // Replaces any previous model, so the grid, the editors and the bulk actions all act on the
    // latest input from then on.
    rowModel = new SlotModel(session, in.depot, in.goodsIds);
    grid.setRowCount(rowModel.size());
  }

  @MethodAnnotation
  public void allDisplay(SelectionEvent e) {
    // Closes any open cell editor first, so it is not left showing a value that the bulk change
    // replaces.
    grid.closeEditor();
    rowModel.setDisplayAll(true);
    grid.redraw();
  }

  @MethodAnnotation
  public void allNoDisplay(SelectionEvent e) {
    grid.closeEditor();
    rowModel.setDisplayAll(false);
    grid.redraw();
  }

  @MethodAnnotation
  public void allShowQty(SelectionEvent e) {
    grid.closeEditor();

    Integer i = new IntInputDialog(this.getShell(), "全適正展示数").inputInt();
    // Both a cancelled dialog (null) and a negative number leave every slot unchanged.
    if (i == null) return;
    if (i < 0) return;
    rowModel.setShowQtyAll(new GsQuantity(i));
    grid.redraw();
  }

  @MethodAnnotation
  public void getAdequateStock(SelectionEvent e) {
    grid.closeEditor();
    // Resets every slot's show quantity through the model, with no prompt.
    rowModel.resetShowQty();
    grid.redraw();
  }

  @MethodAnnotation
  public void allMinQty(SelectionEvent e) {
    grid.closeEditor();

    Integer i = new IntInputDialog(this.getShell(), "全補充点").inputInt();
    if (i == null) return;
    if (i < 0) return;
    rowModel.setMinQtyAll(new GsQuantity(i));
    grid.redraw();
  }

  @MethodAnnotation
  public void allMinQtyRate(SelectionEvent e) {
    grid.closeEditor();

    // The entered integer is a percentage, as the prompt says, and is passed to applyRate
    // unchanged; for example, 50 is given as 50.
    Integer i = new IntInputDialog(this.getShell(), "全補充点率(%)").inputInt();
    if (i == null) return;
    if (i < 0) return;
    rowModel.applyRate(i);
    grid.redraw();
  }

  @MethodAnnotation
  public void allFillQty(SelectionEvent e) {
    grid.closeEditor();

    Integer i = new IntInputDialog(this.getShell(), "全補充数量").inputInt();
    if (i == null) return;
    if (i < 0) return;
    // The bulk fill goes through applyStock, matching the per-row fill editor, which calls
    // setStock rather than setting a field.
    rowModel.applyStock(new GsQuantity(i));
    grid.redraw();
  }

  private final void noop() {}

  /**
   * A non-static inner class, so that each editor reaches the enclosing panel's rowModel and grid.
   * Subclasses supply only how an int is read from and written to a slot.
   */
  public abstract class IntCellEditor extends CustomTextEditor {

    protected IntCellEditor() {super(EditBase.class, null);}

    @Override
    public void beginEdit(int row, int col) {
      // The slot's current value is loaded into the edit field before the base class starts
      // editing.
      EditBase textEdit = (EditBase) customText;
      Slot slot = getSlot(row);
      textEdit.setInt(getValue(slot));
      super.beginEdit(row, col);
    }

    protected abstract int getValue(Slot rowModel);

    protected abstract boolean setValue(Slot rowModel, int value);

    @Override
    public boolean validate() {
      // An unmodified field passes without writing, so simply opening and leaving a cell changes
      // nothing.
      if (!isModified()) return true;
      EditBase textEdit = (EditBase) customText;
      // A false result from setValue rejects the edit and keeps the field modified.
      if (!setValue(getSlot(editingRow), textEdit.getInt())) {
        return false;
      }
      // Clearing the modified flag stops a later validate from writing the same value again, and
      // the redraw shows the stored value and any columns derived from it.
      textEdit.clearModified();
      grid.redrawRow(editingRow);
      return true;
    }

    protected Slot getSlot(int row) {
      // Looks up the current rowModel on every call, so an editor always uses the model from the
      // latest setInput.
      return rowModel.getSlot(row);
    }
  }

  public Boolean save() {
    // A non-null string is the message shown to the user, and nothing is written in that case.
    String err = rowModel.validate();
    if (err != null) {
      SwtUtils.showNotice(getShell(), err);
      return null;
    }
    rowModel.write();

    return true;
  }
}
