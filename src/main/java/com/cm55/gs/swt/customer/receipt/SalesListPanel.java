/*
 * Lists the customers related to a chosen customer, showing code, name, phone, address, receivable
 * balance and points. A footer holds a customer info group, a total label and a button that opens
 * the selected row's receivable trade list. setCustomer loads the group into a CustomerGroup,
 * resizes the grid, selects the first row if there is one and shows the group total; reset repeats
 * this for the customer already held. Selecting a row announces that customer as a changed record
 * through the customer store, and showDetail opens the trade list dialog for the selected row. The
 * grid, label and button are filled from the layout by field name.
 */
package com.cm55.gs.swt.customer.receipt;

import com.cm55.gs.bl.billing.CustomerGroup;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.customer.CustomerInfoGroup;
import com.cm55.gs.swt.customer.trade.TradeListPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.LongColumn;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.PriceFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 顧客一覧。
 * ・顧客一覧表示
 * ・選択顧客の取引一覧個別画面起動
 */
public class SalesListPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(SalesListPanel.class);

  @FieldMarker public GridControl2 listGrid;
  /**
   * Child panel whose item sits at the left of the footer row; no code in this class reads or sets
   * its contents.
   */
  protected CustomerInfoGroup salesModel;
  @FieldMarker public Label2 totalLabel;
  @FieldMarker public Button detailButton;

  public SalesListPanel() {
    addChild(salesModel = new CustomerInfoGroup());
    panelItem = new ControllerItem(this, new BorderAttachments.Vertical(
      null,
      new Bind("listGrid", GridControl2.class),
      new BorderAttachments.Horizontal(
        salesModel.getItem(),
        new NamedLabel("totalLabel", ""),
        new UDButton("detailButton", "売掛リスト", "showDetail")
      )
    ));
  }


  /**
   * Backs every grid cell; it is created in initPanels, which must therefore run before
   * setCustomer or reset.
   */
  protected CustomerGroup salesData;


  @Override protected void initPanels() {

    salesData = new CustomerGroup(session);

    listGrid.setHeaderVisible(true);

    listGrid.setColumns(new Column[] {
      new NumberColumn("コード", "123456789") {
        @Override public Number getNumber(int row) {
          return salesData.getSlot(row).customer.cst_code;
        }
      },
      new Column("顧客", "＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊") {
        @Override public String getCellText(int row) {
          return salesData.getSlot(row).customer.getName();
        }
      },
      new Column("電話", "1234-111-1111*") {
        @Override public String getCellText(int row) {
          // A customer with no area, or an area with no phone, shows an empty cell.
          com.cm55.gs.db.br.Location area = salesData.getSlot(row).customer.getArea();
          com.cm55.gs.db.br.Phone phone = area == null ? null : area.getPhone();
          return phone == null ? "" : phone.phn_number;
        }
      },
      new Column("住所", null) {
        @Override public String getCellText(int row) {
          com.cm55.gs.db.br.Location area = salesData.getSlot(row).customer.getArea();
          // The two address parts are joined with no separator between them.
          return area == null ? "" : area.getAddress1() + area.getAddress2();
        }
      },
      new LongColumn("売掛残", "1234567890") {
        @Override public Number getNumber(int row) {
          return salesData.getSlot(row).receivable();
        }
      },
      new RightAlignedColumn("保持ﾎﾟｲﾝﾄ", "保持ﾎﾟｲﾝﾄ**") {
        @Override public String getCellText(int row) {
          return salesData.getSlot(row).customer.getBalance().toString();
        }
      }
    });

    // Row selection is routed by method name to gridSelection.
    listGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");

    listGrid.setRowCount(salesData.size());
    totalLabel.setAlignment(SWT.RIGHT);
    // Starts disabled because nothing is selected yet; setCustomer and gridSelection turn it on
    // when a row exists.
    detailButton.setEnabled(false);
  }

  private final void cleanup() {

  }

  public void setCustomer(Customer customer) {

    salesData.setCustomer(customer);

    int count = salesData.size();
    listGrid.setRowCount(count);
    // When there are rows, the first one is selected so the detail button has a target; with none,
    // the selection is cleared with -1, -1 and the button is disabled.
    if (count > 0) {
      listGrid.setSelection(0,  0);
      detailButton.setEnabled(true);
    } else {
      listGrid.setSelection(-1,  -1);
      detailButton.setEnabled(false);
    }

    int total = salesData.getTotal();
    // A zero total leaves the label blank; otherwise the caption is followed by the PriceFormat
    // text of the total.
    if (total == 0) totalLabel.setText("");
    else totalLabel.setText("関連グループ・世帯売掛残計："+PriceFormat.toString(total));
  }

  // 関連顧客の再読み込み
  public void reset() {
    // Reloads the related customers for the customer the group already holds, picking up changes
    // since the last load.
    setCustomer(salesData.getCustomer());
  }

  @MethodAnnotation public void gridSelection(GridEvents.GridSelectionEvent evt) {
    // A negative row means nothing is selected: the button is disabled and no event is fired.
    detailButton.setEnabled(evt.row >= 0);
    if (evt.row < 0) return;
    Customer customer = salesData.getSlot(evt.row).customer;
    Customer.CustomerStore customerStore = session.getStore(Customer.class);
    // Fires a changed-record event with this panel as its source, so other listeners on the
    // customer store can follow the selection.
    customerStore.fireChangedRecord(this, customer);
  }

  @MethodAnnotation public void showDetail(SelectionEvent evt) {
    int row = listGrid.getSelectedRow();
    // Does nothing when no row is selected, even though the button may have been clicked.
    if (row < 0) return;
    Customer customer = salesData.getSlot(row).customer;
    // Opens a trade list dialog titled with the customer's name, passing both flags as true.
    new TradeListPanel.TradeListDialog(getShell(), customer.getName()+"様 売掛").show(session, customer, true, true);
  }
}
