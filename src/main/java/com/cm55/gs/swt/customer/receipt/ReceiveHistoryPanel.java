/*
 * Shows a filterable history of customer receipts and the actions on them. Each selector change
 * passes its value to a ReceivingList filter and calls reset. reset re-queries matching ids, loads
 * them into the CustomerReceiving.Schema behind the grid, clears the selection and re-evaluates
 * the buttons. The action handlers work on the selected row: receive, simple or detailed
 * reconcile, show, suspend and delete. After a change each one commits the session and reloads
 * both the grid and the related-group panel. initialize must run before any handler, since it
 * creates the filter and the grid model; the nested dialog calls setup and then reset when it
 * opens.
 */
package com.cm55.gs.swt.customer.receipt;

import com.cm55.gs.bl.billing.ReceivingList;
import com.cm55.gs.bl.billing.GsReconcileModel;
import com.cm55.gs.bl.billing.RewardsModel;
import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerPayMethod.PayMethodSystem;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReceiving.ReceivingState;
import com.cm55.gs.db.customer.CustomerReceiving.Store;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.grid.FieldColumn;
import com.cm55.gs.orm.grid.GridColumn;
import com.cm55.gs.orm.grid.TableBinding;
import com.cm55.gs.orm.grid.TableModel;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.bank.BankChooser;
import com.cm55.gs.swt.depot.selection.DepotSelectedEvent;
import com.cm55.gs.swt.customer.CustomerSelectPanel2;
import com.cm55.gs.swt.customer.ReceiptAllocation.AllocationTab;
import com.cm55.gs.swt.customer.receipt.ReconcileDialog.DetailReconcileDialog;
import com.cm55.gs.swt.customer.receipt.CustomerSalesPanel.SearchWindow;
import com.cm55.gs.swt.datenav.DateNavigator;
import com.cm55.gs.swt.list.TableDataGrid;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.settings2.TerminalChooser;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui2.DialogShell;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 入金履歴パネル
 */
public class ReceiveHistoryPanel extends BasePanel {

  public ReceiveHistoryPanel() {
    addChild(methodSelector = new PaymentMethodCombo("入金方法選択"));
    addChild(bankSelector = new BankChooser());
    addChild(terminalSelector = new TerminalChooser("端末選択"));
    addChild(dateSelector = new DateNavigator(false));
    // 顧客パネル
    customerPanel = new CustomerSelectPanel2() {
      @Override
      protected Customer pickCustomer(Control parent) {
        return new SearchWindow(parent).select(session);
      }
    };
    addChild(customerPanel);
    // 顧客の関連グループ
    addChild(customerFilter = new SalesListPanel());
    
    Item2 customerPanelItem = new TextItem(null, "顧客選択", customerPanel.getItem());
    Item2 methodSelectionItem = methodSelector.getItem();
    Item2 bankSelectionItem = new TextItem(null, "金融機関選択", bankSelector.getItem());
    Item2 optionLeftItem = new ItemList(new Item2[]{
        customerPanelItem, methodSelectionItem, bankSelectionItem
    });
    Item2 filterOptionItem = new WeightedColumnGroup(new Item2[]{
        new TextItem(null, "選択顧客情報（関連グループ・世帯）", customerFilter.getItem()),
        optionLeftItem
    }, new int[]{70,30});
    
    // The "#詳細" debug button is created only when tracing is on; otherwise buttonItem stays null.
    // That value then becomes the last entry of the button list below, so the debug button appears
    // under the other buttons only in trace mode.
    Item2 buttonItem = null;
    if (AppConfig.traceEnabled) buttonItem = new UDButton(null, "#詳細", "showRecord");
    buttonItem = new ItemList(
        new UDButton("receiveButton", " 入　金 ", "receive"),
        new UDButton("simpleButton", "簡易消込", "simple"),
        new UDButton("detailedButton", "詳細消込", "detailed"),
        new UDButton("showButton", "内容表示", "show"),
        new UDButton("suspendButton", "消込解除", "suspend"),
        new UDButton("deleteButton", " 削　除 ", "delete"),
        new LabelItem(null, ""),
        new UDButton(null, "保留調査", "checkSuspended"),
        new LabelItem(null, ""),
        buttonItem
    );

    // Terminal and date selectors sit on the left and the on-sales checkbox on the right; toggling
    // the checkbox calls optionChecked.
    Item2 optionalItem = new BorderAttachments.Horizontal(null, new ItemGroup(new Item2[] {
      terminalSelector.getItem(),
      new TextItem(null, "日付選択", dateSelector.getItem()),
      null
    }), new TextItem(null, "オプション", new ItemGroup(new Item2[] {
      new CommandButton("includesOnSalesButton", "販売時も含む", "optionChecked")
    })));
    
    // The filters go on top, the grid in the middle with the action buttons top-aligned to its
    // right, and help and close along the bottom. close is empty in this class, so the close
    // button does something only in a subclass such as ReceiveHistoryDialog.
    panelItem = new ControllerItem(this, new BorderAttachments.Vertical(
      new ItemList(
        filterOptionItem, optionalItem
      ),
      new BorderAttachments.Horizontal(
        null,
        new Bind("historyGrid", TableDataGrid.class),
        new AlignedItem.TopAligned(buttonItem)
      ),
      new BorderAttachments.Horizontal(
        new UDButton(null, "ヘルプ", "help"),
        null,
        new UDButton(null, " 閉じる ", "close")
      )
    ));
    
  }
  
  @MethodAnnotation
  public void help(SelectionEvent e) {
    var help = getHelpPage();
    // getHelpPage here never returns null, but an overriding subclass may, and then the button
    // does nothing.
    if (help == null) return;
    help.show();
  }
  
  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/delivery/ReceiveHistory.html");
  }
  
  @Override
  protected void initialize() {

    // The filter is seeded with the navigator's current date so the first reset lists that day's
    // receipts.
    receivingBusiness = new ReceivingList(session);
    receivingBusiness.setDate(dateSelector.getDate());

    // 入金データ
    receivingModel = new CustomerReceiving.Schema(session);
    // The second argument array holds one sample string per column in the same order, fifteen
    // each, with null for the remarks column; adding or moving a column requires the matching
    // change there.
    historyGrid.setData(new TableModel(receivingModel, new GridColumn[]{
          new FieldColumn("販売時", (TableBinding)receivingModel.receivingBinding, 1) {
            @Override
            public String getText(int row) {
              CustomerReceiving rec = (CustomerReceiving)getRecord(row);
              // Boolean flags render as "○" when true and an empty cell when false; the "売掛入" and
              // "締" columns below follow the same pattern.
              return rec.crc_on_sales ? "○" : "";
            }         
          },        
          new FieldColumn("売掛入", (TableBinding)receivingModel.receivingBinding, 1) {
            @Override
            public String getText(int row) {
              CustomerReceiving rec = (CustomerReceiving)getRecord(row);
              return rec.crc_receivable ? "○" : "";
            }         
          },        
          new FieldColumn.DateColumn("日付", receivingModel.traceBinding, "trc_date"),
          new FieldColumn.TimeColumn("時刻", receivingModel.traceBinding, "trc_time"),
          new FieldColumn.StringColumn("端末", receivingModel.serverBinding, "trm_name"),
          new FieldColumn.StringColumn("スタッフ", receivingModel.paymentBinding, "psn_name"),
          receivingModel.allocationBinding.new CustomerJoinColumn("顧客"),
          new FieldColumn.DateColumn("支払日", (TableBinding)receivingModel.receivingBinding, "crc_remit_date"),
          new FieldColumn.StringColumn("支払方法", receivingModel.methodBinding, "cpm_name"),
          new FieldColumn.StringColumn("金融機関", receivingModel.bankBinding, "bnk_name"),
          new FieldColumn.MoneyColumn("実入金", (TableBinding)receivingModel.receivingBinding, "crc_amount"),
          new FieldColumn("自社負担", (TableBinding)receivingModel.receivingBinding, 2) {
            @Override
            public String getText(int row) {
              CustomerReceiving rec = (CustomerReceiving)getRecord(row);
              // The company-borne cost is the transfer fee plus the discount, e.g. a fee of 440
              // and a discount of 60 show as 500.
              GsMoney money = rec.crc_transfer_fee.plus(rec.crc_discount);
              return money.format();
            }
          },        
          new FieldColumn.EnumColumn(
                  "状態", (TableBinding)receivingModel.receivingBinding,
                  "crc_state", CustomerReceiving.ReceivingState.class),
          new FieldColumn.StringColumn("備考", (TableBinding)receivingModel.receivingBinding, "crc_remarks"),
          new FieldColumn("締", (TableBinding)receivingModel.receivingBinding, 1) {
            @Override
            public String getText(int row) {
              CustomerReceiving rec = (CustomerReceiving)getRecord(row);
              // Any non-zero close count marks the receipt as included in a month-end close;
              // suspend refuses such receipts.
              return rec.crc_close_count != 0 ? "○" : "";
            }         
          },        
    }), new String[]{
        "販売時*",
        "売掛入*",
        "1111/11/11/",
        "11:11:11:",
        "端末端末端末", "＊＊＊＊＊＊",
        "＊＊＊＊＊＊＊＊＊＊", "1111/11/11/", "＊＊＊＊＊＊",
        "＊＊＊＊＊＊", "0123456789012", "0123456789", "＊＊＊＊＊", null, "締*"
    });
        
    // Handlers are registered by method name, so these strings must match the @MethodAnnotation
    // methods exactly.
    methodSelector.addListener(DepotSelectedEvent.class, this, "methodSelection");
    bankSelector.addListener(BankChooser.BankChange.class, this, "bankSelection");
    customerPanel.addListener(CustomerSelectPanel2.CustomerChange.class, this, "customerSelection");
    terminalSelector.addListener(DepotSelectedEvent.class, this, "terminalSelection");
    dateSelector.addListener(DateNavigator.DateChange.class, this, "dateSelection");
    historyGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    
    // 初期状態では選択ボタンは押せない
    simpleButton.setEnabled(false);
    detailedButton.setEnabled(false);
    showButton.setEnabled(false);
    suspendButton.setEnabled(false);
    deleteButton.setEnabled(false);
    
    // 最初は押下できない
    bankSelector.setEnabled(false);

    // The checkbox starts from the filter's own flag so the display and the query agree before the
    // user touches it.
    includesOnSalesButton.setSelection(receivingBusiness.isIncludesOnSales());
    
  }

  private final void emptyHook() {}
  
  @MethodAnnotation
  public void methodSelection(DepotSelectedEvent e) {
    // The selected method may be null when the combo is cleared; that counts as "no bank needed".
    CustomerPayMethod method = (CustomerPayMethod)e.value;
    
    // 支払金融機関は必要かどうか？
    if (method != null && method.matchesSystem(PayMethodSystem.BANK)) {
      bankSelector.setEnabled(true);
    } else {
      bankSelector.setEnabled(false);
      // Clearing the bank here keeps a stale bank out of the filter when switching to a non-bank
      // method, because the line after next reads the chooser's bank back.
      bankSelector.setBank(null);
    }

    receivingBusiness.setMethod(method);
    receivingBusiness.setBank(bankSelector.getBank());
    
    // 読み込み
    reset();      
  }

  @MethodAnnotation
  public void bankSelection() {
    receivingBusiness.setBank(bankSelector.getBank());
    reset();
  }
  
  @MethodAnnotation
  public void customerSelection() {
    // A null customer is passed on unchanged, which clears both the related-group panel and the
    // customer filter.
    Customer cust = customerPanel.getCustomer();
    // 購入情報をセットする
    customerFilter.setCustomer(cust);
    
    receivingBusiness.setCustomer(cust);
    
    reset();
  }
  
  @MethodAnnotation
  public void terminalSelection(DepotSelectedEvent e) {
    receivingBusiness.setTerminal((Terminal)e.value);
    reset();
  }
  
  @MethodAnnotation
  public void dateSelection(DateNavigator.DateChange e) {
    receivingBusiness.setDate(e.date);
    reset();
  }
  
  @MethodAnnotation
  public void optionChecked(SelectionEvent e) {
    receivingBusiness.setIncludesOnSales(includesOnSalesButton.getSelection());
    reset();
  }
  
  @MethodAnnotation
  public void checkSuspended(SelectionEvent e) {
    // Lists suspended receipts across the whole table, ignoring the current filters.
    Store recStore = session.getStore(CustomerReceiving.class);
    
    // The state is compared to the enum ordinal, so reordering ReceivingState constants changes
    // which rows this query finds.
    CustomerReceiving[] suspended = recStore.query(null, 
        "select f_id from gs_cust_receiving where crc_state=" + CustomerReceiving.ReceivingState.SUSPENDED.ordinal());
    if (suspended.length == 0) {
      SwtUtils.showAlert(getShell(), "保留中の入金はありません");
      return;
    }
    StringBuilder buf = new StringBuilder();
    buf.append("保留中の入金が以下の処理日時にあります\n\n");
    for (CustomerReceiving rec: suspended) {
      String custName = "顧客未設定";
      // Receipts without a customer are labelled "顧客未設定" rather than skipped.
      if (rec.getCustomer() != null) custName = "顧客：" + rec.getCustomer().getName();
      buf.append("  " + rec.getTrace().trc_date + " " + rec.getTrace().trc_time + "　" + custName + "\n");
    }
    SwtUtils.showAlert(getShell(), buf.toString());
  }
  
  /**
   * Re-runs the filter query and swaps the grid's ids. It then clears the selection and calls
   * gridSelection itself, so every selection-dependent button ends up disabled after a reload.
   */
  public void reset() {
    receivingBusiness.reset();
    Long[] ids = receivingBusiness.getIds();
    if (log.isTraceEnabled()) log.trace("reset " + ids.length);
    receivingModel.setIds(ids);
        
    historyGrid.setSelection(-1, -1);
    gridSelection();
    historyGrid.redraw();
  }
     
  @MethodAnnotation
  public void gridSelection() {
    int row = historyGrid.getSelectedRow();
    if (row < 0) {
      simpleButton.setEnabled(false);
      detailedButton.setEnabled(false);
      showButton.setEnabled(false);
      suspendButton.setEnabled(false);
      deleteButton.setEnabled(false);
      return;
    }
    
    CustomerReceiving receiving = receivingModel.receivingBinding.getRecord(row);
    simpleButton.setEnabled(receiving.getReceivingState() == ReceivingState.SUSPENDED);
    detailedButton.setEnabled(receiving.getReceivingState() == ReceivingState.SUSPENDED);
    showButton.setEnabled(
        receiving.getReceivingState() == ReceivingState.RECONCILED ||
        receiving.getReceivingState() == ReceivingState.SUSPENDED
    );
    suspendButton.setEnabled(receiving.getReceivingState() == ReceivingState.RECONCILED);
    deleteButton.setEnabled(receiving.getReceivingState() == ReceivingState.SUSPENDED);
  }
  
  /**
   * Returns null when no row is selected; every action handler returns early in that case.
   */
  protected CustomerReceiving getSelectedRecord() {
    int row = historyGrid.getSelectedRow();
    if (row < 0) return null;
    return receivingModel.receivingBinding.getRecord(row);
  }
  
  @MethodAnnotation 
  public void receive(SelectionEvent e) {    
    if (log.isTraceEnabled()) log.trace("receive");
    
    // 顧客
    Customer customer = customerPanel.getCustomer();
    
    // 支払方法選択
    CustomerPayMethod method = methodSelector.getSelectedMethod();
    Bank bank = bankSelector.getBank();

    if (method == null) {
      SwtUtils.showNotice(receiveButton, "入金方法を選択してください");
      return;
    }
    
    // ポイントなら顧客選択が必要である
    if (method.matchesSystem(PayMethodSystem.POINTS) && customer == null) {
      SwtUtils.showNotice(receiveButton, "ポイント入金には顧客指定が必要です");
      return;
    }
    
    // 金融機関選択が必要なのかどうか？
    if (method.matchesSystem(PayMethodSystem.BANK) && bank == null) {
      SwtUtils.showNotice(receiveButton, method.cpm_name + "の場合は、金融機関を選択してください");
      return;
    }

    ReceivingPanel.ReceivingOutput output = new ReceivingPanel.ReceivingDialog(getShell()).open(session, new ReceivingPanel.ReceivingInput(customer, method, bank));
    // A null output means the receiving dialog was cancelled; nothing is written or reloaded.
    if (output == null) return;
    
    // 入金確定した
    CustomerReceiving rec = output.receiving;
    
    // The new receipt is committed before any reconciliation dialog opens. If the user then
    // cancels reconciliation, the receipt stays saved in its unreconciled state.
    session.commit();
        
    // 画面をリロードする
    reset();    
    customerFilter.reset();
    
    boolean reconciled = false;
    ReceivingPanel.Procedure proc = output.procedure;
    
    // SIMPLE and DETAILED open the matching reconcile dialog at once; SUSPEND leaves the receipt
    // unreconciled with no further dialog.
    switch (proc) {
    case SIMPLE:
      reconciled = new SimpleReconcilePanel.Window2(receiveButton).open(session, rec);
      break;
    case DETAILED:
      reconciled = new DetailReconcileDialog(receiveButton).showDialog(session, rec);
      break;
    case SUSPEND:
      break;
    }
    // A second commit and reload happen only when a reconcile dialog reports success.
    if (reconciled) {
      session.commit();
      reset();
      customerFilter.reset();
    }
  }

  @MethodAnnotation 
  public void simple(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("simple");
    
    CustomerReceiving rec = getSelectedRecord();
    if (rec == null) return;
    
    boolean reconciled = new SimpleReconcilePanel.Window2(simpleButton).open(session, rec);
    // Changes are committed only when the dialog returns true; a cancelled dialog leaves the
    // session uncommitted here.
    if (reconciled) {
      session.commit();
      reset();
      customerFilter.reset();
    }    
  }

  @MethodAnnotation 
  public void detailed(SelectionEvent e) {
    
    if (log.isTraceEnabled()) log.trace("detailed");
    
    CustomerReceiving rec = getSelectedRecord();
    if (rec == null) return;

    boolean reconciled = new DetailReconcileDialog(receiveButton).showDialog(session, rec);
    // Same commit-on-success pattern as simple, using the detailed reconcile dialog.
    if (reconciled) {
      session.commit();
      reset();
      customerFilter.reset();
    }
  }

  @MethodAnnotation
  public void show(SelectionEvent e) {
    
    if (log.isTraceEnabled()) log.trace("show");
    
    CustomerReceiving rec = getSelectedRecord();
    if (rec == null) return;

    // Display only: nothing is committed or reloaded afterwards.
    new AllocationTab(showButton).show(session, rec);
  }

  @MethodAnnotation
  public void suspend(SelectionEvent e) {
    
    if (log.isTraceEnabled()) log.trace("suspend");
    
    CustomerReceiving rec = getSelectedRecord();
    if (rec == null) return;
        
    // 月末締め済み？
    if (rec.crc_close_count != 0) {
      SwtUtils.showNotice(suspendButton, "この入金消込については月末請求書を発行済みです。\n消込解除できません。");
      return;
    }
    
    // 処理して良いかチェック
    GsReconcileModel reconcileModel = new GsReconcileModel(rec);        
    // When isFullyReceived is false, the notice attributes it to returns or similar operations
    // made after reconciliation, and the suspend is refused.
    if (!reconcileModel.isFullyReceived()) {
       SwtUtils.showNotice(suspendButton, "消込後に返品等操作が行われているので、\n保留にすることはできません\n");
       return;
    }
    
    boolean yes = SwtUtils.askRetry(suspendButton.getShell(), "この消込をキャンセルして保留状態にしますか？");
    if (!yes) return;

    // Suspends through the reconcile model, then commits and reloads so the row shows its new
    // state and buttons.
    reconcileModel.suspend();
    session.commit();
    reset();
    customerFilter.reset();
    
  }

  @MethodAnnotation 
  public void delete(SelectionEvent e) {
    
    if (log.isTraceEnabled()) log.trace("delete");
    
    CustomerReceiving receiving = getSelectedRecord();
    if (receiving == null) return;
    
    // Repeats the state check that gridSelection already applies to the button, so the rule also
    // holds if this handler is reached another way.
    if (receiving.getReceivingState() != ReceivingState.SUSPENDED) {
      SwtUtils.showNotice(deleteButton, "保留中のものしか削除できません");
      return;
    }
    
    boolean yes = SwtUtils.askRetry(deleteButton.getShell(), "この入金を削除して良いのですか？");
    if (!yes) return;

    // 削除前に、ロールバックポイントを設定
    Transaction savept = session.savepoint();
    try {
      
      // スータスを削除にして、ログに残すが、顧客情報から削除し、
      // ２度と洗い戻せなくする。.
      
      // ポイント払い
      Customer customer = receiving.getCustomer();
      // 洗い戻すポイントがある場合
      RewardsModel rewards = null;
      if (customer != null) rewards = new RewardsModel(customer);
      // For a receipt paid with points, the received amount is credited back to the customer, e.g.
      // a 1,000 points payment returns 1,000 points. Receipts without a customer skip this step.
      if (receiving.getMethod().matchesSystem(PayMethodSystem.POINTS) && customer != null) {
        // ここで付与
        rewards.addRewards(receiving.crc_amount);
      }

      // 以前、利用したポイントを洗い戻す
      if (receiving.crc_point_amount.isNonZero() && rewards != null) {
        // Points recorded in crc_point_amount are redeemed only when canRedeem allows it;
        // otherwise that reversal is skipped without notice and the deletion still goes ahead.
        if (rewards.canRedeem(receiving.crc_point_amount)) {
          rewards.redeem(receiving.crc_point_amount);
        }
      }

      // 保留ポイントなどはクリアする
      
      receiving.crc_suspended_point = GsMoney.ZERO;
      receiving.crc_point_amount = GsMoney.ZERO;
      // The row is kept with state DELETED instead of being removed, and its point fields are
      // zeroed so they cannot be reversed again.
      receiving.setState(ReceivingState.DELETED);      
      receiving.write(null);      
      savept.commit();
    } finally {
      // If anything above throws, this rollback runs before the exception propagates, and the
      // session commit below is not reached.
      savept.rollback();
    }
        
    // After the savepoint work, the whole session is committed and both the grid and the
    // related-group panel are reloaded.
    session.commit();
    reset();      
    customerFilter.reset();
    
    
  }
  
  @MethodAnnotation 
  public void showRecord(SelectionEvent e) {
    CustomerReceiving receiving = getSelectedRecord();
    if (receiving == null) return;
    System.out.println("point_amount:" + receiving.crc_point_amount);
  }
 
  /**
   * Intentionally empty here; ReceiveHistoryDialog overrides it to close its dialog.
   */
  public void close(SelectionEvent e) {
    
  }
  
  private static final Logger log = LogFactory2.getLogger(ReceiveHistoryPanel.class); 

  /**
   * Related-group and household panel for the selected customer; it is reset after every committed
   * change, alongside the grid.
   */
  private SalesListPanel customerFilter;
  
  private CustomerSelectPanel2 customerPanel;

  private PaymentMethodCombo methodSelector;
  private BankChooser bankSelector;
  private TerminalChooser terminalSelector;
  
  /**
   * Its date seeds the filter in initialize, and each later change goes through dateSelection.
   */
  private DateNavigator dateSelector;

  @FieldMarker public Button includesOnSalesButton;
  
  /**
   * Row indexes from this grid are used directly with receivingModel.receivingBinding.getRecord.
   */
  @FieldMarker public TableDataGrid historyGrid;
  
  /**
   * Grid data model whose ids are replaced on every reset; it is created in initialize, so reset
   * cannot run before that.
   */
  private CustomerReceiving.Schema receivingModel;

  /**
   * These buttons are referred to by the same names in the layout; gridSelection and initialize
   * control their enabled state.
   */
  @FieldMarker public Button receiveButton;
  @FieldMarker public Button simpleButton;
  @FieldMarker public Button detailedButton;
  @FieldMarker public Button showButton;
  @FieldMarker public Button suspendButton;
  @FieldMarker public Button deleteButton;
  
  // 出力データを作成されるモデル
  private ReceivingList receivingBusiness;

  /**
   * 入金履歴ダイアログ
   */  
  public static class ReceiveHistoryDialog extends SizedDialog {    

    /**
     * The panel is an anonymous subclass so that its close button can close this dialog.
     */
    protected ReceiveHistoryPanel panel;

    /**
     * The dialog is primary-modal, and the panel's item tree is bound into the dialog content
     * wrapped in a margin.
     */
    public ReceiveHistoryDialog(Control parentControl) {
      super(parentControl, "入金履歴", DialogShell.ModalType.PRIMARY_MODAL, true);
      panel = new ReceiveHistoryPanel() {
        @Override
        @MethodAnnotation
        public void close(SelectionEvent e) {
          ReceiveHistoryDialog.this.close();
        }
      };
      
      // バインダを作る
      new Binder().bind(content, this, 
          new MarginItem(
              panel.getItem()
          )
      );
    }    

    @Override
    public void open(Session session) {
      // setup comes first, then reset loads the grid for the initial filter values, and applyValue
      // runs last.
      panel.setup(session, getShell());
      panel.reset();
      applyValue(session);
    }

  }

}
