/*
 * Runs the register tab that collects payment on customer receivables. A customer is chosen by
 * search or by typed text, and related group or household customers can be added. That loads a
 * CreditAllocation whose handlers fill the grid, one per row. A payment method and amount are then
 * picked, which resets the reconciliation. ENTER asks for confirmation, then writes the terminal
 * balance, a CustomerReceiving record and the reconcile results in a transaction, and prints a
 * slip. Keys come from the KeyDefinitions preference and reach processFunc through either the
 * RegisterEdit events or the function buttons. All shared state is reset by clear().
 */
package com.cm55.gs.swt.register.column;

import com.cm55.gs.bl.billing.CreditAllocation;
import com.cm55.gs.bl.billing.RewardsModel;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.cash.CashBalance;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.customer.receipt.CustomerSalesPanel;
import com.cm55.gs.swt.customer.slip.SlipPrinter;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.register.KeyDefinitions;
import com.cm55.gs.swt.register.RegisterEdit;
import com.cm55.gs.swt.register.RegisterFunction;
import com.cm55.gs.swt.register.RegisterTab;
import com.cm55.gs.swt.register.YesNoPanel;
import com.cm55.gs.swt.register.customer.CustomerSelector;
import com.cm55.gs.swt.register.payment.PaymentMethodPanel;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ButtonControl;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.KeyCode;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.Pair;
import com.cm55.util.PriceFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

/**
 * 入金タブ
 */
public class ReceivePanel extends BasePanel implements RegisterTab {

  private static final Logger log = LogFactory2.getLogger(ReceivePanel.class);

  /** SWTフォント */
  protected Font font;

  // 状態
  // 対象顧客
  protected Customer customer;
  /**
   * Rebuilt from the customer on each loadCustomer; its valid total is shown in the customer label
   * and caps point payments in receiveByMethod.
   */
  protected RewardsModel pointsInfo;

  // 消込対象
  protected CreditAllocation saleSet;
  /**
   * Handlers built from every slot of saleSet, index-aligned with grid rows; null means no
   * customer is loaded, and several methods check this before doing anything.
   */
  protected CreditAllocation.HandlerBinder saleList;

  /** 受け取り方法 */
  protected CustomerPayMethod payMethod;
  /** 受け取り金額 */
  protected GsMoney methodAmount;

  /**
   * Each marked field has the same name as the string given to its item in the constructor, so
   * keep the two in step when renaming.
   */
  @FieldMarker
  public Label customerLabel1;
  @FieldMarker
  public Label customerLabel2;
  @FieldMarker
  public Button associateCheck;
  @FieldMarker
  public GridEvents targetGrid;
  @FieldMarker
  public Button detailButton;
  @FieldMarker
  public Label totalLabel;
  @FieldMarker
  public RegisterEdit registerEdit;
  @FieldMarker
  public Label warningLabel;

  /**
   * Used only in fixReceiving, after the transaction has committed.
   */
  private SlipPrinter receiptSlip;

  /** 取引詳細ダイアログ（あるときだけ） */
  protected TradeDetailPanel.TradeDetailWindow detailDialog;

  /**
   * コンストラクタ
   */
  public ReceivePanel(SlipPrinter receiptSlip, Session session) {

    // 受領伝票印刷
    this.receiptSlip = receiptSlip;

    // カスタマー
    Item2 customerItem = new ItemList(//
        new BorderAttachments.HorizontalAttachments(null, //
            new LabelItem("customerLabel1"), //
            new CommandButton("associateCheck", "グループ・世帯も表示", "checkAssociate")//
        ), //
        new LabelItem("customerLabel2"));

    // グリッド
    Item2 gridItem = new BorderAttachments.VerticalAttachments(//
        null, //
        new Bind("targetGrid", GridEvents.class), //
        null);//

    // メッセージ＆編集
    Item2 msgAndEditItem = new ItemList(//
        new ItemGroup(//
            new Bind("registerEdit", RegisterEdit.class), //
            new LabelItem("warningLabel", "") //
        ) //
    );

    // これらすべてから成るパネル
    panelItem = new ControllerItem(this, //
        new TextItem(null, "売掛入金",
            // カスタマー
            new BorderAttachments.VerticalAttachments(customerItem,
                // グリッド
                new BorderAttachments.VerticalAttachments(null, //
                    gridItem, //
                    new BorderAttachments.HorizontalAttachments(null, //
                        new LabelItem("totalLabel", ""), //
                        new UDButton("detailButton", "取引詳細", "showDetail")//
                    )), //
                // 以下
                new ItemList(//
                    // 上部
                    msgAndEditItem, //
                    // 以下
                    new BorderAttachments.HorizontalAttachments(null, //
                        // ファンクション
                        createFuncButtons(session), //
                        // 顧客検索
                        new UDButton(null, "売掛顧客検索", "recCustSearch") //
                    ))))//
    );
  }

  /**
   * 開始時にグリッドをセットアップ
   */
  @Override
  protected void onCreate() {
    // Grid and editor setup wait until here because the marked widget fields are used directly.
    setupReceiveGrid();
  }

  /**
   * グリッドをセットアップ
   */
  private void setupReceiveGrid() {
    // Loads key definitions and configures the editor before the grid points its focus at the
    // editor's control.
    setupRegisterEdit();
    // Display order of the five columns; each column was built with a reference to this panel.
    targetGrid.setColumns(//
        depositColumn, //
        dateColumn, //
        receivableColumn,//
        noteColumn, //
        reconcileColumn//
    );

    targetGrid.setMultiSelect(true);
    // Focus is redirected to the editor so keystrokes keep reaching it after a row is clicked.
    targetGrid.setFocusTarget(registerEdit.getControl());

    // The listener is named by string, so "gridSelection" must match the annotated method below;
    // the same holds for every other string-named handler in this class.
    targetGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
  }

  /**
   * 消込状態をクリア
   */
  protected void clear() {
    // The associate checkbox stays disabled until loadCustomer enables it again.
    associateCheck.setEnabled(false);
    associateCheck.setSelection(false);
    saleSet = null;
    saleList = null;
    customer = null;
    payMethod = null;
    // ZERO rather than null, so later arithmetic on the amount never meets null.
    methodAmount = GsMoney.ZERO;
    customerLabel1.setText("");
    customerLabel2.setText("");
    targetGrid.setRowCount(0);
    clearWarning();
    // With saleList now null this blanks the total label.
    showTotal();
  }

  @MethodAnnotation
  protected void gridSelection() {
    // Selection only matters while the detail window is open.
    if (detailDialog == null)
      return;
    int row = targetGrid.getSelectedRow();
    // A negative row means nothing is selected, so the window is told to show no trade.
    if (row < 0) {
      // グリッドが無いか選択されていない
      detailDialog.showTradeById(null);
      return;
    }
    // 選択行に対応する取引ID
    CreditAllocation.TradeHandler sali = saleList.getHandler(row);

    // 取引詳細パネルを表示
    detailDialog.showTradeById(sali.getTradeId());
  }

  /**
   * 取引詳細パネルを表示する
   */
  @MethodAnnotation
  public void showDetail(SelectionEvent e) {
    // The window is created lazily; the onDisposed override nulls the field, so a later click
    // builds a new one and gridSelection stops updating a closed window.
    if (detailDialog == null) {
      detailDialog = new TradeDetailPanel.TradeDetailWindow(detailButton) {
        // 閉じられたら破棄
        @Override
        protected void onDisposed() {
          super.onDisposed();
          detailDialog = null;
        }
      };
      detailDialog.open(session);
      registerEdit.setFocus();
    }

    // Same row-to-trade lookup as gridSelection, run after the window is created so the first
    // click already shows the selected trade.
    int row = targetGrid.getSelectedRow();
    if (row < 0) {
      // グリッドが無いか選択されていない
      detailDialog.showTradeById(null);
      return;
    }
    // 選択行に対応する取引ID
    CreditAllocation.TradeHandler sali = saleList.getHandler(row);

    // 取引詳細パネルを表示
    detailDialog.showTradeById(sali.getTradeId());
  }

  /**
   * 合計表示する
   */
  protected void showTotal() {
    // No customer loaded, so there is no total to show.
    if (saleList == null) {
      totalLabel.setText("");
      return;
    }

    // 売掛合計を取得
    GsPrice totalReceivable = saleList.getTotalPrice();
    // A customer with nothing owed gets a fixed message instead of amounts.
    if (totalReceivable.isZero()) {
      totalLabel.setText("売掛はありません");
      return;
    }

    StringBuilder buf = new StringBuilder();

    // 売掛金額表示
    buf.append("売掛金額：" + totalReceivable.toString() + "　");

    // 入金方法が未指定の場合
    if (payMethod == null) {
      // Only the receivable is shown until receiveByMethod sets a method.
      totalLabel.setText(buf.toString() + "預かり金未指定");
      return;
    }

    // 入金方法表示
    buf.append("預かり" + payMethod.cpm_name + "：" + methodAmount.toString() + "　");

    // 預かり残額
    GsPrice rest = methodAmount.subtract(saleList.getTotalReconciled()).toPrice();
    // The reconciled total must not exceed the amount received. For example, 10000 received and
    // 7500 reconciled leaves 2500 shown as the remaining balance.
    assert rest.compareTo(GsPrice.ZERO) >= 0;
    if (rest.isZero()) {
      buf.append("預かり残額はありません");
    } else {
      buf.append("預かり残額：" + methodAmount.subtract(saleList.getTotalReconciled()).toString());
    }
    totalLabel.setText(buf.toString());
  }

  /**
   * Common dispatch for both the function buttons and editor key events. A function without a case
   * reaches the assert, which only fires when assertions are enabled.
   */
  protected void processFunc(RegisterFunction func) {
    if (log.isTraceEnabled()) {
      log.trace("processSingleFunc ... " + func);
    }
    switch (func) {

    // 一括削除
      case DELETE_ALL_ITEMS:
        deleteAllItems();
        break;

      // 確定
      case ENTER:
      case ENTER2:
        fixReceiving();
        break;

      // 前行／次行
      case PREVIOUS_LINE:
        selectPreviousRow();
        break;
      case NEXT_LINE:
        selectNextRow();
        break;

      // 顧客選択
      case CUSTOMER_SELECT:
        selectCustomer(null);
        break;

      // 受け取り方法
      case RECEIVE_BY_METHOD:
        receiveByMethod();
        break;

      // ヘルプ
      case HELP:
        showHelp();
        break;

      default:
        assert false;
        break;
    }
  }

  /**
   * Moves only while row > 0; with no selection (-1) nothing happens.
   */
  protected void selectPreviousRow() {
    int row = targetGrid.getSelectedRow();
    if (row > 0) {
      targetGrid.setSelection(row - 1, 0);
    }
  }

  /**
   * With no selection (-1) and at least one row, -1 < count-1 holds, so row 0 is selected. With 3
   * rows and row 2 selected, 2 < 2 fails and the selection stays put.
   */
  protected void selectNextRow() {
    int row = targetGrid.getSelectedRow();
    if (row < targetGrid.getRowCount() - 1) {
      targetGrid.setSelection(row + 1, 0);
    }
  }

  /**
   * 顧客選択
   */
  protected void selectCustomer(String name) {
    // name is null from a function key and the typed text from a number event. A null result means
    // cancel and leaves the current state alone; exceptions only show their message.
    if (log.isTraceEnabled())
      log.trace("customerSelect");
    // 顧客選択
    Customer c;
    try {
      c = CustomerSelector.selectCustomer(targetGrid.getControl(), font, session, name);
      // 顧客選択しない場合は何もしない
      if (c == null)
        return;
    } catch (Exception ex) {
      showError(ex.getMessage());
      return;
    }

    if (log.isTraceEnabled())
      log.trace("選択 ...... " + c.getName());
    // The customer is stored before loadCustomer, which reads it.
    customer = c;
    loadCustomer();
  }

  /**
   * 売掛顧客検索ボタン
   */
  @MethodAnnotation
  public void recCustSearch(SelectionEvent e) {
    // Searches among customers with receivables; the result is handled the same way as in
    // selectCustomer.
    CustomerSalesPanel.SearchWindow w = new CustomerSalesPanel.SearchWindow(targetGrid.getControl());
    Customer related = w.select(session);
    // ウィンドウはクローズされているのでフォーカスを戻す
    registerEdit.setFocus();

    if (related == null) {
      // 選択しない場合は何もしない
      return;
    }

    // 顧客をセットして表示
    customer = related;
    loadCustomer();
  }

  /**
   * すでに顧客設定されていることを前提とした処理
   */
  protected void loadCustomer() {
    // 関連チェックをイネーブル
    associateCheck.setEnabled(true);

    // Precondition: customer is set. Everything below is rebuilt from it, discarding any
    // reconciliation in progress.
    pointsInfo = new RewardsModel(customer);
    CustomerInfo customerInfo = CustomerInfo.find(session, customer.f_id);
    this.customerLabel1
        .setText(customerInfo.name + "　ポイント数：" + pointsInfo.getValidTotal());
    this.customerLabel2.setText(customerInfo.getDescription());

    // The customer's own id is always included. Related ids are added only when the checkbox is
    // ticked, and the set removes duplicates.
    Set<Long> custIdSet = new HashSet<Long>();
    custIdSet.add(customer.f_id);

    // 世帯・グループも含める場合
    Customer.CustomerStore customerStore = session.getStore(Customer.class);
    if (associateCheck.getSelection()) {
      custIdSet.addAll(customerStore.findRelatedIds(customer.f_id));
    }

    // 売掛セットを取得（すでにグループ・世帯も含む）
    saleSet = new CreditAllocation(session, custIdSet);

    // 消込対象を得る
    saleList = saleSet.createHandlers(saleSet.getAllSlots());
    // 消込リストが変更されたらイベントを受ける
    saleList.addListener(//
        CreditAllocation.ChangeEvent.class, this, "handlersChanged");

    // ハンドラ数（計算結果をもとにする）
    targetGrid.setRowCount(saleList.getCount());
    // The row count changes without a content event, so the grid is redrawn explicitly.
    targetGrid.redraw();

    // The method and amount are reset because the new handlers carry no reconciliation for them.
    payMethod = null;
    methodAmount = GsMoney.ZERO;

    // 合計を表示
    showTotal();

    // 取引詳細パネルを初期化
    if (detailDialog != null) {
      // Clears the detail window, since its trade may no longer be in the new list.
      detailDialog.showTradeById(null);
    }
  }

  @MethodAnnotation
  public void checkAssociate(SelectionEvent e) {
    // Toggling the checkbox reloads the customer with the new id set, which also drops the chosen
    // method and any reconciliation.
    loadCustomer();

    registerEdit.setFocus();
  }

  /**
   * 項目の一括削除
   */
  protected void deleteAllItems() {
    // Without a customer there is nothing to delete.
    if (customer == null)
      return;

    // 入力中でなければそのままリセット
    if (saleList.getTotalReconciled().isZero()) {
      clear();
      return;
    }

    boolean yes = YesNoPanel.ask(targetGrid.getControl(), //
        "一括削除", //
        "入力途中ですが、クリアしますか？",//
        font, session);
    if (!yes)
      return;
    clear();
  }

  /**
   * 受け取り方法を指定
   */
  protected void receiveByMethod() {
    // A customer must be loaded, since points and handlers come from it.
    if (saleList == null) {
      showError("顧客を指定してください");
      return;
    }

    // 受け取り方法選択
    com.cm55.util.Pair<CustomerPayMethod, GsMoney> result = PaymentMethodPanel.select(//
        targetGrid.getControl(), font, session, false);
    // 受け取り方法を選択しない場合は何もしない
    if (result == null)
      return;

    // 顧客の利用可能ポイント数を得る
    GsMoney availPoints = pointsInfo.getValidTotal();

    // ポイントを使う場合
    if (result.first.matchesSystem(CustomerPayMethod.PayMethodSystem.POINTS)) {

      // 利用可能ポイントなし
      if (availPoints.compareTo(GsMoney.ZERO) <= 0) {
        // Point payment is refused when the customer has zero or negative valid points.
        showError("顧客ポイント数がありません");
        return;
      }

      // ポイント数を超える利用額の場合は調整
      if (result.second.compareTo(availPoints) > 0) {
        showMessage("ポイント支払額を調整しました");
        // Caps the amount at the available points; for example, 500 entered with 300 available
        // becomes 300 and a message is shown.
        result.second = availPoints;
      }
    }

    // 引き取り方法を設定
    payMethod = result.first;
    // The next steps clear the reconciliation and redraw the totals for the new method.
    methodAmount = result.second;

    // 受け取り方法決定。ハンドラからDepositが設定される
    saleList.clearReconcile();

    // 合計を表示
    showTotal();
  }

  /**
   * 消込状態を確定して反映する
   */
  protected void fixReceiving() {
    // A customer must be loaded before anything can be settled.
    if (saleList == null) {
      showError("売掛入金がありません");
      return;
    }
    if (log.isTraceEnabled())
      log.trace("fixReceiving");

    // 消込金額
    GsMoney totalReconcile = saleList.getTotalReconciled();
    // Refuses to settle when the reconciled total is zero.
    if (totalReconcile.isZero()) {
      showError("消込金額が０です");
      return;
    }

    // お釣りが出せない方法で、預かり額が消込金額と一致しないときはエラー
    if (payMethod.cpm_change_able == false
        && methodAmount.compareTo(saleList.getTotalReconciled()) != 0) {
      showError("お釣りは出せません");
      return;
    }

    // Change is the received amount minus the reconciled total, so 10000 - 7500 = 2500. Methods
    // that give no change have already been forced to equal amounts, so their change is zero.
    GsMoney change = methodAmount.subtract(totalReconcile);

    StringBuilder msg = new StringBuilder();
    msg.append(
        "預かり" + payMethod.cpm_name + "額が " + methodAmount.toString() + "円です\n");
    msg.append("消込金額は " + totalReconcile.toString() + "円です\n");
    if (change.isPositive()) {
      msg.append("お釣りは " + change.toString() + "円です。");
    }

    // Nothing is written until the operator confirms.
    boolean yes = YesNoPanel.ask(targetGrid.getControl(), //
        "売掛入金確認", //
        msg.toString(), //
        font, session);
    if (!yes)
      return;

    Pair<CustomerReceiving, CreditAllocation.ReconcileResult[]> pair;
    // Commits the savepoint and then the session. The finally rollback runs on every path; if
    // doReceiving throws, the exception propagates and both clear and printing are skipped.
    Transaction savePt = session.beginTransaction();
    try {
      pair = doReceiving(payMethod, totalReconcile, change);

      savePt.commit();
      session.commit();
      // clear drops saleList, so printing afterwards relies on the results held in pair.
      clear();
    } finally {
      savePt.rollback();
    }

    // 受領印刷
    receiptSlip.printCreditCollection(pair.first, pair.second);
  }

  /**
   * ヘルプ表示
   */
  private void showHelp() {
    new HelpPage("window/register/register/TabReceive.html").show();
  }

  /**
   * 入金処理を実行する
   */
  private Pair<CustomerReceiving, CreditAllocation.ReconcileResult[]> doReceiving(//
      CustomerPayMethod paymentMethod, GsMoney reconciled, GsMoney change) {
    // The balance is updated first, then the trace is made, then the receiving record is inserted,
    // and finally the handlers are reconciled against that record.
    if (log.isTraceEnabled())
      log.trace("doReceiving " + paymentMethod + "," + reconciled + "," + change);

    // 実行時ターミナル
    Terminal curTerminal = Terminal.getCurrent();
    // 実行時ターミナルの残高を更新
    CashBalance.BalanceStore balanceStore = session.getStore(CashBalance.class);
    // Only the reconciled amount is added to this terminal's balance for the method; the change
    // stays out. For example, 10000 received against 7500 adds 7500.
    balanceStore.addAmount(//
        curTerminal.f_id, paymentMethod.f_id, reconciled);

    // 取引
    Trace trace = TerminalTraceFactory.getTerminalTrace( //
        targetGrid.getControl(), session);

    CustomerReceiving.Store store = //
        session.getStore(CustomerReceiving.class);
    // Recorded as a receivable collection made outside a sale, already reconciled, dated with the
    // trace date.
    CustomerReceiving receiving = store.newRecord();
    // 取引ID
    receiving.crc_trace_id = trace.f_id;
    // 売上時か否か
    receiving.crc_on_sales = false;
    // 顧客
    receiving.crc_customer_id = customer.f_id;
    // 受領金額
    receiving.crc_amount = reconciled;
    // お釣り
    receiving.crc_change = change;
    // 受領方法
    receiving.crc_method_id = paymentMethod.f_id;
    // 売掛か否か
    receiving.crc_receivable = true;
    // 状態＝消込
    receiving.setState(CustomerReceiving.ReceivingState.RECONCILED);
    // 日付
    receiving.crc_remit_date = trace.trc_date;
    // Inserted before reconcile is handed this record.
    receiving.insert(null);

    // 与信モデルに対して受領処理させる
    CreditAllocation.ReconcileResult[] t = saleList.reconcile(receiving, trace);
    // Both parts go to the slip printer once the transaction has committed.
    return new Pair<CustomerReceiving, CreditAllocation.ReconcileResult[]>(receiving, t);
  }

  @MethodAnnotation
  protected void handlersChanged() {
    // Runs on handler change events so the grid and the totals follow reconciliation edits.
    targetGrid.redraw();
    showTotal();
  }

  protected void showMessage(String msg) {
    warningLabel.setText(msg);
  }

  /**
   * Same as showMessage plus a beep, for rejected actions.
   */
  protected void showError(String msg) {
    warningLabel.setText(msg);
    beep();
  }

  protected void clearWarning() {
    warningLabel.setText("");
  }

  protected void beep() {
    SwtUtils.beep(targetGrid.getControl());
  }

  /**
   * A button bound to one key and one function. Its label is the two abbreviations, focus returns
   * to the editor, and a click clears the warning and goes through processFunc like the key would.
   */
  public class FuncButton extends ButtonControl {
    protected KeyCode key;
    protected RegisterFunction func;

    @Override
    @SuppressWarnings("unchecked")
    public void setUserData(Object userData) {
      // The userData is the Pair built in createFuncButtons.
      Pair<KeyCode, RegisterFunction> p = (Pair<KeyCode, RegisterFunction>) userData;
      key = p.first;
      func = p.second;

      button.setText(p.first.abbreviation + ":" + p.second.abbreviation);

      setFocusTarget(registerEdit.getControl());
    }

    @Override
    protected void onSelection(SelectionEvent e) {
      clearWarning();
      processFunc(func);
    }
  }

  /**
   * Called from the constructor, before onCreate, so it loads keyDefs itself. Only four functions
   * get buttons, function keys before character keys, and a function bound to two keys gets two
   * buttons.
   */
  protected Item2 createFuncButtons(Session session) {
    if (log.isTraceEnabled())
      log.trace("createFuncButtons");

    Preference.PreferenceStore prefStore = session.getStore(Preference.class);
    this.keyDefs = prefStore.getOrCreateInstance(KeyDefinitions.class, true);

    Set<RegisterFunction> funcSet = new HashSet<RegisterFunction>(Arrays//
        .asList(new RegisterFunction[] { //
            RegisterFunction.CUSTOMER_SELECT, //
                RegisterFunction.DELETE_ALL_ITEMS, //
                RegisterFunction.RECEIVE_BY_METHOD, //
                RegisterFunction.HELP//
        }));

    ArrayList<Item2> ml = new ArrayList<Item2>();

    for (KeyCode key : KeyCode.FUNCTION_KEYS) {
      // RegisterFunctionを取得
      RegisterFunction t = keyDefs.getFunction(key);
      if (log.isTraceEnabled())
        log.trace(key + "   " + t);

      // このタブで有効なものを表示
      if (t != null && funcSet.contains(t)) {
        Bind b = new Bind(null, FuncButton.class, new Pair(key, t));
        ml.add(b);
      }

    }

    for (KeyCode key : KeyCode.CHARACTER_KEYS) {
      // Functionを取得
      RegisterFunction t = keyDefs.getFunction(key);
      if (log.isTraceEnabled())
        log.trace(key + "   " + t);
      if (t != null && funcSet.contains(t)) {
        Bind b = new Bind(null, FuncButton.class, new Pair(key, t));
        ml.add(b);
      }
    }

    return new AlignedItem.LeftAligned(new ItemGroup(ml.toArray(new Item2[0])));
  }

  protected abstract class GridColumn extends GridControl.Column {
    protected GridColumn(String header, String sample) {
      super(header, sample);
    }
  }

  protected abstract class NumberColumn extends GridColumn {

    protected NumberColumn(String header, String sample) {
      super(header, sample);
    }

    /**
     * Subclasses supply the raw amount; getCellText formats it with PriceFormat.
     */
    abstract int amountOf(int row);

    @Override
    public String getCellText(int row) {
      return PriceFormat.toString(amountOf(row));
    }

    @Override
    public int getAlignment(int row) {
      return 2;
    }
  }

  /** 消込カラム */
  protected GridColumn depositColumn = new ReconcileMarkColumn(this, //
      "消込", "消込　");

  /** 取引日・顧客カラム */
  protected GridColumn dateColumn = new TradeDateCustomerColumn(this, //
      "取引日・顧客", "1111/11/11/＊＊＊＊＊＊＊＊");

  /** 売掛カラム */
  protected GridColumn receivableColumn = new ReceivableColumn(this, //
      "売掛", "01234567890");

  /** 備考カラム */
  protected GridColumn noteColumn = new NoteColumn(this, //
      "備考", null);

  /** 消込カラム */
  protected GridColumn reconcileColumn = new ReconciledAmountColumn(this, //
      "消込", "01234567890");

  /** カスタマイズ可能なキー設定 */
  protected KeyDefinitions keyDefs;

  /** RegisterEditの設定 */
  protected RegisterEdit.RegisterEditorConfig registerEditSettings;

  /**
   * Reloads keyDefs and sets the escape key, defaulting to ESC. It lists the eight functions the
   * editor reports as function events, and makes CUSTOMER_SELECT the key that submits typed text.
   */
  protected void setupRegisterEdit() {
    if (log.isTraceEnabled())
      log.trace("setupRegisterEdit ... ");

    Preference.PreferenceStore prefs = session.getStore(Preference.class);
    this.keyDefs = //
        prefs.getOrCreateInstance(KeyDefinitions.class, true);

    registerEdit.escapeKey = //
        keyDefs.getKeyOrDefault(RegisterFunction.ESCAPE, KeyCode.ESC);

    registerEditSettings = new RegisterEdit.RegisterEditorConfig();

    registerEditSettings.setFunctionKeys(//
        keyDefs.getKeys(new RegisterFunction[] { //
            RegisterFunction.ENTER, //
                RegisterFunction.ENTER2, //
                RegisterFunction.PREVIOUS_LINE, //
                RegisterFunction.NEXT_LINE, //
                RegisterFunction.CUSTOMER_SELECT, //
                RegisterFunction.RECEIVE_BY_METHOD, //
                RegisterFunction.DELETE_ALL_ITEMS, //
                RegisterFunction.HELP //
        }));//

    registerEditSettings.setEnterKeys(//
        keyDefs.getKeys(new RegisterFunction[] { //
            RegisterFunction.CUSTOMER_SELECT//
        }));//

    registerEdit.setConfig(registerEditSettings);

    // Editor events arrive at registerEditEvent, named by string.
    registerEdit.addListener(RegisterEdit.RegisterEditEventFired.class, this, "registerEditEvent");
  }

  @MethodAnnotation
  public void registerEditEvent(RegisterEdit.RegisterEditEventFired event) {
    if (log.isTraceEnabled())
      log.trace("registerEditEvent ");

    clearWarning();

    // An empty submission is ignored after the warning is cleared.
    if (event instanceof RegisterEdit.RegisterEditEventEmpty) {
      return;
    }

    // 特殊文字
    if (event instanceof RegisterEdit.RegisterEditEventFunction) {
      RegisterEdit.RegisterEditEventFunction ske = (RegisterEdit.RegisterEditEventFunction) event;
      // The key is mapped to a function through the same definitions used for the buttons.
      RegisterFunction func = keyDefs.getFunction(ske.key);
      processFunc(func);
      return;
    }

    // 数字
    if (event instanceof RegisterEdit.RegisterEditEventNumber) {
      RegisterEdit.RegisterEditEventNumber ie = (RegisterEdit.RegisterEditEventNumber) event;
      RegisterFunction func = keyDefs.getFunction(ie.key);
      // Number events are handled only for CUSTOMER_SELECT, the one submit key registered in
      // setupRegisterEdit; the typed text becomes the search name.
      switch (func) {
      // 顧客選択
        case CUSTOMER_SELECT:
          selectCustomer(ie.text);
          break;
        default:
          assert false;
      }
      return;
    }
    assert false;
  }

  /**
   * タブが選択された
   */
  public void onEnterTab() {
    if (log.isTraceEnabled())
      log.trace("enteringTab");
    // Each entry to the tab starts from an empty state.
    clear();
    registerEdit.setFocus();
  }

  /**
   * タブが外れる
   */
  public boolean onLeaveTab() {
    if (log.isTraceEnabled())
      log.trace("leavingTab");

    // Returning false keeps the tab when the operator declines to discard reconciliation in
    // progress.
    if (!confirmDiscard()) {
      return false;
    }

    if (detailDialog != null) {
      detailDialog.close();
    }

    clear();
    // Rolls back uncommitted session work on the way out.
    session.rollback();
    return true;
  }

  public boolean canLeave(boolean active) {
    // Asks for confirmation only when this tab is the active one.
    if (active) {
      if (!confirmDiscard()) {
        return false;
      }
    }
    return true;
  }

  public void setFont(Font font) {
    this.font = font;
  }

  /**
   * 破棄について確認
   */
  protected boolean confirmDiscard() {
    // Work counts as in progress only when the reconciled total is nonzero.
    if (saleList != null && !saleList.getTotalReconciled().isZero()) {
      boolean yes = YesNoPanel.ask(targetGrid.getControl(), //
          "入力途中です",
          "入力の途中ですが、廃棄してよろしいですか？",//
          font, session);
      if (!yes)
        return false;
    }
    return true;
  }

  /**
   * フォーカスをセットする
   */
  public void setFocus() {
    // Keyboard input always starts in the editor.
    registerEdit.setFocus();
  }

} // ReceivePanel
