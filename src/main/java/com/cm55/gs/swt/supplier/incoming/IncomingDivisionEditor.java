/*
 * Lets the user split one incoming goods quantity into divisions, each with a depot or location
 * and its own quantity. An IncomingDivisionSet holds the divisions. The grid's three columns read
 * each row straight from that set, and the buttons on the right append, edit or delete the
 * division in the selected row. Each edit goes through the division object, which returns an error
 * message or null. On null, the row is redrawn and updateButtonStates refreshes the add button and
 * the undivided-quantity label. divisionSet must be assigned through the factory's open before
 * anything reads it, because setupControls and the column callbacks use it without a null check.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.ui.ItemList;
import com.cm55.ui.Bind;
import com.cm55.ui.UDButton;
import com.cm55.gs.bl.supplier.incoming.division.DefaultDivision;
import com.cm55.gs.bl.supplier.incoming.division.IncomingDivision;
import com.cm55.gs.bl.supplier.incoming.division.IncomingDivisionSet;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.location.LocationSelector;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.gs.swt.settings2.DepotSelector;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class IncomingDivisionEditor extends BasePanel {
  
  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/buying/IncomingList.html#Division");
  }
  
  @FieldMarker
  public GridControl2 divisionGrid;
  
  @FieldMarker
  public Group group;
  
  @FieldMarker
  public Button addButton, depotButton, locButton, qtyButton, delButton;
  
  @FieldMarker
  public Label unspecLabel;
  
  public IncomingDivisionEditor() {
    panelItem = new BorderAttachments.HorizontalAttachments (null, 
      new BorderAttachments.VerticalAttachments (null, 
        new Bind("divisionGrid", GridControl2.class), 
        new ItemList(new Item2[] {
          new LabelItem(null, "※デポを指定した場合、そのデポ内に商品ロケ設定があればロケが、なければデポが表示されます"), 
          new LabelItem(null, "※ロケを指定した場合、そのロケが移動先として表示されます。"), 
          new LabelItem("unspecLabel", "")
        })
      ), 
      new AlignedItem.TopAligned(new ItemList(new Item2[] {
        new UDButton("addButton", "振分追加", "appendDiv"), 
        new UDButton("depotButton", "デポ変更", "changeDepot"), 
        new UDButton("locButton", "ロケ指定", "changeLoc"), 
        new UDButton("qtyButton", "数量変更", "changeQty"), 
        new UDButton("delButton", "振分削除", "deleteDiv")
        })));

    // Wraps the whole layout in the titled group bound to the "group" field; setupControls fills
    // in its text.
    panelItem = new ControllerItem(this, new TextItem("group", "", panelItem));
  }

  
  
  @Override protected void setupControls() {
    // イベントをセットアップ
    divisionGrid.setMultiSelect(true);
    // All three columns fetch their text with divisionSet.get(row), so the grid's row count must
    // always equal divisionSet.size(); every add and remove below resets it.
    divisionGrid.setColumns(new Column[] { depotLocColumn, quantityColumn, remarksColumn });
    divisionGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
    // Every button starts disabled. updateButtonStates re-enables only the add button, and the
    // four row buttons wait for a grid selection.
    addButton.setEnabled(false);
    depotButton.setEnabled(false);
    locButton.setEnabled(false);
    qtyButton.setEnabled(false);
    delButton.setEnabled(false);
    divisionGrid.setRowCount(divisionSet.size());
    // Starts with no selected row, so the row buttons have nothing to act on until the user picks
    // one.
    divisionGrid.setSelection(-1, -1);
    divisionGrid.redraw();
    
    // 余り情報
    unspecLabel.setAlignment(SWT.RIGHT);
    
    // Both popup selectors are created here with the current session and are reused by every
    // changeDepot and changeLoc call.
    depotDialog = new DepotSelector(getShell(), session);
    locationDialog = new LocationSelector(getShell(), session);

    Goods goods = divisionSet.getGoods();
    // For example, a set whose total quantity is 12 shows the goods' full name, then its maker
    // name, then "12 個".
    group.setText(goods.getFullName()  + " " + goods.getMakerName() + " " + divisionSet.getTotalQuantity() + " 個");
    updateButtonStates();
  }

  
  private IncomingDivisionSet divisionSet;

  /**
   * コンポーネントの状態を更新する
   */
  protected void updateButtonStates() {
    // The add button is enabled only for a positive remainder. For a total of 10 with divisions
    // summing to 7, the remainder is 3, so add is enabled and the label reads "未振分数：3". At exactly
    // 10 the remainder is zero, add is disabled and the label is blank. A negative remainder also
    // disables add but is still shown in the label.
    GsQuantity undivided = divisionSet.getUndividedQuantity();
    addButton.setEnabled(undivided.isPositive());
    
    if (undivided.isZero()) unspecLabel.setText("");
    else unspecLabel.setText("未振分数：" + undivided);
  }
  
  /**
   * グリッドの選択変更時の処理
   * @param event
   */
  @MethodAnnotation
  protected void gridSelection(GridSelectionEvent event) {
    // A row of -1 (no selection) disables all four row buttons. With multi-select on, the handlers
    // still act only on getSelectedRow.
    depotButton.setEnabled(event.row >= 0);
    locButton.setEnabled(event.row >= 0);
    qtyButton.setEnabled(event.row >= 0);
    delButton.setEnabled(event.row >= 0);
  }
  
  /**
   * 振分対象数量を追加する
   */
  @MethodAnnotation
  public void appendDiv(SelectionEvent event) {
    // The new division takes the whole undivided remainder. A negative index means the set did not
    // add one, and the grid is then left untouched.
    int index = divisionSet.addDivision(divisionSet.getUndividedQuantity());
    if (index < 0) return;
    
    divisionGrid.setRowCount(divisionSet.size());
    divisionGrid.setSelection(index, 0);
    updateButtonStates();
  }
  
  private DepotSelector depotDialog;
  
  /**
   * デポ変更
   * @param selectionEvent
   */
  @MethodAnnotation
  public void changeDepot(SelectionEvent selectionEvent) {
    // The handler returns early without a selection. The row is captured by the callback and used
    // when the user later picks a depot.
    int row = divisionGrid.getSelectedRow();
    if (row < 0) return;
    depotDialog.popup(depotButton, SWT.DOWN, 
      new PopupSelector.SelectCallback<Depot>() {
        public void selected(Depot newDepot) {
          // setDepot returns null on success; otherwise its message is shown and neither the row
          // nor the button states are refreshed.
          String error = divisionSet.get(row).setDepot(newDepot);
          if (error != null) {
            SwtUtils.showNotice(getShell(), error);
            return;
          }
          divisionGrid.redrawRow(row);
          updateButtonStates();
        }
    });
  }
  
  private LocationSelector locationDialog;
  
  
  /**
   * ロケの指定
   * @param selectionEvent
   */
  @MethodAnnotation
  public void changeLoc(SelectionEvent selectionEvent) {
    int row = divisionGrid.getSelectedRow();
    if (row < 0) return;
    
    locationDialog.popup(locButton, SWT.DOWN, 
      new PopupSelector.SelectCallback<DepotLocation>() {
        public void selected(DepotLocation newLoc) {
          // Same contract as setDepot: a non-null string is an error message and aborts the
          // update.
          String error = divisionSet.get(row).setLocation(newLoc);
          if (error != null) {
            SwtUtils.showNotice(getShell(), error);
            return;
          }
          divisionGrid.redrawRow(row);
          updateButtonStates();
        }
    });

  }  
  
  /**
   * 数量の変更
   * @param selectionEvent
   */
  @MethodAnnotation public void changeQty(SelectionEvent selectionEvent) {
    int row = divisionGrid.getSelectedRow();
    if (row < 0) return;
    
    // open returns null when the dialog is dismissed, and nothing changes. Negative input is
    // dropped silently, while zero is passed on to setQuantity.
    IntInputDialog dialog = new IntInputDialog(getShell(), "数量");
    Integer value = dialog.open();
    if (value == null) return; 
    GsQuantity qty = new GsQuantity(value);
    if (qty.isNegative()) return;
    
    String error = divisionSet.get(row).setQuantity(qty);
    if (error != null) {
      SwtUtils.showNotice(getShell(), error);
      return;
    }
    divisionGrid.redrawRow(row);
    // Refreshes the add button and label after a quantity change, since changing a division's
    // quantity can change the undivided remainder.
    updateButtonStates();
  }

  /**
   * 振分の削除
   * @param selectionEvent
   */
  @MethodAnnotation public void deleteDiv(SelectionEvent selectionEvent) {
    int row = divisionGrid.getSelectedRow();
    if (row < 0) return;
    IncomingDivision div = divisionSet.get(row);
    // Only DefaultDivision rows may be removed; any other kind of division only produces a notice.
    if (!(div instanceof DefaultDivision)) {
      SwtUtils.showNotice(getShell(), "削除できるのは「通常在庫」のみです。");
      return;
    }
    divisionSet.remove(row);
    divisionGrid.setRowCount(divisionSet.size());
    // Clears the selection after removal, because every row below the removed one moves up by one
    // index.
    divisionGrid.setSelection(-1, -1);
    updateButtonStates();
  }

  /**
   * Returns false with a notice only for a positive remainder; a zero or negative remainder
   * passes.
   */
  protected boolean checkAllDivided() {
    if (divisionSet.getUndividedQuantity().isPositive()) {
      SwtUtils.showNotice(getShell(), "未振分の数量があります");
      return false;
    }
    return true;
  }

  
  private Column depotLocColumn = new Column("デポ・ロケ", null) {
    @Override protected String getCellText(int row) {
      return divisionSet.get(row).getDepotLocText();
    }
  };
  
  private RightAlignedColumn quantityColumn = new RightAlignedColumn("数量", "0123456789"){
    @Override protected String getCellText(int row) {
      return divisionSet.get(row).getQuantity().toString();
    }
  };
  
  private Column remarksColumn = new Column("備考", null) {
    @Override protected String getCellText(int row) {
      return divisionSet.get(row).getRemarks();
    }
  };
  
  /**
   * 振り分け編集
   */
  public static class DivisionEditorFactory extends PanelFactory<IncomingDivisionEditor> {

    public DivisionEditorFactory(Control parentControl) {
      super(parentControl, "振り分け編集", new IncomingDivisionEditor());
    }
    
    
    /**
     * Stores the set on the panel created in the constructor, then shows it with the session, so
     * each open replaces the previous set.
     */
    public void open(Session session, IncomingDivisionSet divisionSet) {
      panel.divisionSet = divisionSet;
      super.show(session);
    }
    
    @Override
    protected boolean checkAllDivided() {
      // Delegates to the panel's check, so the factory answers false whenever some quantity is
      // still undivided.
      return panel.checkAllDivided();
    }
  }
}
