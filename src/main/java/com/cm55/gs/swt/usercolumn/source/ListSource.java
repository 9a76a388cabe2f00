/*
 * Shows the user-defined column values of one record in a grid with number, name and value
 * columns. refreshView rebuilds slotSet from the record's f_id and sets the grid's row count to
 * the number of column definitions. The column callbacks then read each definition and value by
 * row from that slotSet. Subclasses replace createValueColumn to change how values are shown or
 * edited, as EditSource does.
 */
package com.cm55.gs.swt.usercolumn.source;

import com.cm55.gs.bl.usercol.UnitCodeSet;
import com.cm55.gs.db.usercol.UserColDef;
import com.cm55.gs.orm.Record;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridControl.Column;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.SWT;

/**
 * レコード一件のユーザ定義列の値を一覧表示するパネル。
 * 行はレコードクラスのユーザ定義列（番号順）、列は名称と値。
 */
public class ListSource<T extends Record> extends RecordPanel<T> {

  /** 列値のグリッド */
  @FieldMarker
  public GridControl2 grid;

  /** 対象レコードの列値。レコードが無ければnull */
  protected UnitCodeSet slotSet;

  public ListSource(Class<T> recordClass) {
    this(recordClass, false);
  }

  protected ListSource(Class<T> recordClass, boolean editorMode) {
    super(recordClass, editorMode);
    // Binds a GridControl2 under the name grid, the same name as the field marked with
    // FieldMarker.
    panelItem = new ControllerItem(this, new Bind("grid", GridControl2.class));
  }

  @Override
  protected void setUp() {
    // The number and name columns are read-only. The third column comes from createValueColumn, so
    // a subclass's version is used here.
    grid.setColumns(new Column[] {
      new Column("番号", "1234") {
        @Override
        protected String getCellText(int row) {
          return "" + slotSet.getRecords()[row].ucd_number;
        }
        @Override
        protected boolean isEditable() {
          return false;
        }
      },
      new Column("名称", "ユーザ定義列名称") {
        @Override
        protected String getCellText(int row) {
          return slotSet.getRecords()[row].ucd_title;
        }
        @Override
        protected boolean isEditable() {
          return false;
        }
      },
      createValueColumn()
    });
  }

  /** 値の列。編集するものは上書きする */
  protected Column createValueColumn() {
    return new Column("値", null) {
      @Override
      protected String getCellText(int row) {
        return getValueText(row);
      }
      @Override
      protected int getAlignment(int row) {
        // Alignment follows each definition's display shift: CENTER and RIGHT map to the matching
        // SWT constants, and anything else maps to left.
        switch (slotSet.getRecords()[row].getDisplayShift()) {
        case CENTER: return SWT.CENTER;
        case RIGHT: return SWT.RIGHT;
        default: return SWT.LEFT;
        }
      }
      @Override
      protected boolean isEditable() {
        return false;
      }
    };
  }

  /** 指定行（ユーザ定義列）の値の文字列。無ければ空 */
  protected String getValueText(int row) {
    // slotSet is built for a single id, so its row 0 is this record and the row argument selects
    // the user column.
    Object value = slotSet.getRow(0).getValue(row);
    return value == null? "":value.toString();
  }

  /** レコードの列値を読み直して表示する */
  @Override
  protected void refreshView() {
    // No slotSet is built when there is no record or the record has no f_id yet, and the grid then
    // gets 0 rows.
    slotSet = record == null || record.f_id == null? null:new UnitCodeSet(session, recordClass, new Long[] { record.f_id });
    grid.setRowCount(slotSet == null? 0:slotSet.getRecords().length);
    grid.redraw();
  }

  /** 表示中の列定義 */
  protected UserColDef getDefinition(int row) {
    // Rows match the grid's rows, so row 2 returns the third definition in slotSet.getRecords().
    return slotSet.getRecords()[row];
  }
}
