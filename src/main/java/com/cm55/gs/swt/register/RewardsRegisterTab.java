/*
 * Shows and changes a selected customer's reward points on a register tab. The constructor lays
 * out a customer panel, a grid of point slots, a grid of point operations, two summary labels and
 * the numeric editor. initialize then defines the grid columns and the editor keys. Editor events
 * go through registerEditEvent either to functions (customer select, help) or to numberEntry,
 * which maps the typed numbers 1 to 4 to add points, delete points, delete an operation or print
 * only. Both grids read rows on demand from rewardsModel and pointHistorySet, which showCustomer
 * rebuilds after every change.
 */
package com.cm55.gs.swt.register;

import com.cm55.ui.Item2;

import com.cm55.gs.bl.billing.RewardLedger;
import com.cm55.gs.bl.billing.RewardsModel;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.customer.RewardsOpeKind;
import com.cm55.gs.db.customer.RewardsOpeKind.RewardsOpeKindStore;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.customer.slip.SlipPrinter;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventEmpty;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventFired;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventFunction;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventNumber;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditorConfig;
import com.cm55.gs.swt.register.customer.CustomerInfoPanel;
import com.cm55.gs.swt.register.customer.CustomerSelector;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.KeyCode;
import com.cm55.ui.LabelItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Label;

public class RewardsRegisterTab extends RegisterFuncPanel {

  private static final Logger log = LogFactory2.getLogger(RewardsRegisterTab.class);
  
  /**
   * Shows the current customer by id, or nothing once showCustomer(null) clears it.
   */
  private CustomerInfoPanel customerInfoPanel;
 
  // 利用可能なポイント
  @FieldMarker
  public GridControl2 availGrid;

  // 操作履歴
  @FieldMarker
  public GridControl2 opeHistGrid;
  
  // 失効迫っているポイント
  @FieldMarker
  public Label eveLabel;
  
  // 集計
  @FieldMarker
  public Label totalLabel;
  
  /**
   * Loaded in initialize; its registerOnly flag decides whether numberEntry asks for confirmation
   * for customers without a registered card.
   */
  private CustomerReward.Setting setting;
    
  // ポイントモデル
  private RewardsModel rewardsModel;
    
  /**
   * Ledger behind opeHistGrid, where grid row n is entry n; showCustomer replaces it each time a
   * customer is displayed.
   */
  private RewardLedger pointHistorySet;

  /**
   * Prints the points receipt after numberEntry finishes a menu action.
   */
  private SlipPrinter receiptSlip;
  
  public RewardsRegisterTab(SlipPrinter receiptSlip, Session session) {
    this.receiptSlip = receiptSlip;
    
    // 顧客情報
    addPanel(customerInfoPanel = new CustomerInfoPanel());

    // Points section: the slot grid fills the space, with the deadline and totals labels stacked
    // below it.
    Item2 rewardsItem = new TextItem(null, "ポイント数", new VerticalAttachments(
      null, 
      new Bind("availGrid", GridControl2.class),
      new ItemGroup(new Item2[] {
        new LabelItem("eveLabel", ""), 
        new LabelItem("totalLabel", "")})));
    
    Item2 operateItem = new TextItem(null, "操作履歴", new VerticalAttachments(
      null,
      new Bind("opeHistGrid", GridControl2.class),
      null));
    
    Item2 editAndWarningItem = new ItemGroup(new Item2[] {
      new Bind("registerEdit", RegisterEdit.class),
      new LabelItem("warningLabel", "")});
    
    // The customer panel sits on top, and the points and history sections below it split the
    // height evenly by the weights 50 and 50.
    Item2 modelPanel =
      new VerticalAttachments(customerInfoPanel.getItem(), 
        new WeightedRowGroup(
          new Item2[] {rewardsItem, operateItem},
          new int[] {50, 50}), null);
        
    // Only customer select and help get buttons, matching the two functions execute handles.
    Set<RegisterFunction> funcSet = new HashSet<>(Arrays.asList(RegisterFunction.CUSTOMER_SELECT, RegisterFunction.HELP));
    Item2 funcItem =createFuncButtons(session, funcSet);
    
    // The hint line lists the menu numbers that numberEntry accepts.
    Item2 cur = new TextItem(null, "ポイント処理", new VerticalAttachments(
      null,
      modelPanel,
      new ItemList(new Item2[] {
        new LabelItem(null, "1:ポイント追加 2:ポイント削除 3:操作削除 4:レシート発行"),
        editAndWarningItem,
        funcItem})));
    
    panelItem = new ControllerItem(this, cur);
  }

  @Override
  protected void initialize() {
    // Loaded before the editor is configured, because numberEntry reads it on every menu action.
    setting = CustomerReward.Setting.load(session);
    
    // 利用可能なポイントグリッド
    availGrid.setMultiSelect(true);
    // Cells are pulled from rewardsModel by row, so the row count set in showCustomer must equal
    // rewardsModel.count().
    Column[] availCols = {
      // 年月
      new Column("年月", "1111/11*") {
        @Override
        public String getCellText(int row) {
          return rewardsModel.getSlot(row).getPeriod().toString();
        }
      },
      
      // ポイント数
      new RightAlignedColumn("ポイント数", null) {
        @Override
        public String getCellText(int row) {
          return rewardsModel.getSlot(row).getAmount().toString();
        }
      },
      
      // 有効
      new TextColumn("有効","有効　") {
        @Override
        protected String getCellText(int row) { return rewardsModel.getSlot(row).isValid() ? "○" : "×"; }
      }
    };
    
    availGrid.setColumns(availCols);

    availGrid.setFocusTarget(registerEdit.getControl());
    
    // 操作履歴グリッド
    opeHistGrid.setMultiSelect(true);
    // Each column reads pointHistorySet by grid row, so the row count must track
    // pointHistorySet.size().
    Column[] opeHistCols = new Column[] {
      // 日時
      new Column("日時", "1111/11/11 11:11:11 ") {
        @Override
        protected String getCellText(int row) {
          return pointHistorySet.getEntry(row).getTrace().formatDateTime();
        }
      },
      
      // 端末
      new Column("端末", null) {
        @Override
        protected String getCellText(int row) {
          return pointHistorySet.getEntry(row).getTrace().getTerminal().trm_name;
        }
      },
      
      // スタッフ
      new Column("スタッフ", null) {
        @Override
        protected String getCellText(int row) {
          return pointHistorySet.getEntry(row).getTrace().getStaff().getName();
        }
      },
      
      
      // 区分
      new Column("区分", "＊＊＊＊＊＊＊＊") {
        @Override
        protected String getCellText(int row) {
          return pointHistorySet.getEntry(row).getOperation().getKind().crk_name;
        }
      },
      
      // 増減
      new RightAlignedColumn("増減", "1234567890") {
        @Override
        protected String getCellText(int row) {
          return pointHistorySet.getEntry(row).getOperation().cro_amount.toString();
        }
      }
      
    };
    
    opeHistGrid.setColumns(opeHistCols);
    
    opeHistGrid.setFocusTarget(registerEdit.getControl());

    // エディタ設定
    registerEdit.escapeKey = keyDefinitions.getKeyOrDefault(RegisterFunction.ESCAPE, KeyCode.ESC);
    // CUSTOMER_SELECT is both a function key and an enter key. Pressed alone it arrives as a
    // function event and calls customerSelect(null); pressed after typing it arrives as a number
    // event and calls customerSelect(text).
    editorConfig = new RegisterEditorConfig().setNumeric(true);
    editorConfig.setFunctionKeys(keyDefinitions.getKeys(new RegisterFunction[] {RegisterFunction.CUSTOMER_SELECT, RegisterFunction.HELP}));
    editorConfig.setEnterKeys(keyDefinitions.getKeys(new RegisterFunction[] {RegisterFunction.ENTER,RegisterFunction.ENTER2,  RegisterFunction.CUSTOMER_SELECT}));
    registerEdit.setConfig(editorConfig);
    // The handler is named by string, so registerEditEvent must keep that name and its public
    // signature.
    registerEdit.addListener(RegisterEditEventFired.class, this, "registerEditEvent");
  }

  private
  RegisterEditorConfig editorConfig;
  
  /**
   * Clears any old warning first, so a warning on screen always comes from the latest key. Empty
   * input does nothing.
   */
  @MethodAnnotation
  public void registerEditEvent(RegisterEditEventFired event) {
    if (log.isTraceEnabled()) log.trace("registerEditEvent " + event);
    
    // クリア
    clearWarning();
    
    // イベントの種類
    if (event instanceof RegisterEditEventEmpty) {
      return;
    } 
    else if (event instanceof RegisterEditEventFunction) {
      
      // ファンクション
      RegisterEditEventFunction functionEvent = (RegisterEditEventFunction)event;
      // The key is mapped back to its RegisterFunction and handled by execute.
      RegisterFunction func = keyDefinitions.getFunction(functionEvent.key);
      execute(func);
    }
 
    else if (event instanceof RegisterEditEventNumber) {
      RegisterEditEventNumber numberEvent = (RegisterEditEventNumber)event;
      // Typed text plus a key: Enter or Enter2 treats the text as a menu number, for example "3"
      // runs deleteOperation. CUSTOMER_SELECT passes the text to the customer search.
      switch(keyDefinitions.getFunction(numberEvent.key)) {
      case ENTER:
      case ENTER2:
        numberEntry(numberEvent.text);
        break;
      case CUSTOMER_SELECT:
        customerSelect(numberEvent.text);
        break;
      default:
        assert false;
      }
    }
    else 
      assert false;
  }

  /*
   * ファンクションの処理。
   */
  @Override
  protected void execute(RegisterFunction func) {
    if (log.isTraceEnabled()) log.trace("processSingleFunc:" + func);
    // Any function other than customer select or help only gets the warning from warnNotCreated.
    switch(func) {
    case CUSTOMER_SELECT:
      customerSelect(null);
      break;
    case HELP:
      showHelp();
      break;
    default:
      warnNotCreated(func);
      break;
    }
  }


  /*
   * 顧客選択。
   */
  private void customerSelect(String input) {
    // input is null when started from the function key. An exception from the selector becomes a
    // warning, and a null customer leaves the current display unchanged.
    if (log.isTraceEnabled()) log.trace("customerSelect " + input);

    Customer customer;

    try {
      customer = CustomerSelector.selectCustomer(getShell(), font, session, input);
      if (customer == null) return;
    } catch(Exception ex) {
      showWarning(ex.getMessage());
      return;
    }
    
    if (log.isTraceEnabled()) log.trace("選択 ...... " + customer.getName());

    showCustomer(customer);
  }

  /*
   * 顧客をグリッドに表示する。
   */
  private void showCustomer(Customer customer) {
    // With no customer, both models are dropped and every grid and label is emptied, which is also
    // the state each time the tab is entered.
    if (customer == null) {
      
      // ポイントモデル
      rewardsModel = null;
      
      // 顧客情報パネル
      customerInfoPanel.setCustomerId(null);
      
      // 利用可能グリッド
      availGrid.setRowCount(0);
      
      // 操作履歴グリッド
      opeHistGrid.setRowCount(0);
      eveLabel.setText("");
      totalLabel.setText("");
      
      return;
    }
    
    // 顧客情報
    customerInfoPanel.setCustomerId(customer.f_id);
    
    // ポイントモデル
    rewardsModel = new RewardsModel(customer);
    
    availGrid.setRowCount(rewardsModel.count());
    // Selects the newest slot row; for example, 12 slots select row 11.
    availGrid.setSelection(rewardsModel.count()-1,0);
        

    // これから迫ってくるポイントとその期日
    CustomerReward.RewardPeriod<?> eve = rewardsModel.getCurrentPeriod();
    // A month period adds 月 to the label and any other period adds 年; with no current period the
    // label is blank.
    if (eve == null) {
      eveLabel.setText("");
    } else {
      String s = "期限切れ直前";
      if (eve instanceof CustomerReward.MonthPeriod) s += "月";
      else s += "年";
      eveLabel.setText(s + "：" + eve);
    }
    
    totalLabel.setText("期限切れ合計：" + rewardsModel.getExpiredTotal().toString() + "　利用可能合計：" + rewardsModel.getValidTotal().toString());
    
    // A new ledger is built from the customer on each display, so the history grid shows the
    // stored entries.
    pointHistorySet = new RewardLedger(customer);
    
    opeHistGrid.setRowCount(pointHistorySet.size());
    opeHistGrid.setSelection(pointHistorySet.size()-1,0);
  }

  /**
   * Rebuilds both models and grids from the same Customer object; does nothing while no customer
   * is shown.
   */
  private void reset() {
    if (rewardsModel == null) return;
    showCustomer(rewardsModel.getCustomer());
  }
  
  /*
   * ヘルプ。
   */
  private void showHelp() {
    if (log.isTraceEnabled()) log.trace("help");
    
    new HelpPage("window/register/register/TabRewards.html").show();
  }

  /*
   * 数値入力の場合
   */
  private void numberEntry(String text) {
    if (log.isTraceEnabled()) log.trace("numberEntry " + text);

    // Every menu number, including 4, needs a displayed customer.
    if (rewardsModel == null) {
      showWarning("顧客を指定してください");
      return;
    }
    
    Customer customer = rewardsModel.getCustomer();
    
    // registerOnlyの場合、ポイントカード登録済みであることを確認
    if (setting.registerOnly && !customer.cst_rewards_register) {
      // Answering no stops the action before the menu number is read.
      boolean yes = YesNoPanel.ask(
        getShell(),
        "ポイントカード未登録です",
        "この顧客はポイントカード未登録ですが、よろしいですか？",
        font, 
        session);
      if (!yes) return;
    }

    int number;
    try {
      // Text that is not an integer gives the same warning as an unknown number.
      number = Integer.parseInt(text);
    } catch(Exception ex) {
      showWarning("番号が違います");
      return;
    }
    
    boolean processed;
    
    // Numbers 1 to 3 return false when the user cancels or a check fails, so nothing is printed.
    // Number 4 only prints.
    switch(number) {
    case 1:
      processed = addPoints();
      break;
    case 2:
      processed = deletePoints();
      break;
    case 3:
      processed = deleteOperation();
      break;
    case 4:
      processed = true;
      break;
    default:
      showWarning("番号が違います");
      return;
    }
    
    if (processed) {
      receiptSlip.printPoints(customer);
    }
  }
  
  /*
   * ポイント追加
   */
  private boolean addPoints() {
    
    // ポイント操作区分選択
    RewardsOpeKind kind = selectPointKind("追加");
    // Either cancel in the kind or amount dialog returns false without writing anything.
    if (kind == null) return false;

    // 増減量をユーザ入力
    GsMoney amount = inputPoints("追加");
    if (amount == null) return false;
    
    // ユーザ選択
    Staff staff = StaffManager.chooseStaff(getShell(), session);

    // DB更新
    Transaction savePt = session.savePoint();
    // The ledger entry and the model change share one savepoint, and session.commit then stores
    // both together.
    try {
      pointHistorySet.addPoints(staff, kind, amount);
      rewardsModel.addRewards(amount);
      savePt.commit();
    } finally {
      savePt.rollback();
    }
    session.commit();
    
    // Redraws both grids and the totals from the updated data.
    reset();
    return true;
  }
    
  /*
   * ポイント削除
   */
  private boolean deletePoints() {
    
    // ポイント操作区分選択
    RewardsOpeKind kind = selectPointKind("削除");
    if (kind == null) return false;
    
    // 増減量をユーザ入力
    GsMoney amount = inputPoints("削除");
    if (amount == null) return false;

    // 削除できない場合は警告する
    if (!rewardsModel.canRedeem(amount)) {
      // When the amount cannot be redeemed, the session is rolled back and nothing is written;
      // staff is not asked for.
      session.rollback();
      showWarning("他端末でポイントによる支払いか、ポイント削除を実行中です");
      return false;
    }
    
    // ユーザ選択
    Staff staff = StaffManager.chooseStaff(getShell(), session);

    Transaction savePt = session.savePoint();
    try {
      // The ledger stores the removal as a negative amount while redeem takes the positive one;
      // deleting 100 records -100 and redeems 100.
      pointHistorySet.addPoints(staff, kind, amount.negate());
      rewardsModel.redeem(amount);
      savePt.commit();
    } finally {
      savePt.rollback();
    }
    session.commit();
    
    reset();
    return true;
  }

  /*
   * ポイント操作区分を選択
   */
  private RewardsOpeKind selectPointKind(String title) {
    
    // ポイント操作区分を選択
    RewardsOpeKindStore rewardsOpeKindStore = session.getStore(RewardsOpeKind.class);
    // select(null) loads every kind; if none exist, the user is warned and null is returned as a
    // cancel.
    RewardsOpeKind[] rewardsOpeKinds = rewardsOpeKindStore.select(null);
    if (rewardsOpeKinds.length == 0) {
      showWarning("ポイント操作区分の登録がありません");
      return null;
    }

    // 選択グリッド
    RewardsOpeKind kind = SelectionDialog.show(
      getShell(), 
      title + "：ポイント操作区分選択",
      rewardsOpeKinds, 
      font,
      session,
      new Column[] {
        new Column("名称", null) {
          @Override
          protected String getCellText(int row) {
            return rewardsOpeKinds[row].crk_name;
          }
        }
      }
    );
    
    // Callers treat a null kind as a cancel.
    return kind;
  }

  /*
   * ポイント数量を入力
   */
  private GsMoney inputPoints(String title) {
    
    // Repeats until valid input: null text cancels, while "abc", "0" or "-5" ask again and "150"
    // returns GsMoney(150).
    for (;;) {
      String text = TextInputPanel.inputText(getShell(), "ポイント数入力", title + "ポイント数を入力してください", font, session, false);
      if (text == null) return null;
      
      // ポイント数量を取得
      try {
        int points = Integer.parseInt(text);
        if (points <= 0) continue;
        return new GsMoney(points);
      } catch(Exception ex) {
        continue;
      }
    }
  }
  
  /*
   * ポイント操作の削除
   */
  private boolean deleteOperation() {
    
    // グリッド行が選択されていること
    int row = opeHistGrid.getSelectedRow();
    // The row selected in the history grid is the ledger entry that gets reversed.
    if (row < 0) {
      showWarning("削除対象の操作行を選択してください");
      return false;
    }
    
    // 確認
    boolean yes = YesNoPanel.ask(
      getShell(),
      "ポイント操作の削除",
      "このポイント操作を削除しますか？",
      font,
      session);
    if (!yes) return false;
    
    // 操作履歴
    
    GsMoney amount = pointHistorySet.getEntry(row).getOperation().cro_amount;
    
    // 加算してたなら減算可能かチェック
    if (amount.isPositive()) {
      // Reversing a positive entry such as +200 takes 200 points back, so it must pass canRedeem
      // like a normal deletion.
      if (!rewardsModel.canRedeem(amount)) {
        session.rollback();
        showWarning("他端末でポイントによる支払いか、ポイント削除を実行中です");
        return false;
      }
      Transaction savePt = session.savePoint();
      try {
        pointHistorySet.removeEntry(row);
        rewardsModel.redeem(amount);
        savePt.commit();
      } finally {
        savePt.rollback();
      }
    } else {
      // Reversing a negative entry such as -50 gives back 50 through amount.negate().
      Transaction savePt = session.savePoint();
      try {
        pointHistorySet.removeEntry(row);
        rewardsModel.addRewards(amount.negate());
        savePt.commit();
      } finally {
        savePt.rollback();
      }
    }
    // The session is committed whichever branch ran; reset then redraws the grids.
    session.commit();
    
    reset();
    return true;
  }
  
  /**
   * Each entry to the tab starts with no customer shown and the focus on this panel.
   */
  public void onEnterTab() {
    if (log.isTraceEnabled()) log.trace("enteringTab");
    showCustomer(null);

    setFocus();
  }

  /**
   * Leaving the tab is always allowed.
   */
  public boolean onLeaveTab() {
    if (log.isTraceEnabled()) log.trace("leavingTab");
    return true;
  }

  /**
   * Returns true whatever the active flag is.
   */
  public boolean canLeave(boolean active) {
    return true;
  }
}
