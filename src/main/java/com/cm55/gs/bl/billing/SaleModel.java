package com.cm55.gs.bl.billing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGroup;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.tax.GsConsumptionTax;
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
    /**
     * システム用の行か。システムが加えた行と、値引などのシステム商品の行。
     */
    public boolean isSystemUse() {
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
  }

  /** 点数の集計 */
  public class Summary {
    /** 商品行数（システム用を除く） */
    public final int lineCount;
    /** 数量合計（システム用を除く） */
    public final GsQuantity quantity;
    Summary() {
      int n = 0;
      GsQuantity q = GsQuantity.ZERO;
      for (Item<?> item: items) {
        if (!(item instanceof GoodsItem)) continue;
        GoodsItem goodsItem = (GoodsItem)item;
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
  private final List<Item<?>> items = new ArrayList<>();
  private final BargainList bargainList = new BargainList();
  private Receiving receiving;

  /** 保存された取引を読み込む */
  public SaleModel(Session session, Long tradeId) {
    this((CustomerTrade)session.getRecord(tradeId));
  }

  /** 保存された取引を読み込む */
  public SaleModel(CustomerTrade trade) {
    this.session = trade.getSession();
    this.trade = trade;
    this.terminal = null;
    load();
  }

  /** 新しい取引。行はこれから加える */
  public SaleModel(CustomerTrade trade, Terminal terminal) {
    this.session = trade.getSession();
    this.trade = trade;
    this.terminal = terminal;
  }

  private void load() {
    CustomerTradeGoods.CustomerTradeGoodsStore goodsStore = session.getStore(CustomerTradeGoods.class);
    CustomerTradeGroup.Store groupStore = session.getStore(CustomerTradeGroup.class);
    CustomerTradeGoods[] singles = goodsStore.findByCustTrade(trade.f_id);
    CustomerTradeGroup[] groups = groupStore.getRecordsWithParams(null,
        "ctp_cust_trade_id=? order by ctp_sort_order", trade.f_id);
    Arrays.sort(groups, Comparator.comparingInt(group -> group.ctp_sort_order));
    // 単独の商品とグループを並び順で合わせる
    int s = 0, g = 0;
    while (s < singles.length || g < groups.length) {
      if (g >= groups.length || (s < singles.length && singles[s].ctg_sort_order <= groups[g].ctp_sort_order)) {
        items.add(new GoodsLine(singles[s++]));
        continue;
      }
      CustomerTradeGroup group = groups[g++];
      for (CustomerTradeGoods goods: group.loadGoods()) items.add(new GoodsLine(goods));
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
   * 商品行を挿入する。定価・販売価格・実態価格はいずれも単価とする。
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
    rec.ctg_list_price = unitPrice;
    rec.ctg_sales_price = unitPrice;
    rec.ctg_real_price = unitPrice;
    rec.ctg_quantity = quantity;
    GoodsLine item = new GoodsLine(rec);
    items.add(row, item);
    renumber();
    fire(new ItemInsertedEvent(this, row));
    return item;
  }

  /** 行を削除する */
  public void removeRow(int row) {
    items.remove(row);
    renumber();
    fire(new ItemRemovedEvent(this, row));
  }

  /** 商品行の実態単価を変える */
  public void setRealPrice(int row, GsPrice price) {
    getGoodsItem(row).getTradeGoods().ctg_real_price = price;
    fire(new ItemChangedEvent(this, row));
  }

  /** 商品行の単価（定価・販売価格・実態価格）を変える */
  public void setUnitPrice(int row, GsPrice price) {
    CustomerTradeGoods rec = getGoodsItem(row).getTradeGoods();
    rec.ctg_list_price = price;
    rec.ctg_sales_price = price;
    rec.ctg_real_price = price;
    fire(new ItemChangedEvent(this, row));
  }

  /** 並び順を行の順にする */
  private void renumber() {
    for (int i = 0; i < items.size(); i++) {
      Item<?> item = items.get(i);
      if (item instanceof GoodsItem) ((GoodsItem)item).getTradeGoods().ctg_sort_order = i;
      else ((GroupItem)item).getRecord().ctp_sort_order = i;
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // 金額
  ////////////////////////////////////////////////////////////////////////////

  /** 実態価格の合計（込） */
  public GsPrice getRealTotal() {
    GsPrice total = GsPrice.ZERO;
    for (Item<?> item: items) {
      if (item instanceof GoodsItem) total = total.add(((GoodsItem)item).getRealTotal());
    }
    return total;
  }

  /**
   * 消費税額。課税商品の実態価格合計（込）から、取引日の税率で本体価格を除いた額。
   */
  public GsPrice getTaxAmount() {
    GsPrice taxable = GsPrice.ZERO;
    for (Item<?> item: items) {
      if (!(item instanceof GoodsItem)) continue;
      GoodsItem goodsItem = (GoodsItem)item;
      if (goodsItem.getTradeGoods().ctg_nontaxable) continue;
      taxable = taxable.add(goodsItem.getRealTotal());
    }
    return taxable.subtract(GsConsumptionTax.extractTaxFor(session, getTradeDate(), taxable));
  }

  private EDate getTradeDate() {
    Trace trace = trade.ctd_trace_id == null? null:trade.getTrace();
    return trace == null? new EDate():trace.trc_date;
  }

  /** 配送伝票が要るか。配送期日・時間帯・備考のいずれかがある */
  public boolean needsDeliverySlip() {
    return trade.ctd_delivery_date != null || trade.ctd_delivery_time_id != null
        || (trade.ctd_delivery_remarks != null && trade.ctd_delivery_remarks.length() > 0);
  }

  ////////////////////////////////////////////////////////////////////////////
  // レシート
  ////////////////////////////////////////////////////////////////////////////

  /** 販売レシートの本体を印字する */
  public void print(ReceiptOutput printer) {
    Trace trc = trade.getTrace();
    Terminal term = trc.getTerminal();
    Person staff = trc.getStaffPerson();
    printer.setStyle(FontStyle.NORMAL);
    printer.printDividedLine(trc.trc_date.toString() + " " + trc.trc_time.toString(), term.trm_name);
    printer.printDividedLine("No." + trade.ctd_serial, "担当:" + staff.psn_name);
    printer.printHorizontalLine();
    for (Item<?> item: items) {
      if (item instanceof GoodsItem) printGoods(printer, ((GoodsItem)item).getTradeGoods());
      else printer.printDividedLine("　小計", ((CustomerTradeGroup)item.getRecord()).ctp_sales_total.toString());
    }
    printer.printHorizontalLine();
    printer.printDividedLine("合計", "\\" + trade.ctd_sales_price.toString());
    printer.printDividedLine("（内消費税）", getTaxAmount().toString());
    for (CustomerReceiving rec: trade.getReceivings()) {
      printer.printDividedLine(rec.getMethod().cpm_name, rec.crc_amount.toString());
    }
  }

  private void printGoods(ReceiptOutput printer, CustomerTradeGoods ctg) {
    if (ctg.ctg_quantity.isEqualTo(GsQuantity.ONE)) {
      printer.printDividedLine(ctg.getGoodsDisplayName(), ctg.ctg_real_price.toString());
      return;
    }
    printer.println(ctg.getGoodsDisplayName());
    printer.printDividedLine("  " + ctg.ctg_quantity + "ｹ" + " × " + ctg.ctg_real_price.toString() + "@",
        ctg.ctg_real_price.multiply(ctg.ctg_quantity).toString());
  }

  @Override public String toString() {
    return "SaleModel trade:" + trade.f_id + " rows:" + items.size();
  }
}
