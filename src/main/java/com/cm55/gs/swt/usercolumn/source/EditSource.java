/*
 * An editable ListSource: it opens the panel in editor mode and replaces the value column with a
 * text-editor cell whose commit writes into row 0 of the shared slotSet and redraws that grid row.
 * buildResult first reports a lock problem when slotSet has errors, then still defers to the
 * inherited result building.
 */
package com.cm55.gs.swt.usercolumn.source;

import com.cm55.gs.orm.Record;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.ui.GridControl.CellEditor;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.CustomTextEditor;
import com.cm55.ui.SwtUtils;

/**
 * レコード一件のユーザ定義列の値を編集するパネル。
 * 値のセルを編集し、{@link #buildResult()}で変更された値を書き込む。
 */
public class EditSource<T extends Record> extends ListSource<T> {

  public EditSource(Class<T> recordClass) {
    super(recordClass, true);
  }

  @Override
  protected Column createValueColumn() {
    return new Column("値", null) {
      @Override
      protected String getCellText(int row) {
        return getValueText(row);
      }
      @Override
      protected CellEditor createEditor(final int row) {
        return new CustomTextEditor(NameTextField.class, null) {
          @Override
          protected void onBeginEdit(int r, int c) {
            // Uses the row captured by createEditor, not the r argument, to load the current value
            // into the editor.
            setText(getValueText(row));
          }
          @Override
          protected void onCommit(int r, int c) {
            // slotSet holds a single record at row 0, and row picks which user column of it is
            // set.
            slotSet.getRow(0).setValue(row, getText());
            grid.redrawRow(row);
          }
        };
      }
    };
  }

  /**
   * 変更された値を書き込む。新規レコードのIDは書き込み前に決まっていなければならない。
   */
  @Override
  public RecordResult buildResult() {
    if (slotSet != null && slotSet.countErrors() > 0) {
      // This only shows a message, and super.buildResult runs afterwards in either case.
      SwtUtils.showProblem(getShell(), "他の端末がロックしているため、ユーザ列の値が書き込めませんでした");
    }
    return super.buildResult();
  }
}
