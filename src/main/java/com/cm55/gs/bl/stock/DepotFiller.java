/*
 * Works out how much of each goods a destination depot needs to reach its show quantity, and plans
 * refills from non-display depots that hold stock. A constructor loads the destination depot and
 * reads its displayed fill definitions into ShortSlot entries. It sets each entry's current
 * quantity from the depot inventory and derives a fill amount. makeFillSlots then creates FillSlot
 * entries by taking source stock until each shortage is covered. Both lists are built once during
 * construction and are then read through the getters.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.inventory.GoodsLocation.GoodsLocationStore;
import com.cm55.gs.db.inventory.GsInventorySetting;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Depot.DepotStore;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.QueryResult.ResultHandler;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DepotFiller {

  private static final Logger log = LogFactory2.getLogger(DepotFiller.class);

  protected Session session;

  protected GsInventorySetting inventorySetting;

  protected Depot depot;
  /**
   * Refill moves, one per source inventory row that contributed stock, sorted by compareTo once
   * built.
   */
  protected ArrayList<FillSlot> fillSlots;

  /**
   * Goods whose shortage remains after every source row was used; each keeps its remaining
   * fillQty.
   */
  protected ArrayList<ShortSlot> shortSlots;

  public int getSlotCount() {
    return fillSlots.size();
  }

  public FillSlot getSlot(int row) {
    return fillSlots.get(row);
  }

  /**
   * Goods ids in the sorted fill-slot order, so index i matches getSlot(i).
   */
  public Long[] getSlotGoodsIds() {
    return new ArrayConverter<FillSlot, Long>(Long.class) {
      @Override
      public Long convert(FillSlot slot) {
        return slot.goodsId;
      }
    }.convertCollection(fillSlots);
  }

  public int getShortCount() {
    return shortSlots.size();
  }

  public ShortSlot getShortSlot(int row) {
    return shortSlots.get(row);
  }

  /**
   * Goods ids in shortSlots order, so index i matches getShortSlot(i).
   */
  public Long[] getShortGoodsIds() {
    return new ArrayConverter<ShortSlot, Long>(Long.class) {
      @Override
      public Long convert(ShortSlot slot) {
        return slot.goodsId;
      }
    }.convertCollection(shortSlots);
  }

  
  /*****
   * 
   * 指定ロケーションセットを埋めるための処理
   *
   */
  private DepotFiller(Session session, Set<Long> dstLocSet) {

    this.session = session;

    if (log.isTraceEnabled()) {
      log.trace("FillUpCounting... " + dstLocSet.size());
    }

    // これらのロケーションに含まれる商品IDの一覧を作成する
    GoodsLocationStore GoodsLocationStore = session.getStore(GoodsLocation.class);
    // All given locations are expected to belong to one depot. Its id is taken from the first
    // location and checked against the rest only when assertions are enabled.
    GoodsLocation[] goodsLocs = GoodsLocationStore.findByDepotLocs(dstLocSet);
    Set<Long> goodsIds = new HashSet<>(goodsLocs.length);
    Long depotId = null;

    for (GoodsLocation gl : goodsLocs) {
      if (log.isTraceEnabled()) {
        log.trace("goodsLoc:" + gl);
      }
      goodsIds.add(gl.glc_goods_id);
      if (depotId == null) {
        depotId = gl.getDepotLoc().dpl_depot_id;
      } else {
        assert gl.getDepotLoc().dpl_depot_id.equals(depotId);
      }
    }

    // 不足数を計算
    computeShortages(null, depotId, goodsIds);
  }



  /**
   * 通常のデポを埋めるための処理
   */
  public DepotFiller(ProgressTracker progRoot, Session session, Long depotId, Set<Long> goodsIds) {

    // A missing tracker is replaced so the progress calls further on need no null checks.
    if (progRoot == null) {
      progRoot = new ProgressTracker();
    }

    this.session = session;

    computeShortages(progRoot, depotId, goodsIds);
  }

  /**
   * Builds one ShortSlot per goods that has a displayed fill definition at the depot, sets
   * quantity and fillQty on each, then passes the map to makeFillSlots. Goods in goodsIds without
   * such a definition get no slot at all.
   */
  private void computeShortages(ProgressTracker progRoot, Long dstDepotId, Set<Long> goodsIds) {
    if (progRoot == null) {
      progRoot = new ProgressTracker();
    }

    // デポを読み込む
    DepotStore DepotStore = session.getStore(Depot.class);
    depot = DepotStore.findRecord(dstDepotId);
    assert depot != null;

    inventorySetting = GsInventorySetting.loadSetting(session);

    // Three child steps of weight one each, one per phase: fill definitions, destination
    // inventory, and source inventory.
    ProgressTracker progArray = progRoot.createChild(null, 3);

    // 商品IDからShortDepotSlotへのマップを作成する。
    // 商品に対し使われている補充定義を取得
    final Map<Long, ShortSlot> shortMap = new HashMap<Long, ShortSlot>();
    ProgressTracker depotFillProgress = progArray.createChild("補充定義取得", 1);
    // The bracket placeholder in the in clause takes the goods id array passed as the single
    // parameter. Each goods is expected to have at most one definition per depot; minQty and
    // showQty are added onto the new slot's zero values.
    session.queryEach(depotFillProgress,
        "select dfl_goods_id,dfl_min_qty,dfl_show_qty " + "from gs_depot_fill DFL where dfl_depot_id=" + depot.f_id
        + " and dfl_display=1 and dfl_goods_id in ([)",
        new Object[] {goodsIds.toArray(new Long[0])}, new ResultHandler() {
      @Override
      public void handleRow(QueryResult qr) {
        Long goodsId = (Long) qr.getObject(0);
        int minQty = qr.getInt(1);
        int showQty = qr.getInt(2);
        assert shortMap.get(goodsId) == null;
        ShortSlot goodsSlot = new ShortSlot(goodsId);
        shortMap.put(goodsId, goodsSlot);
        goodsSlot.minQty += minQty;
        goodsSlot.showQty += showQty;
      }
    });
    depotFillProgress.done();

    // The depot is reloaded here only to name the progress step; the slots use the depot field
    // read earlier.
    final Depot depot = (Depot) session.getRecord(dstDepotId);

    ProgressTracker invProgress = progArray.createChild(depot.dpt_name + "デポ在庫数取得", 1);
    // デポの現在の在庫数を取得
    Set<Long> targetIds = new HashSet<Long>(shortMap.keySet());
    QueryResult qr = session.executeQuery(
        "select div_goods_id, div_quantity from gs_depot_inventory where div_depot_id=" + dstDepotId);
    try {
      while (qr.next()) {
        invProgress.reportActivity();
        Long goodsId = (Long) qr.getObject(0);
        int quantity = qr.getInt(1);
        if (log.isTraceEnabled()) {
          Goods goods = (Goods) session.getRecord(goodsId);
          if (goods.gds_code == 71405) {
            log.trace("quantity:" + quantity + "," + shortMap.get(goodsId));
          }
        }
        targetIds.remove(goodsId);
        ShortSlot goodsSlot = shortMap.get(goodsId);
        // Inventory rows for goods without a fill definition are read but skipped.
        if (goodsSlot == null)
          continue;

        goodsSlot.quantity = quantity;
        goodsSlot.computeFillQty();
        if (log.isTraceEnabled()) {
          Goods goods = (Goods) session.getRecord(goodsId);
          log.trace("goods_id:" + goods.getFullName() + ", " + goodsSlot);
        }
      }
    } finally {
      qr.close();
    }

    // Goods with no inventory row count as holding zero, so with minQty 3 and showQty 10 they get
    // fillQty 10.
    for (Long goodsId : targetIds) {
      ShortSlot goodsSlot = shortMap.get(goodsId);
      goodsSlot.quantity = 0;
      goodsSlot.computeFillQty();
    }

    invProgress.done();

    // Source lookup runs last because it consumes the fillQty values set above.
    makeFillSlots(progArray.createChild("非展示デポ在庫数取得", 1), session, shortMap);

    progRoot.done();
  }

  /***
   * 補充計算用デポ在庫のみを検索し、補充スロットを作成する。
   */
  private void makeFillSlots(ProgressTracker progRoot, Session session, final Map<Long, ShortSlot> shortMap) {
    if (progRoot == null) {
      progRoot = new ProgressTracker();
    }

    if (log.isTraceEnabled()) {
      log.trace("makeFillSlots");
    }

    fillSlots = new ArrayList<FillSlot>();

    final DepotStore depotStore = session.getStore(Depot.class);

    // 該当する商品
    Set<Long> goodsIds = shortMap.keySet();

    // Sources are depots with dpt_display=0 and positive stock. Rows arrive in query order and
    // each takes what it can, so earlier depots are used first for a goods.
    // With no goods to fill there is nothing to look up.
    if (!goodsIds.isEmpty()) session.queryEach(progRoot,
        "select I.div_depot_id,I.div_goods_id,I.div_quantity from gs_depot_inventory I left outer join gs_depot D on D.f_id=I.div_depot_id"
        + " where D.dpt_display=0 and I.div_quantity > 0 and I.div_goods_id in ([)",
        new Object[] {goodsIds.toArray(new Long[0])}, new ResultHandler() {
      @Override
      public void handleRow(QueryResult qr) {
        Long depotId = (Long) qr.getObject(0);
        Long goodsId = (Long) qr.getObject(1);
        int quantity = qr.getInt(2);
        ShortSlot goodsSlot = shortMap.get(goodsId);
        if (goodsSlot == null)
          return;

        // Worked case: with fillQty 8, a first source holding 5 yields a slot of 5 and leaves 3. A
        // second source holding 10 then yields 3, and later rows for that goods stop here.
        if (goodsSlot.fillQty <= 0)
          return; // 不足は無くなっている

        // 在庫数を判断
        int fillQty = Math.min(goodsSlot.fillQty, quantity);
        // The query returns only positive quantities and fillQty is positive at this point, so
        // this check only keeps zero-size slots out.
        if (fillQty <= 0)
          return;

        // 在庫量が不足分を充足する場合
        goodsSlot.fillQty -= fillQty;

        // Each contributing row becomes its own FillSlot, so one goods can appear several times
        // with different source depots.
        FillSlot fillSlot = new FillSlot(depotStore.findRecord(depotId), goodsId, fillQty);
        fillSlots.add(fillSlot);
      }
    });

    // Sorting by source depot number and then by first location groups the moves by where they are
    // picked.
    Collections.sort(fillSlots);

    // 不足分のある商品を列挙
    shortSlots = new ArrayList<ShortSlot>();
    // Only goods whose fillQty is still positive are listed. A goods that never needed a fill has
    // fillQty 0 and is left out.
    for (ShortSlot slot : shortMap.values()) {
      if (slot.fillQty <= 0)
        continue;
      shortSlots.add(slot);
    }

    if (log.isTraceEnabled()) {
      log.trace("shortList " + shortSlots.size());
    }

    progRoot.done();
  }

  /**
   * One planned move: quantity of goodsId from the depot field to the enclosing filler's
   * destination depot.
   */
  public class FillSlot implements Comparable<FillSlot> {
    public Depot depot;
    public Long goodsId;
    public int quantity;

    FillSlot(Depot srcDepot, Long goodsId, int quantity) {
      this.depot = srcDepot;
      this.goodsId = goodsId;
      this.quantity = quantity;
    }

    public Depot getDepot() {
      return depot;
    }

    /** 補充先デポ */
    public Depot getDestDepot() {
      return DepotFiller.this.depot;
    }

    public Goods getGoods() {
      GoodsStore GoodsStore = session.getStore(Goods.class);
      return GoodsStore.findRecord(goodsId);
    }

    public String getSrcName() {
      return depot.describeLocations(goodsId);
    }

    public String getDstName() {
      return DepotFiller.this.depot.describeLocations(goodsId);
    }

    /**
     * Orders by source depot dpt_number, then by the dpl_number of the goods' first location in
     * its source depot. A slot whose goods has no location there sorts before one that has.
     * Example: depot numbers 2 and 5 give -3, so the depot 2 slot comes first.
     */
    @Override
    public int compareTo(FillSlot t) {
      FillSlot that = t;
      int r = depot.dpt_number - that.depot.dpt_number;
      if (r != 0)
        return r;

      DepotLocation[] thisLocs = depot.getLocationsOfGoods(goodsId);
      DepotLocation[] thatLocs = that.depot.getLocationsOfGoods(that.goodsId);
      if (thisLocs.length == 0 && thatLocs.length == 0)
        return 0;
      if (thisLocs.length > 0 && thatLocs.length > 0) {
        return thisLocs[0].dpl_number - thatLocs[0].dpl_number;
      }
      if (thisLocs.length > 0)
        return 1;
      return -1;
    }
  }

  /**
   * Shortage state of one goods at the destination depot: the fill definition limits, the current
   * stock, and the amount still to fill, which makeFillSlots lowers as sources are used.
   */
  public class ShortSlot {
    Long goodsId;
    protected int minQty;
    protected int showQty;
    protected int quantity;
    protected int fillQty;

    private ShortSlot(Long goodsId) {
      this.goodsId = goodsId;
    }

    /**
     * Leaves fillQty unchanged (zero on a new slot) when stock is at or above the minimum or when
     * minQty exceeds showQty; otherwise sets it to showQty minus quantity. With minQty 3, showQty
     * 10 and quantity 3, underAction true needs no fill, while underAction false gives 7.
     */
    void computeFillQty() {
      // 在庫量が最小以上なら補充不要
      if (inventorySetting.underAction) {
        // もし在庫管理ありなら、「最小＜＝在庫」
        if (minQty <= quantity)
          return;
      } else {
        // もし在庫管理無しなら、「最小＜在庫」
        if (minQty < quantity)
          return;
      }

      // 最小量が表示量を越えるか
      if (minQty > showQty)
        return;

      // 補充が必要
      fillQty = showQty - quantity;
    }

    public Goods getGoods() {
      return (Goods) session.getRecord(goodsId);
    }

    public int getFillQty() {
      return fillQty;
    }

    @Override
    public String toString() {
      return "ShortDepotSlot min_qty:" + minQty + ", show_qty:" + showQty + ", quantity:" + quantity + ", fill_qty:"
          + fillQty;
    }
  }
}
