/*
 * Shows the receipt and allocation history of the customer held as the panel's record. onLoad
 * creates a ReceivingSlotList, copies its sort and credit-only settings into the radio group and
 * button, and defines grid columns that each read a ReceivingSlot by row index. refreshView then
 * points the list at the record and sets the grid's row count. The sort and filter handlers change
 * the list and reset the row count. The two display buttons open the selected row's receipt in
 * ReceiptAllocation or its allocated trade in TradeDetailPanel. onLoad has to run before
 * refreshView or any handler, because they all use receiptStore.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.bl.billing.ReceivingSlotList;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * Lists a customer's receipts and their allocations, one grid row per ReceivingSlotList row, with sort
 * and filter options kept in the store.
 */
public class PaymentHistory extends RecordPanel<Customer> {

  private static final Log log = LogFactory.getLog(PaymentHistory.class);

  public PaymentHistory() {
    super(Customer.class, false);

    // Index 0 is processing-time order and index 1 is remit-date order; onLoad and sortChange both
    // depend on this order.
    Item2 sortItem = 
      new TextItem(null, "ソート",
          new RadioItem("sortRadios", new String[] {"処理日時順", "入金日順"}, "sortChange")
      );
    
    // The id "creditOnlyCheck" binds the field, and the handler argument names the method of the
    // same name.
    Item2 optionItem =
      new TextItem(null, "オプション",
        new CommandButton("creditOnlyCheck", "売掛入金のみ", "creditOnlyCheck")
      );

    // The ids "grid" and "showTradeButton" and the handler names "showReceiving" and "showTrade"
    // must match the members of the same names below.
    panelItem=new ControllerItem(this, new VerticalAttachments(
      null,
      new Bind("grid", GridControl2.class), 
      new HorizontalAttachments(
        new ItemGroup(sortItem, optionItem),
        null,
        new TextItem(null, "表示",
          new ItemGroup(
            new UDButton(null, "入金表示", "showReceiving"),
            new UDButton("showTradeButton", "取引表示", "showTrade")
          )
        )
      )
    )
    );
  }

  @FieldMarker
  public RowPanel sortRadios;

  @FieldMarker
  public GridControl2 grid;

  @FieldMarker
  public Button creditOnlyCheck;

  /**
   * Created in onLoad and replaced each time onLoad runs; null before that.
   */
  private ReceivingSlotList receiptStore;

  @Override
  protected void onLoad() {
    receiptStore = new ReceivingSlotList(context);

    // Maps the list's flag to a radio index: false selects 0 (processing time) and true selects 1
    // (remit date).
    if (!receiptStore.isSortByDate()) sortRadios.select(0);
    else sortRadios.select(1);

    // Restores the credit-only filter already held by the list.
    creditOnlyCheck.setSelection(receiptStore.isCreditOnly());

    // 行選択はマルチ
    grid.setMultiSelect(true);

    // 列設定
    grid.setColumns(
      new Column[] { // 処理日時
        new Column("処理日時", "1111/11/11 11:11:11*") {
          @Override
          protected String getCellText(int row) {
            ReceivingSlotList.ReceivingSlot r = receiptStore.getRow(row);
            Trace trace = r.getReceiving().getTrace();
            // Date and time are joined with one space.
            return trace.trc_date + " " + trace.trc_time;
          };
        },

        // 処理端末
        new Column("処理端末", "＊＊＊＊＊＊＊＊") {
          @Override
          protected String getCellText(int row) {
            ReceivingSlotList.ReceivingSlot r = receiptStore.getRow(row);
            return r.getReceiving().getTrace().getTerminal().trm_name;
          };
        },
        // 処理ｽﾀｯﾌ
        new Column("処理ｽﾀｯﾌ", "＊＊＊＊＊＊＊＊") {
          @Override
          protected String getCellText(int row) {
            ReceivingSlotList.ReceivingSlot r = receiptStore.getRow(row);
            return r.getReceiving().getTrace().getStaff().getName();
          };
        },
        // 入金日
        new Column("入金日", "1111/11/11*") {
          @Override
          protected String getCellText(int row) {
            ReceivingSlotList.ReceivingSlot r = receiptStore.getRow(row);
            EDate remitDate = r.getReceiving().crc_remit_date;
            // A receipt without a remit date shows "(未指定)".
            if (remitDate == null) return "(未指定)";
            return remitDate.toString();
          };
        },
        // 入金者
        new Column("入金者", "＊＊＊＊＊＊＊＊＊＊＊＊") {
          @Override
          protected String getCellText(int row) {
            ReceivingSlotList.ReceivingSlot r = receiptStore.getRow(row);
            Customer customer = r.getReceiving().getCustomer();
            // A receipt without a payer shows "(未指定)"; otherwise the payer shows as "code：name".
            if (customer == null) return "(未指定)";
            return customer.cst_code + "：" + customer.getName();
          };
        },
        // 実入金
        new RightAlignedColumn("実入金", "123456789012") {
          @Override
          protected String getCellText(int row) {
            ReceivingSlotList.ReceivingSlot r = receiptStore.getRow(row);
            return r.getReceiving().crc_amount.toString();
          };
        },
        // 自社負担
        new RightAlignedColumn("自社負担", "自社負担*") {
          @Override
          protected String getCellText(int row) {
            ReceivingSlotList.ReceivingSlot r = receiptStore.getRow(row);
            CustomerReceiving rec = r.getReceiving();
            // The company-borne amount is the transfer fee with the receipt's discount applied, in
            // display form.
            return rec.crc_transfer_fee.applyDiscount(rec.crc_discount).toDisplayString();
          }
        },
        // 売掛入
        new TextColumn("売掛入", "売掛入*") {
          @Override
          protected String getCellText(int row) {
            ReceivingSlotList.ReceivingSlot r = receiptStore.getRow(row);
            return r.getReceiving().crc_on_sales ? "" : "○";
          };
        },
        // 消込状況
        new TextColumn("状態", "○消込済**") {
          @Override
          protected String getCellText(int row) {
            ReceivingSlotList.ReceivingSlot r = receiptStore.getRow(row);
            // Shows the description of the receipt's current state.
            return r.getReceiving().getReceivingState().desc;
          };
        },
        // 消込No.
        new RightAlignedColumn("対象取引No", "対象取引No*") {
          @Override
          protected String getCellText(int row) {
            ReceivingSlotList.ReceivingSlot r = receiptStore.getRow(row);
            // A row without an allocation still fills the receipt columns, but the allocation
            // columns show "----" and the closing column "--".
            PayAllocation payAlloc = r.getPayAlloc();
            if (payAlloc == null) return "----";
            return payAlloc.getTrade().ctd_serial + "";
          };
        },
        // 取引顧客
        new Column("取引顧客", "＊＊＊＊＊＊＊＊＊＊＊＊") {
          @Override
          protected String getCellText(int row) {
            ReceivingSlotList.ReceivingSlot r = receiptStore.getRow(row);
            PayAllocation payAlloc = r.getPayAlloc();
            if (payAlloc == null) return "----";
            Customer customer = payAlloc.getTrade().getCustomer();
            // A trade without a customer shows "(不特定)".
            if (customer == null) return "(不特定)";
            return customer.cst_code + "：" + customer.getName();
          };
        },
        // 消込金額
        new RightAlignedColumn("消込金額", "123456789012") {
          @Override
          protected String getCellText(int row) {
            ReceivingSlotList.ReceivingSlot r = receiptStore.getRow(row);
            PayAllocation payAlloc = r.getPayAlloc();
            if (payAlloc == null) return "----";
            return payAlloc.cpa_amount.toString();
          };
        },
        // 締
        new TextColumn("締", "締め") {
          @Override
          protected String getCellText(int row) {
            ReceivingSlotList.ReceivingSlot r = receiptStore.getRow(row);
            PayAllocation payAlloc = r.getPayAlloc();
            if (payAlloc == null) return "--";
            // ○ when the allocation has a nonzero close number, blank when it is zero.
            return payAlloc.cpa_close_number != 0 ? "○" : "";
          };
        },
          });

    // Selection changes call gridSelection by name.
    grid.addChildListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    // Stays disabled until a row that has an allocation is selected.
    showTradeButton.setEnabled(false);
  }

  @Override
  protected void refreshView() {
    // The list is re-pointed at the current record on every refresh, and the grid row count
    // follows the list's count.
    receiptStore.setCustomer(record);
    grid.setRowCount(receiptStore.getCount());
  }

  @FieldMarker public Button showTradeButton;
  
  @MethodAnnotation
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // Disabled first, so a selection with row < 0 leaves it off.
    showTradeButton.setEnabled(false);
    if (e.row < 0) return;
    PayAllocation payAlloc = receiptStore.getRow(e.row).getPayAlloc();
    // Enabled only for rows with an allocation, because showTrade reads the trade id from it.
    showTradeButton.setEnabled(payAlloc != null);
  }

  @MethodAnnotation
  public void sortChange(SelectionEvent e) {
    // Index 0 turns remit-date sorting off and any other index turns it on.
    if (sortRadios.getSelectionIndex() == 0) {
      receiptStore.setSortByDate(false);
    } else {
      receiptStore.setSortByDate(true);
    }
    // Resetting the row count makes the grid read the reordered rows.
    grid.setRowCount(receiptStore.getCount());
  }

  @MethodAnnotation
  public void creditOnlyCheck(SelectionEvent e) {
    // The button's selection state is the filter; the row count is reset because the number of
    // rows may change.
    receiptStore.setCreditOnly(creditOnlyCheck.getSelection());
    grid.setRowCount(receiptStore.getCount());
  }

  @MethodAnnotation
  public void showReceiving(SelectionEvent e) {
    // Without a selected row nothing opens.
    int row = grid.getSelectedRow();
    if (row < 0) return;
    CustomerReceiving rec = receiptStore.getRow(row).getReceiving();
    // Opens the receipt in a new ReceiptAllocation dialog.
    new ReceiptAllocation.AllocationTab(getShell()).showRecord(context, rec);
  }

  @MethodAnnotation
  public void showTrade(SelectionEvent e) {
    int row = grid.getSelectedRow();
    if (row < 0) return;
    PayAllocation payAlloc = receiptStore.getRow(row).getPayAlloc();
    // Depends on gridSelection enabling this button only when the row has an allocation.
    new TradeDetailPanel.TradeDetailDialog(getShell()).showTrade(context, payAlloc.cpa_cust_trade_id);
  }

  /**
   * Dialog form of the panel, titled "入金・消込履歴".
   */
  public static class PaymentHistoryTab 
      extends CustomerChooser implements SizedDialog.ValueConsumer {

    public PaymentHistoryTab(Control parent) {
      super(parent, "入金・消込履歴", new PaymentHistory());
    }
  }
}
