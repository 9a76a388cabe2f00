/*
 * Shows all makers in a grid backed by the business-layer maker list, which supplies the rows and
 * their sort order. Radio buttons switch the sort kind while keeping the same maker selected.
 * Buttons print the list or create, edit and delete makers. Delete checks references, asks for
 * confirmation and deletes the maker, then offers to delete the customer group as well. Every grid
 * column reads its cell from makerList by row index.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * メーカー一覧。
 */
public class MakerList extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(MakerList.class);
    @Override
    protected HelpPage getHelp() {
      return new HelpPage("window/customer/MakerList.html");
    }

  @FieldMarker public RowPanel sortRadios;
  @FieldMarker public GridControl2 makerGrid;
  @FieldMarker public Button editButton;
  @FieldMarker public Button deleteButton;

  public static class MakerListFactory extends PanelFactory<MakerList> {
    public MakerListFactory(Control parentControl) {
      super(parentControl, "メーカー一覧", new MakerList());
    }
  }

  public MakerList() {
    // Print sits on the left and the new, edit and delete buttons on the right, with an empty
    // middle slot between them.
    Item2 buttonsItem = new BorderAttachments.HorizontalAttachments(
      new UDButton(null, "印刷", "print"),
      null,
      new ItemGroup(
        new UDButton(null, "新規", "newMaker"),
        new UDButton("editButton", "編集", "editMaker"),
        new UDButton("deleteButton", "削除", "deleteMaker")
      )
    );
    // The radio labels come from SortKind.labels, so a radio index is used directly as a SortKind
    // ordinal in populate and sortSelection.
    Item2 contentItem = new BorderAttachments.VerticalAttachments(
        new RadioItem("sortRadios", com.cm55.gs.bl.maker.MakerList.SortKind.labels, "sortSelection"), // ラジオボタン
        new Bind("makerGrid", GridControl2.class), // グリッド
        buttonsItem
    );
    panelItem = new ControllerItem(this, new TextItem(null, "", contentItem));
  }

  /**
   * Written with its full package name because it has the same simple name as this panel class.
   */
  private com.cm55.gs.bl.maker.MakerList makerList;

  @Override
  protected void populate() {

    // 一覧生成
    makerList = new com.cm55.gs.bl.maker.MakerList(session);
    
    // ラジオどれ選択するか
    sortRadios.select(makerList.getSortKind().ordinal());
    
    // メーカーグリッド
    makerGrid.setMultiSelect(true);
    makerGrid.setColumns(
      new Column[] {
          
        // 1列。メーカーコード（右寄せ）
        new RightAlignedColumn("コード", "1234567890") {
          @Override protected String getCellText(int subIndex) {
            // The group code is turned into text by concatenating it with an empty string.
            return ""+makerList.getRow(subIndex).getMaker().getGroupCode();
          }
        },
        
        // 2列。抹消
        new TextColumn("抹消", "抹消抹消") {
          @Override protected String getCellText(int index) {
            return makerList.getRow(index).getMaker().getGroup().getStrikeType().label;
          }
        },
        
        // 3列。名称
        new Column("名称", null) {
          @Override protected String getCellText(int index) {
            return makerList.getRow(index).getMaker().getName();
          }
        },
        // 4列。読み
        new Column("よみ", null) {
          @Override protected String getCellText(int index) {
            return makerList.getRow(index).getMaker().getYomi();
          }
        }
      }
    );

    // 選択変化リスナ
    makerGrid.addListener(GridEvents.GridSelectionEvent.class, this, "makerSelection");
    
    // 行数更新
    makerGrid.setRowCount(makerList.size());
    // No row is selected yet at this point, so edit and delete start out disabled.
    updateButtons();
  }

  @Override protected void updateButtons() {
    // Edit and delete are both enabled only while a row is selected.
    int row = makerGrid.getSelectedRow();
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
  }

  @MethodAnnotation
  public void sortSelection(SelectionEvent e) {

    // 現在どの行が選択されているか。選択されていればはっきりとメーカーを特定できるidを保持しておく
    int row = makerGrid.getSelectedRow();
    // The row index changes after re-sorting, so the selection is remembered by maker id instead.
    Long selectionId = row >= 0 ? makerList.getRow(row).makerId : null;
    
    // 一覧のソート方法を変更して
    makerList.setSortKind(com.cm55.gs.bl.maker.MakerList.SortKind.values()[sortRadios.getSelectionIndex()]);
    makerGrid.redraw();
    
    // 前に選択されていれば
    if (selectionId != null) {
      // 新しいソートで、再びどの行が選択されたか
      for (int i = 0; i < makerList.size(); i++) {
        com.cm55.gs.bl.maker.MakerList.Row slot = makerList.getRow(i);
        // Example: a maker selected at row 0 under one sort that lands at row 7 under the other is
        // selected again at row 7.
        if (slot.makerId.equals(selectionId)) {
          makerGrid.setSelection(i, 0);
          return;
        }
      }
      // 選択されず
      return;
    }
    // 選択されていなかった場合は、何もしない
    return;
  }
  
  /**
   * メーカ選択。ボタンの状態を更新
   */
  @MethodAnnotation
  public void makerSelection(GridEvents.GridSelectionEvent e) {
    updateButtons();
  }

  /**
   * 印刷
   */
  @MethodAnnotation
  public void print(SelectionEvent e1) {
    ExcelTable table = new ExcelTable();
    table.setTitle("メーカーリスト");
    table.setColumns(
      new ExcelColumn[]{
        new ExcelColumn("コード", 5, 2),
        new ExcelColumn("名称", -50, 0),
        new ExcelColumn("よみ", -50, 2)
      }
    );
    for (int i = 0; i < makerList.size(); i++) {
      ExcelRow row = table.addRow();
      com.cm55.gs.bl.maker.MakerList.Row slot = makerList.getRow(i);
      row.addCell().setValue(slot.getMaker().getGroupCode()+"");
      row.addCell().setValue(slot.getMaker().getName());
      row.addCell().setValue(slot.getMaker().getYomi());
    }
    
    // The whole list is exported in the grid's current sort order.
    ReportDialog.show(getShell(), "", new ExcelTable[]{table});
  }

  // ************************************************************
  // Ａ．新規
  // ************************************************************

  /**
   * 新規メーカー作成
   */
  @MethodAnnotation
  public void newMaker(SelectionEvent e) {
    
    // トランザクション開始
    Transaction savept = session.startTransaction();
    try {

      // 新規にメーカーを作成して
      Long makerId = com.cm55.gs.swt.maker.MakerCreator.createMaker(getShell(), session);
      if (makerId == null) return;

      // 作成したメーカーを編集し
      Long editedId = new MakerPanel.MakerPanelDialog(getShell()).edit(session, makerId);
      // Returning here skips the commit, so the finally rollback runs on a cancelled edit.
      if (editedId == null) return;
      
      // コミットして
      savept.commit();
 
      // 一覧に追加
      int index = makerList.indexOfMaker(makerId);
      makerGrid.setRowCount(makerList.size());
      makerGrid.setSelection(index, 0);
      
    } finally {
      // ロールバック
      savept.rollback();
    }
  }

  // ************************************************************
  // Ａ．編集／削除
  // ************************************************************
  
  @MethodAnnotation
  public void editMaker(SelectionEvent e) {
    int row = makerGrid.getSelectedRow();
    if (row < 0) return;
    // The dialog's result is ignored, and only the edited row is redrawn.
    new MakerPanel.MakerPanelDialog(getShell()).showAndGetId(session, makerList.getRow(row).getMaker().f_id);
    makerGrid.redrawRow(row);
  }
  
  @MethodAnnotation
  public void deleteMaker(SelectionEvent e) {
    
    // 選択したもの
    int row = makerGrid.getSelectedRow();
    if (row < 0) return;
    Maker maker = makerList.getRow(row).getMaker();
    
    // Read before the maker is deleted, because the group step at the end needs it.
    Customer customer = maker.getGroup().getCustomer();
    
    // メーカーを使用中か？
    String refError = maker.describeReferences();
    // A non-null description means other records still refer to this maker, so deletion stops with
    // that text shown.
    if (refError != null) {
      SwtUtils.showNotice(getShell(), "削除できません。\n" + refError);
      return;
    }
    
    // 本当に削除してよいか？
    boolean ok = SwtUtils.askRetry(getShell(), "メーカー「" + maker.getName() + "」を削除しますか？");
    if (!ok) return;
    
    // メーカーを削除する
    try {
      // Any exception is reported by its message, and the list is left unchanged.
      maker.deleteCascade(this);
    } catch (Exception ex) {
      SwtUtils.showNotice(getShell(), "削除できません：" + ex.getMessage());
      return;
    }
    
    // 一覧を更新する
    makerList.reset();
    makerGrid.setRowCount(makerList.size());
    // Deleting the last row moves the selection up one: with 5 rows, deleting row 4 leaves 4 rows
    // and selects row 3.
    if (row >= makerList.size()) row--;
    makerGrid.setSelection(row, 0);
    
    // グループを削除するかどうか。参照があるかどうかなど
    String error = customer.getDeleteError();
    // The maker is already gone at this point; the group is only offered for deletion when it
    // reports no error.
    if (error != null) {
      SwtUtils.showNotice(getShell(), "メーカーは削除しましたが、グループは削除できません\n" + error);
      return;
    }
    ok = SwtUtils.askRetry(getShell(), "メーカーを削除しました。\nグループ「" + customer.getName() + "」も削除しますか？");
    if (!ok) return;
    try{
      customer.deleteWithOwner(this);
    } catch (Exception ex) {
      SwtUtils.showNotice(getShell(), "削除できません：" + ex.getMessage());
    }
  }
}
