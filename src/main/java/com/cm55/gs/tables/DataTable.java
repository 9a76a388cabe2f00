/*
 * Declares fixed-width record layouts, plus procedures that emit commands writing into the
 * one-character mark column. The base table holds mark, code, date and name; each nested table
 * appends columns and sums the widths into its own RECORD_SIZE. Every subclass constructor passes
 * false upward so that only the most derived constructor calls setFields, once, with the full
 * list. Java runs a class's field initializers only after its super constructor returns, so a
 * parent listing a subclass's fields would see them as null.
 */
package com.cm55.gs.tables;

import com.cm55.third.phl.Command;
import com.cm55.third.phl.Defs;
import com.cm55.third.phl.TableFile;
import com.cm55.third.phl.program.Context;
import com.cm55.third.phl.program.Procedure;
import com.cm55.third.phl.program.Table;

/**
 * <PRE>
 * アイテムコード [**********]
 * 名　　　　前 [*************]
 * 最終変更日   [********]
 * </PRE>
 */
public class DataTable extends Table {

  /**
   * Indices 0 to 3 follow the order in which the constructor hands these fields to setFields.
   */
  @Column(size=SIZE_MARK, index = 0)
  public MaskField markField = new MaskField(SIZE_MARK);
  
  @Column(size=SIZE_CODE, index = 1)
  public Field codeField = new Field(SIZE_CODE);

  @Column(size=SIZE_DATE, index = 2)
  public Field dateField = new Field(SIZE_DATE);

  @Column(size=SIZE_NAME, index = 3)
  public Field nameField = new Field(SIZE_NAME);

  public DataTable(String filename, boolean init) {
    super(new TableFile(filename), 0);
    // Subclasses pass false here so this four-column list is skipped and their longer list is set
    // instead.
    if (init) {
      if (init) setFields(new Field[] { markField, codeField, dateField, nameField
      });
    }
  }

  /**
   * Mark column whose procedures generate commands rather than act at once: each allocates a
   * register, adds its commands to the context, then releases the register.
   */
  public class MaskField extends Field {

    public MaskField(int size) {
      super(size);
      // Only a one-character mark is expected; with assertions enabled any other size fails here.
      assert (size == SIZE_MARK);
    }

    /**
     * Emits an assignment of a single space and a store into the mark, which DeleteField then
     * shows as not deleted.
     */
    public Procedure blankAction() {
      return new Procedure() {
        @Override
        public void generate(Context ctx) {
          Defs.Register datReg = ctx.allocRegister();
          ctx.add(
              new Command.Assign(datReg, " "), store(datReg)
          );
          ctx.release(new Defs.Register[] {datReg});
        }
      };
    }

    /**
     * Stores "*" into the mark, the one value DeleteField displays as deleted.
     */
    public Procedure starAction() {
      return new Procedure() {
        @Override
        public void generate(Context ctx) {
          Defs.Register datReg = ctx.allocRegister();
          ctx.add(
              new Command.Assign(datReg, "*"),
              store(datReg)
          );
          ctx.release(new Defs.Register[] {datReg});
        }
      };
    }

    /**
     * Loads the current mark, emits an If on it against a single space that assigns "*" in the
     * first branch and " " in the second, then stores the register back into the mark.
     */
    public Procedure wrapStarAction() {
      return new Procedure() {
        @Override
        public void generate(Context ctx) {
          Defs.Register datReg = ctx.allocRegister();
          ctx.add(
              load(datReg),
              new Procedure.If(
                  datReg, " ",
                  new Command.Assign(datReg, "*"),
                  new Command.Assign(datReg, " ")
              ),
              store(datReg)
          );
          ctx.release(new Defs.Register[] {datReg});
        }
      };
    }
  }

  /**
   * Column widths in characters; each nested table adds these to get its RECORD_SIZE.
   */
  public final static int SIZE_MARK = 1;
  public final static int SIZE_CODE = 10;
  public final static int SIZE_DATE = 8;
  public final static int SIZE_NAME = 13;

  ////////////////////////////////////
  
  static public class QuantityTable extends DataTable {

    /**
     * Passes false so the four-column list is skipped; quantity is initialized only after super
     * returns, so the five-column list is set here.
     */
    public QuantityTable(String filename, boolean init) {
      super(filename, false);
      if (init) setFields(new Field[] {markField, codeField, dateField, nameField, quantity
      });
    }

    /**
     * <PRE>
     * 最終変更日　数[    ]
     *             [*************]
     * </PRE>
     */
    @Column(size=QUANTITY_SIZE, index = 0)
    public Field quantity = new Field(QUANTITY_SIZE);

    // サイズと合計
    public final static int QUANTITY_SIZE = 4;
    /**
     * 1+10+8+13+4 = 36 characters; DepotTable, LocationTable and MoveTable build on this total.
     */
    public static final int RECORD_SIZE = DataTable.SIZE_MARK + DataTable.SIZE_CODE + DataTable.SIZE_DATE + DataTable.SIZE_NAME + 4;
  }

  ////////////////////////////////////
  
  static public class ExpiryTable extends DataTable {

    /**
     * Same deferred setFields pattern, with an eight-character expiry column appended after the
     * name.
     */
    public ExpiryTable(String filename, boolean init) {
      super(filename, false);
      if (init) setFields(new Field[] {markField, codeField, dateField, nameField, expiry});
    }

    @Column(size=EXPIRY_SIZE, index = 0)
    public Field expiry = new Field(EXPIRY_SIZE);

    // サイズと合計
    public final static int EXPIRY_SIZE = 8;
    /**
     * 1+10+8+13+8 = 40 characters; ExpiryDepotTable adds its depot width to this.
     */
    public static final int RECORD_SIZE = DataTable.SIZE_MARK + DataTable.SIZE_CODE + DataTable.SIZE_DATE + DataTable.SIZE_NAME + EXPIRY_SIZE;
  }

  ////////////////////////////////////

  static public class SlotTable extends DataTable {

    public SlotTable(String filename, boolean init) {
      super(filename, false);
      if (init) setFields(new Field[] {markField, codeField, dateField, nameField, slot});
    }
    
    /**
     * <PRE>
     * 最終変更日　[       ]
     *             [*************]
     * </PRE>
     */
    @Column(size=SLOT_SIZE, index = 0)
    public Field slot = new Field(SLOT_SIZE);

    // サイズと合計
    public final static int SLOT_SIZE = 7;
    /**
     * 32+7 = 39 characters.
     */
    public static final int RECORD_SIZE = DataTable.SIZE_MARK + DataTable.SIZE_CODE + DataTable.SIZE_DATE + DataTable.SIZE_NAME + SLOT_SIZE;
  }

  ////////////////////////////////////
  
  static public class DepotTable extends QuantityTable {

    /**
     * Passes false to QuantityTable too, so neither ancestor sets fields and this list carries
     * quantity followed by the one-character depot.
     */
    public DepotTable(String filename, boolean init) {
      super(filename, false);
      if (init) setFields(new Field[] {markField, codeField, dateField, nameField, quantity, depot});
    }

    /**
     * <PRE>
     * 最終変更日　デポ[ ] 数[    ]
     *             [*************]
     * </PRE>
     */
    @Column(size=DEPOT_SIZE, index = 0)
    public Field depot = new Field(DEPOT_SIZE);

    // サイズと合計
    public final static int DEPOT_SIZE = 1;
    /**
     * 36+1 = 37 characters.
     */
    public static final int RECORD_SIZE = QuantityTable.RECORD_SIZE + DEPOT_SIZE;
  }

  ////////////////////////////////////

  static public class ExpiryDepotTable extends ExpiryTable {
    /**
     * Mirrors DepotTable on the expiry branch: the list ends with expiry, then depot.
     */
    public ExpiryDepotTable(String filename, boolean init) {
      super(filename,false);
      if (init) setFields(new Field[] {markField, codeField, dateField, nameField, expiry, depot});
    }

    /**
     * <PRE>
     * 最終変更日  期限[        ] デポ[ ]
     *             [*************]
     * </PRE>
     */
    @Column(size=DEPOT_SIZE, index = 0)
    public Field depot = new Field(DEPOT_SIZE);


    // サイズと合計
    public final static int DEPOT_SIZE = 1;
    /**
     * 40+1 = 41 characters.
     */
    public static final int RECORD_SIZE = ExpiryTable.RECORD_SIZE + DEPOT_SIZE;
  }

  ////////////////////////////////////
  
  static public class LocationTable extends QuantityTable {
    /**
     * Appends a four-character location after quantity.
     */
    public LocationTable(String filename, boolean init) {
      super(filename, false);
      if (init) setFields(new Field[] {markField, codeField, dateField, nameField, quantity, location});
    }

    /**
     * <PRE>
     * 最終変更日　ロケ[    ] 数[    ]
     *             [*************]
     * </PRE>
     */
    @Column(size=LOCATION_SIZE, index = 0)
    public Field location = new Field(LOCATION_SIZE);

    // サイズと合計
    public final static int LOCATION_SIZE = 4;
    /**
     * 36+4 = 40 characters, the same total as ExpiryTable.
     */
    public static final int RECORD_SIZE = QuantityTable.RECORD_SIZE + LOCATION_SIZE;
  }

  ////////////////////////////////////

  static public abstract class MoveTable extends QuantityTable {
    /**
     * moveFrom and moveTo have no initializers, so fresh Field objects are assigned here before
     * setFields; otherwise both would be null in the list.
     */
    public MoveTable(String filename, boolean init) {
      super(filename, false);
      this.quantity = new Field(QUANTITY_SIZE);
      this.moveFrom = new Field(MOVE_FROM_SIZE);
      this.moveTo = new Field(MOVE_TO_SIZE);
      if (init) setFields(new Field[] {markField, codeField, dateField, nameField, quantity, moveFrom, moveTo});
    }

    /**
     * <PRE>
     * 最終変更日 移[ ]→[ ] 数[    ]
     *             [*************]
     * </PRE>
     */

    @Column(size=MOVE_FROM_SIZE, index=0)
    public Field moveFrom;

    @Column(size=MOVE_TO_SIZE, index=1)
    public Field moveTo;

    // サイズと合計
    public final static int MOVE_FROM_SIZE = 1;
    public final static int MOVE_TO_SIZE = 1;
    /**
     * 36+1+1 = 38 characters; because the name is RECORD_SIZE2, MoveTable.RECORD_SIZE still
     * resolves to the inherited 36.
     */
    public static final int RECORD_SIZE2 = QuantityTable.RECORD_SIZE + MOVE_FROM_SIZE + MOVE_TO_SIZE;
  }

}
