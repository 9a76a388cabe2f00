/*
 * Collects one customer payment received. The payment method and bank come in a ReceivingInput,
 * while the user enters amount, remit date, remarks and, when none was given, the customer. Each
 * of the three action buttons calls receive() with its Procedure. receive validates the amount,
 * checks and spends reward points for point payments, then writes a CustomerReceiving record in
 * the SUSPENDED state inside one transaction and passes it with the procedure to onFinished, while
 * cancel passes null. ReceivingDialog overrides onFinished to keep that output and close itself.
 */
package com.cm55.gs.swt.customer.receipt;

import com.cm55.ui.Binder;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SizedBase;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.BorderAttachments;
import com.cm55.gs.bl.billing.RewardsModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.ui2.DialogShell;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.TextUtil;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 入金入力パネル
 * <p>
 * 支払方法、金融機関、顧客は入力済でパネルの初期化を行う。顧客の指定が無い時のみ本パネルで顧客を選択できる。 <br>
 * {@link #receive(Procedure)}にて{@link CustomerReceiving}を作成、返送する。
 *
 */
public class ReceivingPanel extends BasePanel {

  /**
   * 動作手順
   *
   */
  public static enum Procedure {
    /** 簡易消込 */
    SIMPLE,

    /** 詳細消込 */
    DETAILED,

    /** 入金保留（あとで消込を行う場合) */
    SUSPEND;
  }

  private static final Logger logger =
      LogFactory2.getLogger(ReceivingPanel.class);

  // /////////////////////////////////////////////////////
  // ユーザデータ

  private ReceivingInput input;

  /**
   * Start values for the panel; its fields are final, so customerSelect replaces the whole object
   * instead of changing a field.
   */
  public static class ReceivingInput {

    /**
     * 顧客。
     * <p>
     * 現金のように、誰から貰ったかわからない場合はnull。 その場合は、消込時に顧客の選択が行われる。
     */
    public final Customer customer;

    /** 支払方法 */
    public final CustomerPayMethod method;

    /** 当金融機関選択 */
    public final Bank bank;

    /**
     * 初期入力
     *
     * @param customer 得意先。nullの場合も有り得る
     * @param method 支払方法
     * @param bank 当金融機関
     */
    public ReceivingInput(Customer customer,
        CustomerPayMethod method, Bank bank) {
      this.customer = customer;
      this.method = method;
      this.bank = bank;
    }
  }

  // /////////////////////////////////////////////////////
  // 処理結果

  /**
   * 処理結果
   *
   */
  public static class ReceivingOutput {

    /**
     * 入金内容
     */
    public final CustomerReceiving receiving;

    /**
     * 処理
     */
    public final Procedure procedure;

    /**
     * Private, so only code inside ReceivingPanel can create an output; receive() is where that
     * happens.
     */
    private ReceivingOutput(CustomerReceiving c, Procedure p) {
      this.receiving = c;
      this.procedure = p;
    }
  }

  // /////////////////////////////////////////////////////
  // ＧＵＩ関係

  @FieldMarker
  public Label methodLabel;

  @FieldMarker
  public Label bankLabel;

  /**
   * Shows the chosen remit date as text and is emptied by setInput.
   */
  @FieldMarker
  public Button dateButton;

  @FieldMarker
  public EditBase inputEdit;

  @FieldMarker
  public Button simpleButton;

  @FieldMarker
  public Button detailedButton;

  @FieldMarker
  public Button suspendButton;

  @FieldMarker
  public Button cancelButton;

  /**
   * Free remarks text, normalized with TextUtil before it is stored on the receiving.
   */
  @FieldMarker
  public SizedBase remarksArea;

  @FieldMarker
  public Button customerButton;

  @FieldMarker
  public Label customerLabel;

  /**
   * 送金日
   */
  private EDate remitDate;

  public static final int SIMPLE = 0;
  public static final int DETAILED = 1;
  public static final int SUSPEND = 2;

  /**
   * The handler strings "dateSelect", "customerSelect", "simple", "detailed", "suspend", "cancel"
   * and "help" are the names of the annotated methods below.
   */
  public ReceivingPanel() {

    // Pairs each caption with its value widget: method and bank labels are filled by setInput, the
    // amount is typed into inputEdit, and the date and customer buttons open pickers.
    Item2 initialParams =
        new PairedGroup(
        // ReceivingInputでセットされる引数
            new LabelItem(null, "支払方法"), new LabelItem("methodLabel", ""),
            new LabelItem(null, "金融機関"), new LabelItem("bankLabel", ""),
            new LabelItem(null, "金額"), new Bind("inputEdit", EditBase.class),

            // 入力する引数
            new LabelItem(null, "入金日"), new UDButton("dateButton", "",
                "dateSelect"),
            new UDButton("customerButton", "顧客", "customerSelect"),
            new LabelItem("customerLabel", ""),
            new LabelItem(null, ""),
            // 説明
            new LabelItem(null, "※顧客指定無しの場合は消込時に指定されます。"));

    // 各種動作ボタン
    Item2 actions =
        new ItemGroup(
            // 簡易消込を行う
            new UDButton("simpleButton", "簡易消込へ", "simple"),
            // 詳細消込を行う
            new UDButton("detailedButton", "詳細消込へ", "detailed"),
            // 入金保留
            new UDButton("detailedButton", "入金保留", "suspend"),
            // キャンセル
            new UDButton("cancelButton", "キャンセル", "cancel"));

    // Parameters on top, the remarks area in the middle, and a bottom row with the help button
    // first and the action group last.
    panelItem =
        new ControllerItem(
            this,
            new BorderAttachments.VerticalAttachments(
                new TextItem(null, "", initialParams), new TextItem(null, "備考",
                    new Bind("remarksArea", SizedBase.class)), new BorderAttachments.HorizontalAttachments(
                    new UDButton(null, "ヘルプ", "help"), null, actions
                )));

  }

  /**
   * Nothing is prepared here; the widgets are filled when setInput is called after setup.
   */
  @Override
  protected void initialize() {

  }

  @MethodAnnotation
  public void help(SelectionEvent e) {
    new HelpPage("window/delivery/ReceiveHistory.html#Receive").show();
  }

  /**
   * 入力を設定。
   *
   * @param input 初期入力
   */
  protected void setInput(ReceivingInput input) {

    // Kept for receive(), which reads the customer, method and bank from it.
    this.input = input;

    // 支払方法を設定
    methodLabel.setText(input.method.cpm_name);

    // 金融機関は、当金融機関を用いる支払方法のときのみ
    if (input.method.matchesSystem(CustomerPayMethod.PayMethodSystem.BANK)) {
      // input.bank must be non-null for BANK methods since its name is read here; other methods
      // show ----.
      bankLabel.setText(input.bank.bnk_name);
    } else {
      bankLabel.setText("----");
    }

    // 各項目初期化
    dateButton.setText("");
    // Clears any earlier date; if none is picked, receive stores a null remit date.
    remitDate = null;

    remarksArea.setText("");

    // A known customer is shown and the picker disabled; with no customer the button stays usable
    // so one can be chosen.
    if (input.customer != null) {

      CustomerInfo customerInfo = CustomerInfo.find(session, input.customer.f_id);
      customerLabel.setText(customerInfo.name);
      customerButton.setEnabled(false);
    }
  }

  /**
   * 送金日選択処理
   */
  @MethodAnnotation
  public void dateSelect(SelectionEvent e) {
    EDate if_date =
        DatePicker.pick(
            dateButton, DatePicker.DatePickerMode.DONTCARE);
    // Null means the picker was dismissed, and any earlier date is kept.
    if (if_date == null) return;
    remitDate = if_date;

    dateButton.setText(remitDate.toString());
  }

  @MethodAnnotation
  public void customerSelect(SelectionEvent e) {

    CustomerSalesPanel.SearchWindow window = new CustomerSalesPanel.SearchWindow(customerButton);
    Customer customer = window.showDialog(session);
    // Cancelling the search leaves input and the customer label unchanged.
    if (customer == null)
      return;
    // The chosen customer is stored with the receiving, as a customer given in the input is.
    input = new ReceivingInput(customer, input.method, input.bank);
    CustomerInfo customerInfo = CustomerInfo.find(session, customer.f_id);
    customerLabel.setText(customerInfo.name);
  }

  /**
   * 簡易消込を行う
   */
  @MethodAnnotation
  public void simple(SelectionEvent e) {
    // The three actions differ only in the Procedure passed; the record written is the same.
    receive(Procedure.SIMPLE);
  }

  /**
   * 詳細消込を行う
   */
  @MethodAnnotation
  public void detailed(SelectionEvent e) {
    receive(Procedure.DETAILED);
  }

  @MethodAnnotation
  public void suspend(SelectionEvent e) {
    receive(Procedure.SUSPEND);
  }

  /**
   * 入金を作成する。
   *
   * @param proc 手続きの種類
   */
  protected void receive(Procedure proc) {

    if (logger.isTraceEnabled()) logger.trace("createReceiving");

    // 金額チェック
    GsMoney amount = new GsMoney(inputEdit.getInt());
    // Zero and negative amounts are rejected before any database work.
    if (amount.isNotPositive()) {
      SwtUtils.showNotice(getShell(), "入金額を指定してください");
      return;
    }

    RewardsModel rewardsModel = null;
    // Built whenever a customer is known, not only for point payments, because it is also used
    // later to add earned points.
    if (input.customer != null) {
      rewardsModel = new RewardsModel(input.customer);
    }

    // ポイント利用の場合は顧客指定とポイント量のチェック、ユーザ最終確認を行う
    if (input.method.matchesSystem(CustomerPayMethod.PayMethodSystem.POINTS)) {

      // 顧客指定は必須
      if (input.customer == null) {
        SwtUtils.showNotice(getShell(), "ポイント入金には顧客指定が必要です");
        return;
      }

      rewardsModel = new RewardsModel(input.customer);

      // 顧客が持っているポイント量
      GsMoney rewardTotal = rewardsModel.getValidTotal();

      // ポイントの量がない場合はエラー
      if (rewardTotal.isZero()) {
        SwtUtils.showNotice(getShell(), "ポイントがありません");
        return;
      }

      // ポイントの量が指定量よりも小さい場合には補正
      if (rewardTotal.compareTo(amount) < 0) {
        // Clamps the amount to the points held: holding 300 with 500 entered gives amount 300, and
        // the field is updated to show 300.
        SwtUtils.showProblem(getShell(),
            "使用ポイント数を " + rewardTotal + " に補正しました");
        amount = rewardTotal.min(amount);
        inputEdit.setIntValue(amount.intValue());
      }

      // ユーザに最終確認
      boolean yes =
          SwtUtils
              .askRetry(
                  getShell(),
                  "ポイントの使用は、他端末で同時に使用されないことが必要です\nポイントによる入金を実行しますか？");
      // Declining returns before the transaction starts, so nothing has been written.
      if (!yes)
        return;
    }

    // All writes below belong to this transaction; finally calls rollback on every exit, including
    // the early return and the DbException path.
    Transaction t = session.beginTransaction();
    CustomerReceiving receiving;
    try {

      // ポイント量の使用（必要な量が利用可能かどうか再チェック）
      if (input.method.matchesSystem(CustomerPayMethod.PayMethodSystem.POINTS)) {
        // Checks again inside the transaction before redeeming; if it fails, no receiving is
        // written.
        if (!rewardsModel.canRedeem(amount)) {
          SwtUtils.showNotice(getShell(), "ポイントの使用ができません");
          return;
        }
        rewardsModel.redeem(amount);
      }

      // 入金により加算されるポイント量
      GsMoney pointPlus = GsMoney.ZERO;

      // 加算ポイント算出
      if (input.method.cpm_add_points) {
        // Earned points come from the method and amount only when cpm_add_points is set; otherwise
        // pointPlus stays zero.
        pointPlus = CustomerReward.pointsFor(session, input.method, amount);
      }

      if (logger.isTraceEnabled())
        logger.trace("pointAmount " + pointPlus + ","
            + input.method.cpm_add_points);

      Trace trace =
          TerminalTraceFactory.getTerminalTrace(inputEdit.getControl(), session);

      CustomerReceiving.Store store =
          session.getStore(CustomerReceiving.class);
      receiving = store.newRecord();

      // The trace records the terminal belonging to the inputEdit control.
      receiving.crc_trace_id = trace.f_id;

      // 送金額と金融機関
      receiving.crc_amount = amount;
      // The bank id is null when no bank was given.
      receiving.crc_bank_id = input.bank != null ? input.bank.f_id : null;

      // 支払方法、送金日
      receiving.crc_method_id = input.method.f_id;
      receiving.crc_remit_date = remitDate;

      // 管理付け
      receiving.crc_receivable = true;
      // All three procedures store the receiving as SUSPENDED and receivable; proc is not written
      // to the record and only travels in the output.
      receiving.setState(CustomerReceiving.ReceivingState.SUSPENDED);

      // 入金ポイント加算処理 RewardsModelが存在する場合
      if (pointPlus.isPositive()) {
        // Points go straight to the customer only when a RewardsModel exists and its setting finds
        // the customer eligible; pointPlus is then zeroed so the next check skips it.
        if (rewardsModel != null) {
          CustomerReward.Setting setting = rewardsModel.getSetting();
          if (setting.isEligible(input.customer)) {
            rewardsModel.addRewards(pointPlus);
            receiving.crc_point_amount = pointPlus;
            pointPlus = GsMoney.ZERO;
          }
        }
        // 保留ポイントとして保存
        if (pointPlus.isPositive()) {
          // What remains is kept on the record as suspended points, e.g. 10 points with no
          // customer, or with one that is not eligible.
          receiving.crc_suspended_point = pointPlus;
        }
      }

      // 備考
      receiving.crc_remarks = TextUtil.normalize(remarksArea.getText());
      // The customer id stays unset when no customer was given or chosen.
      if (input.customer != null) receiving.crc_customer_id = input.customer.f_id;
      receiving.insert(null);

      t.commit();

    } catch (DbException e) {
      // On a database error the user is told and onFinished is not called, so the dialog stays
      // open for another try.
      SwtUtils.showNotice(getShell(), "エラーが発生しました");
      return;
    } finally {
      t.rollback();
    }

    // Reached only after commit; the output carries the inserted record and the procedure.
    onFinished(new ReceivingOutput(receiving, proc));
  }

  /**
   * キャンセル
   */
  @MethodAnnotation
  public void cancel(SelectionEvent e) {
    // null tells onFinished that the input was cancelled.
    onFinished(null);
  }

  /**
   * Hook called with the result; it does nothing here and is overridden by ReceivingDialog.
   */
  protected void onFinished(ReceivingOutput output) {
  }

  /**
   * 入金ダイアログ
   */
  public static class ReceivingDialog extends SizedDialog {

    protected ReceivingPanel panel;

    /**
     * 入金結果。キャンセル時にはnull
     */
    protected ReceivingOutput result;

    public ReceivingDialog(Control control) {
      super(control, "入金", DialogShell.ModalType.PRIMARY_MODAL, true);
      panel = new ReceivingPanel() {
        @Override
        protected void onFinished(ReceivingOutput output) {

          // A null output from cancel leaves result untouched; the dialog closes either way.
          if (output != null) ReceivingDialog.this.result = output;
          ReceivingDialog.this.close();
        }
      };
      // Places the panel's layout, with a margin, into the dialog content.
      new Binder().bind(content, this, new MarginItem(panel.getItem()));
    }

    /**
     * 入金ダイアログをオープンします。
     * <p>
     * panelを初期化した後で入力を設定します。
     */
    public ReceivingOutput open(Session session, ReceivingInput input) {
      // setup must come before setInput, which uses the session and the bound widgets.
      panel.setup(session, getShell());
      panel.setInput(input);

      // 初期化後にpack()を行うことで、画面通りの大きさになる。
      getShell().pack();

      // The amount field gets the focus first.
      panel.inputEdit.setFocus();
      applyValue(session);
      // result is read after applyValue returns and holds the output stored by onFinished, or null
      // when cancelled.
      return result;
    }
  }
}
