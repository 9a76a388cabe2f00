/*
 * Builds the screen layouts that pair with the DataTable record types, placing labels and inputs
 * at row and column positions bound to table fields. The base form puts the name on row 3 and the
 * delete mark at row 7, column 0; each nested form adds inputs for its table's extra columns. As
 * in DataTable, subclasses pass false upward and call setItems once with the complete list, after
 * their own items exist.
 */
package com.cm55.gs.tables;

import com.cm55.third.phl.Defs;
import com.cm55.third.phl.program.Form;

class FormBase<T extends DataTable> extends Form {

  protected FormBase(T table, boolean init) {
    // The fourth argument is the column width of the text before '[': 2 for J[, 3 for 数[, and 5
    // for デポ[ and ロケ[, counting full-width characters as two. Each bracket holds one space
    // per field character.
    this.nameLabel = new Label(3, 0, "J[             ]", 2, table.nameField);
    this.markLabel = new DeleteField(7, 0, table.markField);
    setOption(Defs.Option.NOTHING);
    if (init) setItems(new Item[] { nameLabel, markLabel });
  }

  public Item nameLabel;

  public DeleteField markLabel;

  public static class QuantityForm<T extends DataTable.QuantityTable> extends FormBase<T> {

    public QuantityForm(T table, boolean init) {
      super(table, false);
      // Sits on row 7 at column 8, two past the six-column delete area; four spaces hold the
      // 4-character quantity.
      this.quantityField = new Input(7, 8, "数[    ]", 3, table.quantity);
      // markLabel comes last here, while the depot and location forms list it before their row-1
      // inputs.
      if (init) setItems(new Item[] { nameLabel, quantityField, markLabel });
    }

    /**
     * <PRE>
     * 最終変更日　　数[    ]
     *             [*************]
     * </PRE>
     */
    public Item quantityField;
  }

  public static class ExpiryForm<T extends DataTable.ExpiryTable> extends FormBase<T> {

    public ExpiryForm(T table, boolean init) {
      super(table, false);
      // Row 7, column 6 lies past the six columns that DeleteField clears from column 0.
      this.expiryField = new Input(7, 6, "[        ]", 1, table.expiry);
      if (init) setItems(new Item[] { nameLabel, expiryField, markLabel });
    }

    public Item expiryField;
  }

  public static class SlotForm<T extends DataTable.SlotTable> extends FormBase<T> {

    public SlotForm(T table, boolean init) {
      super(table, false);
      // Column 7 keeps the slot clear of the six-column delete area; seven spaces hold SLOT_SIZE
      // characters.
      this.slotField = new Input(7, 7, "[       ]", 1, table.slot);
      if (init) setItems(new Item[] { nameLabel, slotField, markLabel });
    }

    public Item slotField;
  }

  public static class DepotForm<T extends DataTable.DepotTable> extends QuantityForm<T> {

    public DepotForm(T table, boolean init) {
      super(table, false);
      // Placed on row 1, above the row-3 name, while quantity stays on row 7 where QuantityForm
      // put it.
      this.depotField = new Input(1, 0, "デポ[ ]", 5, table.depot);
      if (init) setItems(new Item[] { nameLabel, markLabel, depotField, quantityField });
    }

    public Item depotField;
  }

  public static class DepotExpiryForm<T extends DataTable.ExpiryDepotTable> extends ExpiryForm<T> {

    public DepotExpiryForm(T table, boolean init) {
      super(table, false);
      // Same row-1 depot input as DepotForm, here combined with the expiry input on row 7.
      this.depotField = new Input(1, 0, "デポ[ ]", 5, table.depot);
      if (init) setItems(new Item[] { nameLabel, markLabel, depotField, expiryField });
    }

    public Item depotField;
  }

  public static class LocationForm<T extends DataTable.LocationTable> extends QuantityForm<T> {

    public LocationForm(T table, boolean init) {
      super(table, false);
      this.locationField = new Input(1, 0, "ロケ[    ]", 5, table.location);
      if (init) setItems(new Item[] { nameLabel, markLabel, locationField, quantityField });
    }

    public Item locationField;
  }

  public static class MoveForm<T extends DataTable.MoveTable> extends QuantityForm<T> {

    public MoveForm(T table, boolean init) {
      super(table, false);

      // Source and destination share row 1: the source label starts at column 0 and the
      // destination bracket at column 7.
      this.moveFromField = new Input(1, 0, "移[ ]→", 3, table.moveFrom);
      this.moveToField = new Input(1, 7, "[ ]", 1, table.moveTo);
      // The two move inputs lead the item list, ahead of name, mark and quantity.
      if (init) setItems(new Item[] { moveFromField, moveToField, nameLabel, markLabel, quantityField });
    }

    /**
     * <PRE>
     *
     * 最終変更日 移[ ]→[ ]数[    ]
     *             [*************]
     * </PRE>
     */
    public Item moveFromField;
    public Item moveToField;
  }

}
