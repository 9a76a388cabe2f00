/*
 * Screen tab for changing how the goods of an already recorded customer trade are procured,
 * without creating a new sale. A trade is found from typed text or from a chosen goods item,
 * locked, and wrapped in a TradeMethodManager; the grid and its columns read the trade's items
 * from that manager. Clicking a goods row in the change column toggles that row's pending method,
 * and the change-all function toggles every row. Enter creates the change transactions, commits
 * and runs them, clears the trade and may print a delivery slip. The editor, the function buttons
 * and the grid all route keys through runFunction, and the tab must be cleared and rolled back
 * before it is left.
 */
package com.cm55.gs.swt.register.statechange;

import com.cm55.ui.GridControl.Column;

import com.cm55.ui.Bind;

import com.cm55.ui.Item2;

import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.bl.billing.TradeMethodManager;
import com.cm55.gs.bl.billing.TradeStateModel;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGroup;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AmountLabel;
import com.cm55.gs.swt.customer.slip.DeliverySlip;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.goods.GoodsEditPanel;
import com.cm55.gs.swt.goods.GoodsSearchPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.register.KeyDefinitions;
import com.cm55.gs.swt.register.RegisterEdit;
import com.cm55.gs.swt.register.RegisterFunction;
import com.cm55.gs.swt.register.RegisterTab;
import com.cm55.gs.swt.register.TradeSelector;
import com.cm55.gs.swt.register.YesNoPanel;
import com.cm55.gs.swt.register.customer.CustomerSelector;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ButtonControl;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridEvents;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.KeyCode;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.LeftAligned;
import com.cm55.ui.Task;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.Pair;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

public class StateChangePanel extends BasePanel implements RegisterTab {

  
  private static final Logger log = LogFactory2.getLogger(StateChangePanel.class);
  
  public StateChangePanel(Session session) {

    // Top row: the trade summary label with the detail button on its right, whose handler is the
    // showDetail method named by string.
    Item2 tradeItem = new BorderAttachments.Horizontal(
      null,
      new LabelItem("tradeLabel", ""),
      new UDButton("detailButton", "取引詳細", "showDetail")
    );
    
    // Middle area: the grid fills the space and the per-row goods state label sits under it.
    Item2 gridItem = new BorderAttachments.Vertical(
      null,
      new Bind("registerGrid", GridEvents.class),
      new ItemList(new LabelItem("goodsStateLabel", ""))
    )   ;
    
    Item2 msgAndEditItem = new ItemList(
      new ItemGroup(
        new Bind("registerEdit", RegisterEdit.class),
        new LabelItem("warningLabel", ""))
     );

    // Bottom area: the input editor with its warning label, followed by the function buttons
    // allowed on this tab.
    Item2 underItem =  new BorderAttachments.Vertical(
      null,
      null, 
      new ItemList(            
        msgAndEditItem,
        createFuncButtons(session)
    ));

    Item2 contentItem = new BorderAttachments.Vertical(tradeItem, gridItem, underItem);
    // Wraps everything in a titled frame and hands this panel to the controller so the marked
    // fields and named handlers can be resolved.
    panelItem = new ControllerItem(this, new TextItem(null, "状態変更", contentItem));
  }

  @Override
  protected void initialize() {

    setupStateChange();
  }

  /** ウィジェットSetup */
  private final void setupStateChange() {

    // The grid is set up before the editor because setupGrid passes the editor's control as the
    // grid's focus target.
    setupGrid();

    // 登録用コントロールセットアップ
    setupRegisterEdit();

    // The detail button stays disabled until setTrade loads a trade, matching the null guard in
    // showDetail.
    detailButton.setEnabled(false);

  }

  /**
   * Builds alternating label/amount pairs from a flat array: {"A","x","B","y"} gives label A with
   * an AmountLabel bound to x, then B with one bound to y. An odd length is rejected by the
   * assert.
   */
  protected Item2 createPairItems(String[] strings) {
    assert(strings.length % 2 == 0);
    ArrayList<Item2> items = new ArrayList<Item2>();
    for (int i = 0; i < strings.length; i+=2) {
      items.add(new LabelItem(null, strings[i+0]));
      items.add(new Bind(strings[i+1], AmountLabel.class));
    }
    return new PairedGroup(items.toArray(new Item2[0]));
  }

  /**
   * Runs during construction, so it reads the key definitions itself from the given session
   * instead of waiting for setupRegisterEdit.
   */
  protected Item2 createFuncButtons(Session session) {

    if (log.isTraceEnabled()) log.trace("createFuncButtons");
    Preference.PreferenceStore store = session.getStore(Preference.class);
    keyDefinitions = store.getOrCreateInstance(KeyDefinitions.class, true);

    // Only these five functions get buttons on this tab, whatever else the key definitions assign.
    Set<RegisterFunction> funcSet = new HashSet<>(Arrays.asList(new RegisterFunction[] {
        RegisterFunction.CUSTOMER_SELECT, RegisterFunction.CHANGE_ALL_METHOD, RegisterFunction.GOODS_INFO,
        RegisterFunction.GOODS_SELECT,
        RegisterFunction.HELP}
    ));

    ArrayList<Item2> funcItems = new ArrayList<>();
    // Function keys are scanned first and character keys second, so buttons appear in key order;
    // unassigned keys and functions outside the set are skipped.
    for (KeyCode key: KeyCode.FUNCTION_KEYS) {
      RegisterFunction func = keyDefinitions.getFunction(key);
      if (log.isTraceEnabled()) log.trace(key + "   " + func);
      if (func == null) continue;
      if (!funcSet.contains(func)) continue;
      funcItems.add(new Bind(null, FuncButton.class, new Pair(key, func)));
    }

    for (KeyCode key: KeyCode.CHARACTER_KEYS) {
      RegisterFunction func = keyDefinitions.getFunction(key);
      if (log.isTraceEnabled()) log.trace(key + "   " + func);
      if (func == null) continue;
      if (!funcSet.contains(func)) continue;
      funcItems.add(new Bind(null, FuncButton.class, new Pair(key, func)));
    }
    
    // Each button carries its key/function pair as user data, which FuncButton.setUserData unpacks
    // to label itself.
    return new LeftAligned(new ItemGroup(
      funcItems.toArray(new Item2[0])
    ));
  }
  
  
  /** 商品などが有効かどうかのチェック*/
  protected boolean checkGoods() {
    //trade必須
    if (!requireTrade(true)) return false;
    //現在行が商品でないとだめ
    int row = registerGrid.getSelectedRow();
    // Assumes a row is selected; the cast-free instanceof check rejects summary or group rows,
    // showing a warning instead.
    Record rec = tradeModel.itemAt(row).getRecord();
    if (!(rec instanceof CustomerTradeGoods)) {
      showWarning("商品ではありません");
      return false;
    }
    return true;
  }


  
  /**
   * Loaded both in createFuncButtons and setupRegisterEdit; every key lookup in this panel goes
   * through it.
   */
  protected KeyDefinitions keyDefinitions;
  protected RegisterEdit.RegisterEditorConfig editSetting;
  
  /** 入力コントロールをセットアップする */
  protected void setupRegisterEdit() {
    if (log.isTraceEnabled()) log.trace("setupRegisterEdit ... ");
    
    // Reloads the key definitions, the second of the two reads of this field.
    Preference.PreferenceStore store = session.getStore(Preference.class);
    keyDefinitions = store.getOrCreateInstance(KeyDefinitions.class, true);
 
    // The escape key falls back to ESC when no key is assigned to the escape function.
    registerEdit.escapeKey = keyDefinitions.getKeyOrDefault(RegisterFunction.ESCAPE, KeyCode.ESC);

    // Non-numeric so that trade search text and customer search text can be typed.
    editSetting = new RegisterEdit.RegisterEditorConfig().setNumeric(false);
    
    // Keys in this list raise function events from the editor; the keys listed under setEnterKeys
    // are the ones whose events come with the typed text, handled in registerEditEvent.
    editSetting.setFunctionKeys(keyDefinitions.getKeys(new RegisterFunction [] {
      RegisterFunction.ENTER, RegisterFunction.ENTER2,
      RegisterFunction.PREVIOUS_LINE, RegisterFunction.NEXT_LINE,
      RegisterFunction.CHANGE_ALL_METHOD, RegisterFunction.GOODS_INFO,
      RegisterFunction.CUSTOMER_SELECT,
      RegisterFunction.GOODS_SELECT
    }));
    
    editSetting.setEnterKeys(keyDefinitions.getKeys(new RegisterFunction[] {
      RegisterFunction.ENTER, RegisterFunction.ENTER2,
      RegisterFunction.CUSTOMER_SELECT
    }));

    
    registerEdit.setConfig(editSetting);
    // Events are delivered to registerEditEvent by name, so renaming that method breaks the editor
    // wiring.
    registerEdit.addListener(RegisterEdit.RegisterEditEventFired.class, this, "registerEditEvent");
  }
  

  /**
   * Each editor event first clears the old warning. With typed text, Enter and Enter2 search for a
   * trade and the customer key searches for a customer by that text.
   */
  @MethodAnnotation
  public void registerEditEvent(RegisterEdit.RegisterEditEventFired e) {
    if (log.isTraceEnabled()) log.trace("registerEditEvent " + e);
    clearWarning();
    if (e instanceof RegisterEdit.RegisterEditEventEmpty) return;
    
    if (e instanceof RegisterEdit.RegisterEditEventFunction) {
      RegisterEdit.RegisterEditEventFunction ske = (RegisterEdit.RegisterEditEventFunction)e;
      RegisterFunction func = keyDefinitions.getFunction(ske.key);
      runFunction(func);
      return;
    }
    
    // Typed text is routed by the function of the key that ended the input; any other function
    // trips the assert.
    if (e instanceof RegisterEdit.RegisterEditEventNumber) {
      RegisterEdit.RegisterEditEventNumber ie = (RegisterEdit.RegisterEditEventNumber)e;
      switch (keyDefinitions.getFunction(ie.key)) {
      case ENTER: case ENTER2: searchTrade(ie.text);break;
      case CUSTOMER_SELECT:  customerSelect(ie.text); break;
      default: assert(false);
      }
      return;
    }
    
    //他のイベントは想定しない
    assert(false);
  }

  /**
   * Shared by editor keys and FuncButton clicks, so both behave the same. Enter commits the
   * pending changes, and the customer key without typed text opens the selector with no input.
   */
  protected void runFunction(RegisterFunction func) {
    switch (func) {
    case ENTER: case ENTER2: fixStateChange(); break;
    case PREVIOUS_LINE: movePrevRow(); break;
    case NEXT_LINE: moveNextRow(); break;
    case CUSTOMER_SELECT: customerSelect((String)null); break;
    case GOODS_SELECT: selectGoods(); break;
    case CHANGE_ALL_METHOD:  toggleAllMethods(); break;
    case GOODS_INFO: showGoodsInfo(); break;
    case HELP: showStateHelp(); break;
    default: assert(false);
    }
  }
  
  /** 上の行に動かす */
  protected void movePrevRow() {
    if (!requireTrade(true)) return;
    int row = registerGrid.getSelectedRow();
    // A row of -1 (nothing selected) or 0 (first row) leaves the selection as it is.
    if (row <= 0) return;
    registerGrid.setSelection(row-1, 0);
  }
  
  /** 下の行に動かす */
  protected void moveNextRow() {
    if (!requireTrade(true)) return;
    int row = registerGrid.getSelectedRow();
    // With 5 rows and row 4 selected, 4 >= 4 stops the move; with no rows and no selection, -1 >=
    // -1 stops it too.
    if (row >= registerGrid.getRowCount() - 1) return;
    registerGrid.setSelection(row+1, 0);
  }  

  /** 商品詳細表示 */
  protected void showGoodsInfo() {
    // checkGoods already warns when no trade is set, so the later null check only covers
    // tradeModel.
    if (!checkGoods()) return;
    if (tradeModel == null) {
      showWarning("情報表示対象商品がありません");
      return;
    }
    CustomerTradeGoods tradeGoods = (CustomerTradeGoods)tradeModel.itemAt(registerGrid.getSelectedRow()).getRecord();
    new GoodsEditPanel.GoodsInfoDialog(registerGrid.getControl()).show(session, tradeGoods.getGoods());
  }
  

  
  /** 商品選択 */
  protected void selectGoods() {
    if (log.isTraceEnabled()) log.trace("selectGoods");
    // Works without a current trade; the goods choice is used to find trades to load.
    GoodsSearchPanel.GoodsSearchDialog gs = new GoodsSearchPanel.GoodsSearchDialog(registerGrid.getControl());
    Goods goods = gs.select(session);
    // A null goods means the dialog was cancelled.
    if (goods == null) return;

    //該当商品を含む取引を検出する
    CustomerTrade[] trades = new ProgressDialog(registerGrid.getControl(), "取引調査中").run(
      new Task<CustomerTrade[]>() {
        // Runs under a progress dialog; at most 30 trades containing the goods are returned.
        public CustomerTrade[] execute(ProgressTracker info) {
          CustomerTrade.TradeStore tr = session.getStore(CustomerTrade.class);
          return tr.findByGoods(info, goods, 30);
        }
      }    
    );
    // chooseTrade handles zero, one or several matches and asks before discarding unsaved changes.
    chooseTrade(trades);
  }


  /** 顧客を選択する */
  private void customerSelect(String input) {
    // A customer can only be attached to a loaded trade.
    if (!requireTrade(true)) return;
    if (log.isTraceEnabled()) log.trace("customerSelect " + input);
    Customer customer;
    try {
      // Errors raised while searching are shown as the warning text instead of propagating; a null
      // customer means the user cancelled.
      customer = CustomerSelector.selectCustomer(registerGrid.getControl(), font, session, input);
      if (customer == null) return;     
    } catch(Exception ex) {
      showWarning(ex.getMessage());
      return;
    }
    if (log.isTraceEnabled()) log.trace("選択 ...... " + customer.getName());
    // The customer is held by the manager, then the summary label is rebuilt to show the new name.
    tradeSession.setCustomer(customer);
    updateTradeLabel();
  }


  /** ヘルプ表示 */
  private void showStateHelp() {
    HelpPage hp = new HelpPage("window/register/register/TabState.html");
    hp.show();
  }


  /** 全商品の購入方法を変更する */
  private void toggleAllMethods() {
    if (log.isTraceEnabled()) log.trace("toggleAllMethods");
    // The manager changes the pending method of all rows; the whole grid is redrawn because any
    // row may change.
    if (!requireTrade(true)) return;
    tradeSession.toggleAllMethods();
    registerGrid.redraw();
  }

  
  /** 入力文字列で取引を検索して選択する */
  protected void searchTrade(final String s) {
    if(log.isTraceEnabled()) log.trace("selectTrade");
    // Searches trade history for the text with at most 30 results while a progress dialog is
    // shown.
    CustomerTrade [] recs = new ProgressDialog(getShell(), "履歴調査中").run(new Task<CustomerTrade[]>() {
      public CustomerTrade [] execute(ProgressTracker info) {
        CustomerTrade.TradeStore tr = session.getStore(CustomerTrade.class);
        return tr.searchTrades(info, s, 30);
      }
    });
    chooseTrade(recs);
  }
  
  
  /** 候補の取引から一つを選択する */
  protected void chooseTrade(CustomerTrade [] recs) {

    //取引がない
    if (recs.length == 0) {
      // An empty candidate array only warns and keeps the current trade.
      showWarning("取引が特定できません");
      return;
    }
    
    //選択中取引があればダイアログ
    if (tradeSession != null && tradeSession.isModified()) {
      // Unsaved pending changes require confirmation before a new trade replaces them; answering
      // no keeps the current trade.
      boolean yes = YesNoPanel.ask(registerGrid.getControl(), "登録中です", "既に状態変更中ですが、変更を捨ててしまいますか？", font, session);
      if (!yes) return;
    }
    
    CustomerTrade targetTrade = null;
    // A single match is taken directly without showing the selector.
    if (recs.length == 1) {
      targetTrade = recs[0];
    } else {
      targetTrade = TradeSelector.chooseTrade(registerEdit.getControl(), font, session, recs);
    }
    // A null choice means the selector was cancelled, leaving the current trade in place.
    if (targetTrade == null) return;
    
    //返品取引なら駄目
    if (targetTrade.ctd_return_trade_id != null) {
      // Trades that carry a return trade id are refused here and never reach setTrade.
      showWarning("返品取引は指定できません");
      return;
    }
      
    //取引をセットする
    setTrade(targetTrade);

  }   
  
  
  /** 取引が成立しているかと警告するオプション */
  protected boolean requireTrade(boolean warning) {
    // Checks only tradeSession, which setTrade sets and clears together with tradeModel and
    // slotModel.
    if (tradeSession == null) {
      if (warning) showWarning("変更対象取引が指定されていません");
      return false;
    }
    return true;
  }

  
  

  /** 明細に表示される取引詳細 */
  @FieldMarker public Label tradeLabel;

  /**
   * Enabled only while a trade is loaded.
   */
  @FieldMarker public Button detailButton;
  
  /**
   * Its row count always equals the item count of tradeModel, and its columns read rows through
   * tradeModel.
   */
  @FieldMarker public GridEvents registerGrid;

  /**
   * Updated by registerGridSelection for the selected goods row.
   */
  @FieldMarker public Label goodsStateLabel;
  
  /** 登録入力用コントロール */
  @FieldMarker public RegisterEdit registerEdit;
  
  /**
   * These three are set together from one TradeMethodManager in setTrade and nulled together when
   * the trade is cleared.
   */
  protected SaleModel tradeModel;
  protected TradeStateModel slotModel;
  protected TradeMethodManager tradeSession;

  /**
   * Null until setFont is called; passed to the selector and confirmation dialogs.
   */
  protected Font font;

  /** 取引をセットする */
  protected void setTrade(CustomerTrade targetTrade) {

    if (targetTrade != null) {
      // The lock is taken with this panel as owner; a non-null result describes the current
      // holder, and then a warning appears and the previously shown trade is left as it was.
      Object lockedObj = targetTrade.tryLock(this);
      if (lockedObj != null) {
        showWarning("ロックされています：" + lockedObj);
        targetTrade = null;
        return;
      }
    }
    
    // A null trade resets every trade field and widget, which is how fixStateChange and leaving
    // the tab clear the panel.
    if (targetTrade == null) {
      tradeModel = null;
      slotModel = null;
      tradeSession = null;
      tradeLabel.setText("");
      registerGrid.setRowCount(0);
      goodsStateLabel.setText("");
      detailButton.setEnabled(false);
      return;
    }
    
    // The manager is built from the trade id and supplies both the item model shown in the grid
    // and the return model used for slot descriptions.
    tradeSession = new TradeMethodManager(session, targetTrade.f_id);
    tradeModel = tradeSession.getItems();
    slotModel = tradeSession.getReturns();
    
    int rowCount = tradeModel.getItemCount();
    registerGrid.setRowCount(rowCount);
    registerGrid.redraw();
    
    // Selecting the first row fires the selection handling so the goods state label is filled at
    // once.
    if (rowCount > 0) registerGrid.setSelection(0, 0); //最初の商品を選択
    updateTradeLabel();
    detailButton.setEnabled(true);
  }

  /** 取引ラベルを更新 */
  protected void updateTradeLabel() {
    // Gives e.g. date, time, "No." plus the trade serial, then the customer name or the not-set
    // text.
    if (tradeSession == null) {
      tradeLabel.setText("");
      return;
    }
    
    CustomerTrade custTrade = tradeSession.getTradeRecord();
    Trace trace = custTrade.getTrace();
    trace.getTerminal();
    
    StringBuilder buf = new StringBuilder();
    buf.append(trace.trc_date.toString() + " " + trace.trc_time.toString() + " " + "No." + custTrade.ctd_serial + " ");
    
    Customer customer = tradeSession.getCustomer();
    if (customer != null) buf.append("顧客：" + customer.getName() + " ");
    else buf.append("顧客未設定 ");
    
    tradeLabel.setText(buf.toString());
  }

  /** 明細ボタン押下 */
  @MethodAnnotation
  public void showDetail(SelectionEvent e) {
    // The button is disabled without a trade, but the guard also covers a direct call; focus is
    // returned to the editor afterward.
    if (tradeModel == null) return;
    TradeDetailPanel.TradeDetailDialog d = new TradeDetailPanel.TradeDetailDialog(registerGrid.getControl());
    d.showTrade(session, tradeModel.getTrade().f_id);
    registerEdit.setFocus();
  }
  
  
  /** 変更途中の場合に破棄してよいか確認する */
  protected boolean confirmDiscard() {
    // Returns true when no trade is loaded, when nothing is modified, or when the user agrees to
    // discard.
    if (!requireTrade(false)) return true;
    if (tradeSession.isModified()) {
      boolean yes = YesNoPanel.ask(
        registerGrid.getControl(),
        "状態変更の終了", "入力途中のデータがありますが、\nそれらを捨ててしまいますか？", font, session);
      if (!yes) return false;
    }
    return true;
  }
  
  /** 購入状態変更を行う */
  protected void fixStateChange() {
    if(log.isTraceEnabled()) log.trace("fixStateChange");
    //状態変更されていなければ異常
    if (!requireTrade(true)) return;
    // Enter with no pending change only warns, so no empty transaction is created.
    if (!tradeSession.isModified()) {
      showWarning("状態変更指定がありません");
      return;
    }
    
    //返品があり、顧客が必要で未設定の場合
    if (tradeSession.hasPendingReturns()) {
      showWarning("顧客指定が必要です");
      return;
    }
    
    //変更登録を実行する
    DelayedTrxQueue q = tradeSession.createTransactions();
    // Transactions are created from the manager first, then the session is committed, then the
    // queued work is run with retry against the database.
    session.commit();
    q.executeWithRetry(session.getDatabase());
    
    //commitされたので取引をクリアする
    CustomerTrade prevTrade = tradeSession.getTradeRecord();
    // The trade record was taken beforehand because clearing nulls tradeSession.
    setTrade((CustomerTrade)null);

    //納品書を表示
    SaleModel prevModel = new SaleModel(prevTrade);
    // The slip decision uses a new SaleModel of the committed trade; no slip is printed when it
    // reports none is needed.
    if (!prevModel.needsDeliverySlip()) return;
    DeliverySlip.printDeliverySlip(getShell(), prevModel);
    return;
  }

  /**
   * Shows the method each goods row was sold with; system-use rows show blank.
   */
  protected Column stateColumn = new Column("状態", "仮注 ") {
    
    @Override
    protected String getCellText(int row) {
      // Any failure, such as a non-goods row that cannot be cast, gives an empty cell.
      try {
        SaleModel.GoodsItem goodsItem = (SaleModel.GoodsItem)tradeModel.itemAt(row);
        if (goodsItem.isSystemUse()) return "";
        return goodsItem.getRecord().getMethod().desc;
      } catch(Exception ex) {
        return "";
      }
    }
    
  };
  
  /**
   * Shows the pending method with ○ if the manager reports the row as changeable and × if not;
   * rows without a pending method are blank.
   */
  protected Column modColumn = new Column("変更", "変更※ ") {
    
    @Override
    protected String getCellText(int row) {
      SaleModel.TradeItem tradeItem = tradeModel.itemAt(row);
      if (!(tradeItem instanceof SaleModel.GoodsItem)) return "";
      
      SaleModel.GoodsItem goodsItem = (SaleModel.GoodsItem)tradeItem;
      CustomerTradeGoods.ProcurementMethod method = tradeSession.pendingMethod(goodsItem);
      if (method == null) return "";
      
      String s = method.desc;
      if (tradeSession.isChangeable(goodsItem)) s += "○";
      else s += "×";
      return s;
    }
    
    @Override
    protected void onRowClicked(int row) {
      if (log.isTraceEnabled()) log.trace("modColumn.clicked " + row);
      SaleModel.TradeItem tradeItem = tradeModel.itemAt(row);
      if (!(tradeItem instanceof SaleModel.GoodsItem)) {
        if (log.isTraceEnabled()) log.trace("no GoodsItem");
        return;
      }
      SaleModel.GoodsItem goodsItem = (SaleModel.GoodsItem)tradeItem;
      if (goodsItem.isSystemUse()) {
        if (log.isTraceEnabled()) log.trace("SystemUse");
        return;
      }
      tradeSession.toggleMethod(goodsItem);
      redrawRow(row);  
    }
    
    @Override
    protected boolean isEditableCell(int row) { return true; }

  };

  
  
  
  
  /**
   * Together with discountColumn, priceColumn and amountColumn, defined here but not among the
   * columns set on the grid.
   */
  protected Column goodsColumn = new GoodsNameColumn(this, "商品名・規格", null);
  protected Column discountColumn = new DiscountColumn(this, "割引・値引", "1234567890");
  protected Column priceColumn = new Column("単価", "1234567890") {
    
    @Override
    public String getCellText(int row) {
      Record rec = tradeModel.itemAt(row).getRecord();
      if (rec instanceof CustomerTradeGoods) {
        CustomerTradeGoods tradeGoods = (CustomerTradeGoods)rec;
        return tradeGoods.ctg_sales_price.toString();
      }
      return "";
    }
    
    @Override
    public int getAlignment(int row) {return SWT.RIGHT;}
    
  };
  
  /**
   * Shows the quantity only for goods rows, right aligned.
   */
  protected Column quantityColumn = new Column("数量", "12345") {
    
    @Override
    public String getCellText(int row) {
      Record rec = tradeModel.itemAt(row).getRecord();
      if (rec instanceof CustomerTradeGoods) {
        return ""+((CustomerTradeGoods)rec).ctg_quantity;
      }
      return "";
    }
    
    @Override
    public int getAlignment(int row) {return SWT.RIGHT;}
    
  };
  protected Column amountColumn = new AmountColumn(this, "金額", "1234567890");
  
  
  /** GridControlのセットアップ */
  protected void setupGrid() {
    
    // Only these four columns are displayed, in this order.
    registerGrid.setColumns(new Column [] {stateColumn, modColumn, goodsColumn, quantityColumn});

    // Selection changes are delivered to registerGridSelection by name.
    registerGrid.addListener(GridEvents.GridSelectionEvent.class, this, "registerGridSelection");

    registerGrid.setMultiSelect(true);
    
    // Focus returns to the editor after grid clicks, so keyboard input keeps working.
    registerGrid.setFocusTarget(registerEdit.getControl());
  }

  /** 行が選択されたイベント */
  @MethodAnnotation
  protected void registerGridSelection() {
    int row = registerGrid.getSelectedRow();
    // Blank label when nothing is selected, no trade is loaded or the row is not a goods line.
    if (row < 0 || tradeModel == null || !(tradeModel.itemAt(row).getRecord() instanceof CustomerTradeGoods)) {
      goodsStateLabel.setText("");
      return;
    }
     
    CustomerTradeGoods tradeGoods = (CustomerTradeGoods)tradeModel.itemAt(row).getRecord();
    StringBuilder status = new StringBuilder();
    
    //数量
    status.append("数量:" + tradeGoods.ctg_quantity + " ");

    //販売時
    status.append("販売時:" + tradeGoods.getMethod().desc + " ");
    
    //スロット状態
    TradeStateModel.GoodsSlot slot = slotModel.getSlot(tradeGoods.f_id);
    // The slot description comes from the return model for the goods record's id.
    status.append(slot.describe());
    
    // Gives e.g. "商品状態＝数量:3 販売時:<method> " followed by the slot text.
    goodsStateLabel.setText("商品状態＝" + status.toString());
  }
  
  /** 登録編集コントロールにフォーカスする */
  public void onEnterTab() {
    registerEdit.setFocus();
  }

  /**
   * クローズ試行。必要ならクローズしてからtrueを返す。継続したい場合はfalseを返す。<br>
   * 
   * @return クローズする場合はtrue
   */
  public boolean onLeaveTab() {
    // Leaving is refused when the user keeps unsaved changes; otherwise the trade is cleared and
    // the session is rolled back.
    if (!confirmDiscard()) return false;
    setTrade((CustomerTrade)null);
    clearWarning();
    session.rollback();
    return true;
  }

  /**
   * 有効無効化。必要なら処理した後にtrueを返す。取り消したい場合は何もせずにfalseを返す。<br>
   * 
   * @param active 有効化する場合はtrue、無効化する場合はfalse
   * @return 有効無効化する場合はtrue
   */
  public boolean canLeave(boolean active) {
    // Only the true case confirms and resets; false always allows the change.
    if (active) {
      if (!confirmDiscard()) return false;
      setTrade((CustomerTrade)null);
      clearWarning();
      session.rollback();
    }
    return true;
  }

  /**
   * フォント設定
   * 
   * @param font フォント
   */
  public void setFont(Font font) {
    this.font = font;
  }
  
  /** フォーカスを設定する */
  public void setFocus() {
    registerEdit.setFocus();
  }
  
  /**
   * Every warning also beeps; warnings stay until clearWarning runs at the next editor event or
   * button press.
   */
  protected void showWarning(String text) {
    warningLabel.setText(text);
    beep();
  }
  
  @FieldMarker public Label warningLabel;

  protected void clearWarning() {
    warningLabel.setText("");
  }

  protected void beep() {
    SwtUtils.beep(registerGrid.getControl());
  }
  
  /**
   * A button for one key/function pair, running the same function the key runs.
   */
  public class FuncButton extends ButtonControl {
    
    protected KeyCode funcKey;
    protected RegisterFunction func;
    
    @Override
    public void setUserData(Object userData) {
      // Expects the pair built in createFuncButtons; any other user data fails the cast.
      Pair<KeyCode, RegisterFunction> pair = (Pair<KeyCode, RegisterFunction>)userData;
      this.funcKey = pair.first;
      this.func = pair.second;
      // The label joins the key and function abbreviations with a colon.
      button.setText(pair.first.abbreviation + ":" + pair.second.abbreviation);
      setFocusTarget(registerEdit.getControl());
    }
    
    @Override
    protected void onSelection(SelectionEvent e) {
      clearWarning();
      runFunction(func);
    }
  }
  
  /**
   * Column base with row helpers; the casting helpers assume the row holds the matching record
   * type.
   */
  protected class GoodsColumn extends Column {
    protected GoodsColumn(String name, String width) {
      super(name, width);
    }
    
    protected boolean isGoodsRow(int row) {
      return tradeModel.itemAt(row).getRecord() instanceof CustomerTradeGoods;
    }
    
    protected SaleModel.GoodsItem goodsItemAt(int row) {
      return tradeModel.getGoodsItem(row);
    }
    
    protected CustomerTradeGoods tradeGoodsAt(int row) {
      return (CustomerTradeGoods)tradeModel.itemAt(row).getRecord();
    }
    
    /**
     * Used for group rows, whose record is a CustomerTradeGroup.
     */
    protected CustomerTradeGroup recordAt(int row) {
      return (CustomerTradeGroup)tradeModel.itemAt(row).getRecord();
    }
    
    /**
     * Looks up the slot by the id of the row's goods record, so it needs a goods row.
     */
    protected TradeStateModel.GoodsSlot slotAt(int row) {
      CustomerTradeGoods tradeGoods = tradeGoodsAt(row);
      return slotModel.getSlot(tradeGoods.f_id);
    }
    
  }
  
  protected abstract class NumberColumn extends GoodsColumn {
    protected NumberColumn(String name, String width) {
      super(name, width);
    }
    @Override
    public int getAlignment(int row) {return SWT.RIGHT;}

    @Override
    public String getCellText(int row) {
      int number = rowValue(row);
      // Zero is shown as blank: a value of 0 gives "", 1200 gives "1200".
      if (number == 0) return "";
      return "" + number;
    }
    
    protected abstract int rowValue(int row);
  }

}
