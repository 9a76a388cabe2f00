/*
 * Lists the user column definitions in a grid and lets the user create, edit, delete and renumber
 * them. setUp loads a UnitCodeList from the session, and each grid column reads from that list by
 * row. The edit, delete and number buttons stay disabled until the grid reports a selected row.
 * The handlers change the list and the database together, then resize or redraw the grid and move
 * the selection to the affected row.
 */
package com.cm55.gs.swt.usercolumn;

import com.cm55.ui.BorderAttachments;

import com.cm55.gs.bl.usercol.UnitCodeList;
import com.cm55.gs.db.usercol.UserColDef;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.ui.AlignedItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * ユーザ定義列パネル
 */
public class UserColumnPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(UserColumnPanel.class);

  /** ユーザ定義列グリッド */
  @FieldMarker
  public GridControl2 grid;

  /** 編集ボタン */
  @FieldMarker
  public Button editButton;

  /** 削除ボタン */
  @FieldMarker
  public Button deleteButton;
  
  /** 番号ボタン */
  @FieldMarker
  public Button numberButton;

  /** 列定義のリスト */
  private UnitCodeList slots;

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/goods/UserColumn.html");
  }

  /** コンストラクタ */
  public UserColumnPanel() {
    this.panelItem = new ControllerItem(this, new BorderAttachments.Horizontal(null, new Bind("grid", GridControl2.class),
        new AlignedItem(new ItemList(new Item2[] {new UDButton(null, "新規", "newUserCol"),
            new UDButton("editButton", "編集", "editUserCol"),
            new UDButton("deleteButton", "削除", "deleteUserCol"), new LabelItem(null, ""),
            new UDButton("numberButton", "番号", "changeNumber")}))));
  }

  /** セットアップ */
  @Override
  protected void setUp() {

    this.slots = new UnitCodeList(session);

    Column columns[] = new Column[] {
        new NumberColumn("番号", "123456") {
          @Override
          protected Number getNumber(int row) {
            UnitCodeList.UnitCodeSlot r = slots.getUnit(row);
            return r.getRecord().ucd_number;
          }
        },
        new Column("名称", null) {
          @Override
          protected String getCellText(int row) {
            UnitCodeList.UnitCodeSlot r = slots.getUnit(row);
            return r.getRecord().ucd_title;
          }
        }, new Column("表示", "＊＊＊＊") {
          @Override
          protected String getCellText(int row) {
            UnitCodeList.UnitCodeSlot r = slots.getUnit(row);
            return r.getRecord().getDisplayShift().desc;
          }
        }, new TextColumn("ﾙｯｸｱｯﾌﾟ", "ﾙｯｸｱｯﾌﾟ  ") {
          @Override
          protected String getCellText(int row) {
            UnitCodeList.UnitCodeSlot r = slots.getUnit(row);
            return r.getRecord().ucd_lookup ? "○" : "";
          }
        }

    };

    grid.setColumns(columns);
    grid.addListener(GridEvents.GridSelectionEvent.class, UserColumnPanel.this, "gridSelection");
    grid.setRowCount(slots.size());
    // The three row buttons start disabled because nothing is selected yet; gridSelection enables
    // them.
    grid.setMultiSelect(true);

    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    numberButton.setEnabled(false);
  }

  @MethodAnnotation
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // A row index of -1 or below means no selection, and the three buttons follow that state
    // together.
    editButton.setEnabled(e.row >= 0);
    deleteButton.setEnabled(e.row >= 0);
    numberButton.setEnabled(e.row >= 0);
  }



  /** 新規ボタン */
  @MethodAnnotation
  public void newUserCol(SelectionEvent e) {
    // Passing null makes the editor create a fresh record; a null result means the dialog produced
    // nothing and nothing is written.
    UserColDef created = new UserColumnEditor.UserColumnEditorDialog(getShell()).execute(session, null);
    if (created == null)
      return;

    // The table number and the next free number are set before the write, and the record joins the
    // list only after a successful write, so a failed write leaves the grid unchanged.
    created.ucd_tableno = slots.getTableNo();
    created.ucd_number = slots.nextNumber();
    try {
      created.write(null);
    } catch (DbException t) {
      SwtUtils.showNotice(getShell(), "作成できません");
      return;
    }
    int indexAt = slots.addUnit(created);

    // 行数を更新し、追加した行を選択する
    grid.setRowCount(slots.size());
    // addUnit returns the position where the new record landed, so the selection follows it even
    // if it was not appended last.
    grid.setSelection(indexAt, 0);
  }

  /** 編集ボタン */
  @MethodAnnotation
  public void editUserCol(SelectionEvent e) {
    int row = grid.getSelectedRow();
    if (row < 0)
      return;

    UnitCodeList.UnitCodeSlot modifyElement = slots.getUnit(row);

    // 他端末でロックされていないことを確認
    Object lockerName = modifyElement.getRecord().fetch(null);
    if (lockerName != null) {
      SwtUtils.showNotice(getShell(), "他端末でロックされています：" + lockerName);
      return;
    }


    // 編集
    UserColDef result =
        new UserColumnEditor.UserColumnEditorDialog(getShell()).execute(session, modifyElement.getRecord());
    if (result == null)
      return;

    // データを書き込み、行を再描画する
    result.write(null);
    grid.redrawRow(row);
  }

  /** 削除ボタン */
  @MethodAnnotation
  public void deleteUserCol(SelectionEvent e) {
    int row = grid.getSelectedRow();
    if (row < 0)
      return;

    UnitCodeList.UnitCodeSlot delete = slots.getUnit(row);

    StringBuilder sb = new StringBuilder();
    // The warning about stored values is only added when the column already holds values, for
    // example "値が 3 個あります" before the question.
    int count = delete.getValueCount();
    if (count > 0) {
      sb.append("このユーザ定義列には、値が " + count + " 個あります。\n");
    }
    sb.append("このユーザ定義列を削除しますか？");
    boolean yes = SwtUtils.askRetry(getShell(), sb.toString());
    if (!yes)
      return;

    try {
      /* 削除後、選択位置が末尾を超える場合は一つ前の行を選択する */
      slots.removeUnit(row);
      grid.setRowCount(slots.size());
      // After removal the selection is clamped, for example deleting row 2 of 3 leaves 2 rows and
      // selects row 1, while deleting row 0 of 3 keeps row 0 selected.
      if (row >= slots.size())
        row--;
      grid.setSelection(row, 0);
    } catch (DbException t) {
      SwtUtils.showNotice(getShell(), "削除できませんでした：" + t.toString());
    }
  }

  /** 番号ボタン */
  @MethodAnnotation
  public void changeNumber(SelectionEvent e) {
    int row = grid.getSelectedRow();
    if (row < 0)
      return;
    slots.getUnit(row);
    Integer input = new IntInputDialog(getShell(), "番号").open();
    if (input == null)
      return;
    try {
      // renumber returns the row index the definition occupies after the change, so the whole grid
      // is redrawn and that index is selected.
      int indexChanged = slots.renumber(row, input);
      grid.redraw();
      grid.setSelection(indexChanged, 0);
    } catch (RuntimeException t) {
      SwtUtils.showNotice(getShell(), "番号を変更できませんでした：" + t.toString());
    }
  }

  public static class UserColumnPanelWindow extends BasePanel.PanelFactory<UserColumnPanel> {

    public UserColumnPanelWindow(Control parentControl) {
      super(parentControl, "ユーザ定義列", new UserColumnPanel());
    }
  }


}
