/*
 * Runs the sale tab of the register. Keys typed in registerEdit arrive as events, are mapped
 * through the stored key definitions to a RegisterFunction, and are dispatched together with any
 * digits typed before the key. Up to four sales are kept in sales, with model pointing at the one
 * on screen, and the cashdesk buttons switch between them; each switch resets return mode and the
 * multiplier. Goods, discounts, quantities and receivings change the model, after which
 * totalChanged or refresh push the totals to the grid, the labels and the customer display.
 * Settling checks the receiving, asks for confirmation and a staff member, saves the trade with
 * its lines and receivings, commits, then runs the queued inventory moves and commits again before
 * printing.
 */
package com.cm55.gs.swt.register.sale;

import com.cm55.gs.bl.billing.BargainApplier;
import com.cm55.gs.bl.billing.Receiving;
import com.cm55.gs.bl.billing.RewardsModel;
import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.cash.CashBalance;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeState;
import com.cm55.gs.db.customer.CustomerTrade.TradeStore;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGroup;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.customer.SalesCategory.SalesSystem;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.price.TempPrice;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.value.JanValue;
import com.cm55.gs.dev.cd.CustomerDisplay;
import com.cm55.gs.dev.cd.CustomerDisplayFactory;
import com.cm55.gs.dev.rp.ReceiptOutput;
import com.cm55.gs.dev.rp.ReceiptPrinterManager;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AmountLabel;
import com.cm55.gs.swt.customer.slip.SlipPrinter;
import com.cm55.gs.swt.goods.GoodsEditPanel;
import com.cm55.gs.swt.goods.GoodsSearchPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.register.KeyDefinitions;
import com.cm55.gs.swt.register.RegisterEdit;
import com.cm55.gs.swt.register.RegisterFunction;
import com.cm55.gs.swt.register.RegisterTab;
import com.cm55.gs.swt.register.SelectionDialog;
import com.cm55.gs.swt.register.TextInputPanel;
import com.cm55.gs.swt.register.YesNoPanel;
import com.cm55.gs.swt.register.customer.CustomerSelector;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ButtonControl;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.KeyCode;
import com.cm55.ui.LabelItem;
import com.cm55.ui.LeftAligned;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Label;

/**
 * 販売登録。商品コード・JANを入力して明細に加え、金種を指定して預かり金額を入力し、
 * 確認の上で取引を保存してレシートを印字する。
 * <ul>
 * <li>数字＋実行：商品コードまたはJANで商品を加える。未登録のJANは簡易JAN登録できる</li>
 * <li>数字＋割引・値引・単価・数量：選択行の割引率・値引額・単価・数量を変える（数字なしなら入力を求める）</li>
 * <li>数字＋掛け算：次に加える商品の数量</li>
 * <li>数字＋金種指定入金：その金額を選んだ支払方法で預かる。数字＋ポイント使用：ポイントで預かる</li>
 * <li>数字＋顧客指定：顧客を検索して指定する</li>
 * <li>実行（入力なし）：販売を確定する。掛売：顧客の掛売として確定する</li>
 * <li>保留：登録中の販売を保留して新しい販売を始める。キャッシュデスク選択・ボタンで保留した販売に戻る</li>
 * </ul>
 */
public class SalePanel extends BasePanel implements RegisterTab {

  private static final Logger log = LogFactory2.getLogger(SalePanel.class);

  /** 保留できる販売（キャッシュデスク）の数 */
  private static final int MAX_SALES = 4;

  /** このタブで扱う機能。ENTER等を除きボタンにもなる */
  private static final RegisterFunction[] FUNCTIONS = RegisterFunction.all();

  /** 入力した数字と共に押すと、数字を受け取る機能 */
  private static final RegisterFunction[] INPUT_FUNCTIONS = { RegisterFunction.ENTER, RegisterFunction.ENTER2,
      RegisterFunction.RECEIVE_BY_METHOD, RegisterFunction.CUSTOMER_SELECT, RegisterFunction.CHANGE_DISCOUNT_RATE,
      RegisterFunction.CHANGE_DISCOUNT_PRICE, RegisterFunction.CHANGE_ITEM_PRICE, RegisterFunction.ITEM_COUNT_INPUT,
      RegisterFunction.MULTIPLY, RegisterFunction.USE_POINTS };

  public @FieldMarker Label customerLabel;
  public @FieldMarker GridEvents registerGrid;
  public @FieldMarker Label receivingLabel;
  /**
   * Cleared on every key event and in onLeaveTab; showWarning writes here and also beeps.
   */
  public @FieldMarker Label warningLabel;
  public @FieldMarker RegisterEdit registerEdit;

  public @FieldMarker AmountLabel totalLabel;
  public @FieldMarker AmountLabel taxLabel;
  public @FieldMarker AmountLabel entrustedLabel;
  public @FieldMarker AmountLabel changeLabel;

  /**
   * Prints the receipt after settling and the acknowledgement for lastSale.
   */
  private final SlipPrinter slip;
  /**
   * Obtained from preferences through getOrCreateInstance; used both to build the buttons and to
   * map every key event to a function.
   */
  private KeyDefinitions keyDefinitions;
  /**
   * Given by the frame through setFont and passed to each dialog this tab opens.
   */
  private Font font;

  /** 登録中の販売 */
  protected SaleModel model;

  /** 保留中を含む販売。modelはその一つ */
  protected final List<SaleModel> sales = new ArrayList<>();

  /** 販売の切り替えボタン */
  private final RadioButtonGroup cashdesks = new RadioButtonGroup();

  /** 返品モード。加える商品の数量を負にする */
  protected boolean returnMode;

  /** 掛け算モードで次に加える商品の数量。無ければnull */
  protected GsQuantity multiplier;

  /** 最後に確定した販売。領収書に使う */
  protected SaleModel lastSale;

  /** 特売の適用。画面を開いた日の特売 */
  private BargainApplier bargainApplier;

  /** カスタマーディスプレイ */
  protected CustomerDisplay display;

  public SalePanel(SlipPrinter slip, Session session) {
    this.slip = slip;
    Preference.PreferenceStore p = session.getStore(Preference.class);
    keyDefinitions = p.getOrCreateInstance(KeyDefinitions.class, true);

    // Four caption/amount pairs, all filled by refresh.
    Item2 totalItem = new PairedGroup(
        new LabelItem(null, "　合計"), new Bind("totalLabel", AmountLabel.class),
        new LabelItem(null, "　内消費税"), new Bind("taxLabel", AmountLabel.class),
        new LabelItem(null, "　預かり"), new Bind("entrustedLabel", AmountLabel.class),
        new LabelItem(null, "　お釣り"), new Bind("changeLabel", AmountLabel.class));

    // From top to bottom: the customer label beside the cashdesk buttons, the item grid, then the
    // totals, the receiving summary, the input field with the warning, and two rows of function
    // buttons for function keys and character keys.
    Item2 borderItem = new BorderAttachments.VerticalAttachments(
        new BorderAttachments.HorizontalAttachments(null, new LabelItem("customerLabel", ""), cashdesks.panelItem),
        new Bind("registerGrid", GridEvents.class),
        new ItemList(
            new TextItem(null, "合計", totalItem),
            new LabelItem("receivingLabel", ""),
            new ItemGroup(new Bind("registerEdit", RegisterEdit.class), new LabelItem("warningLabel", "")),
            createFuncButtons(KeyCode.FUNCTION_KEYS),
            createFuncButtons(KeyCode.CHARACTER_KEYS)));
    panelItem = new ControllerItem(this, new TextItem(null, "販売", borderItem));
  }

  /** キーの割り当てられた機能のボタン。入力欄で扱う機能は除く */
  private Item2 createFuncButtons(KeyCode[] keys) {
    List<RegisterFunction> exclude = Arrays.asList(RegisterFunction.ENTER, RegisterFunction.ENTER2, RegisterFunction.ESCAPE,
        RegisterFunction.MANKEN, RegisterFunction.PREVIOUS_LINE, RegisterFunction.NEXT_LINE, RegisterFunction.CHANGE_ALL_METHOD);
    ArrayList<Item2> funcItems = new ArrayList<>();
    for (KeyCode key : keys) {
      RegisterFunction func = keyDefinitions.getFunction(key);
      // A key with no assigned function gets no button either; each button carries its key and
      // function as user data for FuncButton.
      if (func != null && !exclude.contains(func)) funcItems.add(new Bind(null, FuncButton.class, new Pair<>(key, func)));
    }
    return new LeftAligned(new ItemGroup(funcItems.toArray(new Item2[0])));
  }

  @Override
  protected void initialize() {
    registerGrid.setColumns(new Column[] { nameColumn, discountColumn, unitPriceColumn, quantityColumn, amountColumn });
    registerGrid.setFocusTarget(registerEdit.getControl());

    // Falls back to ESC when no key is defined for ESCAPE; MANKEN has no fallback.
    registerEdit.escapeKey = keyDefinitions.getKeyOrDefault(RegisterFunction.ESCAPE, KeyCode.ESC);
    registerEdit.mankenKey = keyDefinitions.getKey(RegisterFunction.MANKEN);
    RegisterEdit.RegisterEditorConfig config = new RegisterEdit.RegisterEditorConfig();
    // Function keys are the keys of every function, while enter keys are only those whose function
    // also takes the typed number, as listed in INPUT_FUNCTIONS.
    config.setFunctionKeys(keyDefinitions.getKeys(FUNCTIONS));
    config.setEnterKeys(keyDefinitions.getKeys(INPUT_FUNCTIONS));
    registerEdit.setConfig(config);
    registerEdit.addListener(RegisterEdit.RegisterEditEventFired.class, this, "registerEditEvent");

    cashdesks.initButtons(registerEdit.getControl());
    cashdesks.addListener(RadioButtonGroup.SelectedIndex.class, this, "cashdeskSelected");

    // 販売中の商品・合計はカスタマーディスプレイに表示する
    display = CustomerDisplayFactory.create(getShell(), session);
    // The display is closed when the grid is disposed, together with the tab.
    registerGrid.getControl().addDisposeListener(e -> display.close());

    // Starts with one empty sale; selectSale uses display, so this has to come after the display
    // is created.
    newSale();
  }

  @MethodAnnotation
  public void registerEditEvent(RegisterEdit.RegisterEditEventFired e) {
    if (log.isTraceEnabled()) log.trace("registerEditEvent " + e);
    // A warning therefore lasts only until the next key.
    clearWarning();
    if (e instanceof RegisterEdit.RegisterEditEventEmpty) return;
    // Only number events carry text; other keys dispatch with null, which functions such as ENTER
    // treat as no input.
    String text = e instanceof RegisterEdit.RegisterEditEventNumber ? ((RegisterEdit.RegisterEditEventNumber) e).text : null;
    dispatchFunc(keyDefinitions.getFunction(e.key), text);
    // 機能の開いたダイアログ（続けて二つ開くと閉じた後に入力欄へ戻らない）の後も、入力欄でキーを受ける
    registerEdit.setFocus();
  }

  /**
   * 機能を実行する。キーとボタンに共通
   * @param text 入力された数字。無ければnull
   */
  protected void dispatchFunc(RegisterFunction func, String text) {
    // A key with no assigned function does nothing.
    if (func == null) return;
    switch (func) {
      case ENTER:
      case ENTER2:
        // With digits, ENTER adds goods by code; without digits it settles as a cash sale. E.g.
        // typing 123 and ENTER adds goods 123, while ENTER alone settles.
        if (text != null) addGoods(text);
        else settle(false);
        break;
      case CREDIT_SALE:
        settle(true);
        break;
      case RECEIVE_BY_METHOD:
        if (text != null) receive(text);
        else showWarning("金額を入力してください");
        break;
      case USE_POINTS:
        usePoints(text);
        break;
      case CUSTOMER_SELECT:
        selectCustomer(text);
        break;
      case GOODS_SELECT:
        selectGoods();
        break;
      case GOODS_INFO:
        // selectedGoods warns and gives null when no goods row is selected, so a subtotal row
        // opens nothing.
        if (selectedGoods() != null) new GoodsEditPanel.GoodsInfoDialog(registerGrid.getControl()).show(session, selectedGoods().getTradeGoods().getGoods());
        break;
      case DELETE_ONE_ITEM:
        deleteSelectedRow();
        break;
      case DELETE_ALL_ITEMS:
        // Asks only when the sale has rows; the emptied sale replaces the current one in the same
        // slot, so the held sales keep their positions.
        if (model.getRowCount() > 0 && YesNoPanel.ask(registerGrid.getControl(), "全削除", "すべて削除しますか？", font, session)) {
          int index = sales.indexOf(model);
          sales.set(index, newModel());
          selectSale(index);
        }
        break;
      case ITEM_COUNT_1:
      case ITEM_COUNT_2:
      case ITEM_COUNT_3:
      case ITEM_COUNT_4:
        // The quantity is func.code minus ITEM_COUNT_INPUT.code, passed as text so editLine does
        // not prompt; e.g. a code two above gives quantity 2.
        editLine(RegisterFunction.ITEM_COUNT_INPUT, Integer.toString(func.code - RegisterFunction.ITEM_COUNT_INPUT.code));
        break;
      case ITEM_COUNT_INPUT:
      case CHANGE_DISCOUNT_RATE:
      case CHANGE_DISCOUNT_PRICE:
      case CHANGE_ITEM_PRICE:
        editLine(func, text);
        break;
      case MULTIPLY:
        GsPrice count = inputNumber(func.desc, "数量", text);
        // Zero or cancelled input leaves any earlier multiplier in place.
        if (count == null || count.isZero()) return;
        // Fractions are kept; addGoods uses the multiplier for the next goods only.
        multiplier = new GsQuantity(count.getValue());
        warningLabel.setText("×" + multiplier);
        break;
      case ENSURE_SUBTOTAL:
        // A negative result means there were no goods to subtotal; otherwise the new subtotal row
        // is taken as the last row and gets selected.
        if (model.addSubtotal() < 0) showWarning("小計する商品がありません");
        else totalChanged(model.getRowCount() - 1);
        // Shown in both cases, even after the warning.
        display.showTotal(model.getRealTotal().toMoney());
        break;
      case TOGGLE_RETURN_MODE:
        returnMode = !returnMode;
        showState();
        break;
      case SUSPEND_SESSION:
        suspend();
        break;
      case SELECT_CASHDESK_1:
      case SELECT_CASHDESK_2:
      case SELECT_CASHDESK_3:
      case SELECT_CASHDESK_4:
        // func.code is used as the index into sales, so only sales that already exist can be
        // chosen.
        if (func.code < sales.size()) selectSale(func.code);
        else showWarning("その販売はありません");
        break;
      case PREVIOUS_LINE:
      case NEXT_LINE:
        // Moves the selection by one row and stops at either end without wrapping.
        int row = registerGrid.getSelectedRow() + (func == RegisterFunction.NEXT_LINE ? 1 : -1);
        if (row >= 0 && row < model.getRowCount()) registerGrid.setSelection(row, 0);
        break;
      case AKNOWREDGMENT:
        if (lastSale == null) showWarning("領収書を発行する販売がありません");
        else slip.printReceipt(lastSale);
        break;
      case OPEN_DRAWER:
        ReceiptOutput output = new ReceiptPrinterManager(getShell(), session).getOutput();
        // A separate output is opened just for the drawer and is closed in finally, even if
        // openDrawer throws.
        try {
          output.openDrawer();
        } finally {
          output.close();
        }
        break;
      case HELP:
        new HelpPage("window/register/register/TabSale.html").show();
        break;
      default:
        // 販売状態の変更は確定した販売について状態変更タブで行う
        showWarning(func.desc + "は状態変更タブで行います");
        break;
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // 販売の切り替え
  //////////////////////////////////////////////////////////////////////////////

  /** 新しい販売のモデル。特売はその時刻で適用する */
  private SaleModel newModel() {
    TradeStore tradeStore = session.getStore(CustomerTrade.class);
    CustomerTrade trade = tradeStore.newRecord();
    // The category comes from the REGISTER sales system, so every sale from this tab is recorded
    // under it.
    trade.ctd_category_id = SalesCategory.getSalesCategory(session, SalesSystem.REGISTER).f_id;
    return new SaleModel(trade, Terminal.getCurrent());
  }

  /** 新しい販売を始める。保存していない変更と保留中の販売は捨てる */
  protected void newSale() {
    // Rolls back the shared session before the held sales are dropped.
    session.rollback();
    sales.clear();
    sales.add(newModel());
    selectSale(0);
  }

  /** 登録中の販売を保留し、新しい販売を始める */
  protected void suspend() {
    // Only a sale with lines can be held, so no empty sale is set aside.
    if (model.getSummary().lineCount == 0) {
      showWarning("商品が登録されていません");
      return;
    }
    // At most MAX_SALES (four) sales exist at once; with four already present, nothing is added.
    if (sales.size() >= MAX_SALES) {
      showWarning("これ以上保留できません");
      return;
    }
    // The current sale stays in the list as held; the new one is appended and becomes current.
    sales.add(newModel());
    selectSale(sales.size() - 1);
  }

  /** 確定した販売を除き、空の販売に移る */
  private void saleDone() {
    // Drops the settled sale and reuses any empty one in the list; e.g. [held A, settled B]
    // becomes [A, new], while [empty A, settled B] becomes [A] with A selected.
    sales.remove(model);
    for (SaleModel sale : sales) {
      if (sale.getRowCount() == 0) {
        selectSale(sales.indexOf(sale));
        return;
      }
    }
    sales.add(newModel());
    selectSale(sales.size() - 1);
  }

  /** 販売を選ぶ。保留していた販売ならその続きになる */
  protected void selectSale(int index) {
    model = sales.get(index);
    // Created once, on the first selection, with that day's date; later sales reuse it, including
    // those after newSale.
    if (bargainApplier == null) bargainApplier = new BargainApplier(session, new EDate());
    // Each selection stamps the model with the current time through the applier, including when a
    // held sale is resumed.
    bargainApplier.setModelTime(model, new ETime());
    returnMode = false;
    multiplier = null;
    // The captions are rebuilt from a copy of the list on every switch, so the buttons follow
    // every added or removed sale.
    cashdesks.setRegisterCaptions(new ArrayList<>(sales));
    cashdesks.select(index);
    showState();
    refresh();
    if (model.getRowCount() == 0) display.clear();
    else display.showTotal(model.getRealTotal().toMoney());
  }

  @MethodAnnotation
  public void cashdeskSelected(RadioButtonGroup.SelectedIndex e) {
    selectSale(e.index);
    registerEdit.setFocus();
  }

  //////////////////////////////////////////////////////////////////////////////
  // 明細
  //////////////////////////////////////////////////////////////////////////////

  /** 商品コード、インストアJANまたはJANの商品を一つ加える。未登録のJANは簡易JAN登録できる */
  protected void addGoods(String code) {
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    // The in-store format is tried first; when decode gives null, the text is not treated as an
    // in-store code.
    Integer instoreCode = InstoreJan.getInstance(session).getGoodsFormat().decode(code);
    Goods goods = instoreCode == null ? null : goodsStore.findByCode(instoreCode);
    // Next comes the JAN lookup; when several goods share the JAN, the first one is used.
    Goods[] found = goods == null ? goodsStore.findByJan(code) : new Goods[] { goods };
    if (found.length > 0) goods = found[0];
    // Last, text of up to nine characters is read as a goods code; nine digits always fit in an
    // int, e.g. "123" finds goods 123.
    if (goods == null && code.length() <= 9) goods = goodsStore.findByCode(Integer.valueOf(code));
    // System goods are the bargains' discount lines, which no code enters.
    if (goods != null && goods.gds_system != null) goods = null;
    // Reached only when nothing matched; it offers quick registration, but only for a valid JAN.
    if (goods == null) goods = registerInterim(code);
    if (goods == null) {
      showWarning("商品がありません：" + code);
      return;
    }
    addGoods(goods);
  }

  protected void addGoods(Goods goods) {
    PriceSlot.PriceSlotDao priceStore = session.getStore(PriceSlot.class);
    // The multiplier is used once and then cleared, even if the quantity is negated for return
    // mode; e.g. 3 × then a code adds quantity 3, or -3 in return mode.
    GsQuantity quantity = multiplier == null ? GsQuantity.ONE : multiplier;
    multiplier = null;
    int row = model.getRowCount();
    // New goods go to the end of the sale at today's selling price.
    model.insertGoods(row, goods, priceStore.priceOfKind(goods, PriceSlot.PriceKind.Selling, new EDate()).getSalesPrice(),
        null, returnMode ? quantity.negate() : quantity, null);
    totalChanged(row);
  }

  /**
   * 未登録のJANの商品を、入力した税込単価で簡易JAN登録する。登録した商品は簡易JAN登録の一覧に出る。
   * @return 登録した商品。JANでないか、登録しなければnull
   */
  private Goods registerInterim(String jan) {
    // Text that is not a valid JAN, such as a plain goods code, gets no offer.
    if (!new JanValue(jan).isValid()) return null;
    if (!YesNoPanel.ask(registerGrid.getControl(), "簡易JAN登録", "未登録のJANです：" + jan + "\n簡易JAN登録しますか？", font, session)) return null;
    GsPrice price = inputNumber("簡易JAN登録", "税込単価", null);
    if (price == null) return null;
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    Goods goods = goodsStore.newRecord();
    // The new record gets a freshly generated goods code.
    goods.gds_code = goodsStore.generateCode();
    goods.gds_name = "簡易JAN " + jan;
    goods.setYomi("");
    goods.setJanCode(jan);
    goods.gds_interim = true;
    goods.write(null);
    PriceSlot.PriceSlotDao priceStore = session.getStore(PriceSlot.class);
    // The entered price includes tax and is stored as the tax-excluded selling price for today.
    priceStore.setPrice(goods.f_id, PriceSlot.PriceKind.Selling, GsConsumptionTax.excludeTaxFor(session, new EDate(), price));
    // Committed at once, so the new goods survive a later rollback in newSale even if this sale is
    // discarded.
    session.commit();
    return goods;
  }

  private void selectGoods() {
    Goods goods = new GoodsSearchPanel.GoodsSearchDialog(registerGrid.getControl()).select(session);
    if (goods != null) addGoods(goods);
    registerEdit.setFocus();
  }

  /** 選択された商品行。無ければ警告してnull */
  private SaleModel.GoodsItem selectedGoods() {
    int row = registerGrid.getSelectedRow();
    // Subtotal rows have no goods item, so here they count as not selected.
    SaleModel.GoodsItem item = row < 0 || row >= model.getRowCount() ? null : model.getGoodsItem(row);
    if (item == null) showWarning("商品行が選択されていません");
    return item;
  }

  private void deleteSelectedRow() {
    int row = registerGrid.getSelectedRow();
    if (row < 0 || row >= model.getRowCount()) {
      showWarning("行が選択されていません");
      return;
    }
    // A subtotal row contributes zero to the amount shown as removed.
    GsPrice removed = model.getGoodsItem(row) == null ? GsPrice.ZERO : model.getGoodsItem(row).getRealTotal();
    model.removeRow(row);
    // Keeps the selection at the same position, or on the new last row when the last row was
    // removed; with no rows left this is -1 and totalChanged only refreshes.
    totalChanged(Math.min(row, model.getRowCount() - 1));
    display.showChange(model.getRealTotal().toMoney(), removed);
  }

  /**
   * 選択行の数量・単価・割引率・値引額を変える。割引率・値引額は小計行にも使える。
   * @param text 入力された数字。nullなら入力を求める
   */
  protected void editLine(RegisterFunction func, String text) {
    int row = registerGrid.getSelectedRow();
    boolean groupDiscount = func == RegisterFunction.CHANGE_DISCOUNT_RATE || func == RegisterFunction.CHANGE_DISCOUNT_PRICE;
    // Goods rows can be edited unless they are system-use; subtotal rows accept only a discount
    // rate or price, so e.g. a quantity change on a subtotal row is refused.
    if (row < 0 || row >= model.getRowCount() || (model.getGoodsItem(row) == null ? !groupDiscount : model.getGoodsItem(row).isSystemUse())) {
      showWarning("変更できる行が選択されていません");
      return;
    }
    // The prompt label is the function description with "の変更" or "の指定" removed.
    GsPrice value = inputNumber(func.desc, func.desc.replaceAll("の変更|の指定", ""), text);
    if (value == null) return;
    SaleModel.GoodsItem item = model.getGoodsItem(row);
    switch (func) {
      case CHANGE_DISCOUNT_RATE:
        // Rates must be below 100 and whole; e.g. 10 is accepted, while 100 or 12.5 are refused;
        // zero skips the whole-number check.
        if (value.compareTo(new GsPrice(100)) >= 0 || value.isNonZero() && value.round().compareTo(value) != 0) {
          showWarning("割引率が不適当です");
          return;
        }
        model.setDiscountRate(row, value.getValue().intValue());
        display.showQuantity(model.getRealTotal().toMoney(), value.getValue().intValue(), discountOf(row));
        break;
      case CHANGE_DISCOUNT_PRICE:
        model.setDiscountPrice(row, value);
        display.showSubtotal(model.getRealTotal().toMoney(), discountOf(row));
        break;
      case CHANGE_ITEM_PRICE:
        model.changePrice(row, value);
        break;
      default:
        // Zero is refused, and a fractional quantity is refused unless the goods allow fractions.
        if (value.isZero() || !item.getTradeGoods().getGoods().gds_frac_quantity && value.round().compareTo(value) != 0) {
          showWarning("数量が不適当です");
          return;
        }
        // Keeps the sign of the existing quantity, so a return-mode line stays negative; e.g.
        // entering 2 on a -1 line gives -2.
        model.setQuantity(row, new GsQuantity(item.getQuantity().isNegative() ? -value.getValue() : value.getValue()));
        break;
    }
    totalChanged(row);
  }

  /** 行の割引・値引の額 */
  private GsPrice discountOf(int row) {
    SaleModel.GoodsItem item = model.getGoodsItem(row);
    // A subtotal row uses its group's money discounted; a goods row uses list total minus sales
    // total, e.g. 1,000 and 900 give 100.
    if (item == null) return ((CustomerTradeGroup) model.getLine(row).getRecord()).getMoneyDiscounted().toPrice();
    return item.getTradeGoods().getListPriceTotal().subtract(item.getTradeGoods().getSalesPriceTotal());
  }

  /**
   * 数値を得る。textが無ければ入力を求める。
   * @return 数値。負数・数値でない入力は警告してnull、取消もnull
   */
  private GsPrice inputNumber(String title, String name, String text) {
    // A cancelled prompt gives null, which is returned without a warning.
    if (text == null) text = TextInputPanel.inputText(registerGrid.getControl(), title, name + "を入力してください", font, session, true);
    if (text == null) return null;
    try {
      // A parse failure falls through to the same warning as a negative value; e.g. "abc" and "-5"
      // both warn and give null, while "0" is returned.
      GsPrice value = new GsPrice(text.trim());
      if (!value.isNegative()) return value;
    } catch (RuntimeException ex) {
    }
    showWarning(name + "が不適当です：" + text);
    return null;
  }

  /** 明細・合計が変わった。預かりは取り消される */
  private void totalChanged(int row) {
    // Keeps the receiving's and the trade's sales total in step with the lines.
    model.getReceiving().setSalesTotal(model.getRealTotal().toMoney());
    model.getTrade().ctd_sales_price = model.getRealTotal().toMoney();
    refresh();
    // A negative row only refreshes, with no selection or display update.
    if (row < 0) return;
    registerGrid.setSelection(row, 0);
    SaleModel.GoodsItem item = model.getGoodsItem(row);
    // Subtotal rows are selected but not sent to the display.
    if (item != null) display.showItem(model.getRealTotal().toMoney(), item.getTradeGoods().getGoods(), item.getQuantity(), item.getRealTotal());
  }

  private void selectCustomer(String text) {
    Customer customer;
    try {
      // Errors from the customer search are shown as a warning with their message instead of
      // propagating.
      customer = CustomerSelector.selectCustomer(registerGrid.getControl(), font, session, text);
    } catch (RuntimeException ex) {
      showWarning(ex.getMessage());
      return;
    }
    if (customer == null) return;
    model.getTrade().setCustomer(customer);
    showState();
  }

  //////////////////////////////////////////////////////////////////////////////
  // 入金
  //////////////////////////////////////////////////////////////////////////////

  /** 支払方法を選んで預かり金額を設定する */
  protected void receive(String text) {
    if (model.getSummary().lineCount == 0) {
      showWarning("商品が登録されていません");
      return;
    }
    CustomerPayMethod.CustomerPayMethodStore store = session.getStore(CustomerPayMethod.class);
    final CustomerPayMethod[] methods = store.findForCounter(false);
    CustomerPayMethod method = SelectionDialog.show(registerGrid.getControl(), "支払方法選択", methods, font, session,
        new Column[] { new Column("支払方法", null) {
          @Override
          protected String getCellText(int row) {
            return methods[row].cpm_name;
          }
        } });
    // The typed digits are read as a whole money amount for the chosen method; if no method is
    // chosen, nothing changes.
    if (method != null) receive(method, new GsMoney(Long.parseLong(text)));
    registerEdit.setFocus();
  }

  protected void receive(CustomerPayMethod method, GsMoney amount) {
    model.getReceiving().setReceiving(method, amount);
    refresh();
    // The display receives the change due, negated, along with the method's name, reading and
    // amount.
    display.showPayment(model.getReceiving().getChangeDue().negate(), method.cpm_name, method.cpm_yomi, amount.toPrice());
  }

  /** 顧客のポイントで預かる。金額が無ければ合計まで、使えるだけ使う */
  protected void usePoints(String text) {
    Customer customer = model.getTrade().getCustomer();
    if (customer == null || model.getSummary().lineCount == 0) {
      showWarning("顧客と商品を指定してください");
      return;
    }
    GsMoney points = new RewardsModel(customer).getValidTotal();
    // With no typed amount, uses the smaller of the valid points and the sale total; e.g. 500
    // points on a 1,200 sale uses 500, and 2,000 points uses 1,200.
    GsMoney amount = text != null ? new GsMoney(Long.parseLong(text)) : points.min(model.getRealTotal().toMoney());
    // Zero, or a typed amount above the valid points, is refused.
    if (!amount.isPositive() || amount.compareTo(points) > 0) {
      showWarning("使えるポイントは " + points + " です");
      return;
    }
    CustomerPayMethod.CustomerPayMethodStore store = session.getStore(CustomerPayMethod.class);
    receive(store.findBySystem(CustomerPayMethod.PayMethodSystem.POINTS), amount);
  }

  //////////////////////////////////////////////////////////////////////////////
  // 確定
  //////////////////////////////////////////////////////////////////////////////

  /**
   * 確認の上で保存し、レシートを印字して次の販売に移る。
   * 現計は預かりが足りていること、掛売は顧客と回収方法を指定し、足りない分が売掛となる。
   */
  protected void settle(boolean credit) {
    if (model.getSummary().lineCount == 0) {
      showWarning("商品が登録されていません");
      return;
    }
    Receiving.ReceivingStatus status = model.getReceiving().computeStatus();
    // Credit and cash use different checks on the same status; the status's own description is
    // preferred as the warning.
    if (credit ? !status.isSettled() : !status.isBalanceOk()) {
      showWarning(status.describe().length() > 0 ? status.describe() : "入金を指定してください");
      return;
    }
    RecoveryMethod recovery = null;
    if (credit) {
      if (model.getTrade().ctd_customer_id == null) {
        showWarning("掛売には顧客を指定してください");
        return;
      }
      RecoveryMethod.RecoveryMethodStore store = session.getStore(RecoveryMethod.class);
      final RecoveryMethod[] methods = store.findAllSorted();
      recovery = SelectionDialog.show(registerGrid.getControl(), "回収方法選択", methods, font, session,
          new Column[] { new Column("回収方法", null) {
            @Override
            protected String getCellText(int row) {
              return methods[row].rmd_name;
            }
          } });
      // Cancelling the method choice ends the settle with nothing written.
      if (recovery == null) return;
    }
    // Confirmation and staff choice both come before any write, so cancelling either leaves the
    // sale untouched.
    if (!SaleConfirmPanel.showConfirm(registerGrid.getControl(), font, session, model)) return;
    Staff staff = StaffManager.chooseStaff(registerGrid.getControl(), session);
    if (staff == null) return;

    // Set only after every dialog has passed.
    if (recovery != null) model.getTrade().ctd_recovery_method_id = recovery.f_id;
    // 顧客のある販売は保存でその顧客のポイントの記録を書く（使うポイントが無くても）ので、他で変わって
    // いないかを保存と同じトランザクションで確かめ、今の量を読み直す。変わっていれば前に読んだままの
    // トランザクションを終え、次の確定（ポイント払いなら他の支払）で保存できるようにする
    CustomerReceiving points = model.getReceiving().findReceivingBySystem(CustomerPayMethod.PayMethodSystem.POINTS);
    Customer customer = model.getTrade().getCustomer();
    if (customer != null && !new RewardsModel(customer).canRedeem(points != null ? points.crc_amount : GsMoney.ZERO)) {
      session.rollback();
      showWarning(points != null ? "ポイントの使用ができません" : "他端末でポイントによる支払いか、ポイント削除を実行中です");
      return;
    }
    // Trade, lines and receivings are committed first; the queued inventory moves run afterwards
    // and get their own commit, so the sale is already stored when they run.
    DelayedTrxQueue transactions = save(Terminal.getCurrent(), staff);
    session.commit();
    transactions.execute(session);
    session.commit();

    // Printed before saleDone switches model to another sale.
    slip.printSale(model);
    display.showTotal(model.getReceiving().getChangeDue().negate());
    lastSale = model;
    saleDone();
  }

  /**
   * 取引・明細・小計・入金を保存し、端末の残高に入金を加える。単価変更した明細は単価変更履歴に残す。
   * 在庫からの出庫は返されたキューとして、コミットの後で実行する。
   */
  protected DelayedTrxQueue save(Terminal terminal, Staff staff) {
    Trace.TraceStore traceStore = session.getStore(Trace.class);
    // One trace per sale ties the trade to the terminal and staff and gives the date used for line
    // gross profit.
    Trace trace = traceStore.newTrace(terminal, staff);
    CustomerTrade trade = model.getTrade();
    Receiving receiving = model.getReceiving();

    trade.ctd_trace_id = trace.f_id;
    trade.ctd_sales_price = model.getRealTotal().toMoney();
    trade.ctd_received_amount = receiving.getReceivedTotal();
    // Both received fields get the same total at sale time.
    trade.ctd_on_sales_receiving = receiving.getReceivedTotal();
    trade.setTradeState(TradeState.FIXED);
    trade.updateStateAndReceivable();
    trade.insert(null);

    TempPrice.TempPriceStore tempPrices = session.getStore(TempPrice.class);
    DelayedTrxQueue transactions = new DelayedTrxQueue();
    // 小計（グループ）は、それに属す明細より先に
    for (int row = 0; row < model.getRowCount(); row++) {
      // A row without a goods item is a subtotal row.
      if (model.getGoodsItem(row) == null) model.getLine(row).getRecord().insert(null);
    }
    for (int row = 0; row < model.getRowCount(); row++) {
      SaleModel.GoodsItem item = model.getGoodsItem(row);
      if (item == null) continue;
      CustomerTradeGoods goods = item.getTradeGoods();
      goods.updateGrossProfit(trace.trc_date);
      goods.insert(null);
      // A line with a changed price records its list price with the terminal and the staff.
      if (item.isPriceChanged()) tempPrices.addTempPrice(terminal.f_id, goods.ctg_goods_id, goods.ctg_list_price.getValue().intValue(), staff.f_id);
      // System-use lines are saved but move no stock.
      if (item.isSystemUse()) continue;
      // 返品モードの明細は返品と同じく在庫に戻す
      if (goods.ctg_quantity.isNegative()) transactions.add(new InventoryMove.AddToDepot(session, goods.ctg_goods_id,
          goods.ctg_quantity.negate(), null, terminal.trm_depot_id, InventoryMove.MoveType.STORAGE));
      else transactions.add(new InventoryMove.SubFromDepot(session, trace.f_id, goods.ctg_goods_id, goods.ctg_quantity,
          terminal.trm_depot_id, InventoryMove.MoveType.DELIVERY));
    }
    // Runs after every line's gross profit has been updated.
    trade.calcGrossProfit();

    receiving.setRewardsMultiplier(model.getBargainList().getRewardsSale());
    receiving.write(trade);
    CashBalance.BalanceStore balanceStore = session.getStore(CashBalance.class);
    for (CustomerReceiving rec : receiving.getReceivingArray()) {
      // Each receiving adds to this terminal's balance for its method; e.g. 1,000 cash and 500
      // points go to two separate balances.
      balanceStore.addAmount(terminal.f_id, rec.crc_method_id, rec.crc_amount);
    }
    return transactions;
  }

  //////////////////////////////////////////////////////////////////////////////
  // 表示
  //////////////////////////////////////////////////////////////////////////////

  private void refresh() {
    registerGrid.setRowCount(model.getRowCount());
    registerGrid.redraw();
    Receiving receiving = model.getReceiving();
    totalLabel.setAmount(model.getRealTotal());
    taxLabel.setAmount(model.getTaxAmount());
    entrustedLabel.setAmount(receiving.getEntrustedTotal().toPrice());
    GsMoney change = receiving.getChangeDue();
    // Change is shown only when positive; zero or a shortfall leaves the label blank.
    if (change.isPositive()) changeLabel.setAmount(change.toPrice());
    else changeLabel.clear();
    receivingLabel.setText(model.getSummary().getCountText() + "　" + receiving.describeReceivings());
  }

  /** 顧客と返品モード */
  private void showState() {
    Customer customer = model.getTrade().getCustomer();
    customerLabel.setText("顧客：" + (customer == null ? "なし" : customer.getName()) + (returnMode ? "　【返品モード】" : ""));
  }

  private CustomerTradeGoods getTradeGoods(int row) {
    SaleModel.GoodsItem item = model.getGoodsItem(row);
    return item == null ? null : item.getTradeGoods();
  }

  private Column nameColumn = new Column("商品名・規格", null) {
    @Override
    protected String getCellText(int row) {
      CustomerTradeGoods ctg = getTradeGoods(row);
      // A row without goods is shown as a subtotal line.
      return ctg != null ? ctg.getGoodsDisplayName() : "--------小計--------";
    }
  };

  private Column discountColumn = new RightAlignedColumn("割引・値引", "1234567890") {
    @Override
    protected String getCellText(int row) {
      CustomerTradeGoods ctg = getTradeGoods(row);
      return ctg != null ? ctg.getDiscountLabel() : ((CustomerTradeGroup) model.getLine(row).getRecord()).getDiscountLabel();
    }
  };

  private Column unitPriceColumn = new RightAlignedColumn("単価", "1234567890") {
    @Override
    protected String getCellText(int row) {
      CustomerTradeGoods ctg = getTradeGoods(row);
      return ctg != null ? ctg.ctg_real_price.toString() : "";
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
      SaleModel.GoodsItem item = model.getGoodsItem(row);
      // For a subtotal row, shows the group's amount after discount.
      return item != null ? item.getRealTotal().toString() : ((CustomerTradeGroup) model.getLine(row).getRecord()).getAfterDiscount().toString();
    }
  };

  //////////////////////////////////////////////////////////////////////////////
  // タブ
  //////////////////////////////////////////////////////////////////////////////

  @Override
  public void onEnterTab() {
    registerEdit.setFocus();
  }

  @Override
  public boolean onLeaveTab() {
    clearWarning();
    // Leaving always discards every sale, held ones included; when any had lines, canLeave has
    // already asked.
    newSale();
    return true;
  }

  /** 登録中・保留中の販売があれば、捨ててよいか確かめる */
  @Override
  public boolean canLeave(boolean active) {
    // Only the tab on display asks the user.
    if (!active) return true;
    for (SaleModel sale : sales) {
      // One question covers all sales and is asked as soon as the first sale with lines is found.
      if (sale.getRowCount() > 0) return YesNoPanel.ask(registerGrid.getControl(), "登録中です", "登録中の販売を捨ててしまいますか？", font, session);
    }
    return true;
  }

  @Override
  public void setFont(Font font) {
    this.font = font;
  }

  @Override
  public void setFocus() {
    registerEdit.setFocus();
  }

  private void showWarning(String text) {
    warningLabel.setText(text);
    SwtUtils.beep(registerGrid.getControl());
  }

  private void clearWarning() {
    warningLabel.setText("");
  }

  /** キーと機能のボタン。押すとキーと同じに働く（入力欄の数字を使う） */
  public class FuncButton extends ButtonControl {
    /**
     * The key this button stands for, set from user data.
     */
    protected KeyCode key;

    @Override
    @SuppressWarnings("unchecked")
    public void setUserData(Object userData) {
      Pair<KeyCode, RegisterFunction> pair = (Pair<KeyCode, RegisterFunction>) userData;
      key = pair.first;
      button.setText(pair.first.abbreviation + ":" + pair.second.abbreviation);
      setFocusTarget(registerEdit.getControl());
    }

    @Override
    protected void onSelection(SelectionEvent e) {
      // Acts as if the key were pressed in the input field, so digits already typed go with it.
      registerEdit.handleKey(key);
    }
  }
}
