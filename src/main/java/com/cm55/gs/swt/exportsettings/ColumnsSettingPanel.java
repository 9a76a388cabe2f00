/*
 * Shows and edits the column layout of one export setting. setColumns must come first: it stores a
 * clone of the Columns setting and calls reset. reset reads the current VarColArray into
 * currentArray, sizes the three-column grid (title, width, function) to it, shows its title and
 * enables or disables the select, edit and delete buttons. Each button handler changes the cloned
 * setting, for example by selecting, adding, updating or removing an array, and then calls reset
 * so the grid and buttons follow. The caller reads the edited clone back through getColumns after
 * checkError passes.
 */
package com.cm55.gs.swt.exportsettings;

import com.cm55.gs.db.export.Exporter.Columns;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.ContextMenu;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.gs.swt.varcol.VarColArrayPanel;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

/**
 * エクスポートの列の設定ができるパネル。
 */
public class ColumnsSettingPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(ColumnsSettingPanel.class);
  
  private Columns columnsSetting;
  
  @FieldMarker public Button selectButton;
  
  @FieldMarker public Label2 selectLabel;
  
  @FieldMarker public Button editButton;
  
  @FieldMarker public Button deleteButton;
  
  @FieldMarker public GridControl2 columnsGrid;
  
  private VarColArray currentArray;
  
  @FieldMarker public Label warningLabel;

  /**
   * 以下の設定を行う。
   * 
   * <pre>
   * 　１．列設定を選択／編集／削除
   * 
   * 　２．現在使用されている列設定を表示
   * </pre>
   */
  public ColumnsSettingPanel() {
    // The first string of each item matches a @FieldMarker field below and the third matches a
    // @MethodAnnotation handler; the new button has no field because its state never changes.
    panelItem = new ControllerItem(this,
        new VerticalAttachments(
            new HorizontalAttachments(
                new UDButton("selectButton", "選択", "selectArray"),
                new NamedLabel("selectLabel",""),
                new AlignedItem.RightAligned(
                    new ItemGroup(
                        new UDButton(null, "新規", "newArray"),
                        new UDButton("editButton", "編集", "editArray"),
                        new UDButton("deleteButton", "削除", "deleteArray"))
                    )
                ),
            new Bind("columnsGrid", GridControl2.class),
            new LabelItem("warningLabel", "")
            )
        );
  }
  
  @Override
  protected void initialize() {
    // Cells are read from currentArray by row at draw time; reset sets the row count to
    // currentArray.size(), or 0 when it is null, which keeps these lookups in range.
    columnsGrid.setColumns(
        new Column("表示タイトル", "＊＊＊＊＊＊＊＊") {
          @Override
          protected String getCellText(int row) {
            return currentArray.get(row).getTitle();
          }},
        new NumberColumn("列幅", "12345678") {
          @Override
          protected Number getNumber(int row) {
            return currentArray.get(row).getWidth();
          }},
        new Column("列機能", null) {
          @Override
          protected String getCellText(int row) {
            return currentArray.get(row).getName();
          }}
        );
    warningLabel.setForeground(ColorDefs.WARNING);
  }
  
  /**
   * 列設定を設定する。
   */
  public void setColumns(Columns setting, String columnsNote) {
    assert(setting != null);
    // The panel edits a clone and hands it back only through getColumns.
    this.columnsSetting = (Columns)setting.clone();
    // A null note leaves whatever warning text was already shown.
    if (columnsNote != null) warningLabel.setText(columnsNote);
    reset();
  }

  /**
   * Rebuilds the view from columnsSetting; with no current array the grid is emptied and all three
   * buttons are disabled.
   */
  private void reset() {
    currentArray = columnsSetting.getCurrentArray();
    if (currentArray != null) {
      columnsGrid.setRowCount(currentArray.size());
      selectLabel.setText(currentArray.getTitle());
    } else {
      columnsGrid.setRowCount(0);
      selectLabel.setText("");
    }
    selectButton.setEnabled(currentArray != null);
    editButton.setEnabled(currentArray != null);
    deleteButton.setEnabled(currentArray != null);
  }
  
  @MethodAnnotation
  public void selectArray(SelectionEvent e) {
    // Lists every array of the setting in a popup below the select button; the picked index
    // becomes current and reset redraws.
    new ContextMenu(this.getShell(), columnsSetting.getArrays())
    .popup(selectButton, SWT.DOWN, new PopupSelector.SelectionCallback() {
      @Override
      public void selected(Integer index) {
        columnsSetting.selectIndex(index);
        reset();
      }
    });
  }
  
  @MethodAnnotation
  public void newArray(SelectionEvent e) {
    // createArray supplies the array the dialog edits; null from the dialog means cancel, and
    // nothing is added.
    VarColArray newArray = columnsSetting.createArray();
    VarColArrayPanel.VarColArrayInput input = new VarColArrayPanel.VarColArrayInput(newArray, columnsSetting.getColumnGroups());
    VarColArrayPanel.VarColArrayDialog dialog = new VarColArrayPanel.VarColArrayDialog(getShell(), "表示列設定");
    VarColArray resultArray = dialog.show(session, input);
    if (resultArray == null) return;
    columnsSetting.addArray(newArray);
    reset();
  }
  
  @MethodAnnotation
  public void editArray(SelectionEvent e) {
    // The edit button is only enabled while currentArray is non-null, so the dialog starts from
    // the current array.
    VarColArrayPanel.VarColArrayInput input = new VarColArrayPanel.VarColArrayInput(currentArray, columnsSetting.getColumnGroups());
    VarColArrayPanel.VarColArrayDialog dialog = new VarColArrayPanel.VarColArrayDialog(getShell(), "表示列設定");
    VarColArray resultArray = dialog.show(session, input);
    if (resultArray == null) return;
    columnsSetting.updateArray(resultArray);
    reset();
  }

  @MethodAnnotation
  public void deleteArray(SelectionEvent e) {
    // Guards a call made while no array is current.
    if (currentArray == null) return;
    // Only a confirmed answer goes on to remove the array.
    boolean yes = SwtUtils.askRetry(getShell(), "この設定を削除しますか？");
    if (!yes) return;
    columnsSetting.removeCurrentArray();
    reset();
  }
  
  /**
   * Returns false after showing a notice when no array is current; ExportPanel.collectValue stops
   * on false.
   */
  public boolean checkError() {
    if (currentArray == null) {
      SwtUtils.showNotice(getShell(), "設定がありません");
      return false;
    }
    return true;
  }
  
  public Columns getColumns() {
    return columnsSetting;
  }

}
