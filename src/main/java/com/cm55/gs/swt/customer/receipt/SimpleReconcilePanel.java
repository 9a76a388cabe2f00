/*
 * Settles one customer receipt against a single trade. setReceiving shows the receipt, asks
 * CreditAllocation for candidate trade slots using the receipt amount and 1000, and loads those
 * trade ids into the trade query behind the candidate grid. Selecting a candidate builds an
 * explanation text, covering a customer mismatch and any shortage or excess, along with a warning
 * text. ok asks for confirmation when there are warnings, then runs settle inside a transaction,
 * which updates the receipt and the trade and records an allocation. Window2 hosts the panel in a
 * modal dialog and reports whether settlement happened; setup must come before setReceiving, and
 * both before any user action.
 */
package com.cm55.gs.swt.customer.receipt;

import com.cm55.gs.bl.billing.CreditAllocation;
import com.cm55.gs.bl.billing.RewardsModel;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.grid.ColumnDef;
import com.cm55.gs.orm.grid.RecordSource;
import com.cm55.gs.orm.grid.columns.AmountColumn;
import com.cm55.gs.orm.grid.columns.DateColumn;
import com.cm55.gs.orm.grid.columns.TextColumn;
import com.cm55.gs.orm.grid.columns.TimeColumn;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.customer.ReceiptPanel;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel;
import com.cm55.gs.swt.list.TableDataGrid;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.gs.db.Trace;
import com.cm55.ui.Binder;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.MarginItem;
import com.cm55.ui.SizedBase;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.RightAligned;
import com.cm55.ui2.DialogShell;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.PriceFormat;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 簡易消込
 */
public class SimpleReconcilePanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(SimpleReconcilePanel.class);

  /**
   * Finds the candidate trade slots; it is created in initPanels from the session.
   */
  private CreditAllocation allocator;

  private CustomerReceiving receiving;
  private ReceiptPanel receivingForm;
  @FieldMarker public TableDataGrid candidateGrid;
  /**
   * Candidate slots; grid row i reads slots[i], and the array is replaced on each setReceiving.
   */
  private CreditAllocation.TradeSlot[] slots;
  /**
   * Trade query behind the grid's record source; queryIds reloads it with the candidates' trade
   * ids.
   */
  private CustomerTrade.TradeQuery tradeModel;
  @FieldMarker public Button okButton;
  @FieldMarker public SizedBase selectionArea;
  @FieldMarker public Button tradeButton;

  public SimpleReconcilePanel() {
    addChild(receivingForm = new ReceiptPanel());
    Item2 paramsPanel = new BorderAttachments.Vertical(
      new TextItem(null, "入金内容", receivingForm.getItem()),
      new TextItem(null, "消込候補", new Bind("candidateGrid", TableDataGrid.class)),
      null
      );

    Item2 selectionItem = new TextItem(null, "消込選択", new BorderAttachments.Vertical(
      null,
      new Bind("selectionArea", SizedBase.class),
      new RightAligned(new UDButton("tradeButton", "取引詳細", "showTrade"))
    ));

    Item2 buttonsItem = new ItemGroup(new Item2[] {
      new UDButton("okButton", "消込", "ok"),
      new UDButton(null, "キャンセル", "cancel")
      });
    panelItem = new ControllerItem(this,
      new BorderAttachments.Vertical(
        null,
        new WeightedRowGroup(new Item2[] {paramsPanel, selectionItem}, new int[]{70, 30}),
        new BorderAttachments.Horizontal(
          new UDButton(null, "ヘルプ", "help"),
          null,
          buttonsItem
          )
      )
    );
  }

  @MethodAnnotation
  public void help(SelectionEvent evt) {
    new HelpPage("window/delivery/ReceiveHistory.html#Simple").show();
  }

  @Override protected void initPanels() {
    allocator = new CreditAllocation(session);
    tradeModel = new CustomerTrade.TradeQuery(session);
    // Runs after tradeModel exists, because the grid's joined customer, date and time columns come
    // from the query.
    setupCandidateGrid();
  }


  private final void setupCandidateGrid() {

    // The type and amount columns read the slot array directly, while customer, date and time come
    // from the trade query's joins; the trailing string array gives one sizing string per column,
    // in column order.
    candidateGrid.setData(new RecordSource(
      tradeModel, new ColumnDef[]{
        new TextColumn("種類") {
          @Override public String getCellText(int row) {
            return slots[row].getTypeName();
          }
        },
        new AmountColumn("金額", null) {
          @Override protected java.lang.Number getObject(int row) {
            return slots[row].getAmount().getValue();
          }
        },
        tradeModel.joins.new CustomerJoinColumn("顧客"),
        new DateColumn("取引日付", tradeModel.traceJoin, "trc_date"),
        new TimeColumn("取引時刻", tradeModel.traceJoin, "trc_time")
      }
    ), new String[] {"＊＊＊＊", "01234567890","＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊","1111/11/11/　","11:11:11:　　" });
    candidateGrid.addListener(GridEvents.GridSelectionEvent.class, this, "candidateSelection");
    // Nothing is selected at start, so both action buttons and the read-only message area begin
    // disabled.
    okButton.setEnabled(false);
    tradeButton.setEnabled(false);

    selectionArea.setEnabled(false);
    selectionArea.setEditable(false);
  }

  protected void setReceiving(CustomerReceiving receiving) {
    this.receiving = receiving;
    receivingForm.setRecord(receiving);

    /*
     * 選択可能な請求候補を探索する
     */
    this.slots = allocator.findSlotsInRange(
      receiving.crc_amount,
      new GsMoney(1000)
    );
    // The list is sized to the slot count; an empty slot array results in a query with an empty id
    // array.
    ArrayList<Long> ids = new ArrayList<Long>(slots.length);
    for(CreditAllocation.TradeSlot slot: slots) {
      ids.add(slot.getTradeId());
    }
    tradeModel.queryIds(ids.toArray(new Long[0]));
  }

  /**
   * 請求選択
   */
  protected CreditAllocation.TradeSlot selectedSlot;
  protected String warningText;

  @MethodAnnotation protected void candidateSelection() {

    if (log.isTraceEnabled()) log.trace("candidateSelection");
    int row = candidateGrid.getSelectedRow();
    // With no selection, all selection state is cleared so that a later ok or showTrade cannot act
    // on a stale slot.
    if (row < 0) {
      okButton.setEnabled(false);
      selectionArea.setText("");
      tradeButton.setEnabled(false);
      selectedSlot = null;
      warningText = null;
      return;
    }
    okButton.setEnabled(true);
    tradeButton.setEnabled(true);

    CreditAllocation.TradeSlot slot = slots[row];
    StringBuilder message = new StringBuilder();
    StringBuilder warning = new StringBuilder();
    message.append(slot.toString());

    // Looks up the trade's customer to show its name and description.
    CustomerInfo info = CustomerInfo.find(session, slot.getCustomerId());
    message.append("\n\n顧客：").append(info.name).append("　").append(info.getDescription());

    // 取引の顧客と入金顧客が異なる場合
    if (receiving.crc_customer_id != null && !receiving.crc_customer_id.equals(slot.getCustomerId())) {
      message.append("\n※入金顧客と消込対象取引顧客が異なります。");
      warning.append("\n入金顧客と消込対象顧客が異なります。");
    }

    // 支払い方法と入金金額の過不足を表示
    message.append("\n\n※");

    // 不足
    if (slot.getAmount().compareTo(receiving.crc_amount) > 0) {
      GsMoney shortage = slot.getAmount().subtract(receiving.crc_amount);
      message.append("売掛に対して入金が " + shortage.toString() + "円不足しています");
      CustomerPayMethod method = receiving.getMethod();
      if (method.cpm_transfer_fee) {
        message.append("この金額は差し引かれた振込手数料として記録されます。");
        warning.append("\n入金不足 " + shortage.toString() + "円は振込手数料として記録します。");

      }
      else {
        message.append("この金額は入金時値引きとして記録されます。");
      }
    }
    else if (slot.getAmount().compareTo(receiving.crc_amount) < 0) {
      // Example: a receipt of 10300 against a slot of 10000 leaves 300 over, which settle does not
      // record anywhere.
      GsMoney over = receiving.crc_amount.subtract(slot.getAmount());
      message.append("売掛に対して入金が "+over.toString()+"円超過です");
      warning.append("\n入金超過 " + over.toString() + "円は単純に無視されます");
    }
    else {
      message.append("売掛額と入金額が一致しています。");
    }
    selectionArea.setText(message.toString());
    selectedSlot = slot;
    // warningText stays null when no warning was added, and ok uses that to skip the confirmation.
    if (warning.length() > 0) warningText = warning.toString();
    else warningText = null;
  }

  @MethodAnnotation public void showTrade(SelectionEvent evt) {
    new TradeDetailPanel.TradeDetailDialog(tradeButton).showTrade(session, selectedSlot.getTradeId());
  }

  @MethodAnnotation public void ok(SelectionEvent evt) {

    assert (selectedSlot != null);

    // Declining the confirmation returns before any transaction is started.
    if (warningText != null) {
      boolean yes = SwtUtils.askRetry(okButton.getShell(), warningText + "\nよろしいですか？");
      if (!yes) return;
    }

    /*
     * トランザクションで実行
     */
    Transaction savePt = session.beginTransaction();
    try {
      settle();
      savePt.commit();
    } finally {
      savePt.rollback();
    }

    // Reached only when settle and commit return normally; close(true) reports success to the
    // hosting dialog.
    close(true);
  }

  /**
   * 消し込み。
   * ○Receivingの顧客・過不足・state更新
   * ○Tradeのreceived_amount更新
   * ○Tradeのstate更新
   * ○PayAllocationの登録
   */
  protected void settle() {

    // The trade is credited with the full slot amount, whatever the receipt amount is.
    GsMoney reconcileAmount = selectedSlot.getAmount();
    Trace trace = TerminalTraceFactory.getTerminalTrace(okButton, session);

    CustomerPayMethod method = receiving.getMethod();

    PayAllocation.PayAllocationStore allocStore = session.getStore(PayAllocation.class);

    // 顧客IDが確定されていなければ確定させる
    if (receiving.crc_customer_id == null) {
      // The receipt takes the trade's customer.
      receiving.crc_customer_id = selectedSlot.getCustomerId();

      // 保留ポイントがある場合、顧客に付与する
      if (receiving.crc_suspended_point.isPositive()) {
        RewardsModel rewardsModel = new RewardsModel(receiving.getCustomer());
        rewardsModel.addRewards(receiving.crc_suspended_point);
        // The suspended points move into crc_point_amount and the suspended value is zeroed, so
        // they are granted only once.
        receiving.crc_point_amount = receiving.crc_suspended_point;
        receiving.crc_suspended_point = GsMoney.ZERO;
      }
    }

    // 支払い方法と過不足をチェック
    GsMoney shortOrOver = receiving.crc_amount.subtract(selectedSlot.getAmount());

    // 不足している場合
    if (shortOrOver.isNegative()) {
      // Example: a receipt of 9800 against a slot of 10000 gives -200, negated to 200 and stored
      // as a transfer fee or a discount depending on the payment method; a positive excess leaves
      // both fields unchanged.
      shortOrOver = shortOrOver.negate();

      // 振込手数料処理
      if (method.cpm_transfer_fee) receiving.crc_transfer_fee = shortOrOver;
      else receiving.crc_discount = shortOrOver;
    }

    // 入金情報の更新
    receiving.setState(CustomerReceiving.ReceivingState.RECONCILED);
    // The receipt is written as reconciled before the trade changes, and both writes happen inside
    // the transaction opened in ok.
    receiving.write(null);

    /*
     * 取引の更新。
     */
    CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
    // Adds the slot amount to the trade's received total, then recomputes its state and receivable
    // before writing.
    CustomerTrade custTrade = tradeStore.findRecord(selectedSlot.getTradeId());
    custTrade.ctd_received_amount = custTrade.ctd_received_amount.add(reconcileAmount);
    custTrade.updateStateAndReceivable();
    custTrade.write(null);

    // The allocation row links the terminal trace, the receipt, the amount and the trade; a zero
    // or negative slot amount writes no row.
    if (reconcileAmount.isPositive()) {
      allocStore.insertAllocation(
        trace.f_id,
        receiving.f_id,
        reconcileAmount,
        custTrade.f_id
      );
    }
  }

  @MethodAnnotation public void cancel(SelectionEvent evt) {
    close(false);
  }

  /**
   * Does nothing here; Window2 overrides it to store the result and close the dialog.
   */
  protected void close(boolean result) {

  }

  public static class Window2 extends SizedDialog {

    /**
     * The anonymous subclass routes close(true) from ok and close(false) from cancel into the
     * dialog's result.
     */
    protected SimpleReconcilePanel editor = new SimpleReconcilePanel() {
      @Override protected void close(boolean result) {
        Window2.this.result = result;
        Window2.this.close();
      }
    };

    protected boolean result;

    public Window2(Control parentControl) {
      super(parentControl, "簡易消込", DialogShell.ModalType.PRIMARY_MODAL, true);
      new Binder().bind(content, this, new MarginItem(editor.getItem()));
    }

    /**
     * @return もしも消込されれば、trueを返す。
     */
    public boolean open(Session session, CustomerReceiving receiving) {
      // setup hands the panel its session and shell before setReceiving uses the allocator and
      // query.
      editor.setup(session, getShell());
      editor.setReceiving(receiving);
      getShell().pack();
      applyValue(session);
      // Holds the value set by the close override: true after a settlement, false after cancel.
      return result;
    }

    @Override public void tearDown() {
      // The panel is disposed before the dialog's own teardown.
      editor.dispose();
      super.tearDown();
    }

  }
}
