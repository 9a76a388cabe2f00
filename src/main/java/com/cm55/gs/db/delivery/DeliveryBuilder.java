/*
 * Builds the in-memory lists used to plan a delivery, then writes the delivery records. The
 * constructor gathers every customer trade that has stock-allocated goods and attaches its
 * customer. It sorts the trades by location tree order and sums the allocated quantities of each
 * trade goods line into a GoodsContainer. TradeList, TradeProxy and GoodsProxy are movable views
 * over those containers: callers use removeTrades, mergeTrades, takeGoods and addGoods to shift
 * trades and goods between the allocated list and the pending list, which starts empty.
 * createDelivery turns the pending list into a Delivery with its customer and goods rows and moves
 * the goods states from allocated to delivering.
 */
package com.cm55.gs.db.delivery;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerGoodsState.CustomerGoodsStateTable;
import com.cm55.gs.db.customer.CustomerGoodsState.GoodsStateKind;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.DeliveryInfo;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.StockAlloc;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 配達データを構築する。
 */
public class DeliveryBuilder {

  private static final Logger log = LogFactory2.getLogger(DeliveryBuilder.class);

  /** セッション */
  private Session session;

  /** 顧客の場所名を算出するための場所ツリー */
  private ClassTree locationTree;

  /** 配達顧客 */
  private CustTradeHolder[] tradeConts = new CustTradeHolder[0];

  /** アロケート済み取引のリスト */
  private TradeList allocatedTrades;

  /** 配達情報作成の対象となる取引のリスト（初期状態は空） */
  private TradeList pendingTrades;

  /**
   * アロケート済みの商品のみから、配達対象取引リストを構築する。
   * <p>
   * 処理対象顧客取引は場所順にソートされる。
   * </p>
   */
  public DeliveryBuilder(Session session) {

    this.session = session;

    // 場所ツリーの取得
    ClassTree.ClassTreeStore classTreeStore = session.getStore(ClassTree.class);
    locationTree = classTreeStore.getTree(ClassTree.LOCATION);

    // 商品状態テーブル
    CustomerGoodsState.CustomerGoodsStateTable goodsStateStore = session.getStore(CustomerGoodsState.class);

    // 配達リストの構築
    // アロケート済みの商品を含む顧客の取引IDのみを取得
    Set<Long> tradeIdSet = goodsStateStore.findTradeIds(GoodsStateKind.STOCK_ALLOC);
    // With no allocated trades, both lists are built empty and tradeConts stays a zero-length
    // array, so every lookup and sort step below is skipped.
    if (tradeIdSet.size() == 0) {
      allocatedTrades = new TradeList(true);
      pendingTrades = new TradeList(false);
      return;
    }

    // Maps trade id to holder, so the query rows below can be routed to their trade.
    Map<Long, CustTradeHolder> tradeContMap = new HashMap<>();

    // 取引IDのリストから顧客取引のリストを取得
    CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
    // Holders are first made in the order the store returns the trades; the location sort below
    // replaces that order.
    CustomerTrade[] trades = tradeStore.getRecordsByIds(null, tradeIdSet);
    // 顧客取引のリスト
    tradeConts = new CustTradeHolder[trades.length];
    for (int i = 0; i < trades.length; i++) {
      CustomerTrade custTrade = trades[i];
      CustTradeHolder tradeCont = new CustTradeHolder(custTrade);
      tradeConts[i] = tradeCont;
      tradeContMap.put(custTrade.f_id, tradeCont);
    }

    // 顧客取引から顧客をとるための顧客IDを走査
    Set<Long> custIdSet = new HashSet<>();
    // A set, so a customer with several trades is fetched once.
    for (CustomerTrade trade: trades) {
      custIdSet.add(trade.ctd_customer_id);
    }

    // 顧客を取得
    Map<Long, CustomerInfo> infoMap = CustomerInfo.findMap(session,
        custIdSet.toArray(new Long[0]));

    // 顧客橋渡し
    for (CustTradeHolder tradeCont: tradeConts) {
      // Every holder gets its customer here, before the location steps below read customerInfo.
      tradeCont.customerInfo = infoMap.get(tradeCont.custTrade.ctd_customer_id);
    }

    // 顧客の場所IDを収集
    Set<Long> locIdSet = new HashSet<Long>(tradeConts.length);
    for (CustTradeHolder tradeCont: tradeConts) {
      // Customers with no location are kept out of the sort-key map, so the comparator sees a null
      // index for them.
      if (tradeCont.customerInfo.locationId != null) {
        locIdSet.add(tradeCont.customerInfo.locationId);
      }
    }
    // IDを場所順にソート
    Long[] locIds = locationTree.sortInTreeOrder(locIdSet.toArray(new Long[0]));
    // 場所ID→index
    final Map<Long, Integer> locIdIndex = new HashMap<>();
    // Position in tree order becomes the sort key; for example, sorted ids {7, 3} map 7 to 0 and 3
    // to 1.
    for (int i = 0; i < locIds.length; i++) {
      locIdIndex.put(locIds[i], i);
    }

    // 配達顧客の配列に対し、場所順ソートする
    Arrays.sort(tradeConts, new Comparator<CustTradeHolder>() {
      @Override
      public int compare(CustTradeHolder a, CustTradeHolder b) {
        Integer aIndex = locIdIndex.get(a.customerInfo.locationId);
        Integer bIndex = locIdIndex.get(b.customerInfo.locationId);
        // If only a has an index it returns 1, so located trades sort after unlocated ones; two
        // unlocated trades compare equal and keep their relative order, because Arrays.sort on
        // objects is stable.
        if (aIndex == null || bIndex == null) {
          if (aIndex != null) return 1;
          if (bIndex != null) return -1;
          return 0;
        }
        // Both values are small non-negative positions, so the subtraction cannot overflow.
        return aIndex - bIndex;
      }
    });

    // 取引商品
    Map<Long, GoodsContainer> goodsContMap = new HashMap<>();
    /*
     * 対象の顧客取引について、取引商品とその状態を取得する
     */
    QueryResult qr = session.query(
        "select T.f_id,G.f_id,G.ctg_goods_id,S.cgs_state,S.cgs_quantity"
            + " from gs_cust_trade T"
            + " left outer join gs_cust_trade_goods G on G.ctg_cust_trade_id=T.f_id"
            + " left outer join gs_cust_goods_state S on S.cgs_cust_trade_goods_id=G.f_id"
            + " where T.f_id in ([)" + " order by G.ctg_sort_order",
        new Object[] { tradeIdSet.toArray(new Long[0]) });
    try {
      while (qr.next()) {
        Long tradeId = (Long) qr.getObject(0);
        Long tradeGoodsId = (Long) qr.getObject(1);
        Long goodsId = (Long) qr.getObject(2);
        int goodsState = qr.getInt(3);
        GsQuantity quantity = new GsQuantity(qr.getDouble(4));

        // Every row's trade id comes from tradeIdSet, so a holder exists for it.
        CustTradeHolder tradeCont = tradeContMap.get(tradeId);
        // 状態が「アロケート済み」ではない。つまりアロケート前が含まれているなら、アロケート不可能顧客とみなす
        if (goodsState != GoodsStateKind.STOCK_ALLOC.ordinal()) {
          // One non-allocated row marks the whole trade as not fully allocated; the row adds no
          // quantity, and the trade still keeps its allocated goods.
          tradeCont.stockAllocated = false;
          continue;
        }

        // アロケート済みなら、商品数を加算
        GoodsContainer goodsCont = goodsContMap.get(tradeGoodsId);
        // One trade goods line can have several allocated state rows; the first row creates the
        // container. Because rows come ordered by ctg_sort_order, containers join their trade in
        // that order.
        if (goodsCont == null) {
          goodsCont = new GoodsContainer(tradeCont, tradeGoodsId, goodsId);
          tradeCont.goodsConts.add(goodsCont);
          goodsContMap.put(tradeGoodsId, goodsCont);
        }
        // Example: two allocated rows of 2 and 3 for the same line give a container quantity of 5.
        goodsCont.quantity = goodsCont.quantity.add(quantity);
      }
    } finally {
      // The two lists are built after this, because the copying TradeList constructor reads
      // tradeConts and each holder's goods, which must already be sorted and filled.
      qr.close();
    }

    // すべての取引を持つリストを構築する
    allocatedTrades = new TradeList(true);
    // 空の取引リストも構築する
    pendingTrades = new TradeList(false);
  }

  /**
   * アロケートされた顧客商品をもつ取引リストを得る
   */
  public TradeList getAllocatedTrades() {
    return allocatedTrades;
  }

  /**
   * 配達情報作成の対象となる取引リストを得る
   */
  public TradeList getPendingTrades() {
    // Starts empty; createDelivery writes only the trades and goods that callers have moved into
    // it.
    return pendingTrades;
  }

  /**
   * 顧客取引コンテナ
   */
  private class CustTradeHolder {

    /** 顧客取引 */
    private CustomerTrade custTrade;

    /** 顧客 */
    private CustomerInfo customerInfo;

    /** 顧客取引の商品が全てアロケート状態かどうか */
    private boolean stockAllocated;

    /** 場所名 */
    private String locationName;

    /**
     * 商品コンテナのリスト
     */
    private ArrayList<GoodsContainer> goodsConts;

    /**
     * A new holder counts as fully allocated until the constructor query finds a non-allocated
     * state row for its trade.
     */
    private CustTradeHolder(CustomerTrade custTrade) {
      this.custTrade = custTrade;
      this.goodsConts = new ArrayList<>();
      this.stockAllocated = true;
    }

    /**
     * 場所名を得る
     */
    public String getLocationName() {
      // The name is computed once and cached; an empty result is cached too, since it is not null.
      if (locationName != null)
        return locationName;
      // 所属する場所の名称スタックをもらう
      ClassTree.Node[] nodes = locationTree.findNodes(customerInfo.locationId);
      // 場所の名称スタックとは、トップレベルから順次場所名を並べたもの
      if (nodes.length == 1) {
        // スタックから全文を合成し、返す
        return locationName = nodes[0].getPath("＞");
      }
      // Any result other than exactly one node gives an empty name.
      return locationName = "";
    }
  }

  /**
   * 商品コンテナ
   */
  private class GoodsContainer {

    /** 取引 */
    private CustTradeHolder tradeCont;

    /** 取引商品ID */
    private Long tradeGoodsId;

    /** 商品ID */
    private Long goodsId;

    /** 数量 */
    private GsQuantity quantity = GsQuantity.ZERO;

    /** 商品 */
    private Goods goods;

    private GoodsContainer(CustTradeHolder tradeCont, Long tradeGoodsId, Long goodsId) {
      this.tradeCont = tradeCont;
      this.tradeGoodsId = tradeGoodsId;
      this.goodsId = goodsId;
    }

    /**
     * The trade goods record is read from the session on every call, while getGoods caches the
     * goods record once it is found.
     */
    private CustomerTradeGoods getCustTradeGoods() {
      return (CustomerTradeGoods) session.getRecord(tradeGoodsId);
    }

    private Goods getGoods() {
      if (goods != null) return goods;
      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      return goods = goodsStore.findRecord(goodsId);
    }

    /**
     * 仕様名
     */
    public String getSpecName() {
      return getCustTradeGoods().getGoodsExtraName();
    }

    /**
     * エキストラ商品ID
     */
    public Long getGoodsExtraId() {
      return getCustTradeGoods().ctg_goods_extra_id;
    }

    /**
     * 商品名＋仕様名
     */
    public String getGoodsName() {
      // Combines the goods name with the spec name of the trade goods line through
      // Goods.composeName.
      return Goods.composeName(getGoods(), getSpecName());
    }
  }

  /**
   * 取引のリスト
   */
  public class TradeList {

    /** 取引のリスト */
    private ArrayList<TradeProxy> tradeProxies = new ArrayList<>();

    /**
     * 取引リストを生成する
     *
     * @param copy 基本リストをコピーするかどうか
     */
    private TradeList(boolean copy) {
      // 空リストを生成するのみ
      if (!copy) {
        // A non-copying list stays empty; the pending list is built this way.
        return;
      }

      // 処理対象顧客取引は場所順にソートされている
      for (CustTradeHolder tradeCont: tradeConts) {
        // Each proxy starts with one GoodsProxy per container of its trade, so the list keeps the
        // location order of tradeConts.
        tradeProxies.add(new TradeProxy(tradeCont, true));
      }
    }
    /**
     * 取引リストのサイズを得る
     */
    public int size() {
      return tradeProxies.size();
    }

    /**
     * 取引リストを配列にして返す
     */
    public TradeProxy[] toArray() {
      return tradeProxies.toArray(new TradeProxy[0]);
    }

    /**
     * 指定インデックスの取引を取り除き、配列にして返す
     *
     * @param indices 取り除くインデックス
     * @return 取り除いた取引
     */
    public TradeProxy[] removeTrades(int[] indices) {
      // Removing from the highest index down keeps the lower indices valid; for example, removing
      // {0, 2} from [A, B, C] takes C, then A.
      indices = reverseIndices(indices);

      // 順次取り出し、取り出したリストを返す
      ArrayList<TradeProxy> result = new ArrayList<>(indices.length);
      for (int index: indices) {
        // Inserting at the front restores ascending index order, so the example above returns [A,
        // C]. An out-of-range index makes ArrayList.remove throw.
        result.add(0, tradeProxies.remove(index));
      }

      return result.toArray(new TradeProxy[0]);
    }

    /**
     * 指定された取引をマージする
     * <p>
     * マージする際には同じ商品代理が存在しないように。もし存在するなら数量を加算する。 そうでない場合は新規に加える
     * </p>
     *
     * @param trades マージ取引
     */
    public void mergeTrades(TradeProxy[] trades) {

      // 個別の取引をマージして行く
      for (TradeProxy aTrade: trades) {
        // 個別の取引が、存在する取引に等しいかどうかを探索
        TradeProxy sameTradeProxy = null;
        // Trades match by holder identity. This method and addGoods add a proxy only when none
        // exists for its holder, so the first match is the only one.
        for (TradeProxy checkTrade: tradeProxies) {
          // 取引が異なる場合はマージしない
          if (aTrade.tradeCont != checkTrade.tradeCont) {
            continue;
          }
          // 同じ取引の場合は商品をマージする。
          checkTrade.addAllGoods(aTrade.getGoodsProxies());
          // The incoming proxy object is dropped; its goods either join this proxy or add their
          // quantity to a line already present.
          sameTradeProxy = checkTrade;
          break;
        }
        // 存在したなら終わり
        if (sameTradeProxy != null)
          continue;
        // 無かったなら追加
        tradeProxies.add(aTrade);
      }
    }

    /**
     * 指定インデックスの商品を取引から取り除く
     * <p>
     * 商品代理の指定インデックスを順に取り除いて行く。 取り除いた商品は配列で返す。 また、指定された取引がからになった場合は、取引リストから取り除く
     * </p>
     *
     * @param tradeProxy 対象取引
     * @param indices インデックス
     * @return 取り除いた商品
     */
    public GoodsProxy[] takeGoods(TradeProxy tradeProxy, int[] indices) {

      // The proxy leaves this list once its last goods line is taken, so no empty trade remains.
      // The taken goods keep their quantities and can be passed to another list's addGoods.
      GoodsProxy[] goods = tradeProxy.takeGoods(indices);
      if (tradeProxy.goodsProxies.size() == 0) {
        tradeProxies.remove(tradeProxy);
      }

      return goods;
    }

    /**
     * 商品をリストに追加する。
     * <p>
     * 引数の商品代理をそれぞれチェックし、同一の商品が存在するようなら数量を加える。存在しないなら商品代理を追加する。
     * 同一商品が存在しない場合、商品を含む取引がリスト内に存在するようなら、その取引に追加する。 存在しないなら新規に加える。
     * </p>
     *
     * @param goods 追加商品
     */

    public void addGoods(GoodsProxy[] goods) {

      for (GoodsProxy aGoods: goods) {
        // 商品を含む取引を持つ場合、商品をそこに追加
        CustTradeHolder tradeCont = aGoods.goodsCont.tradeCont;
        TradeProxy findTrade = null;
        for (TradeProxy trade: tradeProxies) {
          // Matching is by holder identity, as in mergeTrades.
          if (trade.tradeCont != tradeCont) continue;
          findTrade = trade;
          break;
        }
        if (findTrade != null) {
          findTrade.addGoods(aGoods);
          continue;
        }
        // 含む取引が無いなら取引代理ごと新規に追加
        TradeProxy tradeProxy = new TradeProxy(tradeCont, false);
        tradeProxies.add(tradeProxy);
        tradeProxy.addGoods(aGoods);
      }
    }
  }

  /**
   * 取引代理
   */
  public class TradeProxy {

    private CustTradeHolder tradeCont;
    private ArrayList<GoodsProxy> goodsProxies;

    /**
     * With copy set, the proxy gets one goods proxy per container of the holder; without it, the
     * list starts empty for goods added later.
     */
    private TradeProxy(CustTradeHolder tradeCont, boolean copy) {
      this.tradeCont = tradeCont;
      this.goodsProxies = new ArrayList<>();
      // 商品コンテナから商品代理を生成して取り出す
      if (!copy)
        return;

      for (GoodsContainer goodsCon: tradeCont.goodsConts) {
        goodsProxies.add(new GoodsProxy(goodsCon));
      }
    }

    /**
     * 全商品が在庫分配されているかどうかを得る
     */
    public boolean isStockAllocated() {
      // Refers to the whole trade: false if any of its state rows was not allocated, even when
      // this proxy holds only allocated goods.
      return tradeCont.stockAllocated;
    }

    /**
     * デフォルトの配達番号列を持つかどうかを得る
     */
    public boolean isDefaultNumber() {
      // 取引の受け取り方法を得る
      RecoveryMethod method = tradeCont.custTrade.getRecoveryMethod();
      // A trade with no recovery method does not count as default; only a method whose rmd_number
      // is 0 does.
      if (method == null) {
        return false;
      }
      if (method.rmd_number == 0)
        return true;
      return false;
    }

    /**
     * 商品代理リストを得る
     */
    public GoodsProxy[] getGoodsProxies() {
      // The array is new, but it shares the GoodsProxy objects, so later quantity merges show
      // through them.
      return goodsProxies.toArray(new GoodsProxy[0]);
    }

    /**
     * 氏名を得る
     */
    public String getName() {
      return tradeCont.customerInfo.name;
    }

    /**
     * 住所を得る
     */
    public String getAddress() {
      return tradeCont.customerInfo.getAddress();
    }

    /**
     * 場所名を得る
     */
    public String getLocationName() {
      return tradeCont.getLocationName();
    }

    /**
     * 電話番号を得る
     */
    public String getPhone() {
      return tradeCont.customerInfo.phone;
    }

    /**
     * 配達日を得る
     */
    public String getDate() {
      // 配達条件を得る
      DeliveryInfo info = tradeCont.custTrade.getDeliveryInfo();
      // A missing date is shown as a fixed placeholder text instead of an empty string.
      if (info.getDate() == null)
        return "要連絡";
      else
        return info.getDate().toString();
    }

    /**
     * セクション名
     */
    public String getSectionName() {
      DeliveryInfo info = tradeCont.custTrade.getDeliveryInfo();
      // The section name comes from the time slot only when a time id is set; otherwise it is
      // empty.
      if (info.getTimeId() == null)
        return "";
      return info.getTimeSlot().tsl_name;
    }

    /**
     * 備考を得る
     */
    public String getRemarks() {
      DeliveryInfo info = tradeCont.custTrade.getDeliveryInfo();
      if (info.getRemarks() == null)
        return "";
      else
        return info.getRemarks();
    }

    /**
     * 指定インデックスの商品代理を取り除き、配列にして返す
     *
     * @param indices インデックスリスト
     * @return 取り除かれた商品コンテナ
     */
    private GoodsProxy[] takeGoods(int[] indices) {
      // Unlike TradeList.removeTrades, the removed goods come back in descending index order; for
      // example, indices {0, 2} return [item 2, item 0].
      indices = reverseIndices(indices);

      // 取り除き、リストとして返す
      ArrayList<GoodsProxy> result = new ArrayList<>(indices.length);
      for (int index: indices) {
        result.add(goodsProxies.remove(index));
      }

      return result.toArray(new GoodsProxy[0]);
    }

    /**
     * 商品リストを追加する。
     *
     * @param goods 追加する商品リスト。
     */
    private void addAllGoods(GoodsProxy[] goods) {
      for (GoodsProxy aGoods: goods) {
        addGoods(aGoods);
      }
    }

    /**
     * 商品を追加する。
     *
     * @param aGoods 追加する商品。
     */
    private void addGoods(GoodsProxy aGoods) {
      // Goods match by container identity, that is, the same trade goods line. A match absorbs the
      // incoming quantity, and the incoming proxy object is not kept.
      for (GoodsProxy checkGoods: goodsProxies) {
        if (checkGoods.goodsCont != aGoods.goodsCont) {
          continue;
        }
        // Example: 2 already present plus 3 moved in gives 5.
        checkGoods.quantity = checkGoods.quantity.add(aGoods.quantity);
        return;
      }
      // 存在しないなら新規に加える
      goodsProxies.add(aGoods);
    }
  }

  /**
   * 商品代理
   */
  public class GoodsProxy {

    /** 商品コンテナ */
    private GoodsContainer goodsCont;

    /** 数量 */
    private GsQuantity quantity;

    private GoodsProxy(GoodsContainer goodsCon) {
      this.goodsCont = goodsCon;
      // The proxy starts with the container's allocated total. Merges reassign only the proxy's
      // own field, so the container's quantity stays unchanged.
      this.quantity = goodsCon.quantity;
    }

    public String getNameSpec() {
      return goodsCont.getGoodsName();
    }

    public GsQuantity getQuantity() {
      return quantity;
    }
  }

  /**
   * 配達情報を作成する
   *
   * @param trace トレース
   * @param remarks 備考
   * @return 生成された配達情報
   */

  public Delivery createDelivery(Trace trace, String remarks) {
    if (log.isTraceEnabled())
      log.trace("createDelivery");

    Delivery.DeliveryStore deliveryStore = session.getStore(Delivery.class);
    DeliveryCustomer.DeliveryCustomerStore customerStore = (DeliveryCustomer.DeliveryCustomerStore) session
        .getStore(DeliveryCustomer.class);
    DeliveryGoods.DeliveryGoodsStore deliveryGoodsStore = (DeliveryGoods.DeliveryGoodsStore) session
        .getStore(DeliveryGoods.class);

    // The Delivery row is inserted first so that its f_id can be stored in each DeliveryCustomer.
    Delivery delivery = deliveryStore.newRecord();
    delivery.dvy_trace_id = trace.f_id;
    delivery.dvy_remarks = remarks;
    delivery.setState(Delivery.DeliveryState.PROCESSING);
    delivery.insert(null);

    // 配達配送先先顧客を構築
    for (int deliveryOrder = 0; deliveryOrder < pendingTrades.tradeProxies.size(); deliveryOrder++) {
      TradeProxy tradeProxy = pendingTrades.tradeProxies.get(deliveryOrder);
      // 配達配送先先顧客を生成
      DeliveryCustomer deliveryTrade = customerStore.newRecord();
      deliveryTrade.dvt_delivery_id = delivery.f_id;
      deliveryTrade.dvt_cust_trade_id = tradeProxy.tradeCont.custTrade.f_id;
      // The position in the pending list becomes the 0-based delivery order, so the order of
      // pendingTrades before this call fixes the stored order.
      deliveryTrade.dvt_delivery_order = deliveryOrder;
      // Inserted before its goods, because each DeliveryGoods row stores this record's f_id.
      deliveryTrade.insert(null);

      // 配送商品を作成
      for (GoodsProxy goodsProxy : tradeProxy.goodsProxies) {
        createDeliveryGoods(trace.f_id, deliveryTrade, goodsProxy);
      }
    }

    return delivery;
  }

  private void createDeliveryGoods(Long trace_id, DeliveryCustomer deliveryTrade,
      GoodsProxy goodsProxy) {
    if (log.isTraceEnabled())
      log.trace("goodsProxyToDeliveryGoods");
    GoodsContainer goodsCont = goodsProxy.goodsCont;

    /*
     * この商品について、アロケート済みから配送中に状態を変更する。
     */
    CustomerGoodsStateTable stateStore = session.getStore(CustomerGoodsState.class);
    // Moves exactly this proxy's quantity from the allocated state to the delivering state of the
    // trade goods line; DeliveryGoods.consumeStates later deducts delivered quantities from those
    // delivering rows.
    stateStore.changeState(goodsCont.tradeGoodsId, GoodsStateKind.STOCK_ALLOC,
        goodsProxy.quantity, GoodsStateKind.DELIVERING);

    // 配送商品の在庫を extract
    StockAlloc.StockAllocStore allocStore = session.getStore(StockAlloc.class);
    // The extraction may split the quantity across depots and depot locations, and each piece
    // becomes one DeliveryGoods row; for example, 5 taken as 3 and 2 from two locations gives two
    // rows.
    StockAlloc.StockExtraction[] exts = allocStore.extractAllocs(trace_id, goodsCont.tradeGoodsId,
        goodsProxy.quantity);

    // ロケーションごとに配送商品レコードを作成する
    DeliveryGoods.DeliveryGoodsStore goodsStore = (DeliveryGoods.DeliveryGoodsStore) session
        .getStore(DeliveryGoods.class);
    for (StockAlloc.StockExtraction ext: exts) {
      DeliveryGoods deliveryGoods = goodsStore.newRecord();
      deliveryGoods.dvg_delivery_customer_id = deliveryTrade.f_id;
      deliveryGoods.dvg_cust_trade_goods_id = goodsCont.tradeGoodsId;
      deliveryGoods.dvg_goods_id = goodsCont.goodsId;
      deliveryGoods.dvg_goods_extra_id = goodsCont.getGoodsExtraId();
      // Each row carries its piece's quantity, not the proxy's total.
      deliveryGoods.dvg_quantity = ext.quantity;
      deliveryGoods.dvg_depot_id = ext.depotId;
      deliveryGoods.dvg_depot_loc_id = ext.depotLocId;
      deliveryGoods.insert(null);
    }
  }

  /**
   * インデックスの配列を逆順ににして返す
   *
   * @param indices インデックス
   * @return 逆順
   */
  private int[] reverseIndices(int[] indices) {
    // 逆順に取り出したいのでソートして逆順化
    indices = Arrays.copyOf(indices, indices.length);
    // The array is copied first, so the caller's array is not reordered.
    Arrays.sort(indices);
    // Swapping from both ends turns ascending into descending order; for example, {2, 0, 5} sorts
    // to {0, 2, 5} and becomes {5, 2, 0}.
    for (int i = 0, j = indices.length - 1; i < j; i++, j--) {
      int temp = indices[i];
      indices[i] = indices[j];
      indices[j] = temp;
    }
    return indices;
  }
}
