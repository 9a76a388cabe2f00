/*
 * Shows the rewards operation history as a grid filtered by month, customer, operation kind and
 * staff, with income and outcome totals below it. The four filters are child panels, and init
 * routes each one's change event to reset. reset copies every filter into the RewardLedger, sizes
 * the grid to the ledger's entry count and rewrites the totals label. Each grid column reads its
 * cell from history.getEntry(row). The edit button opens the rewards window for the selected
 * entry's customer, then resets the ledger and reapplies the filters when that window returns an
 * id.
 */
package com.cm55.gs.swt.customer.rewards;

import com.cm55.gs.bl.billing.RewardLedger;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.depot.selection.DepotSelectedEvent;
import com.cm55.gs.swt.customer.CustomerRewardsPanel;
import com.cm55.gs.swt.customer.CustomerSelectPanel2;
import com.cm55.gs.swt.dialog.DateSpecPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.staff.StaffSelectField;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.PriceFormat;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class RewardsOpeHistoryPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(RewardsOpeHistoryPanel.class);
  
  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/customer/RewardsOpeList.html");
  }
  
  private DateSpecPanel dateSpecPanel;
  private CustomerSelectPanel2 customerPanel;
  private OpeKindList kindPanel;
  private StaffSelectField staffPanel;
  
  @FieldMarker
  public GridControl2 listGrid;
  @FieldMarker
  public Label2 totalLabel;
  @FieldMarker
  public Button editButton;
  
  public static class RewardsOpeHistoryDialog extends BasePanel.PanelFactory<RewardsOpeHistoryPanel> {
    public RewardsOpeHistoryDialog(Control control) {
      super(control, "顧客ポイント操作履歴", new RewardsOpeHistoryPanel());
    }
  }

  public RewardsOpeHistoryPanel() {
    // Each filter is registered as a child before its getItem is placed in the layout below.
    addChild(dateSpecPanel = new DateSpecPanel());
    addChild(customerPanel = new CustomerSelectPanel2());
    addChild(kindPanel = new OpeKindList());
    addChild(staffPanel = new StaffSelectField());
    
    // The filters form two groups: month and kind in one, customer and staff in the other.
    Item2 controlItem = new ItemList(
      new ItemGroup(
       new TextItem(null, "年月指定", dateSpecPanel.getItem()),
       new TextItem(null, "操作区分", kindPanel.getItem())
      ),
      new ItemGroup(
        new TextItem(null, "顧客指定", customerPanel.getItem()),
        new TextItem(null, "スタッフ指定", staffPanel.getItem())
      )
    );
    
    Item2 bodyItem = new TextItem(null, "", 
      new BorderAttachments.VerticalAttachments(null, 
        new Bind("listGrid", GridControl2.class),
        new BorderAttachments.HorizontalAttachments(null,
          new NamedLabel("totalLabel", ""),
          new UDButton("editButton", "顧客編集", "editCustomer")
        )
      )
    );
    
    // The filter controls sit on top and the grid with its totals fills the space below.
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(controlItem, bodyItem, null));
    
  }
  
  @Override
  protected void init() {
    // history must exist before setColumns and reset, since both read it. The ledger's own month
    // seeds the date filter, so the first reset keeps that month.
    history = new RewardLedger(session);
    
    dateSpecPanel.setMonth(history.getMonth());
    // All four filters call the same reset, which rereads every filter, so it does not matter
    // which one changed.
    dateSpecPanel.addChildListener(DateSpecPanel.DateSpecChange.class, this, "reset");

    customerPanel.addChildListener(CustomerSelectPanel2.CustomerChange.class, this,  "reset");

    kindPanel.addChildListener(DepotSelectedEvent.class, this, "reset");
    
    staffPanel.addChildListener(StaffSelectField.StaffChangeEvent.class, this, "reset");
    
    listGrid.setColumns(
        new GridControl.Column("日付", "1111/11/11*") {
          @Override
          public String getCellText(int row) {
            // Every column follows the same path from the row's entry to its trace or operation,
            // so row has to be below history.size().
            return history.getEntry(row).getTrace().trc_date.toString();
          }
        },
        new GridControl.Column("時刻", "11:11:11*") {
          @Override
          public String getCellText(int row) {
            return history.getEntry(row).getTrace().trc_time.toString();   
          }
        },
        new GridControl.Column("端末", null) {
          @Override
          public String getCellText(int row) {
            return history.getEntry(row).getTrace().getTerminal().trm_name;
          }
        },
        new GridControl.Column("スタッフ", null) {
          @Override
          public String getCellText(int row) {
            return history.getEntry(row).getTrace().getStaff().getName();
          }
        },
        new GridControl.Column("顧客", null) {
          @Override
          public String getCellText(int row) {
            return history.getEntry(row).getOperation().getCustomer().getName();
          }
        },
        new GridControl.Column("区分", null) {
          @Override
          public String getCellText(int row) {
            return history.getEntry(row).getOperation().getKind().crk_name;
          }
        },
        new GridControl.RightAlignedColumn("ポイント数", "123456789012345") {
          @Override
          protected String getCellText(int row) {
            return history.getEntry(row).getOperation().cro_amount.toString();
          }
        }
    );
    listGrid.setMultiSelect(true);
    listGrid.addChildListener(GridEvents.GridSelectionEvent.class, this, "listSelection");
    
    reset();
  }
  
  private final void done() {

  }

  /**
   * Assigned in init; it is read by reset, the column renderers and editCustomer.
   */
  private RewardLedger history;
  
  @MethodAnnotation
  protected void reset() {
    history.setCustomer(customerPanel.getCustomer());
    history.setMonth(dateSpecPanel.getMonth());
    history.setOpeKind(kindPanel.getSelectedItem());
    history.setStaff(staffPanel.getSelectedStaff());
    // The row count follows the filtered ledger, which keeps each grid row a valid getEntry index.
    listGrid.setRowCount(history.size());
    // Both totals come from the ledger after the filters are applied, so they cover only the rows
    // shown.
    totalLabel.setText("付加合計：" + PriceFormat.toString(history.getIncomeTotal())
     + "　削除合計：" + PriceFormat.toString(history.getOutcomeTotal()));
    listGrid.setSelection(-1, -1);
    // Calling the handler directly with null syncs the edit button with the cleared selection; the
    // handler ignores its argument.
    listSelection(null);
  }
  
  @MethodAnnotation
  public void listSelection(GridEvents.GridSelectionEvent e) {
    // Reads the grid's own selection instead of the event, so it also works when called with null.
    editButton.setEnabled(listGrid.getSelectedRow() >= 0);
  }
  
  @MethodAnnotation
  public void editCustomer(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    // The customer comes from the selected history entry, not from the customer filter.
    Customer customer = history.getEntry(row).getOperation().getCustomer();
    CustomerRewardsPanel.CustomerRewardsWindow dialog = new CustomerRewardsPanel.CustomerRewardsWindow(getShell());
    Long resultId = dialog.showAndGetId(session, customer.f_id);
    // A null id leaves the list as it is. Otherwise the ledger is reset first, and then the
    // panel's reset reapplies the filters and resizes the grid.
    if (resultId == null) return;
    history.reset();
    reset();
  }

}
