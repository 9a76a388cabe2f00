/*
 * Lists return buying groups from ReturnGroupList, with a filter for unshipped groups and a ship
 * button for the selected group. Every column reads its group through group(row). ship opens the
 * shipping dialog for that group and reloads the list only when the dialog reports a shipment.
 * reset reloads the list, clears the selection and disables the ship button.
 */
package com.cm55.gs.swt.supplier.returns.shipping;

import com.cm55.gs.bl.supplier.returns.ReturnGroupList;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.supplier.returns.ReturnShippingPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 返品仕入の一覧。選択した返品仕入を発送する。
 */
public class ReturnShippingListPanel extends BasePanel {

  @FieldMarker public GridControl2 groupGrid;
  @FieldMarker public Button incompleteCheck;
  @FieldMarker public Button shipButton;

  /**
   * Created in initControls; the columns, reset and ship all read it.
   */
  private ReturnGroupList groupList;

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/buying/ReturnShipping.html");
  }

  public ReturnShippingListPanel() {
    panelItem = new ControllerItem(this, new VerticalAttachments(
      new ItemGroup(new Item2[] {new CommandButton("incompleteCheck", "未発送のみ", "incompleteChanged")}),
      new Bind("groupGrid", GridControl2.class),
      new HorizontalAttachments(null, null, new UDButton("shipButton", "発送", "ship"))
    ));
  }

  @Override
  protected void initControls() {
    groupList = new ReturnGroupList(session);
    // The check box starts from the list's own flag, so display and filter agree.
    incompleteCheck.setSelection(groupList.isIncompleteOnly());
    groupGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("伝票番号", "12345678") {
        @Override
        protected String getCellText(int row) {
          return String.valueOf(group(row).sbp_serial);
        }
      },
      new GridControl.Column("計上日", "9999/99/99*") {
        @Override
        protected String getCellText(int row) {
          BuyingGroup g = group(row);
          return g.sbp_charged_date == null ? "" : g.sbp_charged_date.toString();
        }
      },
      new GridControl.Column("仕入先", null) {
        @Override
        protected String getCellText(int row) {
          return group(row).getSupplier().getName();
        }
      },
      new GridControl.Column("納品番号", "＊＊＊＊＊＊") {
        @Override
        protected String getCellText(int row) {
          String s = group(row).sbp_delivery_number;
          return s == null ? "" : s;
        }
      },
      new GridControl.Column("金額", "99,999,999") {
        @Override
        protected String getCellText(int row) {
          return group(row).sbp_total_price.toString();
        }
      },
      new GridControl.Column("発送", "発送*") {
        @Override
        protected String getCellText(int row) {
          return group(row).getIncomingCompleted().desc;
        }
      }
    });
    groupGrid.addNamedListener(GridEvents.GridSelectionEvent.class, this, "groupSelection");
    reset();
  }

  /**
   * Goes from the list row to its buying group; used by every column and by ship.
   */
  private BuyingGroup group(int row) {
    return groupList.getGroup(row).getBuyingGroup();
  }

  private void reset() {
    groupList.reset();
    groupGrid.setRowCount(groupList.size());
    // Row indices may change after a reload, so the selection is cleared together with it.
    groupGrid.setSelection(-1, -1);
    groupGrid.redraw();
    // Stays disabled until groupSelection sees a selected row.
    shipButton.setEnabled(false);
  }

  @MethodAnnotation
  public void groupSelection() {
    // getSelectedRow is negative when no row is selected.
    shipButton.setEnabled(groupGrid.getSelectedRow() >= 0);
  }

  @MethodAnnotation
  public void incompleteChanged(SelectionEvent e) {
    groupList.setIncompleteOnly(incompleteCheck.getSelection());
    reset();
  }

  @MethodAnnotation
  public void ship(SelectionEvent e) {
    int row = groupGrid.getSelectedRow();
    if (row < 0) return;
    // The dialog takes the group as input and returns the shipping panel's result.
    Boolean shipped = new ReturnShippingPanel.ReturnShippingDialog(getShell()).open(session, group(row));
    // Null means the shipment was stopped or declined; only true triggers a reload.
    if (shipped != null && shipped) reset();
  }
}
