/*
 * Splits the window into a group list on top and the selected group's member goods below, both
 * backed by a GroupStore that initGrids builds from the session. Grid cells are read lazily by row
 * index, from groupStore.getSlot for groups and from selectedSlot for members. Each change to the
 * store is therefore followed by setRowCount, redraw or redrawRow. Selecting a group runs
 * groupGridSelection, which enables the buttons and sets selectedSlot through showMembers. The
 * add, remove, edit and delete handlers act on that slot. Buttons and radios call the
 * @MethodAnnotation methods whose names are passed to UDButton and RadioItem.
 */
package com.cm55.gs.swt.goods.group;

import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.bl.pricing.GroupStore;
import com.cm55.gs.bl.pricing.GroupStore.GroupSlot;
import com.cm55.gs.bl.pricing.GroupStore.GroupSortOrder;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.db.goods.GoodsGroup.GoodsGroupStore;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.GoodsSearchPanel.GoodsSearchDialog;
import com.cm55.gs.swt.goods.group.GroupEditPanel.GroupAttr;
import com.cm55.gs.swt.goods.group.GroupEditPanel.GroupEditDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品グループの一覧panel
 *
 */
public class GroupListPanel extends BasePanel {

  private final static Logger log = LogFactory2.getLogger(GroupListPanel.class); 
        
  /**
   * The names given to RadioItem, Bind and UDButton in the constructor match these field names.
   */
  @FieldMarker
  public RowPanel sortRadios;
  
  @FieldMarker
  public GridControl2 groupGrid;
  
  @FieldMarker
  public GridControl2 memberGrid;
  
  protected GoodsInfoPanel infoButton;
  
  @FieldMarker
  public Button editGroupButton, deleteGroupButton;
  
  @FieldMarker
  public Button addGoodsButton, removeGoodsButton;

  @Override
  protected HelpPage helpPage() {
    return new HelpPage("window/goods/Group.html");
  }

  public static class GroupListPanelFactory extends PanelFactory<GroupListPanel> {
    public GroupListPanelFactory(Control parentControl) {
      super(parentControl, "商品グループリスト", new GroupListPanel());
    }
  }

  /**
   * グループとメンバーの商品群用。一覧系でおなじみの、縦左右分割の箇所。
   */
  public GroupListPanel() {

    // infoButton must exist before childItem is built, because its button item is placed in the
    // member area.
    addComponent(infoButton = new GoodsInfoPanel());
    
    Item2 parentItem = new TextItem(null,"グループ",
        new VerticalAttachments(
          // ラジオボタン並び順
          new RadioItem("sortRadios", GroupSortOrder.DESCRIPTIONS, "sortSelection"), 
          // グループの一覧表
          new Bind("groupGrid", GridControl2.class),
          // 下のボタン群。
          new HorizontalAttachments(           
            // 印刷ボタン
            new UDButton(null, "印刷", "printGroups"),
            // 行間ストレッチ
            null,
            // ボタン群
            new ItemGroup(
              // 「商品から新規」ボタン
              new UDButton(null, "新規(商品指定)", "newGroupFromGoods"),
              // 「グループ無しから新規」ボタン
              new UDButton(null, "新規(商品無し)", "newGroupEmpty"),
              // 編集ボタン
              new UDButton("editGroupButton", "名称編集", "editGroup"),
              // 削除ボタン
              new UDButton("deleteGroupButton","削除","deleteGroup")
            )
          )
        )
    );
    
    Item2 childItem = new TextItem(null, "メンバー", 
        new VerticalAttachments(
          // 上部の項目なし
          null, 
          // メンバ一覧表
          new Bind("memberGrid", GridControl2.class),
          // 下のボタン
          new HorizontalAttachments(           
            // 商品情報ボタン
            infoButton.getButtonItem(),
            // 行間ストレッチ
            null,
            // ボタン群
            new ItemGroup(
              // 商品追加ボタン
              new UDButton("addGoodsButton", "商品追加(&A)", "addGoods"),
              // 商品除去ボタン
              new UDButton("removeGoodsButton", "商品除去(&R)", "removeGoods")
            )
          )
        )
    );
    
    // The group and member sections share the height equally, with weights of 50 each.
    Item2 gridItem = new WeightedRowGroup(new Item2[] {parentItem, childItem}, new int[] {50,50});
    panelItem=new ControllerItem(this, gridItem);
  }

  /**
   * groupStore exists only from here on, so every column callback and handler below depends on
   * initGrids having run. The radio index is taken from the enum ordinal here and turned back by
   * values()[index] in sortSelection, so GroupSortOrder.DESCRIPTIONS must list the orders in enum
   * order.
   */
  @Override
  protected void initGrids() {
    
    // グループストア取得
    groupStore = new GroupStore(session);
    
    // ラジオボタンの並び順設定
    sortRadios.select(groupStore.getSortType().ordinal());
    
    // グループ表
    groupGrid.setColumns(new Column[] {
        new RightAlignedColumn("コード", "12345678") {
          @Override
          protected String getCellText(int row) {
            // Prefixing an empty string turns the numeric code into cell text.
            return ""+groupStore.getSlot(row).getGroup().ggr_code;
          }
        },  
        new Column("グループ名", null) {
          @Override
          protected String getCellText(int row) {
            return groupStore.getSlot(row).getGroup().ggr_name;
          }
        },
        new Column("よみ", null) {
          @Override
          protected String getCellText(int row) {
            return groupStore.getSlot(row).getGroup().ggr_yomi;
          }
        },
        new NumberColumn("ﾒﾝﾊﾞｰ数", "012345678") {
          @Override
          protected Number getNumber(int row) {
            return groupStore.getSlot(row).getGoodsCount();
          }
        }
    });
    
    // メンバ表
    memberGrid.setColumns(new Column[] {
        new NumberColumn("ｺｰﾄﾞ", "1234567890") {
          @Override
          protected Number getNumber(int row) {
            // With no group selected the member grid has zero rows, but the cells still guard
            // against a null selectedSlot.
            if (selectedSlot == null) return 0;
            return selectedSlot.getGoods(row).gds_code;
          }
        },
        new Column("商品名", null) {
          @Override
          protected String getCellText(int row) {
            if (selectedSlot == null) return "";
            return selectedSlot.getGoods(row).getFullName();
          }
        },
        new Column("メーカー", "メーカーメーカーメーカー") {
          @Override
          protected String getCellText(int row) {
            if (selectedSlot == null) return "";
            return selectedSlot.getGoods(row).getMakerName();
          }
        }        
    });
    
    // 選択イベント
    groupGrid.addChildListener(GridSelectionEvent.class, this, "groupGridSelection");
    memberGrid.addChildListener(GridSelectionEvent.class, this, "memberGridSelection");
    
    // ボタン状態
    addGoodsButton.setEnabled(false);
    // All group and member actions start disabled until groupGridSelection sees a selected row.
    removeGoodsButton.setEnabled(false);
    editGroupButton.setEnabled(false);
    deleteGroupButton.setEnabled(false);
    
    // 行数設定
    groupGrid.setRowCount(groupStore.getRowCount());
    groupGrid.setMultiSelect(true);
    memberGrid.setMultiSelect(true);
  }
  
  @MethodAnnotation
  public void sortSelection(SelectionEvent e) {
    // Re-sorting leaves the row count unchanged, so a redraw is enough. The selected group is then
    // found again by f_id: if it moved from row 0 to row 3, row 3 becomes selected.
    groupStore.setSortType(GroupSortOrder.values()[sortRadios.getSelectionIndex()]);
    groupGrid.redraw();
    if (selectedSlot != null) {
      for (int i = 0; i < groupStore.getRowCount(); i++) {
        if (groupStore.getSlot(i).getGroup().f_id.equals(selectedSlot.getGroup().f_id)) groupGrid.setSelection(i, 0);
      }
    }
  }
  
  @MethodAnnotation
  public void printGroups(SelectionEvent e) {
    ExcelTable table = new ExcelTable();
    table.setTitle("グループリスト");
    table.setColumns(new ExcelColumn[] {
        new ExcelColumn("コード", 5, ExcelColumn.RIGHT),
        new ExcelColumn("名称", -50, ExcelColumn.LEFT),
        new ExcelColumn("よみ", -50, ExcelColumn.RIGHT)
    });

    // Rows are written in the store's current sort order, matching what the grid shows.
    for (int i = 0; i < groupStore.getRowCount(); i++) {
      ExcelRow row = table.addRow();
      GroupSlot slot = groupStore.getSlot(i);
      row.getCells().add("" + slot.getGroup().ggr_code);
      row.getCells().add(slot.getGroup().ggr_name);
      row.getCells().add(slot.getGroup().ggr_yomi);
    }
    ReportDialog.show(getShell(), "", new ExcelTable[] {table}); 
  }
  
  @MethodAnnotation
  /** グループグリッド選択処理時 */
  public void groupGridSelection(GridSelectionEvent e) {    
    // A result of -1 means nothing is selected. Edit, delete and add-goods are enabled only for a
    // real row, while remove stays off until a member row is picked.
    int row = groupGrid.getSelectedRow();
    if (log.isTraceEnabled()) log.trace("groupGridSelection "+row);
    editGroupButton.setEnabled(row >= 0);
    deleteGroupButton.setEnabled(row >= 0);
    addGoodsButton.setEnabled(row >= 0);
    removeGoodsButton.setEnabled(false);
    showMembers(row < 0 ? null : groupStore.getSlot(row));
  }

  
  /**
   * Member cells read selectedSlot, so it is set before the row count. setSelection(-1, 0) clears
   * any member selection left over from the previous group.
   */
  private void showMembers(GroupSlot slot) {
    selectedSlot = slot;
    if (slot == null) {
      memberGrid.setRowCount(0);
    } else {
      memberGrid.setRowCount(selectedSlot.getGoodsCount());
      memberGrid.setSelection(-1, 0);
    }
  }
  
  @MethodAnnotation
  public void newGroupFromGoods(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("newGroupFromGoods");
    
    // 追加する商品を選択する
    Goods goods =  new GoodsSearchDialog(getShell()).select(session);
    // 選択無しの場合
    if (goods == null) return;
    
    // This notice only informs the user; creation still goes on with the same goods.
    if (goods.gds_goods_group_id != null) {
      GoodsGroup group = session.getRecord(goods.gds_goods_group_id);
      SwtUtils.showNotice(getShell(), "既にこの商品をメンバーとするグループ「"+group.ggr_name+"」が存在します。");
    }
    
    // The dialog starts with the goods' name and reading, and a null result ends without creating
    // anything.
    GroupAttr attr = new GroupEditDialog(getShell()).open(session, new GroupAttr(goods.gds_name, goods.gds_yomi));
    if (attr == null) return;
    
    GoodsGroupStore store = session.getStore(GoodsGroup.class);
    // グループを生成する
    GoodsGroup group = store.newRecord();
    group.ggr_code=store.getCode();
    group.ggr_name = attr.name;
    group.ggr_yomi = attr.yomi;
    group.insert(null);
    
    // addGroup returns the new group's index in the store, which is then used for the grid
    // selection and the slot lookup.
    int index = groupStore.addGroup(group);
    
    // グループ表に行を追加する
    groupGrid.setRowCount(groupStore.getRowCount());
    // 追加したグループを選択状態とする
    groupGrid.setSelection(index, 0);
    // selectedSlot is set directly here instead of through groupGridSelection, so the button
    // states stay as they were before creation.
    selectedSlot=groupStore.getSlot(index);
    // グループに商品を追加する
    selectedSlot.addGoods(goods);
    showMembers(selectedSlot);
   }

  @MethodAnnotation
  public void newGroupEmpty(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("newGroupEmpty");
    
    // A null input leaves the form blank, so readInput builds a new GroupAttr.
    GroupAttr attr = new GroupEditDialog(getShell()).open(session, null);
    if (attr == null) return;
    
    GoodsGroupStore store = session.getStore(GoodsGroup.class);
    // グループを生成する
    GoodsGroup group = store.newRecord();
    group.ggr_code=store.getCode();
    group.ggr_name = attr.name;
    group.ggr_yomi = attr.yomi;
    group.insert(null);
    
    int index = groupStore.addGroup(group);

    // グループ表に行を追加する
    groupGrid.setRowCount(groupStore.getRowCount());
    // The group grid selection is moved to the new group, and selectedSlot and the member grid
    // follow it.
    groupGrid.setSelection(index, 0);
    // A null event is enough because groupGridSelection reads only groupGrid's selected row.
    groupGridSelection(null);
  }

  @MethodAnnotation
  /** グループ編集 */
  public void editGroup(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("editGroup");
    // The attributes are copied into a separate GroupAttr, so a cancelled dialog leaves the record
    // untouched.
    if (selectedSlot == null) return;
    
    GoodsGroup group = selectedSlot.getGroup();
    GroupAttr attr = new GroupAttr(group.ggr_name, group.ggr_yomi);        
    attr = new GroupEditDialog(getShell()).open(session, attr);
    if (attr == null) return;
    
    group.ggr_name = attr.name;
    group.ggr_yomi = attr.yomi;
    group.write(null);
    // Only a redraw follows, so the row keeps its current position in the grid.
    groupGrid.redraw();
  }
  
  @MethodAnnotation
  /** グループ削除 */
  public void deleteGroup(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("deleteGroup");
    // The removal uses the grid row, while the message reads selectedSlot; groupGridSelection
    // keeps the two pointing at the same group.
    int selected = groupGrid.getSelectedRow();
    if (selected < 0) return;
    
    // メッセージ
    String message="この商品グループを削除してよろしいですか？";
    if (selectedSlot.getGoodsCount() > 0) {
      message += "\n\n"
          + "このグループにはメンバー商品が "+selectedSlot.getGoodsCount()+" 個あります。\n"
          + "これらの商品はグループ無し状態になります。";
    }
    
    // 削除するかどうか
    boolean yn = SwtUtils.askYesNo(getShell(), message);
    if (!yn) return;
    
    // 削除する
    String deleteErr = groupStore.removeGroup(selected);
    // エラーがあれば通知して終了
    if (deleteErr != null) {
      SwtUtils.showNotice(getShell(), "削除できませんでした\n"+deleteErr);
      return;
    }
    
    // グリッドに反映する
    groupGrid.setRowCount(groupStore.getRowCount());
    // Keeps the selection in range. With 5 rows and row 4 deleted, 4 rows remain and row 3 is
    // selected. Deleting the only row gives -1, so groupGridSelection then disables the buttons
    // and empties the member grid.
    if (selected >= groupStore.getRowCount()) selected--;
    groupGrid.setSelection(selected, 0);
    
    // メンバ表示を更新する
    groupGridSelection(null);
  }
    
  private GroupStore groupStore;
  private GroupSlot selectedSlot;
  
  @MethodAnnotation
  /** 商品追加 */
  public void addGoods(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("editParent");
    if (selectedSlot  == null) return;
    // The group row is needed for redrawRow, which refreshes that group's member count cell.
    int row = groupGrid.getSelectedRow();
    if (row < 0) return;
    
    // 追加する商品を選択する
    Goods goods =  new GoodsSearchDialog(getShell()).select(session);
    // 選択無しの場合
    if (goods == null) return;

    
    // A goods item already in this group is refused. One in another group is moved only after the
    // user confirms.
    if (goods.gds_goods_group_id != null) {
      
      // 既にこのグループのメンバーである
      if (goods.gds_goods_group_id.equals(selectedSlot.getGroup().f_id)) {
        SwtUtils.showNotice(getShell(), "既にこの商品はこのグループのメンバーです");
        return;
      }
      
      // 他のグループのメンバーである
      GoodsGroup otherGroup = session.getRecord(goods.gds_goods_group_id);
      boolean yn = SwtUtils.askYesNo(getShell(),
          "既にこの商品は他のグループ「"+otherGroup.ggr_name+"」のメンバーです\n"
          + "グループを変更しますか？");
      if (!yn) return;
      
    }
    
    // addGoods reports failure as a non-null message, and in that case the grids are left
    // unchanged.
    String error = selectedSlot.addGoods(goods);
    if (error != null) {
      SwtUtils.showNotice(getShell(), error);
      return;
    }
    groupGrid.redrawRow(row);
    memberGrid.setRowCount(selectedSlot.getGoodsCount());
    // Selects the last member row, count - 1, where this handler expects the added goods to
    // appear.
    memberGrid.setSelection(selectedSlot.getGoodsCount() - 1, 0);
  }
  
  @MethodAnnotation
  public void memberGridSelection(GridSelectionEvent e) {
    // The event's row decides the button state. On a real row the selected goods is passed to the
    // goods store's fireChangedRecord, which notifies its listeners.
    removeGoodsButton.setEnabled(e.row >= 0);
    if (e.row < 0) return;
    
    GoodsStore goodsStore = session.getStore(Goods.class);
    goodsStore.fireChangedRecord(null, selectedSlot.getGoods(e.row));
  }

  @MethodAnnotation
  public void removeGoods(SelectionEvent e) {
    if (selectedSlot  == null) return;
    int selected = memberGrid.getSelectedRow();
    if (selected < 0) return;
    
    boolean yn = SwtUtils.askYesNo(getShell(), "この商品をグループから除去しますか？");
    if (!yn) return;
    // removeGoods returns an error message, or null on success.
    String error = selectedSlot.removeGoods(selected);
    if (error != null) {
      SwtUtils.showNotice(getShell(), error);
      return;
    }    
    // A full redraw refreshes the member count column of the selected group.
    groupGrid.redraw();
    memberGrid.setRowCount(selectedSlot.getGoodsCount());
    // Keeps the member selection in range after removal. Removing the last of 3 members selects
    // row 1, and removing the only member gives -1.
    if (selected >= selectedSlot.getGoodsCount()) selected--;
    memberGrid.setSelection(selected, 0);
    
  }
}
