/*
 * Collects purchase-order rows, lets a caller edit them, and writes them to the database as
 * supplier orders. Subclasses fill the row list through addRow with CustomerRow and ManualRow
 * entries, each priced by loadPrice against baseDate. createOrders groups the orderable rows into
 * one OrderSheet per SupplierKey and merges rows with equal goods and unit price into a
 * CompoundRow. For each sheet it then writes a SupplierOrder, its OrderGroup records and one
 * SuppOrderGoods per sheet line. Lines built from customer rows also move their customer goods
 * state to RESERVED and write an OrderChain link. All stores come from the single Session given to
 * the constructor.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.db.Counter;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.SetChild;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.inventory.InventoryUnderflow;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.OrderKind;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.util.SortComparator;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.EventBus2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MultiMap;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * おおもとのデータから、発注データを生成する。
 */
public abstract class OrderBuilder extends EventBus2 {

  private static final Logger log = LogFactory2.getLogger(OrderBuilder.class);

  /**
   * Source of every store used here; the inner row classes read it as well, and it is set in the
   * constructor before any row can exist.
   */
  private Session session;

  /**
   * 基準日。価格を求めるのに使われる。デフォルトは現在日。
   */
  private EDate baseDate = new EDate();

  /**
   * ロウの配列。
   */
  private ArrayList<PriceRow> rows = new ArrayList<>();

  /**
   * Goods ids that have an inventory underflow record, read once in the constructor; isStockGoods
   * answers from this set, so later changes to that table are not seen by this builder.
   */
  private Set<Long> underStoreIds;

// ////////////////////////////////////////////////////////////////

  protected OrderBuilder(Session session) {
    assert session != null;
    this.session = session;

    InventoryUnderflow.InventoryUnderflowStore underStore = session.getStore(InventoryUnderflow.class);
    this.underStoreIds = underStore.findGoodsIds();
  }

  /**
   * ロウを追加する。
   */
  protected void addRow(PriceRow row) {
    // Rows keep insertion order until sortRows is called; createOrderSheets walks them in this
    // order, which fixes the order of lines within each sheet.
    rows.add(row);
  }

  /**
   * ロウを削除する
   * 
   * @param index
   * @return
   */
  public int removeRow(int index) {
    // Returns the index the caller should select next: the same position, or the previous one when
    // the last row was removed. With rows [a,b,c], removing 2 leaves size 2 and returns 1;
    // removing the only row returns -1.
    rows.remove(index);
    if (index >= rows.size()) {
      index--;
    }
    return index;
  }

  /**
   * ロウ数を返す。
   */
  public int rowCount() {
    return rows.size();
  }

  /**
   * 指定ロウを返す
   * 
   * @param index
   * @return
   */
  public PriceRow getRow(int index) {
    return rows.get(index);
  }

  /**
   * 商品順にソートする。
   */
  public void sortRows(final SortComparator<PriceRow> dbComparator) {
    // The SortComparator is adapted to a java.util.Comparator; Collections.sort is stable, so rows
    // that compare equal keep their relative order.
    Collections.sort(rows, new Comparator<PriceRow>() {

      @Override
      public int compare(PriceRow r1, PriceRow r2) {
        return dbComparator.compare(r1, r2);
      }
    });
  }

  /**
   * 指定商品のIndexを取得する。なければ-1が返る
   * 
   * @param goods
   * @return
   */
  public int indexOfGoods(Goods goods) {
    // Matches by reference, not equals, so only the very Goods instance held by a row is found;
    // the first matching row wins.
    for (int i = 0; i < rows.size(); i++) {
      if (rows.get(i).getGoods() == goods)
        return i;
    }
    return -1;
  }

// //////////////////////////////////////////////////////////////////////////////
//
  // 合計
  //
// ///////////////////////////////////////////////////////////////////////////////

  /**
   * 合計金額
   * 
   * @return
   */
  public final GsMoney getTotal() {
    // Rows whose isValid is false are left out; a CustomerRow always reports valid, a ManualRow
    // only when marked so.
    GsMoney result = GsMoney.ZERO;
    for (PriceRow row : rows) {
      if (row.isValid())
        result = result.add(row.getTotal());
    }
    return result;
  }

  /**
   * 発注総計サマリを構築する
   * 
   * @return サマリ
   */
  public final String buildSummary() {
    StringBuilder s = new StringBuilder();

    int countNotOrder = 0; // 発行しないオーダー数
    GsPrice totalNotOrder = GsPrice.ZERO; // 発行しないオーダーの合計金額

    int countOrder = 0; // 発行されるオーダー数
    GsPrice totalOrder = GsPrice.ZERO;// 発行されるオーダーの合計金額

    int zeroCount = 0; // 発注数量が0のロウの数

    // Validity alone picks the bucket: valid rows count as orders, zero-quantity ones also being
    // counted in zeroCount, and invalid rows count as not issued. A valid row without a supplier
    // is therefore summed as an order here, although createOrderSheets skips it.
    for (PriceRow row : rows) {
      if (row.isValid()) {
        countOrder++;
        if (row.getQuantity().isZero()) {
          zeroCount++; // 発注として有効だが、数量0
        }
        totalOrder = totalOrder.addMoney(row.getTotal());
      } else {
        countNotOrder++;
        totalNotOrder = totalNotOrder.addMoney(row.getTotal());
      }
    }

    // Each part is appended only when its amount is positive, so all-zero totals give an empty
    // string. For example, valid rows of 300 and 200 plus an invalid row of 100 give 発注 500円
    // (2品目), 非発注 100円 (1品目) and 合計 600円.
    if (totalOrder.isPositive()) {
      s.append("発注：" + totalOrder.toString() + "円 （" + countOrder + "品目）　　");
    }
    if (totalNotOrder.isPositive()) {
      s.append("非発注：" + totalNotOrder.toString() + "円 （" + countNotOrder + "品目）　　");
    }
    GsPrice total = totalOrder.add(totalNotOrder);
    if (total.isPositive()) {
      s.append("合計：" + total.toString() + "円　　");
    }
    if (zeroCount > 0) {
      s.append("※発注数量なし" + zeroCount + "品目");
    }
    return s.toString();
  }

// /////////////////////////////////////////////////
  //
  // 発注処理
  //
// /////////////////////////////////////////////////

  /**
   * サプライヤ発注一式をDBに書き込む。
   * 
   * @param trace 経歴
   * @param orderKind オーダー種別
   * @param progRoot ルートプログレスモニタ
   * @return 生成されたオーダー
   */
  public SupplierOrder[] createOrders(ProgressTracker progRoot, Trace trace, OrderKind orderKind) {

    if (log.isTraceEnabled()) {
      log.trace("createOrder " + trace + "," + orderKind);
    }
    // A missing tracker is replaced by a fresh one so the child trackers below can always be
    // created.
    if (progRoot == null) {
      progRoot = new ProgressTracker();
    }

    // progArray 2ポイント。
    ProgressTracker progArray = progRoot.createChild(null, 2);

    // 発注シートを構築する
    OrderSheet[] sheets = createOrderSheets(progArray.createChild("発注データ生成中", 1));

    // 各発注書ごとに作成
    ProgressTracker progCounter = progArray.createChild("発注データ書込中", sheets.length);
    // One SupplierOrder per sheet, in the same order as the sheets; createOrderFor writes each
    // sheet independently of the others.
    SupplierOrder[] orders = new SupplierOrder[sheets.length];
    for (int i = 0; i < sheets.length; i++) {
      orders[i] = createOrderFor(progCounter.createChild(null, 1), sheets[i], trace, orderKind);
    }
    if (log.isTraceEnabled()) {
      log.trace("end of createOrder");
    }
    progRoot.done();
    return orders;
  }

// //////////////////////////////////////////////
  //
  // 発注シートの作成
  //
// //////////////////////////////////////////////

  /**
   * 生成する発注シート。
   */
  private final class OrderSheet {

    /**
     * Lines of one order. They all share a supplier and, when the first line has a direct
     * customer, that same customer; the constructor rejects any other mix.
     */
    private OrderLine[] rows;
    private Supplier supplier;
    private Customer directCustomer;

    /**
     * Requires at least one line, since rows[0] supplies the supplier. Suppliers and customers are
     * compared by reference. The customer check runs only when the first line has a direct
     * customer. Sheets built in createOrderSheets pass both checks because their rows were grouped
     * by order key.
     */
    private OrderSheet(OrderLine[] rows) {
      this.rows = rows;
      this.supplier = this.rows[0].getSupplier();

      // すべてのロウは同じサプライヤ
      for (OrderLine row : rows) {
        if (row.getSupplier() != this.supplier) {
          throw new IllegalArgumentException();
        }
      }
      // 最初の行が顧客向けの場合
      this.directCustomer = directCustomerOf(this.rows[0]);
      if (this.directCustomer != null) {
        // すべてのロウは同じ顧客
        for (OrderLine row : rows) {
          Customer checkCustomer = directCustomerOf(row);
          if (checkCustomer != this.directCustomer)
            throw new IllegalStateException();
        }
      }
    }

    /**
     * Only CustomerRow and CompoundRow can carry a direct customer; any other line, such as an
     * unmerged ManualRow with an extra name, yields null.
     */
    private Customer directCustomerOf(OrderLine row) {
      if (row instanceof CustomerRow) {
        return CustomerRow.class.cast(row).getDirectCustomer();
      }
      if (row instanceof CompoundRow) {
        return CompoundRow.class.cast(row).getDirectCustomer();
      }
      return null;
    }

    /**
     * サプライヤを取得する
     * 
     * @return サプライヤ
     */
    private Supplier getSupplier() {
      return supplier;
    }

    /**
     * 直送顧客を取得する
     * 
     * @return 直送顧客。存在しない場合はnull
     */
    private Customer getDirectCustomer() {
      return directCustomer;
    }

    /**
     * 発注の合計金額
     */
    private GsMoney getTotal() {
      // Adds each line's getTotal, which converts unit price times quantity to GsMoney line by
      // line.
      GsMoney value = GsMoney.ZERO;
      for (OrderLine row : rows) {
        value = value.add(row.getTotal());
      }
      return value;
    }

    @Override
    public String toString() {
      StringBuilder s = new StringBuilder();
      s.append("OrderSheet:" + getSupplier().getName() + ", ");

      Customer customer = getDirectCustomer();
      if (customer == null) {
        s.append("直送顧客無し, ");
      } else {
        s.append("直送顧客：" + customer.getName() + ", ");
      }
      s.append("金額：" + getTotal() + "\n");
      for (OrderLine row : rows) {
        s.append("  " + row + "\n");
      }
      return s.toString();
    }
  }

  /**
   * サプライヤ毎の発注書を構築する。
   * 
   * 同じオーダーキーの中で、同じ商品＋単価のロウが複数あるなら、それを連結して、1つのロウにまとめてしまう。
   * 
   * @param progRoot プログレスモニタルート
   * @return サプライヤ毎の発注書データ
   */
  private OrderSheet[] createOrderSheets(ProgressTracker progRoot) {
    if (progRoot == null) {
      progRoot = new ProgressTracker();
    }

    // progArray 2つのプログレスポイント。
    ProgressTracker progArray = progRoot.createChild(null, 2);

    if (log.isTraceEnabled()) {
      log.trace("createOrderSheets");
    }

    // サプライヤキーから、PriceRowのマップ。サプライヤ毎に複数の行(PriceRow)を含んでいるもの。
    MultiMap<SupplierKey, PriceRow> orderCollectMap = new MultiMap<>(PriceRow.class);
    {
      // First pass: keep only orderable rows (supplier set, positive quantity, valid) and bucket
      // them by order key. Each distinct supplier, or supplier plus direct customer, becomes one
      // sheet.
      ProgressTracker progCounter = progArray.createChild(null, rows.size());
      for (PriceRow row : rows) {
        progCounter.inc();
        // このロウが有効な発注に設定されているか？
        if (!row.isOrderable())
          continue;
        // 該当サプライヤのデータリストに加える。
        orderCollectMap.put(row.getOrderKey(), row);
      }
      progCounter.done();
    }

    if (log.isTraceEnabled()) {
      log.trace("orderCollectMap " + orderCollectMap.size());
    }
    // orderCollectMap Map<SupplierKey, List<PriceRow>>をOrderSheet[]に変換する
    ArrayList<OrderSheet> dataList = new ArrayList<>();

    // 繰り返し作業。
    ProgressTracker progOrders = progArray.createChild(null, orderCollectMap.size());

    // Second pass, per key: rows with matching goods and unit price fold into one CompoundRow,
    // while rows without a GoodsPriceKey stay separate lines. compoundIndex maps a key to its
    // CompoundRow's position in orderRows, so the cast below always meets a CompoundRow. Rows A(2
    // at 100), B(with extra), A(3 at 100) become [Compound A qty 5, B].
    for (SupplierKey orderId : orderCollectMap.keySet()) {
      progOrders.inc();
      // 同じサプライヤのデータリストを取り出す
      List<OrderLine> orderRows = new ArrayList<>();

      // 同じGoods商品＋単価ごとの行インデックス。
      Map<GoodsPriceKey, Integer> compoundIndex = new HashMap<>();

      for (PriceRow displayRow : orderCollectMap.getAll(orderId)) {
        GoodsPriceKey rowId = displayRow.getGoodsExtraKey();
        // キーのない行はまとめずにそのまま加える
        if (rowId == null) {
          orderRows.add(displayRow);
          continue;
        }
        // この商品＋単価ですでにあるかどうか
        Integer index = compoundIndex.get(rowId);
        // あるなら、合成する
        if (index != null) {
          CompoundRow compoundRow = CompoundRow.class.cast(orderRows.get(index));
          compoundRow.addRow(displayRow);
          continue;
        }
        // 新規に登録
        compoundIndex.put(rowId, orderRows.size());
        orderRows.add(new CompoundRow(displayRow));
      }
      // ここまでで、このサプライヤで、複数のロウを同じ商品にまとめることができた
      OrderSheet orderSheet = new OrderSheet(orderRows.toArray(new OrderLine[0]));

      dataList.add(orderSheet);
    }
    progRoot.done();
    // 配列に変換して返す
    return dataList.toArray(new OrderSheet[0]);
  }

// /////////////////////////////////////////////////////////////////////////////

  /**
   * オーダーシートから、発注書を作成する。
   * 
   * <pre>
   * 1つのオーダーシートには、1つのサプライヤ、それに関連する複数の商品(ロウ)がある。
   * このロウはさらにグループ化される。つまりオーダーシートは、n個のロウの他に、k個のグループを持つ。
   * </pre>
   * 
   * @param sheet オーダーシート
   * @param trace 経歴
   * @param orderKind オーダー種別
   * @return 作成された発注書
   */
  private final SupplierOrder createOrderFor(ProgressTracker progRoot, OrderSheet sheet,
      Trace trace, OrderKind orderKind) {
    assert sheet.rows.length > 0;
    if (progRoot == null) {
      progRoot = new ProgressTracker();
    }

    if (log.isTraceEnabled()) {
      log.trace("createOrderFor " + sheet + "," + trace + "," + orderKind);
    }

    // グループあたりの行数。
    // 最大グループ数 (sheet.rows.length + 最大グループ行数 - 1)/(最大グループ行数)

    int groupLines = sheet.getSupplier().sup_order_sheet_lines;

    OrderGroup.OrderGroupStore groupStore = session.getStore(OrderGroup.class);

    //
    // グループ用のシリアル番号範囲を獲得する。
    Counter.CounterRange serialPack;
    {
      // Reserves one serial per group that can be formed: 7 lines at 3 per group give (7+3-1)/3 =
      // 3 serials, and no limit gives 1.
      if (groupLines == 0) {
        serialPack = groupStore.createCounter(1);
      } else {
        int maxCount = (sheet.rows.length + groupLines - 1) / groupLines;
        serialPack = groupStore.createCounter(maxCount);
      }
    }

    if (log.isTraceEnabled()) {
      log.trace("groupLines " + groupLines);
    }

    // オーダーデータを作成し書込む
    SupplierOrder.SupplierOrderStore orderStore = session.getStore(SupplierOrder.class);

    SupplierOrder order;
    {
      // Groups and goods lines below copy order.f_id, so the header is written before them. The
      // total and the adjusted price both start at the sheet total.
      order = orderStore.newRecord();
      GsMoney totalMoney = sheet.getTotal();
      order.sor_trace_id = trace.f_id;
      order.setStatus(SupplierOrder.OrderStatus.PROCESSING);
      order.sor_supplier_id = sheet.getSupplier().f_id;
      order.sor_total_price = totalMoney.toPrice(); // 現時点での合計金額
      order.sor_adjust_price = totalMoney.toPrice(); // 現時点での合計金額
      if (log.isTraceEnabled()) {
        log.trace("totalPrice " + totalMoney);
      }
      order.sor_order_kind_id = orderKind.f_id;
      order.sor_serial_start = serialPack.start(); // シリアルは発注毎にユニーク
      order.sor_serial_end = serialPack.end();

      // 直送顧客が存在するなら書込む
      if (sheet.getDirectCustomer() != null) {
        order.sor_direct_cust_id = sheet.getDirectCustomer().f_id; // 直送顧客ID
      }
      order.write(null);
      if (log.isTraceEnabled()) {
        log.trace("wrote GsSuppOrder " + order);
      }
    }

    // 現在のオーダーグループ
    OrderGroup currentGroup = null;

    // グループ内の品目行数
    int inc = 0;

    // ソート番号
    int sortOrder = 0;

    // 各オーダーデータを順次処理
    ProgressTracker progCounter = progRoot.createChild(null, sheet.rows.length);
    SuppOrderGoods.Store orderGoodsStore = session.getStore(SuppOrderGoods.class);
    for (OrderLine compoundRow : sheet.rows) {
      progCounter.inc();
      // グループ群開始
      if (currentGroup == null) {
        // A group is opened at the first line after the previous one closed. It is written at once
        // with zero totals so goods lines can store its f_id, and written again when its totals
        // are complete.
        currentGroup = groupStore.newRecord();
        currentGroup.sgr_supp_order_id = order.f_id;
        currentGroup.sgr_serial = serialPack.get();

        currentGroup.sgr_total_price = GsPrice.ZERO;
        currentGroup.sgr_adjust_price = GsPrice.ZERO;

        currentGroup.write(null);
        inc = 0; // さしあたりのグループ内行数
      }

      // シートの行ごとにオーダー商品を作成・書込
      SuppOrderGoods orderGoods = compoundRow.createOrderGoods(order, currentGroup, sortOrder++);

      // グループの合計金額
      currentGroup.sgr_total_price = currentGroup.sgr_total_price.addMoney(orderGoods.getOrderAmount());
      currentGroup.sgr_adjust_price = currentGroup.sgr_adjust_price.addMoney(orderGoods.getAdjustAmount());

      // 最大行数に達していたらグループ群終了
      if (groupLines > 0) {
        inc++;
        if (inc >= groupLines) {
          currentGroup.write(null);
          currentGroup = null;
          // 次の繰り返しでは、あらためてオーダーグループが作成される
        }
      }
    }
    // 終了しているかいないか
    if (currentGroup != null) {
      currentGroup.write(null);
      if (log.isTraceEnabled()) {
        log.trace("wrote group " + currentGroup);
      }
    }
    progRoot.done();
    return order;
  }

  /**
   * サプライヤが指定されていない商品の数を返す
   * 
   * @return サプライヤ未指定のロウ数
   */
  public int countWithoutSupplier() {
    // Counts every row, valid or not, whose supplier is null; createOrderSheets skips such rows.
    int result = 0;
    for (PriceRow row : rows) {
      if (row.getSupplier() == null)
        result++;
    }
    return result;
  }

  // ///////////////////////////////////////////////////////////////////////////

  /**
   * 
   * サプライヤキー。サプライヤIDと、直送顧客(オプション)によって識別される。
   * 
   */
  private static class SupplierKey {

    private Supplier supplier;

    SupplierKey(Supplier supplier) {
      this.supplier = supplier;
    }

    @Override
    public int hashCode() {
      // Hash and equality use the supplier object. Within this class, keys are made only for
      // orderable rows, whose supplier is non-null.
      return supplier.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof SupplierKey)) {
        return false;
      }
      // 自身ならtrue
      if (o.getClass() == SupplierKey.class) {
        SupplierKey that = SupplierKey.class.cast(o);

        if (supplier != that.supplier)
          return false;
        return true;
      }
      return o.equals(this);
    }
  }

  /**
   * 商品＋単価によるキー。商品のみでなく、商品の単価によっても分けられる
   */
  private static class GoodsPriceKey {
    private Goods goods;
    private GsPrice unitPrice;

    private GoodsPriceKey(Goods g, GsPrice u) {
      this.goods = g;
      this.unitPrice = u;
    }

    @Override
    public int hashCode() {
      // Goods are compared by reference and unit prices with isSame; the hash adds both parts.
      return goods.hashCode() + unitPrice.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof GoodsPriceKey)) {
        return false;
      }
      // 自身ならtrue
      if (o.getClass() == GoodsPriceKey.class) {
        GoodsPriceKey that = GoodsPriceKey.class.cast(o);
        if (goods != that.goods)
          return false;
        if (!unitPrice.isSame(that.unitPrice))
          return false;
        return true;
      }
      return o.equals(this);
    }
  }

  /**
   * オーダー行(抽象クラス)
   */
  public abstract class OrderLine {

    /**
     * サプライヤ
     */
    public abstract Supplier getSupplier();

    /**
     * サプライヤ名
     * 
     * @return サプライヤ名。サプライヤがいないなら"";
     */
    public String getSupplierName() {
      if (getSupplier() == null) {
        return "";
      }
      return getSupplier().getName();
    }

    /*
     * 商品
     */
    public abstract Goods getGoods();

    /**
     * 数量
     */
    public abstract GsQuantity getQuantity();

    /**
     * 単価
     */
    public abstract GsPrice getUnitPrice();

    /**
     * 合計金額
     */
    public GsMoney getTotal() {
      // Derived from getTotalPrice, so a CompoundRow's total is its unit price times its summed
      // quantity.
      return getTotalPrice().toMoney();
    }

    /**
     * 合計価格
     */
    public GsPrice getTotalPrice() {
      return getUnitPrice().multiply(getQuantity());
    }

    /**
     * Base rule: a supplier must be chosen and the quantity must be above zero; PriceRow adds the
     * validity check.
     */
    public boolean isOrderable() {
      if (getSupplier() == null)
        return false;
      if (!getQuantity().isPositive())
        return false;
      return true;
    }

    /**
     * 発注商品を生成しDBに書き込む
     * 
     * @param suppOrder 所属する発注
     * @param orderGroup 所属するグループ
     * @param sortOrder ソート順
     * @return 書き込まれたSuppOrderGoods
     */
    public abstract SuppOrderGoods createOrderGoods(SupplierOrder suppOrder, OrderGroup orderGroup, int sortOrder);

    /**
     * 発注商品を生成しDBに書き込む。this自体のプロパティから。
     * 
     * @param order 所属する発注
     * @param currentGroup 所属するグループ
     * @param sortOrder ソート順
     * @param gde 商品追加項目
     * @return 書き込まれたSuppOrderGoods
     */
    protected SuppOrderGoods writeOrderGoods(SupplierOrder order, OrderGroup currentGroup, int sortOrder,
        GoodsExtra gde) {
      // Writes one goods line for the order and group. The adjusted quantity and price start equal
      // to the ordered ones, and a null GoodsExtra leaves the extra id null. The group must
      // already be written, since its f_id is stored here.
      SuppOrderGoods.Store orderGoodsStore = session.getStore(SuppOrderGoods.class);

      SuppOrderGoods orderGoods = orderGoodsStore.newRecord();
      orderGoods.sog_supp_order_id = order.f_id;
      orderGoods.sog_sort_order = sortOrder;
      orderGoods.sog_goods_id = getGoods().f_id;
      orderGoods.sog_nontaxable = getGoods().gds_nontaxable;
      orderGoods.sog_adjust_qty = orderGoods.sog_quantity = getQuantity();
      orderGoods.sog_unit_price = getUnitPrice();
      orderGoods.sog_adjust_price = orderGoods.sog_unit_price;
      orderGoods.sog_goods_extra_id = (gde == null ? null : gde.f_id);

      orderGoods.sog_order_group_id = currentGroup.f_id;
      orderGoods.write(null);
      return orderGoods;
    }
  }

  /**
   * 通常のオーダー行は、いずれかの顧客または、仕入行に由来する。 サプライヤを選択するなどすると、その行は有効オーダーになる。
   */
  public abstract class PriceRow extends OrderLine {

    /**
     * Null until a supplier is given; loadPrice and getOrderKey read it directly.
     */
    protected Supplier supplier;

    /**
     * 納入標準価格 必ず取得されること
     */
    protected GsPrice stdPrice = GsPrice.ZERO;

    /**
     * 個別価格。ないならnull
     */
    protected GsPrice customPrice = null;

    /** 親商品関連付け */
    private SetParent parentGoods;

    /** 子商品関連付け */
    private SetChild[] childGoods;

    /**
     * 商品名 子商品については親商品名＋商品名の形で出力
     */

    public abstract String getGoodsName();

    public boolean isStockGoods() {
      // Answered from the id set loaded in the builder's constructor, without a query.
      return underStoreIds.contains(this.getGoods().f_id);
    }

    @Override
    public boolean isOrderable() {
      if (!super.isOrderable())
        return false;
      if (!isValid())
        return false;
      return true;
    }

    /**
     * 有効にマークされているか否か
     */
    public abstract boolean isValid();

    /**
     * 有効マークを設定する
     * 
     * @param value
     */
    public abstract void setValid(boolean value);

    /**
     * サプライヤ
     */
    @Override
    public Supplier getSupplier() {
      return supplier;
    }

    /**
     * サプライヤ商品コード 存在しないこともあるので、示されている
     */
    public String getSupplierGoodsCode() {
      // 主仕入先の無い商品の行にはサプライヤが無い（仕入先名と同じく空）
      if (getSupplier() == null) return "";
      // Looks up the supplier's own code for this goods in the purchase price store.
      PurchasePrice.PurchasePriceStore store = session.getStore(PurchasePrice.class);
      return store.getGoodsCode(getSupplier().f_id, getGoods().f_id);
    }

    /**
     * サプライヤを設定して、そのサプライヤによる標準価格を得る。
     * 
     * @param supplier
     */
    public void setSupplier(Supplier supplier) {
      // Changing the supplier reloads stdPrice; a customPrice set earlier is kept and still wins
      // in getUnitPrice.
      this.supplier = supplier;
      loadPrice();
    }

    /**
     * 納入標準価格をロードする。
     */
    protected abstract void loadPrice();

    /**
     * 納入標準価格を取得する。
     * 
     * @return 納入標準価格
     */
    public GsPrice getStdPrice() {
      return stdPrice;
    }

    /**
     * 個別価格を取得する。
     * 
     * @return
     */
    public GsPrice getCustomPrice() {
      return customPrice;
    }

    /**
     * 個別価格を設定する
     * 
     * @param value 個別価格。標準価格と同じならnullとして扱う
     */
    public void setCustomPrice(GsPrice value) {
      // A price equal to the current standard price is stored as null so the row follows the
      // standard price. With std 120, setting 120 clears the custom price, while 110 is kept.
      if (stdPrice.isSame(value))
        value = null;
      customPrice = value;
    }

    /**
     * 発注単価は、サプライヤによる個別価格があればそれ、なければ、標準価格となる。
     */
    @Override
    public GsPrice getUnitPrice() {
      if (customPrice != null)
        return customPrice;
      return stdPrice;
    }

    /**
     * 元数量
     * 
     * @return 元数量
     */
    public abstract GsQuantity getOriginalQuantity();

    /**
     * 数量
     */
    @Override
    public abstract GsQuantity getQuantity();

    /**
     * 数量を設定する
     * 
     * @param value 数量
     */
    public abstract void setQuantity(GsQuantity value);

    /**
     * 親商品関連付けを取得する
     * 
     * @return 親商品関連付け。存在しないならnull
     */
    public SetParent getParentGoods() {
      // Looked up on first call and cached. A null result is not cached, so a row without a parent
      // repeats the query on each call.
      if (parentGoods == null) {
        SetParent.SetParentStore parentStore = session.getStore(SetParent.class);
        parentGoods = parentStore.getRecordWhere("spr_goods_id=" + getGoods().f_id);
      }
      return parentGoods;
    }

    /**
     * 子商品を取得する
     * 
     * @return 子商品配列。存在しないなら長さ0
     */
    public SetChild[] getChildGoods() {
      // Looked up once by goods id and kept for later calls.
      if (childGoods == null) {
        SetChild.SetChildStore childStore = session.getStore(SetChild.class);
        childGoods = childStore.findByGoodsId(getGoods().f_id);
      }
      return childGoods;
    }

    /**
     * 親商品有りならtrue
     * 
     * @return
     */
    public boolean hasParent() {
      if (getParentGoods() != null)
        return true;
      return false;
    }

    /**
     * 子商品有りならtrue
     * 
     * @return
     */
    public boolean hasChildren() {
      if (getChildGoods().length > 0)
        return true;
      return false;
    }

    /**
     * 子商品・親商品などのマークを取得する
     * 
     * @return
     */
    public String getGoodsMark() {
      // Gives 親 for a row with a parent record, 子 when it has children, 親子 for both, and empty
      // otherwise.
      StringBuilder buf = new StringBuilder();
      if (hasParent()) {
        buf.append("親");
      }
      if (hasChildren()) {
        buf.append("子");
      }
      return buf.toString();
    }

    /** 同じ発注書できるかどうかのキー */
    public abstract SupplierKey getOrderKey();

    /** 同じ商品＋単価の買い物にできるかどうかのキー */
    public abstract GoodsPriceKey getGoodsExtraKey();
  }

  /**
   * 通常のオーダー行は、いずれかの顧客に由来する。
   */
  public class CustomerRow extends PriceRow {

    /**
     * Every price, quantity and goods value of this row comes from this record, and the row cannot
     * edit its quantity.
     */
    private CustomerTradeGoods customerGoods;
    /**
     * When true, the row's customer becomes its direct customer, and the row gets its own order
     * per supplier and customer.
     */
    protected boolean directOrder;

    public CustomerRow(Supplier supplier, CustomerTradeGoods customerGoods) {
      this.supplier = supplier;
      this.customerGoods = customerGoods;
      // The supplier field is assigned before loadPrice because the price lookup reads it.
      loadPrice();
    }

    @Override
    protected void loadPrice() {
      // Lookup order: the customer goods' own purchase price, then the supplier's unit price on
      // baseDate if non-zero, then the standard purchase price slot. With no own price and a
      // supplier price of zero, the slot price is used.
      stdPrice = GsPrice.ZERO;
      //
      // 購入品価格があるなら、それ
      //
      if (customerGoods.ctg_purchase_price != null) {
        stdPrice = customerGoods.ctg_purchase_price;
        return;
      }

      // サプライヤが指定されているなら、そのサプライヤの仕入価格を検索
      if (supplier != null) {
        PurchasePrice.PurchasePriceStore priceStore = session.getStore(PurchasePrice.class);
        stdPrice = priceStore.getUnitPrice(supplier.f_id, baseDate, getGoods().f_id);
        if (stdPrice.isNonZero()) {
          return;
        }
      }

      // 正規の仕入価格を取得する
      PriceSlot.PriceSlotDao priceSlotStore = session.getStore(PriceSlot.class);
      stdPrice = priceSlotStore.priceOfKind(getGoods(), PriceSlot.PriceKind.StdPurchase, baseDate).getPrice();
    }

    public CustomerTradeGoods getCustomerGoods() {
      return customerGoods;
    }

    /**
     * 商品追加項目IDを取得する
     * 
     * @return 商品追加項目ID
     */
    public Long getGoodsExtraId() {
      if (customerGoods == null)
        return null;
      return customerGoods.ctg_goods_extra_id;
    }

    /**
     * 商品追加項目名を取得する
     * 
     * @return 商品追加項目名。存在しないならnull
     */
    public String getGoodsExtraName() {
      if (customerGoods == null)
        return null;
      return customerGoods.getGoodsExtraName();
    }

    @Override
    public String getGoodsName() {
      return Goods.composeName(getGoods(), getGoodsExtraName());
    }

    @Override
    public Goods getGoods() {
      return customerGoods.getGoods();
    }

    @Override
    public GsQuantity getOriginalQuantity() {
      // Quantity comes from the customer goods and cannot change, so original and current quantity
      // are the same.
      return getQuantity();
    }

    @Override
    public GsQuantity getQuantity() {
      return customerGoods.ctg_quantity;
    }

    @Override
    public void setQuantity(GsQuantity value) {
      // 未サポート
      throw new UnsupportedOperationException();
    }

    /**
     * この顧客商品の顧客
     */
    public Customer getCustomer() {
      if (customerGoods == null) {
        return null;
      }
      // The customer is reached through the trade the customer goods belong to.
      return customerGoods.getCustomerTrade().getCustomer();
    }

    /**
     * 直送顧客。直接オーダーに設定されているなら顧客、そうでなければnull。
     */
    public Customer getDirectCustomer() {
      if (!directOrder)
        return null;
      return getCustomer();
    }

    /**
     * 直接オーダーかどうか
     * 
     * @return 顧客が直接指定されているならtrue
     */
    public boolean isDirectOrder() {
      return directOrder;
    }

    /**
     * 直接オーダーを設定する。
     * 
     * @param value 直接指定されているならtrue
     */
    public void setDirectOrder(boolean value) {
      this.directOrder = value;
    }

    @Override
    public boolean isValid() {
      return true; // 常にヴァリッド、いじれない
    }

    @Override
    public void setValid(boolean value) {
      throw new UnsupportedOperationException();
    }

    /**
     * オーダーを分類するキー。サプライヤ＋直送顧客によって区別される
     */
    @Override
    public SupplierKey getOrderKey() {
      // Direct-order rows are keyed by supplier plus customer, giving each customer's direct
      // shipment a separate order. Other rows share the plain supplier key with that supplier's
      // ManualRows.
      Customer directCustomer = getDirectCustomer();
      if (directCustomer == null)
        return new SupplierKey(supplier);
      return new DirectSupplierKey(supplier, getDirectCustomer());
    }

    @Override
    public GoodsPriceKey getGoodsExtraKey() {
      // 商品追加、カスタム商品であるなら、常に対象にしない（まとめない）。
      if (customerGoods.ctg_goods_extra_id != null) {
        return null;
      }
      // The key uses the current unit price, so rows of the same goods at different prices stay on
      // separate lines.
      return new GoodsPriceKey(getGoods(), getUnitPrice());
    }

    /**
     * 顧客商品に関連する発注商品を生成する。
     * 
     * @param suppOrder 所属する発注
     * @param orderGroup 所属するグループ
     * @param sortOrder ソート順
     * @return 書き込まれたSuppOrderGoods
     */
    @Override
    public SuppOrderGoods createOrderGoods(
        SupplierOrder suppOrder, OrderGroup orderGroup, int sortOrder) {
      // Within this class, only rows with a goods extra id reach this method. They lack a
      // GoodsPriceKey and so sit on the sheet unwrapped, while all other customer rows are written
      // through CompoundRow.
      if (customerGoods.ctg_goods_extra_id == null) {
        throw new IllegalStateException();
      }
      GoodsExtra extra = customerGoods.getGoodsExtra();

      // 発注を記録
      SuppOrderGoods orderGoods = writeOrderGoods(suppOrder, orderGroup, sortOrder, extra);

      // 関連づけを準備する
      linkOrder(orderGoods);

      return orderGoods;
    }

    /**
     * Called once per customer row, whether the row is written alone or inside a CompoundRow.
     * Expects exactly one state, ASSUMED_ORDER, which becomes RESERVED. The chain record links the
     * customer goods to the goods line with this row's own quantity, not a merged total.
     */
    public void linkOrder(SuppOrderGoods orderGoods) {
      // 仮発注状態(ASSUMED_ORDER)をRESERVEDに変更する。
      CustomerGoodsState[] states = customerGoods.getStates();
      assert states.length == 1 && states[0].getStateKind() == CustomerGoodsState.GoodsStateKind.ASSUMED_ORDER;
      CustomerGoodsState state = states[0];
      assert state.getStateKind() == CustomerGoodsState.GoodsStateKind.ASSUMED_ORDER;
      state.setState(CustomerGoodsState.GoodsStateKind.RESERVED);
      state.write(null);

      // 顧客商品とオーダーの関連付けをリンクする。
      OrderChain.OrderChainDao custOrderStore = session.getStore(OrderChain.class);
      OrderChain custOrder = custOrderStore.newRecord();
      custOrder.coc_cust_trade_goods_id = customerGoods.f_id;
      custOrder.coc_supp_order_goods_id = orderGoods.f_id;
      custOrder.coc_goods_id = getGoods().f_id;
      custOrder.coc_quantity = getQuantity();
      custOrder.setState(OrderChain.OrderChainState.ORDERED);
      custOrder.write(null);
    }

    /**
     * 直送顧客を含むサプライヤキー。
     */
    private class DirectSupplierKey extends SupplierKey {

      private Customer directCustomer;

      DirectSupplierKey(Supplier supplier, Customer directCustomer) {
        super(supplier);
        this.directCustomer = directCustomer;
      }

      @Override
      public int hashCode() {
        // Supplier and customer hashes are summed; equality needs both the same supplier and the
        // same customer object, and anything other than a DirectSupplierKey is unequal.
        return super.hashCode() + directCustomer.hashCode();
      }

      @Override
      public boolean equals(Object o) {
        if (!(o instanceof DirectSupplierKey)) {
          return false;
        }
        DirectSupplierKey that = (DirectSupplierKey) o;
        if (((SupplierKey) this).supplier != ((SupplierKey) that).supplier)
          return false;
        if (directCustomer != that.directCustomer)
          return false;
        return true;
      }
    }
  }

  /**
   * 手動購入行はユーザによって独自に作られる。
   */
  public class ManualRow extends PriceRow {

    private Goods goods;
    private String extraName;
    private GsQuantity originalQuantity;

    protected GsQuantity quantity;
    protected boolean valid;

    /**
     * Quantity and original quantity start equal. The price is loaded before the custom price is
     * applied, so setCustomPrice compares against the freshly loaded standard price and drops a
     * custom price equal to it.
     */
    public ManualRow(Supplier supplier, Goods goods, String extraName, GsQuantity originalQuantity,
        GsPrice customPrice, boolean valid) {
      this.supplier = supplier;
      this.goods = goods;
      this.extraName = extraName;
      this.quantity = originalQuantity;
      this.originalQuantity = originalQuantity;
      this.valid = valid;

      loadPrice();
      if (customPrice != null) {
        setCustomPrice(customPrice);
      }
    }

    @Override
    protected void loadPrice() {
      // Same as the customer row lookup minus the customer's own purchase price: the supplier
      // price on baseDate when non-zero, else the standard purchase price slot.
      stdPrice = GsPrice.ZERO;

      // サプライヤを指定し、そのサプライヤによる仕入価格を得る。
      if (supplier != null) {
        PurchasePrice.PurchasePriceStore priceStore = session.getStore(PurchasePrice.class);
        stdPrice = priceStore.getUnitPrice(supplier.f_id, baseDate, goods.f_id);
        if (stdPrice.isNonZero()) {
          return;
        }
      }

      // 正規の仕入価格を取得する
      PriceSlot.PriceSlotDao priceSlotStore = session.getStore(PriceSlot.class);
      stdPrice = priceSlotStore.priceOfKind(goods, PriceSlot.PriceKind.StdPurchase, baseDate).getPrice();
    }

    @Override
    public Goods getGoods() {
      return goods;
    }

    /**
     * @return 商品名
     */
    @Override
    public String getGoodsName() {
      return Goods.composeName(goods, extraName);
    }

    @Override
    public GsQuantity getOriginalQuantity() {
      // Keeps the constructor value while setQuantity edits only the current quantity.
      return originalQuantity;
    }

    @Override
    public GsQuantity getQuantity() {
      return quantity;
    }

    @Override
    public void setQuantity(GsQuantity value) {
      quantity = value;
    }

    @Override
    public boolean isValid() {
      return valid;
    }

    @Override
    public void setValid(boolean value) {
      valid = value;
    }

    @Override
    public SupplierKey getOrderKey() {
      // Manual rows have no direct customer, so they share the plain supplier key.
      return new SupplierKey(supplier);
    }

    @Override
    public GoodsPriceKey getGoodsExtraKey() {
      // Rows without an extra name can merge with any row of the same goods and unit price,
      // customer rows included.
      if (extraName == null) {
        return new GoodsPriceKey(goods, getUnitPrice());
      }
      // 付帯情報があるような特殊なアイテムはキーなしで、独自にDBに記録され、まとめられない
      return null;
    }

    @Override
    public SuppOrderGoods createOrderGoods(SupplierOrder suppOrder, OrderGroup orderGroup, int sortOrder) {

      // Only rows with an extra name lack a GoodsPriceKey and reach here unwrapped; the others are
      // written by CompoundRow.
      if (extraName == null) {
        throw new IllegalStateException();
      }

      // 商品追加項目を生成
      GoodsExtra.GoodsExtraStore extraStore = session.getStore(GoodsExtra.class);
      // Each call writes a new GoodsExtra record holding the extra name, and the goods line points
      // to it.
      GoodsExtra goodsExtra = extraStore.newRecord();
      goodsExtra.goe_goods_id = getGoods().f_id;
      goodsExtra.goe_name = extraName;
      goodsExtra.write(null);

      // 発注商品を生成
      return writeOrderGoods(suppOrder, orderGroup, sortOrder, goodsExtra);
    }

  }

  /**
   * 複合行
   * 
   * 商品・単価が同じ行をグループとしてまとめたもの。
   * 
   * getSupplier()、getGoods()、getUnitPrice()は、
   * 同じグループであるのだから、どれか1つから取得して同じ。 getQuantity()、getTotal()は合計になる。
   * 
   * 2つ以上のロウから構成されることがあるので、注意すること。
   * 
   */
  private final class CompoundRow extends OrderLine {

    /**
     * Compoundな要素となる行。
     */
    private List<PriceRow> rows = new ArrayList<>();

    private CompoundRow(PriceRow row) {
      // The constructor adds the first row, so the list is never empty, and methods read shared
      // values from element 0.
      this.rows.add(row);
    }

    /**
     * ロウを追加する。ロウの商品+単価は、すでに含まれるロウと同じになっている必要がある。
     * 
     * @param row ロウ。
     * @throws IllegalArgumentException すでに含まれるロウと商品+単価が同じでない
     */
    private void addRow(PriceRow row) {
      // getGoodsExtraKey builds a fresh key per call, so this compares goods identity and isSame
      // prices rather than key objects; a mismatch raises IllegalArgumentException.
      if (!row.getGoodsExtraKey().equals(this.rows.get(0).getGoodsExtraKey())) {
        throw new IllegalArgumentException();
      }
      rows.add(row);
    }

    /**
     * サプライヤー。 このロウの行のサプライヤーと常に同じなので、最初の行のものを採用。
     */
    @Override
    public Supplier getSupplier() {
      return rows.get(0).getSupplier();
    }

    /**
     * @return 商品。この行の商品と常に同じなので、最初の行のものを採用。
     */
    @Override
    public Goods getGoods() {
      return rows.get(0).getGoods();
    }

    /**
     * @return 直送顧客。存在しない場合はnull
     */
    public Customer getDirectCustomer() {
      // Taken from the first row only; grouping by order key makes all rows of one sheet share it.
      if ((rows.get(0) instanceof CustomerRow)) {
        return CustomerRow.class.cast(rows.get(0)).getDirectCustomer();
      }
      return null;
    }

    /**
     * @return このロウの行の単価。この行の単価と常に同じなので、最初の行のものを採用。
     */
    @Override
    public GsPrice getUnitPrice() {
      return rows.get(0).getUnitPrice();
    }

    /**
     * @return 合計数量
     */
    @Override
    public GsQuantity getQuantity() {
      // Quantities are summed: rows of 2 and 3 at 100 give 5, and the inherited getTotalPrice then
      // gives 500.
      GsQuantity value = GsQuantity.ZERO;
      for (PriceRow row : rows) {
        value = value.add(row.getQuantity());
      }
      return value;
    }

    @Override
    public SuppOrderGoods createOrderGoods(SupplierOrder order, OrderGroup currentGroup, int sortOrder) {

      // 発注商品リストを生成
      SuppOrderGoods orderGoods = writeOrderGoods(order, currentGroup, sortOrder, null);
      // 関連する各行を出力、顧客orderとのリンクを行う
      for (PriceRow goodsRow : rows) {
        if (goodsRow instanceof CustomerRow)
          CustomerRow.class.cast(goodsRow).linkOrder(orderGoods);
      }
      return orderGoods;
    }

    @Override
    public String toString() {
      StringBuilder s = new StringBuilder();
      // Shows goods full name, summed quantity and merged total for trace output of the sheet.
      s.append("CompoundRow:" + getGoods().getFullName() + ", " + "quantity:" + getQuantity() + ", " + "totalPrice:"
          + this.getTotal());
      return s.toString();
    }
  }
}
