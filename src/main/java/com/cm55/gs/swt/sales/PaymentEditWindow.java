/*
 * Edits the receivings, each a payment method with an amount, attached to a sale. The Launcher
 * hands in the SaleModel, whose Receiving supplies the grid rows. append pops up a selector of
 * counter payment methods and then asks for an amount, while delete removes the selected row. Each
 * change ends in reset, which refreshes the grid, the delete button and the total line.
 * checkStatus is what the launcher reports as its own status check.
 */
package com.cm55.gs.swt.sales;

import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.RightAligned;
import com.cm55.gs.bl.billing.Receiving;
import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerPayMethod.CustomerPayMethodStore;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.gs.swt.popup.PopupSelector.IndexCallback;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class PaymentEditWindow extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(PaymentEditWindow.class);

  @FieldMarker public GridControl2 recGrid;

  @FieldMarker public Label2 statusLabel;
  @FieldMarker public Button appendButton, deleteButton;

  private SaleModel tradeModel;
  /**
   * The receivings of tradeModel; grid row i shows trade.getReceiving(i).
   */
  private Receiving trade;

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/sales/EstimateList.html#Receive");
  }

  public PaymentEditWindow() {

    Item2 buttonsItem = new RightAligned(new ItemList(new Item2[] {
        new UDButton("appendButton", "追加", "append"),
        new UDButton("deleteButton", "削除", "delete")
        }));

    panelItem = new ControllerItem(this, new VerticalAttachments(null,
        new HorizontalAttachments(null, new Bind("recGrid", GridControl2.class), buttonsItem),
        new NamedLabel("statusLabel", "")));
  }

  @Override
  protected void initData() {
    // Cell texts read trade at paint time, so rows show whatever trade holds when the grid
    // redraws.
    recGrid.setColumns(new GridControl.Column[] {

        new GridControl.Column("支払い方法", null) {
          @Override
          public String getCellText(int row) {
            return trade.getReceiving(row).getMethod().cpm_name;
          }
        },

        new GridControl.RightAlignedColumn("金額", "1234567890123") {
          @Override
          public String getCellText(int row) {
            return trade.getReceiving(row).crc_amount.toString();
          }
        },
        });
    recGrid.setMultiSelect(true);
    recGrid.addChildListener(GridSelectionEvent.class, this, "gridSelection");

    CustomerPayMethodStore methodStore = session.getStore(CustomerPayMethod.class);
    // The names are built from this same array, so selector entry i pairs methodNames[i] with
    // methods[i].
    CustomerPayMethod methods[] = methodStore.findForCounter(false);
    String methodNames[] = new ArrayConverter<CustomerPayMethod, String>(String.class) {
      @Override
      public String convert(CustomerPayMethod method) {
        return method.cpm_name;
      }
    }.convertToArray(methods);
    methodSelector = new PopupSelector<CustomerPayMethod>(getShell(), methods, methodNames);

    // reset reads trade and tradeModel, so setTradeModel must have run before this point.
    reset();

  }
  private PopupSelector<CustomerPayMethod> methodSelector;

  /**
   * Sets the model and its Receiving before refreshing. openWith calls this ahead of open.
   */
  protected void setTradeModel(SaleModel tradeModel) {
    this.tradeModel = tradeModel;
    this.trade = tradeModel.getReceiving();
    reset();
  }

  /**
   * The row count follows trade.count(). After the selection is cleared no row is chosen, so
   * delete is disabled with it.
   */
  protected void reset() {
    recGrid.setRowCount(trade.count());
    recGrid.setSelection(-1, -1);
    deleteButton.setEnabled(false);

    statusLabel.setText("合計金額：" + tradeModel.getTrade().ctd_sales_price.toString() + "　" + trade.describeReceivings());
  }

  @MethodAnnotation
  protected void gridSelection(GridSelectionEvent event) {
    // Delete stays enabled only while a row is selected, i.e. row is 0 or more.
    deleteButton.setEnabled(event.row >= 0);
  }

  private final void noop() {
  }

  @MethodAnnotation
  public void append(SelectionEvent e) {
    // 支払方法名
    methodSelector.show(appendButton, SWT.DOWN, new IndexCallback<CustomerPayMethod>() {

      public void onSelect(CustomerPayMethod method) {

        // Runs once the user picks a method; the amount dialog opens from here.
        PaymentEditWindow.this.addPayment(method);

      }

    });

  }

  protected void addPayment(CustomerPayMethod method) {
    // 金額
    Integer value = new IntInputDialog(getShell(), "金額").getInput();
    // A cancelled dialog (null) or an amount of zero or less, e.g. 0 or -500, adds nothing.
    if (value == null) return;
    if (value <= 0) return;

    // An existing receiving for the same method is replaced, not added to, so the user is asked to
    // confirm first.
    if (null != trade.findReceivingByMethod(method)) {
      boolean yes = SwtUtils.askYesNo(getShell(), method + "による入金額を変更しますか？");
      if (!yes) return;
    }

    // 指定の支払い方法の入金をセットする。
    trade.setReceiving(method, new GsMoney(value));
    reset();
  }

  @MethodAnnotation
  public void delete(SelectionEvent e) {
    int row = recGrid.getSelectedRow();
    // Grid rows match trade's receivings one to one, so the selected row index is used directly
    // for removal.
    if (row < 0) return;
    boolean yes = SwtUtils.askYesNo(getShell(), "この入金を削除しますか？");
    if (!yes) return;

    trade.removeReceivingAt(row);
    reset();
  }

  /**
   * Returns false and shows the status message while the receiving is not ok. A shortfall is ok:
   * the sale leaves it as a receivable.
   */
  protected boolean checkStatus() {
    Receiving.ReceivingStatus status = trade.computeStatus();
    if (!status.isSettled()) {
      SwtUtils.showNotice(getShell(), status.describe());
      return false;
    }
    return true;
  }

  /**
   * One PaymentEditWindow is created per launcher and reused for each openWith.
   */
  public static class Launcher extends PanelFactory<PaymentEditWindow> {
    public Launcher(Control control) {
      super(control, "販売時入金編集", new PaymentEditWindow());
    }

    public void openWith(Session session, SaleModel tradeModel) {
      panel.setTradeModel(tradeModel);
      super.open(session);
    }

    @Override
    protected boolean checkStatus() {
      return panel.checkStatus();
    }
  }

}
