/*
 * Keeps the ordered rows of one customer sales trade in memory. The rows are either loaded from
 * stored goods and group records or built up row by row for a new trade. Edit methods change the
 * row list or the underlying records, call renumber so stored sort orders match row positions, and
 * fire an insert, remove or change event carrying the row index. getRealTotal walks the rows and
 * also refreshes each group's list and sales totals; getTaxAmount and print build on it.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGroup;
import com.cm55.gs.db.customer.GsCustTradeSetting;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.dev.rp.FontStyle;
import com.cm55.gs.dev.rp.ReceiptOutput;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.EventBus2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 顧客取引（販売）一件の明細行のモデル。
 * <p>
 * 行は取引のグループに属さない商品明細と、グループ（その商品明細の後に小計行）からなり、
 * 並び順（ctg_sort_order、ctp_sort_order）で並ぶ。行の追加・削除・価格変更は{@link TradeModelEvent}で通知する。
 * 行は{@link Item}（＝{@link TradeItem}、{@link Line}）で、商品行は{@link GoodsLine}（{@link GoodsItem}）、
 * 小計行は{@link GroupItem}。
 */
public class SaleModel extends EventBus2 {

  private static final Logger log = LogFactory2.getLogger(SaleModel.class);

  ////////////////////////////////////////////////////////////////////////////
  // 行
  ////////////////////////////////////////////////////////////////////////////

  /** 行。レコードを一つ持つ */
  public static abstract class Item<T extends Record> {
    protected final T record;
    protected Item(T record) {
      this.record = record;
    }
    public T getRecord() {
      return record;
    }
    public T getValue() {
      return record;
    }
    /** グループ（小計）行か */
    public boolean isGroup() {
      return false;
    }
    /** 小計行か */
    public boolean isSubtotal() {
      // By default a subtotal row is the same as a group row; GroupItem overrides isGroup.
      return isGroup();
    }
    @Override public String toString() {
      return String.valueOf(record);
    }
  }

  /** 取引の行 */
  public static abstract class TradeItem<T extends Record> extends Item<T> {
    protected TradeItem(T record) {
      super(record);
    }
  }

  /** 明細行 */
  public static abstract class Line<T extends Record> extends TradeItem<T> {
    protected Line(T record) {
      super(record);
    }
  }

  /** 商品行 */
  public static abstract class GoodsItem extends Line<CustomerTradeGoods> {

    /** 特売値引などシステムが加えた行か */
    private boolean systemItem;

    /** 単価変更キーで単価を変えた行か。保存時に単価変更履歴に残す */
    private boolean priceChanged;

    protected GoodsItem(CustomerTradeGoods record) {
      super(record);
    }
    public CustomerTradeGoods getTradeGoods() {
      return record;
    }
    public Long getGoodsId() {
      return record.ctg_goods_id;
    }
    public GsQuantity getQuantity() {
      return record.ctg_quantity;
    }
    public Long getBargainId() {
      return record.ctg_bargain_id;
    }
    public void setBargainId(Long bargainId) {
      record.ctg_bargain_id = bargainId;
    }
    public void setSystemItem(boolean value) {
      systemItem = value;
    }
    /** 特売値引などシステムが加えた行か */
    public boolean isSystemItem() {
      return systemItem;
    }
    public boolean isPriceChanged() {
      return priceChanged;
    }
    /**
     * システム用の行か。システムが加えた行と、値引などのシステム商品の行。
     */
    public boolean isSystemUse() {
      // A line counts as system use when the system flag is set or its goods has a system kind; a
      // line with no goods record counts only through the flag.
      if (systemItem) return true;
      Goods goods = record.getGoods();
      return goods != null && goods.gds_system != null;
    }
    /** 調達方法の対象外か。システム用の行は調達しない */
    public boolean isExcluded() {
      return isSystemUse();
    }
    /** 行の金額。実態単価×数量 */
    public GsPrice getRealTotal() {
      // The unit real price times quantity is rounded before conversion, e.g. a real price of 98.5
      // at quantity 2 gives 197.
      return record.ctg_real_price.multiply(record.ctg_quantity).round().toPrice();
    }
  }

  /** 商品行の実体 */
  public static class GoodsLine extends GoodsItem {
    public GoodsLine(CustomerTradeGoods record) {
      super(record);
    }
  }

  /** グループの小計行 */
  public static class GroupItem extends Line<CustomerTradeGroup> {
    public GroupItem(CustomerTradeGroup record) {
      super(record);
    }
    @Override public boolean isGroup() {
      return true;
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // イベント
  ////////////////////////////////////////////////////////////////////////////

  /** モデルの変更 */
  public static class TradeModelEvent {
    public final SaleModel model;
    public final int row;
    public TradeModelEvent(SaleModel model, int row) {
      this.model = model;
      this.row = row;
    }
    @Override public String toString() {
      return getClass().getSimpleName() + " row:" + row;
    }
  }

  /** 行が挿入された */
  public static class ItemInsertedEvent extends TradeModelEvent {
    public ItemInsertedEvent(SaleModel model, int row) {
      super(model, row);
    }
  }

  /** 行が削除された */
  public static class ItemRemovedEvent extends TradeModelEvent {
    public ItemRemovedEvent(SaleModel model, int row) {
      super(model, row);
    }
  }

  /** 行の価格が変わった */
  public static class ItemChangedEvent extends TradeModelEvent {
    public ItemChangedEvent(SaleModel model, int row) {
      super(model, row);
    }
  }

  /** 取引時点で有効な特売 */
  public static class BargainList {
    private List<Bargain> bargains = Collections.emptyList();
    public void setBargains(List<Bargain> bargains) {
      this.bargains = bargains == null? Collections.emptyList():bargains;
    }
    public List<Bargain> getBargains() {
      return bargains;
    }
    /** ポイントの倍率。特売の中で最も大きいもの */
    public int getRewardsSale() {
      // Starting from 1 means no bargains, or only bargains with a smaller multiplier, still give
      // 1; bargains of 2 and 3 give 3.
      int rewardsSale = 1;
      for (Bargain bargain: bargains) rewardsSale = Math.max(rewardsSale, bargain.bgn_rewards_sale);
      return rewardsSale;
    }
  }

  /** 点数の集計 */
  public class Summary {
    /** 商品行数（システム用を除く） */
    public final int lineCount;
    /** 数量合計（システム用を除く） */
    public final GsQuantity quantity;
    /**
     * Counts are taken once when the summary is built, so a Summary does not follow later edits;
     * getSummary builds a fresh one on each call.
     */
    Summary() {
      int n = 0;
      GsQuantity q = GsQuantity.ZERO;
      for (Item<?> item: items) {
        if (!(item instanceof GoodsItem)) continue;
        GoodsItem goodsItem = (GoodsItem)item;
        // Group rows and system-use lines such as bargain discounts are left out of both counts.
        if (goodsItem.isSystemUse()) continue;
        n++;
        q = q.add(goodsItem.getQuantity());
      }
      lineCount = n;
      quantity = q;
    }
    public String getCountText() {
      return lineCount + "品目 " + quantity + "点";
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // モデル
  ////////////////////////////////////////////////////////////////////////////

  private final Session session;
  private final CustomerTrade trade;
  private final Terminal terminal;
  /**
   * Rows in display order; positions here are the row indexes used by every getter, edit method
   * and event.
   */
  private final List<Item<?>> items = new ArrayList<>();
  private final BargainList bargainList = new BargainList();
  /**
   * Created on the first call to getReceiving and then reused.
   */
  private Receiving receiving;

  /** 保存された取引を読み込む */
  public SaleModel(Session session, Long tradeId) {
    this((CustomerTrade)session.getRecord(tradeId));
  }

  /** 保存された取引を読み込む */
  public SaleModel(CustomerTrade trade) {
    this.session = trade.getSession();
    this.trade = trade;
    // A loaded trade has no terminal; only the new-trade constructor sets one.
    this.terminal = null;
    load();
  }

  /** 新しい取引。行はこれから加える */
  public SaleModel(CustomerTrade trade, Terminal terminal) {
    this.session = trade.getSession();
    this.trade = trade;
    // No load here, so the row list starts empty.
    this.terminal = terminal;
  }

  private void load() {
    CustomerTradeGoods.CustomerTradeGoodsStore goodsStore = session.getStore(CustomerTradeGoods.class);
    CustomerTradeGroup.Store groupStore = session.getStore(CustomerTradeGroup.class);
    CustomerTradeGoods[] singles = goodsStore.findByCustTrade(trade.f_id);
    CustomerTradeGroup[] groups = groupStore.getRecordsWithParams(null,
        "ctp_cust_trade_id=? order by ctp_sort_order", trade.f_id);
    // The store's records come in no order, whatever the query's order by says.
    Comparator<CustomerTradeGoods> sold = Comparator.comparingInt(goods -> goods.ctg_sort_order);
    // Both arrays are sorted because the merge below relies on ascending sort orders.
    Arrays.sort(singles, sold);
    Arrays.sort(groups, Comparator.comparingInt(group -> group.ctp_sort_order));
    // 単独の商品とグループを並び順で合わせる
    int s = 0, g = 0;
    while (s < singles.length || g < groups.length) {
      // On an equal sort order, the single goods line is placed before the group. For example,
      // singles at orders 0 and 3 and a group at order 2 give the line at 0, then the group's
      // member lines and its subtotal row, then the line at 3.
      if (g >= groups.length || (s < singles.length && singles[s].ctg_sort_order <= groups[g].ctp_sort_order)) {
        items.add(new GoodsLine(singles[s++]));
        continue;
      }
      CustomerTradeGroup group = groups[g++];
      // Member lines go right before their subtotal row, ordered by their own sort orders.
      CustomerTradeGoods[] members = group.loadGoods();
      Arrays.sort(members, sold);
      for (CustomerTradeGoods goods: members) items.add(new GoodsLine(goods));
      items.add(new GroupItem(group));
    }
    if (log.isTraceEnabled()) log.trace("loaded " + trade.f_id + " rows:" + items.size());
  }

  public Session getSession() {
    return session;
  }

  /** 顧客取引 */
  public CustomerTrade getTrade() {
    return trade;
  }

  public CustomerTrade getCustomerTrade() {
    return trade;
  }

  public CustomerTrade getCustTrade() {
    return trade;
  }

  public CustomerTrade getSales() {
    return trade;
  }

  /** 新しい取引の端末。読み込んだ取引ではnull */
  public Terminal getTerminal() {
    return terminal;
  }

  /** 入金 */
  public Receiving getReceiving() {
    if (receiving == null) receiving = new Receiving(trade);
    return receiving;
  }

  public BargainList getBargainList() {
    return bargainList;
  }

  public Summary getSummary() {
    return new Summary();
  }

  ////////////////////////////////////////////////////////////////////////////
  // 行の取得
  ////////////////////////////////////////////////////////////////////////////

  public int getRowCount() {
    return items.size();
  }

  public int getItemCount() {
    return items.size();
  }

  public int getLineCount() {
    return items.size();
  }

  public TradeItem<?> getItem(int row) {
    // The cast holds because every row in the list is a line subclass.
    return (TradeItem<?>)items.get(row);
  }

  public TradeItem<?> itemAt(int row) {
    return getItem(row);
  }

  public TradeItem<?> getRow(int row) {
    return getItem(row);
  }

  public Line<?> getLine(int row) {
    return (Line<?>)items.get(row);
  }

  /** 商品行。小計行ならnull */
  public GoodsItem getGoodsItem(int row) {
    Item<?> item = items.get(row);
    // Returns null instead of throwing for subtotal rows; the edit methods below call it without a
    // null check, so they expect a goods row index.
    return item instanceof GoodsItem? (GoodsItem)item:null;
  }

  public GoodsItem getGoodsItemAt(int row) {
    return getGoodsItem(row);
  }

  /** 商品行。小計行ならnull */
  public GoodsLine getGoodsLine(int row) {
    Item<?> item = items.get(row);
    return item instanceof GoodsLine? (GoodsLine)item:null;
  }

  /** 行の位置。無ければ-1 */
  public int indexOf(Item<?> item) {
    return items.indexOf(item);
  }

  ////////////////////////////////////////////////////////////////////////////
  // 行の編集
  ////////////////////////////////////////////////////////////////////////////

  /**
   * 商品行を挿入する。定価・販売価格・実態価格はいずれも単価とし、原価は取引日の標準原価（標準仕入＋標準運賃）とする。
   * @param row 挿入位置
   * @param goods 商品
   * @param unitPrice 単価（込）
   * @param extraId 商品付帯情報のID。無ければnull
   * @param quantity 数量
   * @param groupId 属するグループのID。無ければnull
   */
  public GoodsItem insertGoods(int row, Goods goods, GsPrice unitPrice, Long extraId, GsQuantity quantity, Long groupId) {
    CustomerTradeGoods.CustomerTradeGoodsStore goodsStore = session.getStore(CustomerTradeGoods.class);
    CustomerTradeGoods rec = goodsStore.newRecord();
    rec.ctg_cust_trade_id = trade.f_id;
    rec.ctg_cust_trade_group_id = groupId;
    rec.ctg_goods_id = goods.f_id;
    rec.ctg_goods_extra_id = extraId;
    rec.ctg_nontaxable = goods.gds_nontaxable;
    // All three prices start equal; for system goods the price is negated first by signed.
    rec.ctg_list_price = rec.ctg_sales_price = rec.ctg_real_price = signed(goods, unitPrice);
    rec.ctg_quantity = quantity;
    // The cost is the standard cost on the trade date, which is the trace date, or today for a
    // trade without a trace.
    rec.ctg_cost_price = ((PriceSlot.PriceSlotDao)session.getStore(PriceSlot.class)).standardCost(goods, getTradeDate()).getCostPrice();
    GoodsLine item = new GoodsLine(rec);
    // Inserting at row shifts later rows down; renumber then rewrites every sort order to match
    // the new positions before listeners are told.
    items.add(row, item);
    renumber();
    fire(new ItemInsertedEvent(this, row));
    return item;
  }

  /** 行を削除する。小計行なら、その商品はどのグループにも属さなくなる */
  public void removeRow(int row) {
    Item<?> removed = items.remove(row);
    if (removed instanceof GroupItem) {
      // Member lines of a removed subtotal keep their rows but lose their group ID and become
      // single lines.
      for (Item<?> item: items) if (item instanceof GoodsItem && removed.getRecord().f_id.equals(((GoodsItem)item).record.ctg_cust_trade_group_id)) ((GoodsItem)item).record.ctg_cust_trade_group_id = null;
    }
    renumber();
    // The event carries the old index of the removed row.
    fire(new ItemRemovedEvent(this, row));
  }

  /** 商品行の実態単価を変える */
  public void setRealPrice(int row, GsPrice price) {
    // Only the real price changes; the list and sales prices and the discounts stay as they are.
    getGoodsItem(row).getTradeGoods().ctg_real_price = price;
    fire(new ItemChangedEvent(this, row));
  }

  /** 商品行の単価（定価・販売価格・実態価格）を変える */
  public void setUnitPrice(int row, GsPrice price) {
    CustomerTradeGoods rec = getGoodsItem(row).getTradeGoods();
    rec.ctg_list_price = rec.ctg_sales_price = rec.ctg_real_price = signed(rec.getGoods(), price);
    fire(new ItemChangedEvent(this, row));
  }

  /** 特売の値引き商品（システム商品）の単価は値引額なので負とする */
  private static GsPrice signed(Goods goods, GsPrice price) {
    // Example: a system goods entered at 100 is stored as -100, so it lowers the totals.
    return goods.gds_system != null? price.negate():price;
  }

  /** 単価変更キーで商品行の定価を変える。割引・値引はそのまま適用する */
  public void changePrice(int row, GsPrice price) {
    // Nothing in this class clears the flag, so once set it stays for the life of the line.
    getGoodsItem(row).priceChanged = true;
    getGoodsItem(row).record.ctg_list_price = price;
    // discount recomputes the sales and real prices from the new list price using the line's
    // current rate or amount, and fires the change event.
    discount(row);
  }

  /** 商品行の数量を変える */
  public void setQuantity(int row, GsQuantity quantity) {
    getGoodsItem(row).record.ctg_quantity = quantity;
    fire(new ItemChangedEvent(this, row));
  }

  /** 割引率(%)を変える。小計行ならその小計を割り引く */
  public void setDiscountRate(int row, int rate) {
    if (getLine(row) instanceof GroupItem) {
      CustomerTradeGroup group = ((GroupItem)getLine(row)).getRecord();
      group.ctp_discount_rate = rate;
      // Rate and amount exclude each other: setting one resets the other, so only one kind of
      // discount applies.
      group.ctp_discount_price = GsMoney.ZERO;
      fire(new ItemChangedEvent(this, row));
      return;
    }
    getGoodsItem(row).record.ctg_discount_rate = rate;
    getGoodsItem(row).record.ctg_discount_price = GsPrice.ZERO;
    discount(row);
  }

  /** 値引額（商品行なら単価あたり）を変える。小計行ならその小計から値引く */
  public void setDiscountPrice(int row, GsPrice price) {
    if (getLine(row) instanceof GroupItem) {
      CustomerTradeGroup group = ((GroupItem)getLine(row)).getRecord();
      group.ctp_discount_rate = 0;
      // The group amount is stored as money, while a goods line keeps a per-unit price.
      group.ctp_discount_price = price.toMoney();
      fire(new ItemChangedEvent(this, row));
      return;
    }
    getGoodsItem(row).record.ctg_discount_rate = 0;
    getGoodsItem(row).record.ctg_discount_price = price;
    discount(row);
  }

  /** 販売価格・実態価格を定価から割引率（販売時設定の丸め）または値引額を引いたものとする */
  private void discount(int row) {
    CustomerTradeGoods rec = getGoodsItem(row).record;
    // A positive rate wins; otherwise the per-unit amount is subtracted, e.g. list 1000 with
    // amount 100 gives 900. With a rate of 0 and an amount of 0, the sales price equals the list
    // price.
    rec.ctg_sales_price = rec.ctg_discount_rate > 0? GsCustTradeSetting.load(session).applyDiscount(rec.ctg_list_price, rec.ctg_discount_rate)
        : rec.ctg_list_price.subtract(rec.ctg_discount_price);
    // The real price is reset to the sales price, so a real price set through setRealPrice is
    // replaced on the next discount change.
    rec.ctg_real_price = rec.ctg_sales_price;
    fire(new ItemChangedEvent(this, row));
  }

  /**
   * 最後の小計行より後の商品行をグループにまとめ、その後に小計行を加える。
   * @return 加えた小計行。まとめる商品行が無ければ-1
   */
  public int addSubtotal() {
    // Walks back from the end past consecutive goods rows. If the last row is a subtotal or the
    // list is empty, start stays at the size and -1 is returned. For rows [goods, goods, subtotal,
    // goods, goods], start becomes 3, the last two lines join the new group, and the subtotal is
    // added and returned at index 5.
    int start = items.size();
    while (start > 0 && items.get(start - 1) instanceof GoodsItem) start--;
    if (start == items.size()) return -1;
    CustomerTradeGroup.Store groupStore = session.getStore(CustomerTradeGroup.class);
    CustomerTradeGroup group = groupStore.newRecord();
    group.ctp_cust_trade_id = trade.f_id;
    // Members are linked through the new group record's f_id, which removeRow and getRealTotal
    // later compare against.
    for (int i = start; i < items.size(); i++) ((GoodsItem)items.get(i)).record.ctg_cust_trade_group_id = group.f_id;
    items.add(new GroupItem(group));
    renumber();
    fire(new ItemInsertedEvent(this, items.size() - 1));
    return items.size() - 1;
  }

  /** 並び順を行の順にする */
  private void renumber() {
    // Sort orders equal row indexes after every insert or remove; any row that is not a goods line
    // is cast as a group row.
    for (int i = 0; i < items.size(); i++) {
      Item<?> item = items.get(i);
      if (item instanceof GoodsItem) ((GoodsItem)item).getTradeGoods().ctg_sort_order = i;
      else ((GroupItem)item).getRecord().ctp_sort_order = i;
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // 金額
  ////////////////////////////////////////////////////////////////////////////

  /** 実態価格の合計（込）。小計の値引・割引を除く。各小計の定価・販売価格合計もここで求める */
  public GsPrice getRealTotal() {
    GsPrice total = GsPrice.ZERO;
    for (Item<?> item: items) {
      // Every goods line adds its rounded real total, grouped or not.
      if (item instanceof GoodsItem) total = total.add(((GoodsItem)item).getRealTotal());
      if (!(item instanceof GroupItem)) continue;
      CustomerTradeGroup group = ((GroupItem)item).getRecord();
      // Group totals are reset and rebuilt from all goods lines that carry this group's ID, so
      // calling this method also refreshes the stored totals that printing and the group discount
      // use.
      group.ctp_list_total = GsPrice.ZERO;
      group.ctp_sales_total = GsMoney.ZERO;
      for (Item<?> member: items) {
        if (!(member instanceof GoodsItem) || !group.f_id.equals(((GoodsItem)member).record.ctg_cust_trade_group_id)) continue;
        group.ctp_list_total = group.ctp_list_total.add(((GoodsItem)member).record.getListPriceTotal());
        group.ctp_sales_total = group.ctp_sales_total.add(((GoodsItem)member).record.getSalesPriceTotal().toMoney());
      }
      // The group's discounted money is subtracted once for each subtotal row.
      total = total.subtract(group.getMoneyDiscounted().toPrice());
    }
    return total;
  }

  /**
   * 消費税額。課税の合計（込）に含まれる取引日の税率の消費税を、販売時設定の消費税丸めで丸めた額。
   */
  public GsPrice getTaxAmount() {
    GsPrice taxable = getRealTotal();
    for (Item<?> item: items) {
      // Non-taxable lines are removed from the total, while subtotal discounts stay in the taxable
      // part.
      if (item instanceof GoodsItem && ((GoodsItem)item).record.ctg_nontaxable) taxable = taxable.subtract(((GoodsItem)item).getRealTotal());
    }
    // Tax is extracted from a tax-included amount at the rate for the trade date, then rounded by
    // the setting's tax rounding.
    GsPrice tax = GsConsumptionTax.forSession(session).extractTax(getTradeDate(), taxable);
    return new GsPrice(GsCustTradeSetting.load(session).getTaxRound().round(tax.getValue()));
  }

  private EDate getTradeDate() {
    // Falls back to today when there is no trace ID or the trace record is missing.
    Trace trace = trade.ctd_trace_id == null? null:trade.getTrace();
    return trace == null? new EDate():trace.trc_date;
  }

  /** 配送伝票が要るか。配送期日・時間帯・備考のいずれかがある */
  public boolean needsDeliverySlip() {
    // Empty remarks count the same as null.
    return trade.ctd_delivery_date != null || trade.ctd_delivery_time_id != null
        || (trade.ctd_delivery_remarks != null && trade.ctd_delivery_remarks.length() > 0);
  }

  ////////////////////////////////////////////////////////////////////////////
  // レシート
  ////////////////////////////////////////////////////////////////////////////

  /** 販売レシートの本体を印字する */
  public void print(ReceiptOutput printer) {
    // The trade needs a trace with a terminal and a staff person, since printing dereferences all
    // three.
    Trace trc = trade.getTrace();
    Terminal term = trc.getTerminal();
    Person staff = trc.getStaffPerson();
    printer.setStyle(FontStyle.NORMAL);
    printer.printDividedLine(trc.trc_date.toString() + " " + trc.trc_time.toString(), term.trm_name);
    printer.printDividedLine("No." + trade.ctd_serial, "担当:" + staff.psn_name);
    printer.printHorizontalLine();
    for (Item<?> item: items) {
      if (item instanceof GoodsItem) printGoods(printer, ((GoodsItem)item).getTradeGoods());
      else printGroup(printer, (CustomerTradeGroup)item.getRecord());
    }
    printer.printHorizontalLine();
    // The printed total is the trade's stored sales price, not a value recomputed from the rows.
    printer.printDividedLine("合計", "\\" + trade.ctd_sales_price.toString());
    printer.printDividedLine("（内消費税）", getTaxAmount().toString());
    // 預かりは入金額にお釣りを加えたもの。負なら返金
    GsMoney entrusted = GsMoney.ZERO, change = GsMoney.ZERO;
    CustomerReceiving[] receivings = trade.getReceivings();
    for (CustomerReceiving rec: receivings) {
      // Each receiving adds its amount including change, so entrusted is what was handed over.
      entrusted = entrusted.add(rec.getAmountWithChange());
      change = change.add(rec.crc_change);
    }
    // A negative sum is printed as a positive refund and the breakdown is skipped; with no
    // receivings and a zero sum, nothing is printed here.
    if (entrusted.isNegative()) {
      printer.printDividedLine("返金額", "\\" + entrusted.negate().toString());
    } else if (receivings.length > 0) {
      printer.printDividedLine("お預かり", "\\" + entrusted.toString());
      for (CustomerReceiving rec: receivings) printer.printDividedLine("　" + rec.getMethod().cpm_name, rec.getAmountWithChange().toString());
      printer.printDividedLine("お釣り", "\\" + change.toString());
    }
    // The credit sale line is printed only when the receivable money has an amount.
    if (trade.ctd_receivable_money.hasAmount()) printer.printDividedLine("掛売", "\\" + trade.ctd_receivable_money.toString());
  }

  private void printGroup(ReceiptOutput printer, CustomerTradeGroup group) {
    // Uses the stored group sales total, which getRealTotal refreshes.
    printer.printDividedLine("　小計", group.ctp_sales_total.toString());
    if (group.getMoneyDiscounted().isNonZero()) {
      // Rate discounts print with the discount label and amount discounts as plain 値引; the amount
      // is shown negated.
      printer.printDividedLine("　小計" + (group.ctp_discount_rate > 0? "割引" + group.getDiscountLabel():"値引"), group.getMoneyDiscounted().negate().toString());
    }
  }

  private void printGoods(ReceiptOutput printer, CustomerTradeGoods ctg) {
    // A quantity of one prints name and price on one line; any other quantity prints the name
    // alone, then quantity, unit price and the rounded line total.
    if (ctg.ctg_quantity.isEqualTo(GsQuantity.ONE)) {
      printer.printDividedLine(ctg.getGoodsDisplayName(), ctg.ctg_real_price.toString());
    } else {
      printer.println(ctg.getGoodsDisplayName());
      printer.printDividedLine("  " + ctg.ctg_quantity + "ｹ" + " × " + ctg.ctg_real_price.toString() + "@",
          ctg.ctg_real_price.multiply(ctg.ctg_quantity).round().toString());
    }
    // 割引・値引は定価と値引の額も示す
    if (ctg.getDiscountLabel().length() > 0) {
      // Shows the list unit price, and the discount amount times quantity, rounded and negated.
      printer.printDividedLine("  " + (ctg.ctg_discount_rate > 0? "割引":"値引") + ctg.getDiscountLabel() + " " + ctg.ctg_list_price.toString() + "@",
          ctg.getDiscountAmount().multiply(ctg.ctg_quantity).round().negate().toString());
    }
  }

  @Override public String toString() {
    return "SaleModel trade:" + trade.f_id + " rows:" + items.size();
  }
}
