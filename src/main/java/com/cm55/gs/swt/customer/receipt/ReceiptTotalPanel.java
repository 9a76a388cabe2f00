/*
 * Shows one month's receipts grouped into slots by payment method and bank, with columns for
 * amount, transfer fee and discount. A month selector at the top drives a ReceivingModel.
 * initPanels creates the model from the session, sets the selector to the model's month, registers
 * reset for month changes, builds the columns and calls reset once. reset pushes the selected
 * month into the model and sizes the grid to the model's slot count. Grid cells read slots lazily
 * by row index, so they always reflect whatever month the model currently holds.
 */
package com.cm55.gs.swt.customer.receipt;

import com.cm55.gs.bl.billing.ReceivingModel;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.dialog.MonthSelector;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.TextItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.LongColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.widgets.Control;

/**
 * 入金集計。月を選択して表示する。
 */
public class ReceiptTotalPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(ReceiptTotalPanel.class);

  private MonthSelector monthSelector;
  private ReceivingModel receiptModel;
  /**
   * Filled from the "listGrid" Bind entry in the layout, matched by field name.
   */
  @FieldMarker public GridControl2 listGrid;

  @Override protected HelpPage getHelpPage() {
    return new HelpPage("window/delivery/ReceiveTotal.html");
  }

  public ReceiptTotalPanel() {
    // Registered as a child before the layout refers to the selector's item.
    addChild(monthSelector = new MonthSelector(false));
    Item2 controlItem = new TextItem(null, "月選択", monthSelector.getItem());
    panelItem =
      new ControllerItem(this,
        new BorderAttachments.Vertical(
          controlItem,
          new Bind("listGrid", GridControl2.class),
          null
        )
    );
  }

  /**
   * The selector starts at the model's month, shown at once. Later month changes call reset, which
   * is bound by name.
   */
  @Override protected void initPanels() {

    // Created here rather than in the constructor because it needs the session.
    receiptModel = new ReceivingModel(session);
    monthSelector.setMonth(receiptModel.getYearMonth());
    monthSelector.addListener(MonthSelector.MonthChangedEvent.class, this, "reset");

    listGrid.setHeaderVisible(true);

    listGrid.setColumns(new Column[] {
      new Column("顧客支払方法", null) {
        @Override public String getCellText(int row) {
          return receiptModel.getSlot(row).payMethod.cpm_name;
        }
      },
      new Column("金融機関", null) {
        @Override public String getCellText(int row) {
          Bank bank = receiptModel.getSlot(row).bank;
          // A slot with no bank shows an empty cell instead of dereferencing null.
          if (bank == null) return "";
          return bank.bnk_name;
        }
      },
      new LongColumn("入金金額", "123456789012345") {
        @Override public Number getNumber(int row) {
          return receiptModel.getSlot(row).amount;
        }
      },
      new LongColumn("手数料負担", "123456789012345") {
        @Override public Number getNumber(int row) {
          return receiptModel.getSlot(row).transferFee;
        }
      },
      new LongColumn("入金値引", "123456789012345") {
        @Override public Number getNumber(int row) {
          return receiptModel.getSlot(row).discount;
        }
      },
    });
    // Fills the grid for the starting month, because the listener was added after setMonth and
    // does not fire for it.
    reset();
  }

  private final void cleanup() {

  }

  @MethodAnnotation public void reset() {
    // The model switches months before setRowCount, so cells drawn for the new row count read the
    // new month's slots.
    receiptModel.setYearMonth(monthSelector.getMonth());
    listGrid.setRowCount(receiptModel.size());
  }

  public static class Window2 extends BasePanel.PanelFactory<ReceiptTotalPanel> {
    public Window2(Control control) {
      super(control, "入金集計", new ReceiptTotalPanel());
    }
  }
}
