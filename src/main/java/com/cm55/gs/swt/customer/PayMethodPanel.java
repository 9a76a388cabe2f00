/*
 * Lists customer payment methods in a grid backed by a MethodListModel and lets the user add,
 * edit, delete and reorder them. load builds the columns and the model. Selection changes run
 * updateButtons, which enables the buttons according to the selected row. Add and edit open a
 * CustomerPaymentEditor dialog and then bring the grid in line with the model. Delete, up and down
 * change the model and reselect the affected row. The window's save calls saveChanges, which saves
 * the model.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.bl.billing.MethodListModel;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerPayMethod.PayMethodSystem;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.lock.RecordPanel.RecordEditDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Attachments.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.BooleanColumn;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.Bind;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.TopAligned;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class PayMethodPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(PayMethodPanel.class);

  @FieldMarker
  public GridControl2 listGrid;
  
  /**
   * Created in load from the session. Grid row n always shows listModel.getMethod(n).
   */
  private MethodListModel listModel;

  @FieldMarker
  public Button newButton;
  
  @FieldMarker
  public Button editButton;
  
  @FieldMarker
  public Button deleteButton;
  
  @FieldMarker
  public Button upButton;

  @FieldMarker
  public Button downButton;

  public static class PayMethodWindow extends PanelFactory<PayMethodPanel> {
    public PayMethodWindow(Control parentControl) {
      super(parentControl,"顧客支払方法",new PayMethodPanel());
    }    
    @Override
    protected void save() {
      panel.saveChanges();
    }
  } 
  
  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/delivery/CustPayMethodList.html");
  }
  
  public PayMethodPanel() {
    Item2 grid = new TextItem(null, "顧客支払方法リスト", new Bind("listGrid", GridControl2.class)); 
    Item2 buttons = new TopAligned(new ItemList(
      new UDButton("newButton","新規", "newMethod"),
      new UDButton("editButton","編集", "editMethod"),
      new UDButton("deleteButton","削除", "deleteMethod"),
      new LabelItem(null, ""),
      new UDButton("upButton","上へ", "upMethod"),
      new UDButton("downButton","下へ", "downMethod")
      ));
    panelItem = new ControllerItem(this, new BorderAttachments(null, grid, buttons));
  }

  @Override
  protected void load() {

    // Edit and delete start disabled because nothing is selected yet. updateButtons re-enables
    // them once a row is chosen.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);

    listGrid.setColumns(

      new Column[] {

        new BooleanColumn("ｼｽﾃﾑ", "ｼｽﾃﾑ**") {
          @Override
          protected boolean getBoolean(int row) { return methodAt(row).cpm_system != null ? true : false;}
        },

        new Column("名称", null) {
          @Override
          protected String getCellText(int row) {
            return methodAt(row).cpm_name;
          }
        },

        new Column("よみ", null) {
          @Override
          protected String getCellText(int row) {
            return methodAt(row).cpm_yomi;
          }
        },

        new TextColumn("ﾎﾟｲﾝﾄ付加", "123456789012") {
          @Override
          protected String getCellText(int row) {
            CustomerPayMethod method = methodAt(row);
            // Methods that match the POINTS system show "----" instead of a point-addition mark.
            if (method.matchesSystem(PayMethodSystem.POINTS)) return "----";
            return method.cpm_add_points ? "○" : "";
          }
        },

        new BooleanColumn("手数料", "123456789012") {
          @Override
          protected boolean getBoolean(int row) { return methodAt(row).cpm_transfer_fee;}
        },

        new BooleanColumn("レジ使用", "123456789012") {
          @Override
          protected boolean getBoolean(int row) { return methodAt(row).cpm_avail_on_counter;}
        },
        
        new TextColumn("お釣り", "123456789012") {
          @Override
          protected String getCellText(int row) {
            CustomerPayMethod method = methodAt(row);
            // The change flag applies only to methods usable at the register. Other methods show
            // "---" whatever cpm_change_able holds.
            if (!method.cpm_avail_on_counter) return "---";
            return method.cpm_change_able ? "○" : "";
          }
        },        
        
      });

    // Binds selection events by name, so renaming methodSelection breaks the binding.
    listGrid.addNamedListener(GridSelectionEvent.class, this, "methodSelection");
    listGrid.setMultiSelect(true);
    // The model is built after the columns, and the row count is taken from it before the first
    // redraw.
    listModel = new MethodListModel(session);
    listGrid.setRowCount(listModel.count());
    listGrid.redraw();
  }

  private CustomerPayMethod methodAt(int row) {
    return listModel.getMethod(row);
  }

  /**
   * 各ボタンの使用可能状態を設定する。
   */
  @Override protected void updateButtons() {
    int row = listGrid.getSelectedRow();
    newButton.setEnabled(true);
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
    // A negative row means no selection. With 3 rows and row 2 selected, up is enabled and down is
    // disabled; with row 0 selected, it is the other way round.
    upButton.setEnabled(row > 0);
    //downButtonは、0からの距離が(count-1)より小さければtrue
    downButton.setEnabled(row >= 0 && row < listGrid.getRowCount() -1);
  }

  /**
   * グリッドの選択が変化した時に呼び出される。
   * 状態に応じて各ボタンの使用可能状態を設定する。
   */
  @MethodAnnotation
  public void methodSelection() {
    updateButtons();
  }

  /**
   * 新規作成ボタンがクリックされた時に呼び出される。
   * レコードエディタダイアログを開く。
   */
  @MethodAnnotation
  public void newMethod(SelectionEvent se) {
    // A null ID opens the editor for a new record. It returns the saved ID, or null if the user
    // cancels.
    Long savedId = new CustomerPaymentEditor.CustomerPaymentItem(listGrid.getControl()).showAndGetId(session, null);
    if (savedId == null) return; //キャンセルされた場合

    //保存された場合、リストモデルに追加する
    CustomerPayMethod method = (CustomerPayMethod)session.findById(savedId);

    // addMethod returns the row where the new method sits, and that row is selected after the row
    // count is updated.
    int row = listModel.addMethod(method);

    //リストモデルの行数が変わったのでグリッドに反映させる
    listGrid.setRowCount(listModel.count());
    listGrid.setSelection(row, 0); //追加した行を選択状態とする
  }

  /**
   * 編集ボタンがクリックされた時に呼び出される。
   * 選択された項目について、レコードエディタダイアログを開く。
   */
  @MethodAnnotation
  public void editMethod(SelectionEvent se) {

    //選択が無い場合は何もしない
    int row = listGrid.getSelectedRow();
    if (row < 0) return;

    // Passes the selected method's f_id, so the editor opens that record. The row count does not
    // change, so only that row is redrawn.
    Long modifiedId = new CustomerPaymentEditor.CustomerPaymentItem(listGrid.getControl()).showAndGetId(
      session,
      listModel.getMethod(row).f_id);

    if (modifiedId == null) return;//キャンセルされた場合

    //行を再描画する。
    listGrid.redrawRow(row);
  }

  @MethodAnnotation
  public void deleteMethod(SelectionEvent se) {

    int row = listGrid.getSelectedRow();
    if (row < 0) return;//何も選択されていない場合は何もしない

    CustomerPayMethod method = listModel.getMethod(row);

    //事前定義されたものは削除できない
    if (method.cpm_system != null) {
      SwtUtils.showNotice(deleteButton, "この項目は事前定義されているので削除できません");
      return;
    }

    //削除しても良いかダイアログで尋ねる
    if (!SwtUtils.askYesNo(deleteButton.getShell(),
      "支払方法「" + method.cpm_name + "」を削除しますか？\n"
        + "※既に使用されている場合は削除できません")) {
      return;
    }

    try {

      //削除し、選択する行を取得
      row = listModel.removeMethod(row);
      // The row count is updated before setSelection, so the returned row is inside the grid's
      // range.
      listGrid.setRowCount(listModel.count());
      listGrid.setSelection(row, 0);
      SwtUtils.showAlert(deleteButton, "削除しました");
    } catch (Exception ex){
      SwtUtils.showNotice(deleteButton, "削除できませんでした");
    }
  }

  @MethodAnnotation
  public void upMethod(SelectionEvent se) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return; //選択されていない場合は何もしない

    //移動する
    row = listModel.moveUp(row);

    //画面上に反映する
    listGrid.redraw();

    //選択状態を設定しなおす
    listGrid.setSelection(row, 0);

    //ボタンの使用可否をセットしなおす。
    //上限まで移動したかもしれないので、上へボタンの状態を調整する
    updateButtons();
  }

  @MethodAnnotation
  public void downMethod(SelectionEvent se) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return; //選択されていない場合は何もしない

    //移動する
    row = listModel.moveDown(row);

    //画面上に反映する
    listGrid.redraw();

    //選択状態を設定しなおす
    listGrid.setSelection(row, 0);

    //ボタンの使用可否をセットしなおす。
    //下限まで移動したかもしれないので、下へボタンの状態を調整する
    updateButtons();
  }

  /**
   * Called from the window's save; a DbException is reported to the user with a notice.
   */
  private void saveChanges() {
    try {
      // Only a DbException is caught. It is shown as a notice anchored to the new button.
      listModel.save();
    } catch (DbException e) {
      SwtUtils.showNotice(newButton, "保存できませんでした");
    }
  }

}
