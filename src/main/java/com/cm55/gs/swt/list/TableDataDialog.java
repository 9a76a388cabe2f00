/*
 * Builds a modal dialog with a data grid, new/edit/delete buttons and a close button, plus layout
 * slots that subclasses fill by overriding the create methods and getGridClass. The constructor
 * lays out the items and binds them so the marked fields receive their widgets. It then ties grid
 * selection to whether edit and delete are enabled. show feeds a TableData to the grid and applies
 * its session.
 */
package com.cm55.gs.swt.list;

import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.MarginItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.gs.orm.table.DataSet;
import com.cm55.gs.orm.table.TableData;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * テーブルデータを表示するグリッドとボタンを持つダイアログ
 */
public abstract class TableDataDialog extends SizedDialog {

  static protected final Log log = LogFactory.getLog(TableDataDialog.class);

  /**
   * Set in show to the shown table's data set, and null before that.
   */
  protected DataSet dataSet;
  
  /** グリッド */
  public @FieldMarker TableDataGrid tableDataGrid;
  
  /** 新規ボタン */
  public @FieldMarker Button newButton;
  /** 編集ボタン */
  public @FieldMarker Button editButton;
  /** 削除ボタン */
  public @FieldMarker Button deleteButton;
  
  public TableDataDialog(Control parentControl, String title) {
    
    super(parentControl, title, ModalType.PRIMARY_MODAL, true);
    
    // Each button's third argument names its handler below, e.g. "deleteRecord" runs deleteRecord.
    Item2 nedButtons = new ItemList(new Item2[] {
        new UDButton("newButton", "新規(&N)", "newRecord"),
        new UDButton("editButton", "編集(&E)", "editRecord"),
        new UDButton("deleteButton", "削除(&D)", "deleteRecord")});
    
    // The create methods and getGridClass are called here, inside the constructor, before a
    // subclass's own field initializers run. Overrides must not rely on that subclass's instance
    // state.
    Item2 managerLine  = new MarginItem(new BorderAttachments(
        createLeftButtons(),   // 左側ボタン
        null,         // 上
        new VerticalAttachments(
            null,             // 左
            new Bind("tableDataGrid", getGridClass()),
            createRightButtons()               // 右側ボタン
            ),
            new VerticalAttachments(
                nedButtons,         // 左
                createButtons(),             // 上ボタン
                new ItemList(new Item2[] {
                    new UDButton(null, "閉じる(&C)", "close")
                })),
            null // 右
            ));

    // Fills tableDataGrid and the three button fields. Every line below uses them, so they must
    // stay after this call.
    new Binder().bind(content, this, managerLine);
    
    tableDataGrid.addChildListener(GridSelectionEvent.class, this, "gridSelection");
    
    newButton.setEnabled(true);
    // Edit and delete start disabled because no row is selected yet.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }
  
  @MethodAnnotation
  public void gridSelection(GridSelectionEvent event) {
    updateButtonStates(event.row);
  }
  
  /**
   * A negative row means no selection. Row 2 enables edit and delete, row -1 disables both, and
   * new is never touched.
   */
  protected void updateButtonStates(int row) {
    boolean currentExists = row>= 0;
    editButton.setEnabled(currentExists);
    deleteButton.setEnabled(currentExists);
  }

  
  /**
   * Returns null by default, the same value the layout is given for its unused positions.
   */
  public Item2 createButtons() {
    return null;
  }
  
  protected Item2 createLeftButtons() {
    return null;
  }
  
  /**
   * 新規ボタン。
   * @param e
   */
  @MethodAnnotation
  public void newRecord(SelectionEvent e) {
    log.trace("newRecord");
    SwtUtils.showNotice(getShell(), "まだ作成していません");
 }

  /**
   * 編集ボタン。
   * @param e
   */
  @MethodAnnotation
  public void editRecord(SelectionEvent e) {
    log.trace("editRecord");
    SwtUtils.showNotice(getShell(), "まだ作成していません");
  }

  /**
   * 削除ボタン。
   * @param e
   */
  @MethodAnnotation
  public void deleteRecord(SelectionEvent e) {
    log.trace("deleteRecord");
    SwtUtils.showNotice(getShell(), "まだ作成していません");
  }

  protected Item2 createRightButtons() {
    return null;
  }
  
  protected Class getGridClass() {
    return TableDataGrid.class;
  }
  
  /**
   * Keeps the data set, then hands the grid the table and widths. widthStr may be null or shorter
   * than the column list, as TableDataGrid.setData handles.
   */
  public void show(TableData tableData, String widthStr[]) {
    log.trace("show");
    dataSet = tableData.getDataSet();
    
    tableDataGrid.setData(tableData, widthStr);
    applyValue(tableData.getDataSet().getSession());
  }
  
  @Override
  protected void onInit() {
  }

  /**
   * Handler for the close button, delegating to the dialog's no-argument close.
   */
  @MethodAnnotation
  public void close(SelectionEvent e) {
    close();
  }


}
