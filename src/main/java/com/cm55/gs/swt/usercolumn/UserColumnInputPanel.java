/*
 * Lets the user pick one user-defined column and edit its value for each of a given set of records
 * in a grid. The window passes InputParams to prepareColumns, which builds the UnitCodeSet and a
 * popup of column titles. defSelection shows that popup and, once a column is chosen, records its
 * index, shows its title and sizes the grid. The grid cells and ValueEditor read and write values
 * through the set at that index, and finishInput reports how many records could not be written.
 */
package com.cm55.gs.swt.usercolumn;

import com.cm55.ui.BorderAttachments;

import com.cm55.ui.TextItem;

import com.cm55.ui.GridControl.CustomTextEditor;

import com.cm55.ui.GridControl.CellEditor;

import com.cm55.gs.bl.usercol.UnitCodeSet;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.usercol.UserColDef;
import com.cm55.gs.orm.Record;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.menu.ContextMenu;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * ユーザ列パネル
 *
 */
public class UserColumnInputPanel extends BasePanel {

  public static class UserColumnInputWindow
  extends BasePanel.InputResultDialog<UserColumnInputPanel, InputParams, Boolean> {

    public UserColumnInputWindow(Control ctrl) {
      super(ctrl, "ユーザ列入力", new UserColumnInputPanel());
    }

    @Override
    protected void setInput(InputParams t) {
      // The record class and IDs come from InputParams, and the column menu is ready before the
      // user can press the column button.
      panel.prepareColumns(t);
    }

    @Override
    protected Boolean getOutput() {
      // finishInput shows a notice for unwritten records but always yields true.
      return panel.finishInput();
    }
  }

  /** ログ */
  private static final Logger log = LogFactory2.getLogger(UserColumnInputPanel.class);

  /** 列選択ボタン */
  @FieldMarker
  public Button defButton;

  /** 列選択ラベル */
  @FieldMarker
  public Label2 defLabel;

  /** 列値の編集グリッド */
  @FieldMarker
  public GridControl2 grid;

  /** 列値集合 */
  private UnitCodeSet slotSet;

  /** 選択中の列 */
  private int selectedColumn = -1;

  private ContextMenu columnChooser;

  /** コンストラクタ */
  public UserColumnInputPanel() {
    this.panelItem = new ControllerItem(this,
        new BorderAttachments.Vertical( // 上下に配置
            new TextItem(null, "ユーザ列指定", new BorderAttachments.Horizontal( // 水平に配置
                new UDButton("defButton", "列選択", "defSelection"), new NamedLabel("defLabel", ""), null)),
            new TextItem(null, "ユーザ列値", new Bind("grid", GridControl2.class)), null));
  }

  /** セットアップ */
  @Override
  protected void setUp() {
    grid.setColumns(new Column[] {
        new Column("対象", null) {
          @Override
          protected String getCellText(int row) {
            // The target label is rebuilt on every cell draw by loading the record for that row's
            // ID.
            return goodsLabel(row);
          }

          @Override
          protected boolean isEditable() {
            return false;
          }
        },
        new Column("値", null) {
          @Override
          protected String getCellText(int row) {
            // A null value is shown as an empty cell rather than as the text "null".
            Object value = slotSet.getRow(row).getValue(selectedColumn);
            if (value == null)
              return "";
            else
              return value.toString();
          }

          @Override
          protected boolean isEditableCell(int row) { // 全て編集可能
            return true;
          }

          @Override
          public CellEditor createEditor(int row) { // 編集器
            return new ValueEditor() {

              /** String値を取得する */
              @Override
              public String getValue() {
                Object value = slotSet.getRow(row).getValue(selectedColumn);
                if (value == null)
                  return "";
                else
                  return value.toString();
              }

              @Override
              public boolean setValue(String value) {
                // The edited text is handed to the set for the chosen column; this editor always
                // reports success.
                slotSet.getRow(row).setValue(selectedColumn, value);
                return true;
              }
            };
          }
        }
    });
  }

  /** テキスト編集コントロール*/
  public abstract class ValueEditor extends CustomTextEditor {

    protected ValueEditor() {
      super(NameTextField.class, null);
    }

    @Override
    public void beginEdit(int row, int col) {
      // The text field is filled with the stored value before the base editor starts, so the edit
      // begins from the current value.
      NameTextField textEdit = (NameTextField) ValueEditor.this.customText;
      textEdit.setText(getValue());
      super.beginEdit(row, col);
    }

    /** 変更があるなら値を設定する */
    @Override
    public boolean validate() {
      // An unchanged field is accepted without writing anything.
      if (!isModified())
        return true;
      NameTextField textEdit = (NameTextField) ValueEditor.this.customText;
      if (!setValue(textEdit.getText())) {
        // A false result from setValue fails validation, and the modified flag is kept so the
        // change still counts as pending.
        return false; /* セットに失敗したら、変更実行しなかったとみなす */
      }
      // Clearing the flag after a successful write stops the same text from being written again on
      // the next validation.
      textEdit.clearModified();
      grid.redrawRow(editingRow);
      return true;
    }


    protected abstract String getValue();
    protected abstract boolean setValue(String value);
  }

  public String goodsLabel(int row) {

    // The label is only built for goods records; any other record class gets an empty label.
    if (slotSet.getRecordClass() != Goods.class)
      return "";
    Goods g = (Goods) session.loadRecord(slotSet.getRow(row).id);
    return g.gds_code + "：" + g.getFullName();
  }

  /** 列定義を準備する */
  public void prepareColumns(InputParams params) {

    this.slotSet = new UnitCodeSet(session, params.recordClass, params.ids);

    /* 列を選択するためのコントロールを準備する */
    ArrayConverter<UserColDef, String> arrayConverter =
        new ArrayConverter<UserColDef, String>(String.class) {
          @Override
          public String convert(UserColDef from) {
            // Menu entries are built from getRecords in its order as "number：title", so a menu
            // index can index the same array in defSelection.
            return from.ucd_number + "：" + from.ucd_title;
          }
        };

    String columnTitles[] = arrayConverter.convertToArray(slotSet.getRecords());
    this.columnChooser = new ContextMenu(getShell(), columnTitles);
  }

  /** 列選択 */
  @MethodAnnotation
  public void defSelection(SelectionEvent e) {
    this.columnChooser.show(defButton, SWT.BOTTOM,
        new PopupMenu.IndexCallback() {
          @Override
          public void selected(Integer index) {
            selectedColumn = index;
            UserColDef record = slotSet.getRecords()[selectedColumn];
            defLabel.setText(record.ucd_number + "：" + record.ucd_title);

            // The grid is only sized here, once a column has been chosen, so the value cells are
            // read with a real column index.
            grid.setRowCount(slotSet.size());
            grid.redraw();

          }});
  }

  public Boolean finishInput() {
    // countErrors gives the number of records the set could not write, and the notice attributes
    // them to locks held by other terminals.
    int count = slotSet.countErrors();
    if (count > 0) {
      SwtUtils.showProblem(getShell(),
          "他の端末がロックしているため、" + count + " 件の商品のデータが書き込めませんでした");
    }
    return true;
  }


  /** 入力パラメータ */
  public static class InputParams {
    Class<? extends Record> recordClass;
    Long[] ids;

    public InputParams(Class<? extends Record> recordClass, Long[] ids) {
      this.recordClass = recordClass; this.ids = ids;
    }
  }
}
