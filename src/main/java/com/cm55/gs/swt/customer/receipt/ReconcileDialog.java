/*
 * Reconciles one customer receipt against outstanding receivable trades, inside a modal dialog
 * wrapper. setReceiving fills the receipt display and calls refreshTargets, which collects
 * candidate customer ids from the radio choice, gets trade slots from CreditAllocation and builds
 * the handler list that every grid column reads by row. Clicking the mark column or typing an
 * amount changes one handler's reconciled amount, and totalChanged recomputes the deemed total
 * (receipt amount plus transfer fee plus discount) and the difference, enabling OK only when it is
 * zero. ok asks for confirmation, moves reward points when the receipt's customer changed, writes
 * the receipt and lets the handlers apply the allocation, all under one savepoint.
 */
package com.cm55.gs.swt.customer.receipt;

import com.cm55.gs.bl.billing.CreditAllocation;
import com.cm55.gs.bl.billing.CreditAllocation.TradeHandler;
import com.cm55.gs.bl.billing.CreditAllocation.ChangeEvent;
import com.cm55.gs.bl.billing.CreditAllocation.TradeSlot;
import com.cm55.gs.bl.billing.RewardsModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.AmountLabel;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.customer.CustomerSearch;
import com.cm55.gs.swt.customer.ReceiptPanel;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.gs.help.HelpPage;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Binder;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.TextInput.TextChangedEvent;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SizedBase;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.RightAligned;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui2.DialogShell;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.PriceFormat;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 1件の入金内容に対して消込を行う。
 * <p>
 * 顧客未指定の入金に顧客を指定した場合、保留されていたポイントは
 * 付与条件を満たせば顧客に付与される。
 * </p>
 */
public class ReconcileDialog extends BasePanel {

  /**
   * Used only for trace output in setCurrentHandler and reconcileEditChanged.
   */
  private static final Logger log = LogFactory2.getLogger(ReconcileDialog.class);

  /** 消込絞り込み : 顧客 */
  private static final int NARROW_CUSTOMER = 0;

  /** 消込絞り込み : ｸﾞﾙｰﾌﾟ */
  private static final int NARROW_GROUP = 1;

  /** 消込絞り込み : すべて */
  private static final int NARROW_ALL = 2;

  /** 入金情報 */
  private ReceiptPanel receivingPanel;

  /** 顧客再度指定ボタン */
  @FieldMarker public Button recustButton;

  /** 入金の顧客 */
  private Long customerId;

  /** 入金の顧客名表示ラベル */
  @FieldMarker public Label customerLabel;

  /** 消込候補表示領域絞り込みラジオ */
  @FieldMarker public RowPanel narrowRadio;

  /** 消込候補表示テーブル */
  @FieldMarker public GridControl2 targetGrid;

  /** 消込候補として選択状態にある取引の情報 */
  @FieldMarker public SizedBase selectionArea;

  /** 選択取引の詳細表示ボタン */
  @FieldMarker public Button tradeButton;

  /** 消し込み元の入金データ */
  private CustomerReceiving receiving;

  /** モデル */
  private CreditAllocation reconcileModel;

  /** モデルのHandlerBinderを保存 */
  private CreditAllocation.HandlerBinder handlers;

  /** 金額表示ラベル */
  @FieldMarker public AmountLabel receivingLabel;

  /** 消込金額設定 */
  @FieldMarker public EditBase reconcileEdit;

  /** 振込手数料編集 */
  @FieldMarker public EditBase transferEdit;

  /** 入金時値引編集 */
  @FieldMarker public EditBase discountEdit;

  /** みなし入金合計表示 */
  @FieldMarker public AmountLabel deemedTotalLabel;

  /** 消込合計表示 */
  @FieldMarker public AmountLabel reconciledTotalLabel;

  /** 差異表示 */
  @FieldMarker public AmountLabel differenceLabel;

  /** okボタン */
  @FieldMarker public Button okButton;

  /** みなし入金合計 */
  private GsMoney deemedTotal;

  /**
   * Handler of the selected grid row, or null; while null, setCurrentHandler disables
   * reconcileEdit and tradeButton, the two controls whose handlers dereference it.
   */
  protected CreditAllocation.TradeHandler currentHandler;

  /**
   * 消込の有無を切り替えるカラム
   */
  protected ColumnBase reconcileColumn = new ColumnBase("消込", "消込　") {

    @Override
    public String getCellText(int row) {
      // Rows index the handler list that refreshTargets rebuilds, so the grid row count must be
      // reset whenever handlers is replaced.
      return handlers.getHandler(row).getReconcileMark();
    }

    @Override
    public int getAlignment(int row) {
      return 1;
    }

    /**
     * 行をクリックした場合
     */
    @Override
    public void onRowClicked(int row) {
      // Handles three cases: an already reconciled row is toggled, a receivable that fits in the
      // unallocated rest is toggled whole, and a larger receivable gets only the rest.
      CreditAllocation.TradeHandler handler = handlers.getHandler(row);

      // 既に消込金額がある場合は切り替える
      if (handler.getReconciled().compareTo(GsMoney.ZERO) > 0) {
        handler.toggleReconcile();
        setCurrentHandler(handler);
        return;
      }

      /*
       * 売掛が未消込の残額以下であれば切り替え、さもなければ残額を消込金額とする。
       */
      GsMoney restAmount = deemedTotal.subtract(handlers.getTotalReconciled());
      if (handler.getReceivable().compareTo(restAmount) <= 0) {
        handler.toggleReconcile();
        setCurrentHandler(handler);
        return;
      }
      // Partial reconcile capped at the remaining amount, so the difference reaches zero without
      // over-allocating.
      handler.setReconciled(restAmount);
      setCurrentHandler(handler);
    }

    @Override
    protected boolean isEditableCell(int row) {
      return true;
    }
};

  /**
   * 取引日・顧客カラム
   */
  protected ColumnBase tradeColumn = new ColumnBase("取引日・顧客",null) {

    @Override
    public String getCellText(int row) {
      CreditAllocation.TradeHandler handler = handlers.getHandler(row);
      // Date and customer name are joined with a full-width space in a single cell.
      return handler.getTradeDate().toString() + "　" + handler.getCustomerName();
    }
  };


  /**
   * 売掛カラム
   */
  protected Column amountColumn = new RightAlignedColumn("売掛","01234567890") {
    @Override
    protected String getCellText(int row) {
      return handlers.getHandler(row).getReceivable().toString();
    }
  };

  protected ColumnBase remarkColumn = new ColumnBase("備考",
      "＊＊＊＊＊＊＊＊＊＊＊＊") {

    @Override
    public String getCellText(int row) {
      // The remark column always shows blank text.
      return "";
    }
  };

  /**
   * 消込済金額カラム
   */
  protected Column reconciledColumn = new RightAlignedColumn("消込","01234567890") {
    @Override
    protected String getCellText(int row) {
      return handlers.getHandler(row).getReconciled().toString();
    }
  };


  public ReconcileDialog() {

    addSubPanel(receivingPanel = new ReceiptPanel());

    Item2 receivingItem = new TextItem(null, "入金内容",
        receivingPanel.getPanelItem());

    Item2 reinputItem = new TextItem( null, "再指定",
        new PairedGroup(
            new UDButton("recustButton", "入金顧客(再)指定", "recust"),
            new LabelItem("customerLabel", "")));


    // The order of these three radio labels must match NARROW_CUSTOMER, NARROW_GROUP and
    // NARROW_ALL, which refreshTargets compares with the selection index.
    Item2 reconcileItem = new TextItem(null, "消込候補",
        new VerticalAttachments(
            new RadioItem("narrowRadio", new String[] {
                "指定顧客の売掛を表示",
                "グループ・世帯も表示",
                "すべての売掛を表示"}, "narrowClick"),
            new Bind("targetGrid", GridControl2.class),
            new RightAligned(
                new ItemGroup(
                    new LabelItem(null, "消込金額"),
                    new Bind("reconcileEdit", EditBase.class)))));

    Item2 selectionItem = new TextItem(
        null, "選択取引情報",
        new VerticalAttachments(
            null,
            new Bind("selectionArea", SizedBase.class),
            new RightAligned(new UDButton("tradeButton", "取引詳細", "showTrade"))));

    Item2 resultPanel = new TextItem(null, "集計",
        new ItemGroup(
            new PairedGroup(
                new LabelItem(null, "　　実入金額"), new Bind("receivingLabel", AmountLabel.class),
                new LabelItem(null, "　　振込手数料"), new Bind("transferEdit", EditBase.class),
                new LabelItem(null, "　　入金時値引"), new Bind("discountEdit", EditBase.class)),
            new PairedGroup(
                new LabelItem(null, "　　みなし入金合計"), new Bind("deemedTotalLabel", AmountLabel.class),
                new LabelItem(null, "　　消込合計"), new Bind("reconciledTotalLabel", AmountLabel.class),
                new LabelItem(null, "　　差異（+過大、-不足）"), new Bind("differenceLabel", AmountLabel.class))));

    Item2 buttonsItem = new ItemGroup(
        new UDButton("okButton", "消込", "ok"),
        new UDButton(null, "キャンセル", "cancel"));

    Item2 upperItem = new ItemList(
        receivingItem,
        reinputItem);

    // The middle row gives the candidate grid 70 and the selected trade information 30 of the
    // width weight.
    Item2 middleItem = new WeightedRowGroup(
        null,
        new Item2[] {reconcileItem, selectionItem},
        new int[] {70, 30});

    Item2 lowerItem = new VerticalAttachments(
        null,
        resultPanel,
        new HorizontalAttachments(
            new UDButton(null, "ヘルプ", "help"),
            null,
            buttonsItem));

    panelItem = new ControllerItem(this,
        new VerticalAttachments(
            upperItem,
            middleItem,
            lowerItem));
  }


  @MethodAnnotation
  public void help(SelectionEvent e) {
    new HelpPage("window/delivery/ReceiveHistory.html#Detailed").show();
  }

  /**
   * 各種コンポーネント、インスタンスを初期化する。
   */
  @Override
  protected void initialize() {

    // モデル生成。モデルは消込対象となる各種項目へのインタフェースを提供する。
    reconcileModel = new CreditAllocation(session);

    // Runs after the model is created; the controls it configures are the bound @FieldMarker
    // fields.
    setupControlStates();
  }

  /**
   * 各種コントロールの初期状態を設定する。
   */
  private final void setupControlStates() {

    // テーブルのカラムを登録する。
    targetGrid.setColumns(new Column[] {
        reconcileColumn,
        tradeColumn,
        amountColumn,
        remarkColumn,
        reconciledColumn
    });
    // Several rows can be selected, but gridSelection uses only getSelectedRow.
    targetGrid.setMultiSelect(true);

    targetGrid.addListener(GridSelectionEvent.class, this, "gridSelection");

    // Fee and discount edits change the deemed total, so both recompute the totals and the OK
    // state.
    transferEdit.addListener(TextChangedEvent.class, this, "totalChanged");
    discountEdit.addListener(TextChangedEvent.class, this, "totalChanged");
    reconcileEdit.addListener(TextChangedEvent.class, this, "reconcileEditChanged");

    // The selection area is a display-only text for the chosen trade.
    selectionArea.setEnabled(false);
    selectionArea.setEditable(false);

    // Starts on NARROW_CUSTOMER, showing only the receipt customer's receivables.
    narrowRadio.select(0);
  }


  /** 消込を行う入金情報を設定する */
  public void setReceiving(CustomerReceiving receiving) {

    // Kept for ok and confirmReconcile, which read and update its customer, points, fee and state.
    this.receiving = receiving;

    // 入金情報領域の更新
    receivingPanel.setRecord(receiving);

    // 消込可能金額部分の更新
    receivingLabel.setAmount(receiving.crc_amount.toPrice());

    // 振込手数料の無い支払方法では振込手数料は設定できない
    if (!receiving.getMethod().cpm_transfer_fee) {
      // The field is only disabled here; nothing in this class re-enables it.
      transferEdit.setEnabled(false);
    }

    // 指定顧客
    customerId = receiving.crc_customer_id;

    // Also resets fee, discount, deemed total and the OK button, so it must run after receiving is
    // set.
    refreshTargets();
  }

  @MethodAnnotation
  public void narrowClick(SelectionEvent e) {
    refreshTargets();
  }

  /**
   * 消込対象取引を更新する。
   */
  protected void refreshTargets() {

    Set<Long> targetCustomers = new HashSet<>();
    switch (narrowRadio.getSelectionIndex()) {

      case NARROW_CUSTOMER:
        // A receipt without a customer leaves the set empty in the customer and group modes.
        if (customerId != null) {
          targetCustomers.add(customerId);
        }
        break;

      case NARROW_GROUP:
        if (customerId != null) {
          targetCustomers.add(customerId);
          Customer.CustomerStore customerStore = session.getStore(Customer.class);
          // Adds the ids the customer store reports as related, the group/household ones offered
          // by the second radio option.
          targetCustomers.addAll(customerStore.findRelatedIds(customerId));
        }
        break;

      case NARROW_ALL:
        // null switches to getAllSlots below instead of a customer filter.
        targetCustomers = null;
        break;
    }

    // A null customer set means every receivable trade is a candidate.
    TradeSlot [] tradeSlots = targetCustomers == null
        ? reconcileModel.getAllSlots() : reconcileModel.getSlotsForCustomers(targetCustomers);
    // A fresh handler list replaces the old one, so any reconciliation entered before a narrowing
    // or customer change is discarded.
    handlers = reconcileModel.createHandlers(tradeSlots);

    // handlersが変更された場合の通知を受け取る
    handlers.addListener(ChangeEvent.class, this, "handlersChanged");

    // テーブル領域を更新する。
    targetGrid.setRowCount(handlers.getCount());
    // Clears the grid selection; setCurrentHandler(null) below then disables the amount edit.
    targetGrid.setSelection(-1, -1);
    targetGrid.redraw();

    // 各種オブジェクトを初期化する。
    setCurrentHandler(null);
    // Matches the fee and discount reset to zero just after, keeping the deemed total equal to the
    // raw receipt amount.
    deemedTotal = receiving.crc_amount;
    transferEdit.setInt(0);
    discountEdit.setInt(0);
    reconciledTotalLabel.clear();
    deemedTotalLabel.setAmount(receiving.crc_amount.toPrice());
    // Stays disabled until totalChanged finds a zero difference.
    okButton.setEnabled(false);
  }

  @MethodAnnotation
  protected void handlersChanged() {

    // テーブルを再表示させる。
    targetGrid.redraw();

    // 集計欄を更新する。
    totalChanged();
  }

  /** 顧客の再指定を行う。 */
  @MethodAnnotation
  public void recust(SelectionEvent e) {

    // 顧客検索
    CustomerSearch.CustomerSearchTab searchTab = new CustomerSearch.CustomerSearchTab(recustButton);

    // 顧客を選択させる
    Customer customer = searchTab.select(session);
    // A cancelled search leaves the customer and the candidate list untouched.
    if (customer == null) {
      return;
    }

    // Only the local id changes; receiving.crc_customer_id keeps the original until ok, which
    // compares the two to decide whether points move.
    this.customerId = customer.f_id;

    // 対象顧客を変更。customerIdが変化するので必要
    refreshTargets();

    // 顧客名を表示
    CustomerInfo info = CustomerInfo.find(session, customer.f_id);
    customerLabel.setText(info.name+"　　"+info.getDescription());
  }

  /** 消込対象としてリストから選択されたものを処理する。 */
  @MethodAnnotation
  public void gridSelection() {

    // 選択された行が存在しない場合
    int row = targetGrid.getSelectedRow();
    // No selected row clears the amount edit and the trade information.
    if (row < 0) {
      setCurrentHandler(null);
      return;
    }
    setCurrentHandler(handlers.getHandler(row));
  }

  /**
   * 現在の消込対象を設定する。
   */
  protected void setCurrentHandler(TradeHandler handler) {
    if (log.isTraceEnabled()) log.trace("setCurrentHandler " + handler);

    currentHandler = handler;

    // 消込対象がnullの場合
    if (handler == null) {

      // 金額部分を無効化する
      reconcileEdit.setInt(0);
      reconcileEdit.setEnabled(false);

      // 選択取引情報をクリアする
      selectionArea.setText("");
      tradeButton.setEnabled(false);
      return;
    }

    // 現在の消込金額
    reconcileEdit.setEnabled(true);
    // The reconciled amount is shown as an integer in the edit.
    reconcileEdit.setInt(handler.getReconciled().intValue());

    tradeButton.setEnabled(true);

    // 選択取引情報を組み立てる
    StringBuilder message = new StringBuilder();


    // 消込対象取引の顧客
    CustomerInfo info = CustomerInfo.find(session, handler.getCustomerId());
    message.append("顧客：" + info.name + "　" + info.getDescription() + "\n");

    // 入金顧客と取引顧客が異なる場合は注意を表示する
    if (customerId != null && !customerId.equals(handler.getCustomerId())) {
      message.append("※入金顧客と消込対象取引顧客が異なります。\n");
    }
    selectionArea.setText(message.toString());
  }

  /** 消込金額編集の変更 */
  @MethodAnnotation
  public void reconcileEditChanged() {

    // 選択中の取引の消込金額を一旦0にする
    currentHandler.setReconciled(GsMoney.ZERO);

    /*
     * 入力金額と未消込残額の小さい方を消込金額とする
     */
    GsMoney value = (new GsMoney(reconcileEdit.getInt())).min(
        deemedTotal.subtract(
            handlers.getTotalReconciled()));

    // 0未満であるのなら0として扱う
    if (value.isNegative()) {
      // The rest is negative when other trades already exceed the deemed total, for example after
      // the fee was lowered.
      value = GsMoney.ZERO;
    }

    if (log.isTraceEnabled()) log.trace("reconcileEditChanged "+reconcileEdit.getInt()+","+deemedTotal.subtract(handlers.getTotalReconciled())+","+value);
    if (log.isTraceEnabled()) log.trace("deemedTotal:"+deemedTotal+", totalReconcile:"+handlers.getTotalReconciled());

    currentHandler.setReconciled(value);
  }

  /** 集計変更 */
  @MethodAnnotation
  public void totalChanged() {

    // みなし消込入金合計金額を算出する。
    // これはデータベースから読み取った現在の入金金額に対して、
    // 振込手数料と入金時値引きを加味したものである。
    deemedTotal = (receiving.crc_amount
        .add(new GsMoney(Integer.valueOf(transferEdit.getInt()))))
        .add(new GsMoney(Integer.valueOf(discountEdit.getInt())));
    deemedTotalLabel.setAmount(deemedTotal.toPrice());

    // 消込総計を算出する。
    GsMoney totalReconcile = handlers.getTotalReconciled();

    // 消込総計を表示。
    reconciledTotalLabel.setAmount(totalReconcile.toPrice());

    // 差異を算出する。
    GsMoney diff = deemedTotal.subtract(totalReconcile);

    // 差異を表示。
    differenceLabel.setAmount(diff.toPrice());

    // 差異が存在しない場合にのみ消込を許可するようokボタンを有効化。
    okButton.setEnabled(diff.isZero());
  }

  /**
   * 取引詳細をダイアログで表示する。
   */
  @MethodAnnotation
  public void showTrade(SelectionEvent e) {

    // 取引詳細ダイアログ
    TradeDetailPanel.TradeDetailDialog dialog = new TradeDetailPanel.TradeDetailDialog(tradeButton);

    // 選択取引の詳細を表示する
    dialog.showTrade(session, currentHandler.getTradeId());
  }

  @MethodAnnotation
  public void ok(SelectionEvent e1) {

    // 消込確認
    if (!confirmReconcile()) {
      return;
    }

    // セーブポイントを取得する
    Transaction pt = session.savePoint();

    try {
      /*
       * 入金された顧客が変更された場合は、元の顧客に付与したポイントを取り戻し保留にする。
       */
      if (receiving.crc_customer_id != null // 元々顧客が指定されている場合で
          && !receiving.crc_customer_id.equals(customerId) // 元のものとは別の顧客が指定された
          && receiving.crc_point_amount.isPositive() // 受け取ったポイントがある場合、
      ) {
        // 元の顧客からのポイントを取り戻す
        Customer customer = (Customer) session.load(receiving.crc_customer_id);
        RewardsModel rewardsModel = new RewardsModel(customer);
        // Takes the points back from the original customer, then parks them as suspended on the
        // receipt.
        rewardsModel.redeem(receiving.crc_point_amount);

        // 元の顧客分を停止
        receiving.crc_customer_id = null;

        // ポイント分を移動
        receiving.crc_suspended_point = receiving.crc_point_amount;
        receiving.crc_point_amount = GsMoney.ZERO;
      }

      /*
       * 顧客未指定で保留ポイントがある場合は、新たな顧客にポイントを付与できる。
       */
      if (receiving.crc_customer_id == null // 現在停止とされている場合で、
          && receiving.crc_suspended_point.isPositive() // 停止ポイントがある場合、
      ) {
        // 停止ポイントを受け取る条件かどうか
        CustomerReward.Setting setting = CustomerReward.Setting.load(session);
        Customer customer = (Customer) session.load(customerId);
        // An ineligible customer leaves the points suspended on the receipt.
        if (setting.isEligible(customer)) {
          // 停止ポイント分を付与
          RewardsModel rewardsModel = new RewardsModel(customer);
          rewardsModel.addRewards(receiving.crc_suspended_point);

          // 停止ポイント分を移動
          receiving.crc_point_amount = receiving.crc_suspended_point;
          receiving.crc_suspended_point = GsMoney.ZERO;
        }
      }

      // 入金の顧客を設定
      receiving.crc_customer_id = customerId;

      // 入金の状態を消込済にする
      receiving.setState(CustomerReceiving.ReceivingState.RECONCILED);

      // 入金時値引き、振込手数料を設定する
      receiving.crc_transfer_fee = new GsMoney(transferEdit.getInt());
      receiving.crc_discount = new GsMoney(discountEdit.getInt());
      // The receipt is written before the handlers reconcile against it.
      receiving.write(null);

      // 取引端末トレース
      Trace trace = TerminalTraceFactory.getTerminalTrace(okButton, session);

      // ハンドラリストを処理する
      handlers.reconcile(receiving, trace);

      // コミットを行う
      pt.commit();
      // close(true) follows the commit; it is the hook DetailReconcileDialog overrides to record
      // confirmation.
      close(true);
    } finally {
      // ロールバックを試みる
      pt.rollback();
    }
  }

  /**
   * 消込の確認
   */
  protected boolean confirmReconcile() {

    Shell shell = okButton.getShell();

    // 入金顧客が設定されていない場合
    if (receiving.crc_customer_id == null && customerId == null) {
      boolean yes = SwtUtils.askRetry(shell,
          "入金顧客の指定がありません。\n消込を続行しますか？");
      if (!yes) {
        return false;

      }
    }

    // 入金顧客を再指定した場合
    if (receiving.crc_customer_id != null
        && !receiving.crc_customer_id.equals(customerId)
    ) {
      boolean yes = SwtUtils.askRetry(shell,
          "入金顧客が再指定されました。消込を続行しますか？");
      if (!yes) {
        return false;
      }
    }

    // 入金年月日
    EDate receivingDate = receiving.crc_remit_date; // 入金明細上の日付
    if (receivingDate == null) {
      // Falls back to the receipt trace's date when the statement date is missing.
      receivingDate = receiving.getTrace().trc_date; // 無い場合は取引の日付
    }

    // Prompts once for every handler dated after the receipt date; declining any prompt aborts the
    // whole reconcile.
    for (TradeHandler handler : handlers) {
      // 入金年月日＜取引日 の場合
      if (receivingDate.compareTo(handler.getTradeDate()) < 0) {
        boolean yes = SwtUtils.askRetry(shell,
            "入金日付以後の取引もしくは請求を消込しようとしています。\n消込を続行しますか？");
        if (!yes) {
          return false;
        }
      }
    }
    return true;
  }

  @MethodAnnotation
  public void cancel(SelectionEvent e) {

    close(false);
  }

  /**
   * No-op by default, so ok and cancel do nothing visible unless a subclass overrides it.
   */
  protected void close(boolean r) {
  }

  /**
   * Hosts the panel in a primary-modal sized dialog and reports whether a reconcile was committed.
   */
  public static class DetailReconcileDialog extends SizedDialog {

    protected ReconcileDialog reconcileDialog = new ReconcileDialog() {
      @Override
      protected void close(boolean r) {
        // Recorded before closing so showDialog can return it.
        confirmed = r;
        DetailReconcileDialog.this.close();
      }
    };

    protected boolean confirmed;

    public DetailReconcileDialog(Control parentControl) {
      super(parentControl, "詳細消込", DialogShell.ModalType.PRIMARY_MODAL, true);
      new Binder().bind(content, this, new MarginItem(reconcileDialog.getPanelItem()));
    }

    /** ダイアログを開き、消込が行われたかを返す */
    public boolean showDialog(Session session, CustomerReceiving receiving) {
      // setup runs before setReceiving, because setReceiving uses the session and the bound
      // controls.
      reconcileDialog.setup(session, getShell());
      reconcileDialog.setReceiving(receiving);
      getShell().pack();
      applyValue(session);
      // Remains false, its default, unless ok committed and called close(true).
      return confirmed;
    }

    @Override
    protected void onDisposed() {
      // Disposes the inner panel together with the dialog.
      reconcileDialog.dispose();
      super.onDisposed();
    }
  }



  /**
   * Inner base for the anonymous columns; being inner, its subclasses can read handlers.
   */
  protected abstract class ColumnBase extends Column {

    protected ColumnBase(String name, String sampleString) {
      super(name, sampleString);
    }
  }

  protected abstract class NumericColumn extends ColumnBase {

    protected NumericColumn(String name, String sampleString) {
      super(name, sampleString);
    }

    /**
     * Subclasses supply the integer that getCellText formats with PriceFormat.
     */
    abstract int rowValue(int row);

    @Override
    public String getCellText(int row) {
      return PriceFormat.toString(rowValue(row));
    }

    @Override
    public int getAlignment(int row) {
      return 2;
    }
  }

}
