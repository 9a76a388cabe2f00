/*
 * Groups stocktake data rows into a tree: by depot number into DepotSummary, by location number
 * into LocSummary, and by goods id into LocGoods, which sums quantities and tracks timestamps. The
 * constructor passes every row through addRecord and then calls endProcess, which turns each
 * location's goods into an array sorted by timestamp; the goods-level views read that array. Other
 * views are built on first use and then cached: the sorted depot list, a flat sorted location
 * array, an index from goods to locations, per-depot goods totals across locations, and the
 * overall timestamp. The inner classes reach the session and the goods index through the enclosing
 * instance.
 */
package com.cm55.gs.db.stocktake;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.ETimestamp;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 棚卸データを整理し、倉庫単位ロケーション単位で集計可能なデータに
 * 
 *
 */
public class StocktakeSummary {
  
  private static final Log log = LogFactory.getLog(StocktakeSummary.class);

  /** セッション */
  protected final Session session;

  /** 倉庫ごとの集計情報 */
  protected Map<Integer, DepotSummary> depotSummaries;
  
  /** ソートされた {@link #depotSummaries}  */
  protected DepotSummary[] sortedDepotSummaries;
  
  /**
   * Index from goods id to the locations that hold it, built on the first getLocSummariesForGoods
   * call and never rebuilt.
   */
  private Map<Long, Set<LocSummary>> goodsLocSummaries = null;
  
  /** 全レコードの最終更新日時 */
  private ETimestamp timestamp;
  
  /**
   * Every location of every depot in one array, sorted by depot number and then location number;
   * filled once by collectLocSummaries.
   */
  private LocSummary[] allLocSummaries;

  /**
   * The tracker gets one step per record. Each row must have a non-null goods id, because LocGoods
   * asserts it; summarize filters such rows out beforehand.
   */
  StocktakeSummary(ProgressTracker progRoot, Session session, StocktakeData[] recs) {
    if (progRoot==null) progRoot = new ProgressTracker();
    if (log.isTraceEnabled()) {
      log.trace("StocktakeSummary");
      for (StocktakeData rec:recs) {
        log.trace(""+rec);
      }
    }
    this.session = session;
    depotSummaries = new HashMap<>();
    ProgressTracker progCounter = progRoot.createChild(null, recs.length);
    for (StocktakeData rec:recs) {
      progCounter.inc();
      addRecord(rec);
    }
    // Must run after every row has been added, because it fixes each location's goods array; a row
    // added later would be missing from that array.
    endProcess();
    progRoot.done();
  }
  
  protected void addRecord(StocktakeData data) {
    if (log.isTraceEnabled()) log.trace("process "+data);
    // 倉庫ごとの集計情報
    int depotNo = data.std_depot_no;
    // A depot summary is created the first time its number is seen; e.g. rows for depots 1, 1 and
    // 2 produce two summaries, and the first holds both depot 1 rows.
    DepotSummary depotSummary = depotSummaries.get(depotNo);
    if (depotSummary == null) {
      depotSummary = new DepotSummary(depotNo);
      depotSummaries.put(depotNo,  depotSummary);
    }
    depotSummary.addRecord(data); // この倉庫での集計
  }
  
  private void endProcess() {
    if (log.isTraceEnabled()) log.trace("endProcess");
    for (DepotSummary depotSummary: depotSummaries.values()) depotSummary.endProcess();
  }
  
  public DepotSummary getDepotSummary(int depotNo) {
    // Returns null for a depot number that no row carried.
    return depotSummaries.get(depotNo);
  }
  
  public DepotGoods getDepotGoods(int depotNo, Long goodsId) {
    DepotSummary depotSummary = getDepotSummary(depotNo);
    if (depotSummary == null) return null;
    return depotSummary.getDepotGoods(goodsId);
  }
  
  public DepotSummary[] getSortedDepotSummaries() {
    if (sortedDepotSummaries == null) {
      // Sorted by ascending depot number once and cached; later calls return the same array
      // instance.
      sortedDepotSummaries = depotSummaries.values().toArray(new DepotSummary[0]);
      Arrays.sort(sortedDepotSummaries);
    }
    return sortedDepotSummaries;
  }
  
  public Set<LocSummary> getLocSummariesForGoods(Long goodsId) {
    // The index is built from the flat location list and the goods arrays fixed by endProcess.
    if (goodsLocSummaries == null) {
      goodsLocSummaries = new HashMap<> ();
      for (LocSummary locSummary: locSummaries()) {
        for (LocGoods locGoods: locSummary.goodsSummaries) {
          Set<LocSummary> locSet = goodsLocSummaries.get(locGoods.getGoodsId());
          if (locSet == null) {
            locSet = new HashSet<>();
            goodsLocSummaries.put(locGoods.getGoodsId(), locSet);
          }
          locSet.add(locSummary);
        }
      }
    }
    Set<LocSummary> set = goodsLocSummaries.get(goodsId);
    if (set == null) set = new HashSet<>();
    // For an unknown goods id a new empty set is returned; otherwise the cached set itself is
    // returned, so a caller that changes it changes the index, which is why getOtherLocations
    // copies it first.
    return set;
  }
  
  public ETimestamp getTimestamp() {
    // Computed once and cached: a fresh ETimestamp is merged, through updateLatest, with the
    // timestamp of every goods entry at every location.
    if (timestamp != null) return timestamp;
    timestamp = new ETimestamp();
    collectLocSummaries();
    for (LocSummary locSummary: allLocSummaries) {
      for (LocGoods goodsSummary: locSummary.goodsSummaries) {
        timestamp.updateLatest(goodsSummary.getTimestamp());
      }
    }
    return timestamp;
  }

  /**
   * depotSummary中のlocSummaryを集めて一つの配列にまとめる。但しこれは編集を許可しない。
   */
  private void collectLocSummaries() {
    // Building once is enough because the depot and location maps are complete when the
    // constructor returns.
    if (allLocSummaries != null) return;
    ArrayList<LocSummary> list = new ArrayList<>();
    for (DepotSummary depotSummary:depotSummaries.values()) {
      for (LocSummary locSummary :depotSummary.locSummaries.values()) {
        list.add(locSummary);
      }
    }
    allLocSummaries = list.toArray(new LocSummary[0]);
    Arrays.sort(allLocSummaries);
  }
  
  public int getLocSummaryCount() {
    collectLocSummaries();
    return allLocSummaries.length;
  }
  
  public LocSummary getLocSummary(int index) {
    collectLocSummaries();
    return allLocSummaries[index];
  }
  
  /**
   * Each iterator walks the cached array from index 0.
   */
  public Iterable<LocSummary> locSummaries() {
    collectLocSummaries();
    return new Iterable<LocSummary>() {

      @Override public Iterator<LocSummary> iterator() {
        return new Iterator<LocSummary>() {
          int index = 0;
          @Override public boolean hasNext() {
            if (index < allLocSummaries.length) return true;
            return false;
          }
          @Override public LocSummary next() {
            return allLocSummaries[index++];
          }
          @Override public void remove() {
            assert false;
          }
        };
      }
    };
  }
  
  
  
  
  /**
   * 商品の全ロケーション集計結果
   * （ロケーション集計結果を商品単位で取りまとめたもの）
   * 
   *
   */
  public class DepotGoods {
    
    /**
     * Totals for one goods id within one depot, summed over its locations by buildDepotGoods; the
     * quantity starts at zero.
     */
    public final DepotSummary depotSummary;
    
    public final Long goodsId;
    
    private GsQuantity quantity = GsQuantity.ZERO;
    
    private ETimestamp timestamp;
    
    private DepotGoods(DepotSummary depotSummary, Long goodsId) {
      this.depotSummary = depotSummary;
      this.goodsId = goodsId;
    }
    
    public int getDepotNo() {
      return depotSummary.depotNo;
    }
    
    public Long getGoodsId() {
      return goodsId;
    }
    
    public GsQuantity getQuantity() {
      return quantity;
    }
    
    public ETimestamp getTimestamp() {
      return timestamp;
    }
  }
  
  /** 倉庫ごとの集計結果 */
  public class DepotSummary implements Comparable<DepotSummary>{
    
    /** 倉庫番号 */
    public final int depotNo;
    
    /** ロケーションごとの集計結果 */
    protected Map<Integer, LocSummary> locSummaries;
    
    /** 倉庫商品リスト（キーは商品id） */
    protected Map<Long, DepotGoods> depotGoodsMap;
    
    /**
     * depotGoodsMap stays null until buildDepotGoods first runs.
     */
    private DepotSummary(int depotNo) {
      this.depotNo = depotNo;
      this.locSummaries = new HashMap<> ();
    }
    
    /** この倉庫での集計 */
    private void addRecord(StocktakeData data) {
      // A location summary is created the first time its number appears within this depot, and the
      // row is then added to it.
      int locNo = data.std_loc_no;
      LocSummary loc = locSummaries.get(locNo);
      if (loc == null) {
        loc = new LocSummary(this, locNo);
        locSummaries.put(locNo,  loc);
      }
      loc.addRecord(data);
    }
    
    private void endProcess() {
      for (LocSummary locSummary: locSummaries.values()) locSummary.endProcess();
    }
    
    public DepotGoods getDepotGoods(Long goodsId) {
      buildDepotGoods();
      return depotGoodsMap.get(goodsId);
    }
    
    public DepotGoods[] getDepotGoodsArray() {
      buildDepotGoods();
      return depotGoodsMap.values().toArray(new DepotGoods[0]);
    }
    
    private void buildDepotGoods() {
      // Built once, from the goods arrays fixed by endProcess. Quantities are summed per goods id
      // over the depot's locations; e.g. 3 units at location 1 and 2 at location 4 give 5.
      if (depotGoodsMap != null) return;
      depotGoodsMap = new HashMap<> ();
      for (LocSummary locSummary: locSummaries.values()) {
        for (LocGoods locGoods: locSummary.goodsSummaries) {
          Long goodsId = locGoods.getGoodsId();
          DepotGoods depotGoods = depotGoodsMap.get(goodsId);
          if (depotGoods == null) {
            depotGoods = new DepotGoods(this, goodsId);
            depotGoodsMap.put(goodsId, depotGoods);
          }
          depotGoods.quantity = depotGoods.quantity.add(locGoods.getQuantity());
          // The first location supplies the starting timestamp; later locations are merged into it
          // with updateLatest.
          if (depotGoods.timestamp == null) {
            // A separate timestamp object is stored, so the later updateLatest calls leave the
            // location's own timestamp untouched.
            depotGoods.timestamp = new ETimestamp(locGoods.getTimestamp().getDate(), locGoods.getTimestamp().getTime());
          } else {
            depotGoods.timestamp.updateLatest(locGoods.getTimestamp());
          }
        }
      }
    }
    
    @Override
    public int compareTo(DepotSummary that) {
      // Orders depot summaries by ascending depot number.
      return depotNo - that.depotNo;
    }
    
  }
    
  /**
   * ある倉庫における、ある商品の、ある場所における集計
   * 
   *
   */
  public class LocGoods implements Comparable<LocGoods>{
    
    public final LocSummary locSummary;
    
    private Long goodsId;
    
    private GsQuantity quantity = GsQuantity.ZERO;
    
    private ETimestamp timestamp;
    
    
    private LocGoods(LocSummary locSummary){
      this.locSummary = locSummary;
    }
    
    private void addRecord(StocktakeData data) {
      // Every row of one entry must carry the same non-null goods id (checked only with assertions
      // on). The first row sets the id and stores a separate copy of its timestamp, so
      // updateLatest never changes the data row's own timestamp. Quantities add up; e.g. rows of 2
      // and 3 give 5.
      assert data.std_goods_id != null;
      if (goodsId == null) {
        goodsId = data.std_goods_id;
        timestamp = new ETimestamp(data.std_timestamp.getDate(), data.std_timestamp.getTime());
      } else {
        assert goodsId.equals(data.std_goods_id);
        timestamp.updateLatest(data.std_timestamp);
      }
      quantity = quantity.add(data.std_quantity);
    }
    
    @Override
    public int compareTo(LocGoods that) {
      // Orders entries by their timestamps, which is the order endProcess gives to a location's
      // goods array.
      return timestamp.compareTo(that.timestamp);
    }
    
    /**
     * この商品が別に格納されているロケーションを取り出す。
     * 尚、現在のロケーションは含まれない。
     */
    public LocSummary[] getOtherLocations() {
      // The shared index set is copied before removing this location, so the cached index stays
      // intact. The rest is sorted by depot number, then location number.
      Set<LocSummary> temp =new HashSet<>(getLocSummariesForGoods(goodsId));
      temp.remove(locSummary);
      LocSummary[] array = temp.toArray(new LocSummary[0]);
      Arrays.sort(array);
      return array;
    }
    
    /**
     * 商品を取り出す。
     * {@link Goods}
     */
    public Goods getGoods() {
      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      return goodsStore.findRecord(getGoodsId());
    }
    
    public Long getGoodsId() {
      return goodsId;
    }
    
    /** 点数情報を返す。nullではない */
    public GsQuantity getQuantity() {
      return quantity;
    }
    
    public ETimestamp getTimestamp() {
      return timestamp;
    }
    
    @Override public String toString() {
      // Loads the goods through the session each time it is called.
      Goods goods = session.getRecordById(goodsId);
      return goods.getFullName()+", locs:"+getOtherLocations().length;
    }
  }
  
  /**
   * ある倉庫における、あるロケーションの集計（商品の異なりで集計）
   * 
   *
   */
  public class LocSummary implements Comparable<LocSummary>{
    
    /** 倉庫の集計結果 */
    public DepotSummary depotSummary;
    
    /** ロケーション番号 */
    public final int locNo;
    
    /** ロケーションに含まれる商品ごとの情報 */
    private LocGoods[] goodsSummaries;
    
    /**
     * Goods entries keyed by goods id; a null id would share a single entry, but LocGoods asserts
     * ids are non-null.
     */
    private Map<Long, LocGoods> goodsMap = new HashMap<>();
    
    private LocSummary(DepotSummary depotSummary, int locNo) {
      this.depotSummary = depotSummary;
      this.locNo = locNo;
    }
    
    private void addRecord(StocktakeData data) {
      LocGoods locGoods = goodsMap.get(data.std_goods_id);
      if (locGoods == null) {
        locGoods = new LocGoods(this);
        goodsMap.put(data.std_goods_id, locGoods);
      }
      locGoods.addRecord(data);
    }
    
    private void endProcess() {
      // Freezes the map into an array sorted by LocGoods timestamp; getGoodsSummaries returns null
      // until this has run.
      goodsSummaries = goodsMap.values().toArray(new LocGoods[0]);
      Arrays.sort(goodsSummaries);
    }
    
    public int getDepotNo() {
      return depotSummary.depotNo;
    }
    
    /** ロケーション */
    public int getLocNo() {
      return locNo;
    }

    /** ロケーションに含まれる商品ごとの情報をソート済みで返す */
    public LocGoods[] getGoodsSummaries() {
      return goodsSummaries;
    }
    /** ロケーションに含まれる商品ごとの情報を返す */
    public LocGoods getGoodsSummary(Long goodsId) {
      return goodsMap.get(goodsId);
    }
    
    
    
    @Override
    public int compareTo(LocSummary that) {
      int r;
      
      // Depot number decides first, then location number; e.g. depot 1, location 5 sorts before
      // depot 2, location 1.
      r = depotSummary.depotNo - that.depotSummary.depotNo;
      if (r!= 0) return r;

      return locNo - that.locNo;
    }
    
    @Override public String toString() {
      return "depotNo:"+depotSummary.depotNo+", locNo:"+locNo+", goods:"+goodsSummaries.length;
    }
  }

}
