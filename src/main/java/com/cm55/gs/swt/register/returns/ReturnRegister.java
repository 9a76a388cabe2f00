/*
 * Provides the return-registration tab of a register screen, where staff pick a past customer
 * trade and set how many of each sold item to take back. Typed text from the register editor
 * either searches trades by text or by a chosen goods item, and selectFromTrades narrows the
 * results to one trade and hands it to setTrade. setTrade locks that trade and builds a
 * ReturnTradeProcessor, whose goods lines and goods states back the grid columns, status label and
 * totals. Return quantities are changed through inputItemCount or returnAll, and performReturn
 * confirms, writes the return trade, records any cash refund, commits, prints a receipt and clears
 * the tab. The three model fields are set together in setTrade and nulled together, so a null
 * returnRecord means no trade is loaded.
 */
package com.cm55.gs.swt.register.returns;

import com.cm55.gs.bl.billing.ReturnTradeProcessor;
import com.cm55.gs.bl.billing.ReturnTradeReceipt;
import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.bl.billing.TradeStateModel;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.cash.CashBalance;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGroup;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AmountLabel;
import com.cm55.gs.swt.customer.slip.SlipPrinter;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.goods.GoodsEditPanel;
import com.cm55.gs.swt.goods.GoodsSearchPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.register.KeyDefinitions;
import com.cm55.gs.swt.register.RegisterEdit;
import com.cm55.gs.swt.register.RegisterFunction;
import com.cm55.gs.swt.register.RegisterTab;
import com.cm55.gs.swt.register.TextInputPanel;
import com.cm55.gs.swt.register.TradeSelector;
import com.cm55.gs.swt.register.YesNoPanel;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ButtonControl;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.KeyCode;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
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

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

/**
 * 返品登録
 */
public class ReturnRegister extends BasePanel implements RegisterTab {

  /**
   * Used only for trace output, and every call is guarded by isTraceEnabled so the message strings
   * are not built otherwise.
   */
  static private final Logger logger = LogFactory2.getLogger(ReturnRegister.class);

  // UI
  public @FieldMarker Label tradeLabel;
  /**
   * Both buttons are disabled in setupReturnControls and by setTrade(null), and enabled only when
   * setTrade loads a trade.
   */
  public @FieldMarker Button detailButton;
  public @FieldMarker Button allButton;

  /**
   * The grid's row count mirrors tradeView's rows, and each column reads its cell text from
   * tradeView and returnRecord by row index.
   */
  public @FieldMarker GridEvents registerGrid;
  public @FieldMarker Label goodsStateLabel;
  /**
   * Written by showWarning and emptied by clearWarning, which runs at the start of every editor
   * event and every function-button press.
   */
  public @FieldMarker Label warningLabel;
  public @FieldMarker RegisterEdit registerEdit;

  // 合計欄用ラベル
  public @FieldMarker AmountLabel orgSalesTotalLabel;
  /**
   * These five labels show figures stored on the original trade record, read in showTotal.
   */
  public @FieldMarker AmountLabel returnedTotalLabel;
  public @FieldMarker AmountLabel effSalesTotalLabel;
  public @FieldMarker AmountLabel receivedTotalLabel;
  public @FieldMarker AmountLabel receivableTotalLabel;

  /**
   * These three labels show the pending return, computed by returnRecord from the quantities
   * entered so far.
   */
  public @FieldMarker AmountLabel returningTotalLabel;
  public @FieldMarker AmountLabel subRefundingLabel;
  public @FieldMarker AmountLabel subReceivableLabel;

  // 取引モデル
  protected SaleModel tradeView; // カレントトレードビュー
  /**
   * Looked up by goods record id to describe each line's state in the status label and the
   * slot-based columns.
   */
  protected TradeStateModel slotManager; // 取引に基づく商品スロット欄
  /**
   * Holds the return quantity per goods line and computes refund totals; null whenever no trade is
   * selected.
   */
  protected ReturnTradeProcessor returnRecord; // 返品登録

  /**
   * Stays null until setFont is called, and is passed to every dialog this panel opens.
   */
  protected Font font;
  /**
   * Used only at the end of performReturn to print the return receipt.
   */
  private SlipPrinter slip;

  //////////////////////////////////////////////////////////////////////////////
  //
  // 初期化
  //
  //////////////////////////////////////////////////////////////////////////////

  public ReturnRegister(SlipPrinter slip, Session session) {
    // Only the layout tree is built here; the name strings in LabelItem, Bind and UDButton must
    // match the @FieldMarker fields and the handler methods showDetail and returnAll, because they
    // are looked up by those strings.
    this.slip = slip;

    // Top row: the trade description label on the left and the two action buttons beside it.
    Item2 tradeItem = new BorderAttachments.HorizontalAttachments(null,
    //
        new LabelItem("tradeLabel", ""),
        //
        new ItemGroup(
        // 元取引詳細ボタン
            new UDButton("detailButton", "元取引詳細", "showDetail"),

            // 全返品操作ボタン
            new UDButton("allButton", "全返品操作", "returnAll")));

    // 登録グリッドとラベル欄
    Item2 gridItem =
        new BorderAttachments.VerticalAttachments(null, new Bind("registerGrid", GridEvents.class),
            //
            new ItemList(
            //
                new LabelItem("goodsStateLabel", "") // 商品状態ラベル
            ));

    // 合計エリア
    Item2 totalItem = new ItemGroup(
    //
        createTotalItem(new String[] {
        //
            "　取引総額", "orgSalesTotalLabel",
            //
            "　返品済額", "returnedTotalLabel"}),

        createTotalItem(new String[] {
        //
            "　実効取引額", "effSalesTotalLabel",
            //
            "　入金済金額", "receivedTotalLabel",
            //
            "　売掛残額", "receivableTotalLabel"}),

        createTotalItem(new String[] {
        //
            "　今回返品額", "returningTotalLabel",
            //
            "　返金額", "subRefundingLabel",
            //
            "　返品後売掛残額", "subReceivableLabel"

        }));

    // メッセージと登録編集エリア
    Item2 msgAndEditItem = new ItemList(//
        new ItemGroup(//
            // 登録編集部
            new Bind("registerEdit", RegisterEdit.class), //

            // メッセージエリア
            new LabelItem("warningLabel", "")));

    // それまでのアイテムと、メッセージエリア、ファンクションボタンを
    // 縦配置して
    // borderItemに
    Item2 borderItem = new BorderAttachments.VerticalAttachments(tradeItem, gridItem,
        new BorderAttachments.VerticalAttachments(null,
            new TextItem(null, "合計", totalItem),
            new ItemList(msgAndEditItem, createFuncButtons(session))));
    // これをパネルアイテムに設定して終わり
    panelItem = new ControllerItem(this, new TextItem(null, "返品", borderItem));
  }

  /**
   * Dereferences registerGrid, registerEdit and the buttons, so those bound fields must already be
   * set when this runs.
   */
  @Override
  protected void initialize() {
    setupReturnControls();
  }

  /**
   * Wires the grid columns and listeners, then the editor key configuration, and starts with both
   * trade buttons disabled because no trade is loaded yet.
   */
  private final void setupReturnControls() {

    setupRegisterGrid();
    setupRegisterEdit();

    // 元取引詳細、全返品ボタンを非活性に
    detailButton.setEnabled(false);
    allButton.setEnabled(false);
  }

  /**
   * 合計欄アイテムグループを作成する。 テキスト(ラベル)とアマウントラベル(Bind)の一連のペアを並べたアイテムグループを生成する。
   * 
   * @param strings まずString、それに続いてバインド可能アイテム名称の並び。偶数個でなければならない
   * @return 生成されたアイテムグループ
   */
  protected Item2 createTotalItem(String[] strings) {
    // Only checked when assertions are enabled; with an odd count the loop would read past the end
    // on its last pass. For example, six strings yield three label/amount pairs, six items in all.
    assert strings.length % 2 == 0;

    ArrayList<Item2> items = new ArrayList<Item2>();
    for (int i = 0; i < strings.length; i += 2) {
      items.add(new LabelItem(null, strings[i + 0]));
      items.add(new Bind(strings[i + 1], AmountLabel.class));
    }
    // Items go in as alternating caption and amount label, which is the order PairedGroup receives
    // them.
    return new PairedGroup(items.toArray(new Item2[0]));
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // ファンクションボタン
  //
  //////////////////////////////////////////////////////////////////////////////

  protected Item2 createFuncButtons(Session session) {
    // Runs from the constructor, so keyDefinitions is first assigned here; setupRegisterEdit later
    // loads it again.
    if (logger.isTraceEnabled())
      logger.trace("createFuncButtons");
    // キー定義を読み込む
    Preference.PreferenceStore p = session.getStore(Preference.class);
    keyDefinitions = p.getOrCreateInstance(KeyDefinitions.class, true);
    // 登録時専用キーではないファンクションはここに用意する
    // これ以外のファンクションキーはボタンとはしない。
    Set<RegisterFunction> funcSet = new HashSet<RegisterFunction>(Arrays.asList(new RegisterFunction[] {
        // 個数入力、０個入力、商品情報、商品選択、ヘルプ・・・
            RegisterFunction.ITEM_COUNT_INPUT, RegisterFunction.DELETE_ONE_ITEM, RegisterFunction.GOODS_INFO,
            RegisterFunction.GOODS_SELECT, RegisterFunction.HELP

        }));
    // A button is made only for a key whose mapped function is in funcSet, so unmapped keys and
    // register-only functions get none; function keys are scanned before character keys, which
    // fixes the button order, and two keys mapped to one function give two buttons.
    ArrayList<Item2> funcItems = new ArrayList<Item2>();
    for (KeyCode key : KeyCode.FUNCTION_KEYS) {
      RegisterFunction func = keyDefinitions.getFunction(key);
      if (logger.isTraceEnabled())
        logger.trace(key + "   " + func);
      if (func != null && funcSet.contains(func)) {
        // The key/function pair travels as user data and is unpacked by FuncButton.setUserData.
        funcItems.add(new Bind(null, FuncButton.class, new Pair<KeyCode, RegisterFunction>(key, func)));
      }
    }
    for (KeyCode key : KeyCode.CHARACTER_KEYS) {
      RegisterFunction func = keyDefinitions.getFunction(key);
      if (logger.isTraceEnabled())
        logger.trace(key + "   " + func);
      if (func != null && funcSet.contains(func))
        funcItems.add(new Bind(null, FuncButton.class, new Pair<KeyCode, RegisterFunction>(key, func)));
    }
    // Packs the buttons into one left-aligned group.
    return new LeftAligned(new ItemGroup(funcItems.toArray(new Item2[0])));
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // 登録編集
  //
  //////////////////////////////////////////////////////////////////////////////
  protected KeyDefinitions keyDefinitions;
  /**
   * Built fresh in every setupRegisterEdit call and handed to registerEdit.
   */
  protected RegisterEdit.RegisterEditorConfig registerEditOptions;

  /**
   * Configures which keys the editor reports as functions and which submit typed text, then routes
   * its events to registerEditEvent by method name.
   */
  protected void setupRegisterEdit() {
    if (logger.isTraceEnabled())
      logger.trace("setupRegisterEdit ... ");

    // 登録編集専用キー定義 登録キーとして使用可能なキーは、登録エディタが担当する
    Preference.PreferenceStore p = session.getStore(Preference.class);
    // 登録編集用のキー配置を得て、登録欄に設定
    keyDefinitions = p.getOrCreateInstance(KeyDefinitions.class, true);
    // Falls back to ESC when no key is assigned to the ESCAPE function.
    registerEdit.escapeKey = keyDefinitions.getKeyOrDefault(RegisterFunction.ESCAPE, KeyCode.ESC);

    // レジエディタの設定（エスケープを処理する）
    registerEditOptions = new RegisterEdit.RegisterEditorConfig();

    // 一般キー
    registerEditOptions.setFunctionKeys(//
        keyDefinitions.getKeys(new RegisterFunction[] {
        //
            RegisterFunction.ENTER, RegisterFunction.ENTER2, //
            RegisterFunction.PREVIOUS_LINE, RegisterFunction.NEXT_LINE,
            // 登録時専用ではない個数入力、０個入力、商品情報、商品選択、ヘルプ・・・
            RegisterFunction.ITEM_COUNT_INPUT, RegisterFunction.DELETE_ONE_ITEM, RegisterFunction.GOODS_INFO,
            RegisterFunction.GOODS_SELECT, RegisterFunction.HELP}));

    // 特殊キー
    registerEditOptions.setEnterKeys(keyDefinitions.getKeys(new RegisterFunction[] {RegisterFunction.ENTER,
        RegisterFunction.ENTER2, RegisterFunction.ITEM_COUNT_INPUT}));

    // The enter-key set (ENTER, ENTER2, ITEM_COUNT_INPUT) matches the three functions the
    // number-event switch in registerEditEvent handles.
    registerEdit.setConfig(registerEditOptions);
    // レジ編集イベント
    registerEdit.addListener(RegisterEdit.RegisterEditEventFired.class, this, "registerEditEvent");
  }

  /**
   * Called by name through the listener added in setupRegisterEdit; it picks the action from the
   * event subclass, with a bare function key going to dispatchFunc and typed text plus key going
   * to the switch below.
   */
  @MethodAnnotation
  public void registerEditEvent(RegisterEdit.RegisterEditEventFired e) {
    if (logger.isTraceEnabled())
      logger.trace("registerEditEvent " + e);

    // クリア警告メッセージ
    clearWarning();

    // なにもない場合
    if (e instanceof RegisterEdit.RegisterEditEventEmpty) {
      // An empty submission does nothing except clear the earlier warning.
      return;
    }

    // ファンクション
    if (e instanceof RegisterEdit.RegisterEditEventFunction) {
      RegisterEdit.RegisterEditEventFunction ske = (RegisterEdit.RegisterEditEventFunction) e;
      RegisterFunction func = keyDefinitions.getFunction(ske.key);
      dispatchFunc(func);
      return;
    }

    // 数字入力
    if (e instanceof RegisterEdit.RegisterEditEventNumber) {
      RegisterEdit.RegisterEditEventNumber ie = (RegisterEdit.RegisterEditEventNumber) e;
      // Text with ENTER or ENTER2 is a trade search, while text with ITEM_COUNT_INPUT becomes the
      // selected line's return quantity; typing 3 then the count key sets that row to return 3.
      switch (keyDefinitions.getFunction(ie.key)) {
        case ENTER:
        case ENTER2:
          searchTrades(ie.text);
          break;
        case ITEM_COUNT_INPUT:
          inputItemCount(ie.text);
          break;
        default:
          assert false;
      }
      return;
    }

    // Reached only by an event subclass not handled above.
    assert false;

  }

  /**
   * ファンクションを実行させる
   * 
   * @param func
   */
  protected void dispatchFunc(RegisterFunction func) {
    // ENTER without text executes the return, whereas ENTER with text is routed to searchTrades in
    // registerEditEvent; the same key therefore means search or commit depending on whether
    // anything was typed.
    switch (func) {
      case DELETE_ONE_ITEM:
        inputZeroCount();
        break;
      case ENTER:
      case ENTER2:
        performReturn();
        break;
      case ITEM_COUNT_INPUT:
        inputItemCount(null);
        break;
      case PREVIOUS_LINE:
        selectPreviousRow();
        break;
      case NEXT_LINE:
        selectNextRow();
        break;
      case GOODS_SELECT:
        selectGoods();
        break;
      case GOODS_INFO:
        showGoodsInfo();
        break;
      case HELP:
        showHelpPage();
        break;
      default:
        assert false;
    }
  }



  /**
   * 上の行を選択
   */
  protected void selectPreviousRow() {
    // Without a trade, hasTrade shows a warning and the key does nothing.
    if (!hasTrade())
      return;
    // 最初の行でなければ
    int row = registerGrid.getSelectedRow();
    // At row 0 the selection stays put; there is no wrap to the bottom.
    if (row > 0) {
      // 単に上の行をフォーカスする
      registerGrid.setSelection(row - 1, 0);
    }
  }

  /**
   * 下の行を選択
   */
  protected void selectNextRow() {
    if (!hasTrade())
      return;

    int row = registerGrid.getSelectedRow();
    // On the last row the selection stays put; there is no wrap to the top.
    if (row < registerGrid.getRowCount() - 1)
      registerGrid.setSelection(row + 1, 0);
  }

  /**
   * 選択された商品の商品情報を表示する
   */
  protected void showGoodsInfo() {
    // hasGoodsRow also rejects a missing trade and subtotal rows, each with its own warning.
    if (!hasGoodsRow())
      return;
    // The cast holds because hasGoodsRow just confirmed the selected row's record is a
    // CustomerTradeGoods.
    CustomerTradeGoods rec = (CustomerTradeGoods) tradeView.getRow(registerGrid.getSelectedRow()).getRecord();
    (new GoodsEditPanel.GoodsInfoDialog(registerGrid.getControl())).show(session, rec.getGoods());
  }

  /**
   * ヘルプページ表示
   */
  private void showHelpPage() {
    // Opens the fixed help page for this tab.
    HelpPage helpPage = new HelpPage("window/register/register/TabReturn.html");
    helpPage.show();
  }

  /**
   * 商品選択
   */
  protected void selectGoods() {
    if (logger.isTraceEnabled())
      logger.trace("selectGoods");
    // 商品選択ダイアログを開いて商品を選択する
    final Goods goods = (new GoodsSearchPanel.GoodsSearchDialog(registerGrid.getControl())).select(session);
    // A cancelled goods dialog yields null, and nothing further happens.
    if (goods == null)
      return;

    // Goodsが得られたので対象となる取引を得る
    CustomerTrade[] trades = (new ProgressDialog(registerGrid.getControl(), "取引調査中"))
    //
        .run(new Task<CustomerTrade[]>() {
          @Override
          public CustomerTrade[] execute(ProgressTracker info) {
            // Runs inside the progress dialog's task, so the session is reached through the outer
            // instance.
            CustomerTrade.TradeStore t =
                ReturnRegister.this.session.getStore(CustomerTrade.class);
            // 最新30個まで
            return t.findByGoods(info, goods, 30);
          }
        });
    // 取引が得られたので、選択する
    selectFromTrades(trades);
  }

  /**
   * 商品個数入力 選択行の商品に返品数をセットする。
   */
  protected void inputItemCount(String s) {
    // Gets a return quantity for the selected goods line, either from typed text or from a prompt,
    // validates it and stores it in returnRecord, then refreshes that row and the totals.
    if (logger.isTraceEnabled())
      logger.trace("itemCountInput " + s);

    if (!hasTrade())
      return;
    if (!hasGoodsRow())
      return;
    int row = registerGrid.getSelectedRow();
    SaleModel.GoodsLine goodsItem = tradeView.getGoodsLine(row);
    // アイテムの返品状態による制限
    String error = returnRecord.getReturnBlockMessage(goodsItem);
    if (error != null) {
      showWarning(error);
      return;
    }

    // 文字列が与えられないならば入力を求める
    if (s == null) {
      // Reached when called from the function key without typed text; a null from the dialog means
      // the user cancelled.
      s = TextInputPanel.inputText(registerGrid.getControl(), //
          "返品数量入力", "返品数量を入力してください", font, //
          session, false);
      if (s == null) // キャンセルされた場合
        return;
    }

    // とりあえず入力文字列に見合った返品アイテムにしようとする
    try {
      // Every parse or format problem below lands in the catch and shows one generic warning.
      Goods goods = goodsItem.getRecord().getGoods();
      // 入力文字列に「.」を含み、もともとが小数数量点対応でない場合は例外
      if (!goods.gds_frac_quantity) { // 整数数量点のとき
        // For goods without fractional quantities, input such as "1.5" is rejected before parsing;
        // non-numeric text such as "abc" fails in parseDouble instead.
        if (s.indexOf('.') >= 0)
          throw new Exception();
      }

      // 返品数量
      GsQuantity quantity = new GsQuantity(Double.parseDouble(s));
      assert quantity.isNonNegative();
      // 返品可能数量
      GsQuantity returnable = returnRecord.getReturnableQuantity(goodsItem);
      assert returnable.isPositive();
      // Over-large input is clamped rather than refused: with 2 returnable and 5 entered, a
      // warning shows and 2 is stored.
      if (returnable.compareTo(quantity) < 0) {
        showWarning("返品数量を調整しました");
        quantity = returnable;
      }
      // Storing zero is how a line's return is removed, which inputZeroCount relies on.
      returnRecord.setReturnQuantity(goodsItem, quantity);

      // Only this row's cells change, but the totals depend on all lines and are recomputed in
      // full.
      registerGrid.redrawRow(row);
      showTotal();
    } catch (Exception e) {
      // Also covers exceptions thrown by returnRecord calls inside the try, not just bad text.
      showWarning("アイテム数量が不適当です");
    }
  }

  /**
   * 全部返品
   */
  @MethodAnnotation
  public void returnAll(SelectionEvent e) {
    // レジエディタへのフォーカス処理
    try {
      // Set when any goods line's returnable quantity differs from its sold quantity, so a partial
      // line is reported once after the loop.
      boolean already = false; // 既に登録済があったらtrue
      if (!hasTrade())
        return;
      // 全グッズ行について
      for (int row = 0; row < tradeView.getRowCount(); row++) {
        SaleModel.GoodsLine goodsItem = tradeView.getGoodsLine(row);
        // 商品行でなければ何もしない
        if (goodsItem == null)
          continue;
        // Example: a line sold as 3 with 2 returnable sets the flag and stores 2; a line with
        // nothing returnable stores 0, clearing it.
        GsQuantity quantity = goodsItem.getQuantity();
        GsQuantity returnable = returnRecord.getReturnableQuantity(goodsItem);
        if (!quantity.isSame(returnable))
          already = true; // 返品不可能なものが数量面であった場合
        // 返品可能な数そのまんまで立てておく。（返品不可能なアイテムに対しては、0セット(削除)）
        returnRecord.setReturnQuantity(goodsItem, returnable);
      }
      // Every row may have changed, so the whole grid is redrawn instead of single rows.
      registerGrid.redraw();
      showTotal();
      if (already) {
        showWarning("既に返品済みの商品があります");
      }
    } finally {
      // The finally clause returns focus to the editor even on the early return when no trade is
      // loaded.
      registerEdit.setFocus();
    }
  }

  /**
   * 選択行について、選択された商品の数を0とする
   */
  protected void inputZeroCount() {
    // Goes through the full validation path; 0 passes the non-negative check and clears the
    // selected line's return.
    inputItemCount("0");
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // 取引選択処理
  //
  //////////////////////////////////////////////////////////////////////////////

  /**
   * 取引を検索して指定します
   * 
   * @param s
   */
  protected void searchTrades(final String s) {
    // The typed text is passed unchanged to the trade store's search, limited to 30 results.
    if (logger.isTraceEnabled())
      logger.trace("selectTrade");

    // 対象となる取引を得る
    CustomerTrade[] recs = (new ProgressDialog(getShell(), "履歴調査中")).run(new Task<CustomerTrade[]>() {
      @Override
      public CustomerTrade[] execute(ProgressTracker info) {
        CustomerTrade.TradeStore t =
            ReturnRegister.this.session.getStore(CustomerTrade.class);
        // 最新30個まで
        return t.searchTrades(info, s, 30);
      }
    });

    // An empty result is handled there with a warning.
    selectFromTrades(recs);
  }

  /**
   * Turns search results into one chosen trade: warns on none, asks before discarding pending
   * quantities, lets the user pick among several, and refuses return trades.
   */
  protected void selectFromTrades(CustomerTrade[] recs) {
    // 取引が１つもなければ、なすすべなし
    if (recs.length == 0) {
      showWarning("取引が特定できません");
      return;
    }

    // すでに取引が登録状態のとき、現在の登録を捨てることOKかどうかを聞く
    if (returnRecord != null && returnRecord.hasReturnItems()) {
      // Only asked when quantities are pending; declining keeps the current trade and entries.
      boolean yes =
          YesNoPanel.ask(registerGrid.getControl(), "登録中です", "既に返品登録中ですが、登録を捨てて" + "しまいますか？", font, session);
      if (!yes)
        return; // 登録を捨てないよう、させる
    }

    // 取引一つ選択
    CustomerTrade targetTrade = null;
    // 該当取引が一つだけなのであれば、それを選択
    if (recs.length == 1) {
      // A single hit is taken without asking.
      targetTrade = recs[0];
    } else { // パターンが複数の場合、ユーザに選択させる。このとき、キャンセルされることがある
      // The selector may return null on cancel, handled just below.
      targetTrade = TradeSelector.chooseTrade(registerEdit.getControl(), font, session, recs);
    }
    // キャンセルされた場合
    if (targetTrade == null)
      return;
    // 取引が確定したので設定する

    // 元取引が返品取引だった場合も設定しない
    if (targetTrade.ctd_return_trade_id != null) {
      // A trade with a return trade id is itself a return and cannot be returned again.
      showWarning("返品取引は指定できません");
      return;
    }
    // setTrade can still refuse the trade if it is locked.
    setTrade(targetTrade);
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // 既存の取引を取り出した後の処理
  //
  //////////////////////////////////////////////////////////////////////////////

  /**
   * 指定ビューがnullでないことを確保する。nullである場合は適切な警告を出すとともにfalseを返す。
   * 
   * @return
   */
  protected boolean hasTrade() {
    // Shared guard for row actions; it warns as well as returning false.
    if (tradeView == null) {
      showWarning("返品対象取引が指定されていません");
      return false;
    }
    return true;
  }

  /**
   * Valid only for the current selection; subtotal rows fail with their own warning.
   */
  protected boolean hasGoodsRow() {
    if (!hasTrade())
      return false;
    int row = registerGrid.getSelectedRow();
    Record rec = tradeView.getRow(row).getRecord();
    if (!(rec instanceof CustomerTradeGoods)) {
      showWarning("商品ではありません");
      return false;
    }
    return true;
  }

  /**
   * 検索された取引を設定する。 ロックされていれば警告メッセージを出し、何もしない。<br>
   * ただし取引はnullでありうる。
   * 
   * @param targetTrade
   */
  protected void setTrade(CustomerTrade targetTrade) {
    // A non-null tryLock result describes the lock holder; on that path the method returns before
    // the clearing block, so the previously loaded trade stays on screen.
    if (targetTrade != null) {
      // 取引をロック
      Object lock = targetTrade.tryLock(this);
      // ロックされていた場合は警告して終わり
      if (lock != null) {
        showWarning("ロックされています：" + lock);
        targetTrade = null;
        return;
      }
    }

    // 取引がnullであるならば、表示をクリアしてリターン
    if (targetTrade == null) {
      // The null path resets all three model fields, empties the grid and labels, disables the
      // buttons and clears totals; it runs after a completed return and when the tab is left.
      tradeView = null;
      slotManager = null;
      returnRecord = null;
      tradeLabel.setText("");
      registerGrid.setRowCount(0);
      goodsStateLabel.setText("");
      detailButton.setEnabled(false);
      allButton.setEnabled(false);
      showTotal();
      return;
    }

    // 取引が指定されたのであれば、実際に取引をモデル化
    returnRecord = new ReturnTradeProcessor(session, targetTrade.f_id);
    // Grid rows and slot states both come from the processor built for this trade id, so row
    // indices line up with returnRecord's goods lines.
    tradeView = returnRecord.getGoodsLines();
    slotManager = returnRecord.getGoodsStates();
    // グリッドに反映
    int rowCount = tradeView.getRowCount();
    // Row count is set before selecting so that row 0 exists; an empty trade leaves nothing
    // selected.
    registerGrid.setRowCount(rowCount);
    registerGrid.redraw();
    if (rowCount > 0)
      registerGrid.setSelection(0, 0);

    // トレース情報
    Trace trace = targetTrade.getTrace();
    trace.getTerminal();
    // 取引関連表示
    StringBuilder buf = new StringBuilder();
    // 年月日時間 No.伝票番号
    buf.append(trace.trc_date.toString() + " " + trace.trc_time.toString() + " " + "No."
        + targetTrade.ctd_serial + " ");

    // Without a customer id the label reads 顧客未設定 and no lookup is made.
    if (targetTrade.ctd_customer_id != null) {
      CustomerInfo custInfo = CustomerInfo.find(session, targetTrade.ctd_customer_id);
      buf.append("顧客：" + custInfo.name + " ");
    } else {
      buf.append("顧客未設定 ");
    }
    // 上記表示
    tradeLabel.setText(buf.toString());

    // 詳細等ボタンを活性化
    detailButton.setEnabled(true);
    allButton.setEnabled(true);

    // 合計再表示
    showTotal();
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // 合計表示等
  //
  //////////////////////////////////////////////////////////////////////////////


  // 合計欄再表示
  protected void showTotal() {
    // Recomputes all eight total labels from the current trade and pending return, or clears them
    // all when no trade is loaded.
    if (logger.isTraceEnabled())
      logger.trace("showTotal " + returnRecord);
    // 取引なければクリアし、戻る
    if (returnRecord == null) {
      orgSalesTotalLabel.clear();
      returnedTotalLabel.clear();
      effSalesTotalLabel.clear();
      receivedTotalLabel.clear();
      receivableTotalLabel.clear();
      returningTotalLabel.clear();
      subRefundingLabel.clear();
      subReceivableLabel.clear();
      return;
    }

    // The first five figures come from the stored trade; with a trade total of 10000 and 2000
    // already returned, the effective amount shows 8000.
    CustomerTrade t = this.tradeView.getTrade();
    if (logger.isTraceEnabled())
      logger.trace("setting labels " + t.ctd_sales_price);
    // 取引総額
    orgSalesTotalLabel.setAmount(t.ctd_sales_price.toPrice());
    // 返品済額
    returnedTotalLabel.setAmount(t.ctd_returned_amount);
    // 実効取引額＝取引総額－返品済額
    effSalesTotalLabel.setAmount(t.ctd_sales_price.toPrice().minus(t.ctd_returned_amount));
    // 入金済額
    receivedTotalLabel.setAmount(t.ctd_received_amount.toPrice());
    // 売掛残額
    receivableTotalLabel.setAmount(t.getReceivableMoney().toPrice());

    // 返品額
    returningTotalLabel.setAmount(returnRecord.getCancelPrice());
    // 返金額
    subRefundingLabel.setAmount(returnRecord.getAdjustedAmount().toPrice());
    // マイナス後売掛残額
    subReceivableLabel.setAmount(returnRecord.getOverpayment().toPrice());
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // 詳細表示および取り消し取引処理
  //
  //////////////////////////////////////////////////////////////////////////////

  /**
   * 「詳細」ボタンが押された場合の処理 現在の取引記録の詳細について表示する。
   */
  @MethodAnnotation
  public void showDetail(SelectionEvent e) {
    // Unlike hasTrade, no warning is shown when no trade is loaded.
    if (tradeView == null)
      return;
    // 詳細表示
    (new TradeDetailPanel.TradeDetailDialog(registerGrid.getControl())) //
        .showTrade(session, tradeView.getTrade().f_id);

    // フォーカス
    registerEdit.setFocus();
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // 返品
  //
  //////////////////////////////////////////////////////////////////////////////

  /**
   * 返品実行
   */
  protected void performReturn() {
    // 取引が何もない場合は何もできない
    if (returnRecord == null) {
      // Both guards warn and leave all state unchanged.
      showWarning("返品対象取引がありません");
      return;
    }

    // 返品エントリが何もないのも何もできない
    if (!returnRecord.hasReturnItems()) {
      showWarning("返品登録がされていません");
      return;
    }

    // 本当に処理を行いますか？
    boolean yes = ReturnConfirmDialog.confirm(registerGrid.getControl(), font, session, tradeView.getTrade(), returnRecord);
    // The confirm dialog shows the trade and pending return; declining still commits the session
    // and keeps the entered quantities.
    if (!yes) {
      // ひとまずトランザクション自体はコミット
      session.commit();
      return;
    }

    // 実行
    // トランザクションが返されるが、これらは領収書印刷時に処理すべきなのでコミットせずにとっておく。
    Terminal terminal = Terminal.getCurrent();

    // The chosen staff member is recorded on the new return trade.
    Staff staff = StaffManager.chooseStaff(registerGrid.getControl(), session);

    // The returned queue is held back and run only after the commit below.
    DelayedTrxQueue transactions = returnRecord.createTrade(terminal, staff);

    // 返金額が金銭で発生するならば、現金による返金処理を行う
    GsMoney refund = returnRecord.getTotalRefund();
    // Only a positive refund is recorded, under this terminal and the CASH pay method's id; zero
    // refunds skip the cash balance.
    if (refund.isPositive()) {
      CashBalance.BalanceStore balanceStore = session.getStore(CashBalance.class);
      CustomerPayMethod.CustomerPayMethodStore cpms =
          session.getStore(CustomerPayMethod.class);

      balanceStore.recordRefund(terminal.f_id, cpms.findBySystem(CustomerPayMethod.PayMethodSystem.CASH).f_id,
          refund);
    }

    // ここでコミットし、その後レシートのプリントを行う。
    session.commit();
    // 保留しておいたトランザクションを実行する
    transactions.execute(session.getConnection());

    // レシート
    slip.printReturn(new ReturnTradeReceipt(returnRecord.getReturnTrade()));

    // 現在の登録を無効化
    setTrade(null);
  }

  /**
   * Only the return-count column is added beyond the trade columns; the other slot columns exist
   * but are not placed.
   */
  protected void setupRegisterGrid() {
    registerGrid.setColumns(new Column[] {nameColumn, discountColumn, unitPriceColumn, quantityColumn, amountColumn,
        // これらは返品専用のカラム
        returnCountColumn // 返品数
    });
    // Each selection change refreshes the goods state label through registerGridSelection.
    registerGrid.addListener(GridEvents.GridSelectionEvent.class, this, "registerGridSelection");
    registerGrid.setMultiSelect(true);
    // Clicks on the grid send focus back to the editor so typing keeps going there.
    registerGrid.setFocusTarget(registerEdit.getControl());
  }

  /**
   * Builds the status line for the selected goods row, for example quantity, sales method and the
   * slot's own description; other rows clear it.
   */
  @MethodAnnotation
  protected void registerGridSelection() {
    int row = registerGrid.getSelectedRow();
    // No selection, no trade and subtotal rows all clear the label instead of describing a line.
    if (row < 0 || tradeView == null || !(tradeView.getRow(row).getRecord() instanceof CustomerTradeGoods)) {
      goodsStateLabel.setText("");
      return;
    }
    CustomerTradeGoods rec = (CustomerTradeGoods) tradeView.getRow(row).getRecord();

    StringBuilder status = new StringBuilder();
    status.append("数量:" + rec.ctg_quantity + " ");
    status.append("販売時:" + rec.getMethod().desc + " ");
    TradeStateModel.GoodsSlot slot = slotManager.getSlot(rec.f_id);
    status.append(slot.describe());
    goodsStateLabel.setText("商品状態＝" + status.toString());
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // 以下、テーブルカラム
  //
  //////////////////////////////////////////////////////////////////////////////

  // ---------------------------------------------------------------------------
  // 商品名ー規格カラム
  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  // 割引カラム
  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  // 単価カラム
  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  // 数量カラム
  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  // 金額カラム
  // ---------------------------------------------------------------------------

  private Column nameColumn = new Column("商品名・規格", null) {
    // Goods rows show the goods display name, while subtotal rows show a fixed dashed caption.
    @Override
    protected String getCellText(int row) {
      if (isGoodsRow(row)) {
        return getTradeGoods(row).getGoodsDisplayName();
      } else {
        return "--------小計--------";
      }
    }

    // 商品行は0、小計行は1
    @Override
    public int getAlignment(int row) {
      // The two return values distinguish goods rows from subtotal rows.
      if (isGoodsRow(row)) {
        return 0;
      } else {
        return 1;
      }
    }
  };

  /**
   * A positive amount discount wins over a rate; for example an amount of 100 shows 100円, a rate
   * of 10 with no amount shows 10％, and neither shows blank.
   */
  private Column discountColumn = new RightAlignedColumn("割引・値引", "1234567890") {
    @Override
    protected String getCellText(int row) {
      GsPrice discount_price = GsPrice.ZERO;
      int discount_rate = 0;
      if (isGoodsRow(row)) {
        CustomerTradeGoods ctg = getTradeGoods(row);
        discount_rate = ctg.ctg_discount_rate;
        discount_price = ctg.ctg_discount_price;
      } else {
        CustomerTradeGroup ctp = getTradeGroup(row);
        discount_rate = ctp.ctp_discount_rate;
        // For a group row the money discount is used only when no rate is set, so a rate-based
        // group shows the percentage.
        if (discount_rate == 0) {
          discount_price = ctp.getMoneyDiscounted().toPrice();
        }
      }
      if (discount_price.isPositive()) {
        return discount_price.toString() + "円";
      } else if (discount_rate > 0) {
        return discount_rate + "％";
      } else
        return "";
    }
  };

  private Column unitPriceColumn = new RightAlignedColumn("単価", "1234567890") {
    @Override
    protected String getCellText(int row) {
      // Subtotal rows have no goods record and show blank here.
      CustomerTradeGoods ctg = getTradeGoods(row);
      return (ctg != null ? ctg.ctg_sales_price.toString() : "");
    }
  };

  private Column quantityColumn = new RightAlignedColumn("数量", "12345") {
    @Override
    protected String getCellText(int row) {
      CustomerTradeGoods ctg = getTradeGoods(row);
      return ctg != null ? ctg.ctg_quantity.toString() : "";
    }
  };

  private Column amountColumn = new RightAlignedColumn("金額", "1234567890") {
    @Override
    protected String getCellText(int row) {
      // Goods rows show the line's sales total, while group rows show the group amount after its
      // discount.
      CustomerTradeGoods ctg = getTradeGoods(row);
      if (ctg != null) {
        return ctg.getSalesPriceTotal().toString();
      } else {
        CustomerTradeGroup ctp = getTradeGroup(row);
        return ctp.getAfterDiscount().toString();
      }
    }
  };

  // ---------------------------------------------------------------------------
  // 未納数
  // ---------------------------------------------------------------------------
  private Column unreturnedColumn = new RightAlignedColumn("未納数", "未納数**") {
    @Override
    protected String getCellText(int row) {
      // getSlot returns null for subtotal rows, which then show blank.
      TradeStateModel.GoodsSlot slot = getSlot(row);
      if (slot == null)
        return "";
      return slot.getOrderedTotal().format();
    }
  };

  // ---------------------------------------------------------------------------
  // 返品済
  // ---------------------------------------------------------------------------
  private Column returnedColumn = new RightAlignedColumn("返品済", "返品済**") {
    @Override
    protected String getCellText(int row) {
      TradeStateModel.GoodsSlot slot = getSlot(row);
      if (slot == null)
        return "";
      return slot.getReturnedTotal().format();
    }
  };

  // ---------------------------------------------------------------------------
  // 返品数
  // ---------------------------------------------------------------------------
  private Column returnCountColumn = new RightAlignedColumn("返品数", "返品数**") {
    @Override
    protected String getCellText(int row) {
      // Non-goods rows count as zero, so they show zero and are never highlighted.
      return getReturnQuantity(row).format();
    }

    @Override
    public Color getBackground(int row) {
      // Any nonzero return quantity is highlighted, making pending lines stand out; null means the
      // grid default colour.
      if (getReturnQuantity(row).isNonZero())
        return ColorDefs.HIGHLIGHT_BACKGROUND;
      return null;
    }

    @Override
    public Color getForeground(int row) {
      if (getReturnQuantity(row).isNonZero())
        return ColorDefs.HIGHLIGHT_FOREGROUND;
      return null;
    }

    // Reads the pending quantity from returnRecord; nonzero only after inputItemCount or returnAll
    // stored one.
    private GsQuantity getReturnQuantity(int row) {
      SaleModel.GoodsLine goodsItem = getGoodsItem(row);
      if (goodsItem == null)
        return GsQuantity.ZERO;
      return returnRecord.getReturnQuantity(goodsItem);
    }
  };

  // ---------------------------------------------------------------------------
  // 補助
  // ---------------------------------------------------------------------------
  private boolean isGoodsRow(int row) {
    // Requires tradeView to be set; every non-goods row is treated as a group row, which
    // getTradeGroup then casts to CustomerTradeGroup.
    return tradeView.getRow(row).getRecord() instanceof CustomerTradeGoods;
  }

  private SaleModel.GoodsLine getGoodsItem(int row) {
    if (!isGoodsRow(row))
      return null;
    return tradeView.getGoodsLine(row);
  }

  // 商品行である場合にトレードグッズを返す。
  private CustomerTradeGoods getTradeGoods(int row) {
    if (!isGoodsRow(row))
      return null;
    return (CustomerTradeGoods) tradeView.getRow(row).getRecord();
  }

  private CustomerTradeGroup getTradeGroup(int row) {
    if (isGoodsRow(row))
      return null;
    return (CustomerTradeGroup) tradeView.getRow(row).getRecord();
  }

  private TradeStateModel.GoodsSlot getSlot(int row) {
    CustomerTradeGoods goods = getTradeGoods(row);
    if (goods == null)
      return null;
    return slotManager.getSlot(goods.f_id);
  }

  /**
   * Focus goes straight to the editor so input can start on entering the tab.
   */
  public void onEnterTab() {
    registerEdit.setFocus();
  }

  @Override
  public boolean onLeaveTab() {
    // Leaving drops the loaded trade and pending quantities and rolls back uncommitted session
    // work; leaving is never refused.
    setTrade(null);
    clearWarning();
    session.rollback(); // 現在のトランザクションのロールバック
    return true;
  }

  @Override
  public boolean canLeave(boolean active) {
    // The reset happens only when this tab is active; either way the answer is true.
    if (active) {
      setTrade(null);
      clearWarning();
      session.rollback(); // 現在のトランザクションのロールバック
    }
    return true;
  }

  public void setFont(Font font) {
    // Stored for later dialogs; has no effect on dialogs already open.
    this.font = font;
  }

  public void setFocus() {
    registerEdit.setFocus();
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // ヘルパ
  //
  //////////////////////////////////////////////////////////////////////////////

  /**
   * 警告表示
   */
  protected void showWarning(String text) {
    // Every warning also beeps through the grid's control.
    warningLabel.setText(text);
    beep();
  }

  /**
   * 警告表示クリア
   */
  protected void clearWarning() {
    warningLabel.setText("");
  }

  protected void beep() {
    // Delegates to SwtUtils with the grid control.
    SwtUtils.beep(registerGrid.getControl());
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // ファンクションボタン
  //
  //////////////////////////////////////////////////////////////////////////////

  public class FuncButton extends ButtonControl {
    /**
     * Set once from the Bind user data; the function is what a click dispatches.
     */
    protected KeyCode key;
    protected RegisterFunction function;

    @Override
    public void setUserData(Object userData) {
      // The user data is always the key/function Pair built in createFuncButtons.
      Pair<KeyCode, RegisterFunction> pair = (Pair<KeyCode, RegisterFunction>) userData;
      this.key = pair.first;
      this.function = pair.second;
      // The caption joins both abbreviations with a colon, key first.
      button.setText(pair.first.abbreviation + ":" + pair.second.abbreviation);
      // After a click, focus returns to the register editor.
      setFocusTarget(ReturnRegister.this.registerEdit.getControl());
    }

    @Override
    protected void onSelection(SelectionEvent e) {
      ReturnRegister.this.clearWarning();
      // Clicking does exactly what the mapped key does, after clearing the old warning.
      dispatchFunc(function);
    }
  }
}
