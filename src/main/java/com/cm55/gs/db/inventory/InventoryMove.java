/*
 * Records each stock movement of a goods item into, out of or between depots as an InventoryMove
 * row, and applies that movement to the per-depot and overall stock totals. Each operation's
 * constructor builds the move, stores the operation's serialized bytes in ivm_operation and writes
 * the row. Its execute method later reloads the move, adjusts DepotInventory and GoodsInventory,
 * clears ivm_operation, and updates the destination's EarliestLimit record. Shortfalls are written
 * as InventoryUnderflow rows when a trace id is present. Each save step returns false on a lock or
 * duplicate conflict, and execute then stops and returns false.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.LimitType;
import com.cm55.gs.db.inventory.DepotInventory.DepotInventoryStore;
import com.cm55.gs.db.inventory.EarliestLimit.EarliestLimitStore;
import com.cm55.gs.db.inventory.GoodsInventory.GoodsInventoryStore;
import com.cm55.gs.db.inventory.InventoryUnderflow.InventoryUnderflowStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.DelayedTrx;
import com.cm55.gs.orm.DuplicatedException;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.LockException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ArrayConverter;
import com.cm55.util.Bean;
import com.cm55.util.EDate;
import com.cm55.util.ETimestamp;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 在庫数量の出入り。
 */
@TableMapping(
  tableName = "gs_inventory_move",
  keyClass = InventoryMove.InventoryMoveStore.class,
  description = "在庫数量の出入り",
  indexColumns = "0:ivm_timestamp",
  sequenceName = "ivm"
  )
public class InventoryMove extends Record {
  
  /**
   * The ordinal of each constant is what ivm_type stores, so reordering or inserting constants
   * changes the meaning of rows already written.
   */
  public static enum MoveType {
    
    STORAGE("入庫"),
    
    DELIVERY("出庫"),
    
    MOVE("移動"),
    
    MOVE_PARENT("分割移動親"),
    
    MOVE_CHILD("分割移動子");
    
    public final String desc;
    
    MoveType(String desc) {
      this.desc = desc;
    }
    
    /**
     * Built from values(), so index i holds the description of the constant whose ordinal is i.
     */
    public static final String descriptions[] = new ArrayConverter<MoveType, String>(String.class) {
      @Override
      public String convert(MoveType t) {
        return t.desc;
      }
    }.convertToArray(values());
  }
  
  private static final Logger LOG = LogFactory2.getLogger(InventoryMove.class);
  
  /**
   * Holds MoveType.ordinal(); read back through getType and written through setState.
   */
  @Column(description="タイプ")
  public int ivm_type;

  @Column(description="日時")
  public ETimestamp ivm_timestamp = new ETimestamp();
  
  /**
   * For a MOVE both depot ids are set; the Operation constructor asserts that at least one of the
   * two is non-null.
   */
  @Column(refClass = Depot.class, nullable=true, description="移動元デポ、入庫の場合はnull")
  public Long ivm_src_depot_id;
  
  @Column(refClass = Depot.class, nullable=true, description="移動先デポ、出庫の場合はnull")
  public Long ivm_dst_depot_id;
  
  @Column(description="商品ID")
  public Long ivm_goods_id;
  
  @Column(description="数量", type=Double.class)
  public GsQuantity ivm_quantity;
  
  /**
   * Set to the operation's serialized bytes when the move is first written and set back to null
   * once execute has applied it, so a non-null value marks a move that execute has not yet
   * completed.
   */
  @Column(nullable=true, description="操作オブジェクト")
  public byte[] ivm_operation;
  
  /**
   * Indexes values() directly, so a stored number outside 0 to 4 throws
   * ArrayIndexOutOfBoundsException instead of returning null.
   */
  public MoveType getType() {
    return MoveType.values()[ivm_type];
  }
  
  public void setState(MoveType type) {
    ivm_type = type.ordinal();
  }
  
  /**
   * The three lookups resolve the stored ids through the record's session; getSrcDepot and
   * getDstDepot are called with a null id for a pure delivery or storage.
   */
  public Goods getGoods() {
    return (Goods)getSession().getRecord(ivm_goods_id);
  }
  
  public Depot getSrcDepot() {
    return (Depot)getSession().getRecord(ivm_src_depot_id);
  }
  
  public Depot getDstDepot() {
    return (Depot)getSession().getRecord(ivm_dst_depot_id);
  }
  
  @Override
  public String toString() {
    return this.ivm_timestamp+", src:"+this.ivm_src_depot_id+", dst:"+this.ivm_dst_depot_id+", goods:"+this.ivm_goods_id+", quantity:"+this.ivm_quantity;
  }

  /**
   * オペレーションを実行する。
   * 在庫移動、存否の確認、在庫状態、移動記録等の更新
   */
  @Bean
  static abstract class Operation extends DelayedTrx {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Transient, so the move itself is left out of the bytes serialized into ivm_operation;
     * execute replaces it through reloadMove before reading any field.
     */
    protected transient InventoryMove move;

    /**
     * Identifies the delayed transaction by the id of the move row it belongs to.
     */
    @Override
    public Long getRecordId() {return move.f_id;}
    
    /**
     * Fills a new, unsaved move record; the subclass constructors serialize the operation into it
     * and write it.
     */
    protected Operation(Session session, Long goodsId, GsQuantity quantity, Long srcDepotId, Long dstDepotId, MoveType moveType) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder("Operation ").append(goodsId).append(", ").append(quantity).append(", ").append(srcDepotId).append(", ").append(dstDepotId).toString());
      }
      // These checks run only when the JVM has assertions enabled; with them off, a zero or
      // negative quantity is accepted here.
      assert goodsId != null;
      assert quantity.isPositive();
      assert srcDepotId != null || dstDepotId != null;
      
      InventoryMoveStore moveStore = session.getStore(InventoryMove.class);
      move = moveStore.newRecord();
      move.setState(moveType);
      move.ivm_timestamp = new ETimestamp();
      move.ivm_goods_id = goodsId;
      move.ivm_quantity = quantity;
      move.ivm_src_depot_id = srcDepotId;
      move.ivm_dst_depot_id = dstDepotId;
    }
    
    /**
     * Re-reads the move row by its id in the session passed to execute, so later saves use that
     * session's copy.
     */
    protected void reloadMove(Session session) {
      InventoryMoveStore store = session.getStore(InventoryMove.class);
      move = store.findRecord(move.f_id);
    }
    
    /**
     * Returns the existing row with fresh values, or a new unsaved row with quantity 0 when the
     * depot has never held this goods item; the new row is only stored when a caller saves it.
     */
    protected DepotInventory getDepotInventory(Session session, Long goodsId, Long depotId) {
      DepotInventoryStore invStore = session.getStore(DepotInventory.class);

      DepotInventory inventory = invStore.getRecordWhere("div_goods_id="+goodsId+" and div_depot_id="+depotId);
      if (inventory != null) {
        return reload(invStore, inventory);
      }
      inventory = invStore.newRecord();
      inventory.div_goods_id = goodsId;
      inventory.div_depot_id = depotId;
      inventory.div_quantity = new GsQuantity(0);
      return inventory;
    }
    
    /**
     * As with depot stock, a missing row becomes a new unsaved record keyed only by goods id; its
     * quantity is whatever the record's defaults give.
     */
    protected GoodsInventory getGoodsInventory(Session session, Long goodsId) {
      GoodsInventoryStore store = session.getStore(GoodsInventory.class);
      GoodsInventory goodsInv = store.getRecordWhere("giv_goods_id="+goodsId);
      if (goodsInv != null) {
        return reload(store, goodsInv);
      }
      goodsInv = store.newRecord();
      goodsInv.giv_goods_id = goodsId;
      return goodsInv;
    }
    
    /**
     * The session keeps the records it has read, also in its earlier transactions, so a record found
     * through the store may still hold a quantity that another session has changed since. Its fields
     * are read again from the row as it stands, and the move adds to or takes from that.
     */
    protected <T extends Record> T reload(RecordStore<T> store, T rec) {
      // Selects the row by f_id and overwrites the record's fields in place; if the row is gone,
      // the record is returned unchanged.
      QueryResult qr = store.getSession().query("select * from " + store.getTableName() + " where f_id=?", rec.f_id);
      try {
        if (qr.next()) store.loadRecord(rec, qr);
      } finally {
        qr.close();
      }
      return rec;
    }
    
    /**
     * Turns a lock or duplicate-key failure into false so callers can stop and report failure; any
     * other exception still propagates.
     */
    protected boolean saveRecord(Record rec) {
      try {
        rec.write(null);  
      } catch (LockException e) {
        return false;
      } catch (DuplicatedException e) {
        return false;
      }
      return true;
    }
    
    /**
     * Only a lock failure becomes false; other exceptions from delete propagate.
     */
    protected boolean deleteRecord(Record rec) {
      try {
        rec.delete(null);
      } catch (LockException e) {
        return false;
      }
      return true;
    }
    
    
    /**
     * 移動先デポの期限情報を更新する。
     * <ul>
     * <li>isDepotNone ・・・ 移動前に対象デポにこの商品の在庫がなかったかどうか
     * <li>limitDate ・・・ 追加される在庫の賞味期限日
     * </ul>
     * 在庫がなかったということは、今回の移動で新規に品目が追加されるということになる。
     */
    protected boolean mergeLimitDate(Session session, boolean isDepotNone, EDate limitDate) {
      // Decision order: goods without a limit type, then a null date, then an empty destination,
      // then an existing limit record.
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder("mergeLimitDate ").append(session).append(",").append(isDepotNone).append(", ").append(limitDate).toString());
      }
      
      // 対象品目が期限なしの場合何もしない
      if (move.getGoods().getLimitType() == LimitType.NONE) {
        if (LOG.isTraceEnabled()) {
          LOG.trace(new StringBuilder("LimitType.NONE ").append(move.getGoods().gds_code).toString());
        }
        return true;
      }
      // 早い期限の品目を取得
      EarliestLimitStore limitStore = session.getStore(EarliestLimit.class);
      // Looked up for the destination depot, because the incoming stock's date is merged there.
      EarliestLimit limitRec = limitStore.findByGoodsAndDepot(move.ivm_goods_id, move.ivm_dst_depot_id);
      
      // 最も早い期限日を渡されない場合、これも削除
      if (limitDate == null) {
        if (LOG.isTraceEnabled()) {
          LOG.trace("limitDate null, deleting");
        }
        // A null date means the incoming stock carries no known limit, so any stored earliest date
        // for this depot is removed.
        if (limitRec != null && !deleteRecord(limitRec)) return false;
        return true;
      }
      
      // When the depot held none of this goods item before the move, the incoming date becomes the
      // earliest date outright, replacing any stale record.
      if (isDepotNone) {
        if (LOG.isTraceEnabled()) {
          LOG.trace("No previous inv, setting limitDate");
        }
        if (limitRec == null) {
          limitRec = limitStore.newRecord();
          limitRec.etl_goods_id = move.ivm_goods_id;
          limitRec.etl_depot_id = move.ivm_dst_depot_id;
        }
        limitRec.etl_date = limitDate;
        if (!saveRecord(limitRec)) return false;
        return true;
      }

      if (LOG.isTraceEnabled()) {
        LOG.trace("Previous inv exists");
      }
      // 現在の在庫があるが、期限管理の品目に登録されていない場合
      if (limitRec == null) {
        // Stock already present but with no limit record means the earlier stock's date is
        // unknown, so no earliest date can be derived and nothing is written.
        if (LOG.isTraceEnabled()) {
          LOG.trace("Previous limit-record not exists");
        }
        // なにもしない
        return true;
      }
      // 期限日が登録されている場合
      limitDate = limitRec.updateEarliestDate(limitDate);
      // The merged date is only logged; the record changed by updateEarliestDate is what gets
      // saved.
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder("Merged limitDate ").append(limitDate).toString());
      }
      if (!saveRecord(limitRec)) return false;
      return true;
    }
  }
  
  /**
   * デポから商品を出し、在庫数量を減らし、かつ移動記録を作成する
   *
   */
  @Bean public static class SubFromDepot extends Operation {
   
    private static final long serialVersionUID = 1L;
    
    /**
     * When null, no InventoryUnderflow row is written, even if the stock falls short.
     */
    protected Long traceId;
        
    /**
     * 数量をデポの在庫から引き、総在庫から引く
     * @param session
     * @param traceId トレース
     * @param goodsId 商品
     * @param quantity 出庫数量
     * @param depotId 元デポ
     */
    public SubFromDepot(Session session, Long traceId, Long goodsId, GsQuantity quantity, Long depotId, MoveType moveType) {
      super(session, goodsId, quantity, depotId, null, moveType);
      this.traceId = traceId;
      // Serializes after traceId is set so the stored bytes include it.
      move.ivm_operation = DayDataConverter.serialize(this);
      move.write(null);
      
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder("SubFromDepot ").append(goodsId).append(",").append(quantity).append(",").append(depotId).toString());
      }
    }
    
    @Override
    protected boolean execute(Session session) {
      // Depot and overall totals are read fresh so the subtraction works on the current stored
      // quantities.
      reloadMove(session);
      DepotInventory depotInv = getDepotInventory(session, move.ivm_goods_id, move.ivm_src_depot_id);
      GoodsInventory goodsInv = getGoodsInventory(session, move.ivm_goods_id);
      
      GsQuantity quantity = move.ivm_quantity;

      // デポの在庫数量の修正
      GsQuantity subtractableFromDepot = depotInv.div_quantity.min(quantity).max(GsQuantity.ZERO);
      // The amount taken is min(stock, quantity) floored at 0, so depot stock never goes below
      // zero. Example: stock 3, quantity 5 takes 3, leaves 0 and leaves 2 as the depot shortfall.
      // With stock -1, min gives -1, the floor gives 0, and nothing is taken.
      depotInv.div_quantity = depotInv.div_quantity.subtract(subtractableFromDepot);
      quantity = quantity.subtract(subtractableFromDepot);
      if (!saveRecord(depotInv)) return false;
      
      // これはデポの在庫不足による出庫数のアンダーフロー
      GsQuantity depotUnderflow = quantity;
      // Resets to the full move quantity, so the overall total is reduced by the whole amount
      // independently of the depot shortfall. Example: total 10, move 5 leaves 5 with no total
      // shortfall, even when the depot was short by 2.
      quantity = move.ivm_quantity;

      // 総在庫数量の修正
      GsQuantity subtractableFromTotal = goodsInv.giv_quantity.min(quantity).max(GsQuantity.ZERO);
      goodsInv.giv_quantity = goodsInv.giv_quantity.subtract(subtractableFromTotal);
      quantity = quantity.subtract(subtractableFromTotal);
      if (!saveRecord(goodsInv)) return false;
     
      // これは総在庫の在庫不足による出庫数のアンダーフローを示す。
      GsQuantity totalUnderflow = quantity;
      
      // 移動記録を変更
      move.ivm_operation = null;
      // Clearing ivm_operation here marks the move as applied once it is saved.
      if (!saveRecord(move)) return false;
      
      // アンダーフローが発生した場合、その記録を作成
      if ((depotUnderflow.isNonZero() || totalUnderflow.isNonZero()) && traceId != null) {
        // Both shortfalls go into one row; one of them may be zero.
        InventoryUnderflowStore store = session.getStore(InventoryUnderflow.class);
        store.insertRecord(traceId, move.ivm_goods_id, move.ivm_src_depot_id, depotUnderflow, totalUnderflow);
      }
      
      // デポにこの商品の在庫がなくなった場合、期限情報も削除
      if (depotInv.div_quantity.isZero()) {
        // A depot left at zero has no stock with a limit date, so its earliest-limit record for
        // this goods item is deleted.
        EarliestLimitStore limitStore = session.getStore(EarliestLimit.class);
        EarliestLimit limitRec = limitStore.findByGoodsAndDepot(move.ivm_goods_id, depotInv.div_depot_id);
        if (limitRec != null && !deleteRecord(limitRec)) 
            return false;
      }
      
      return true;
    }
  }
  
  /**
   * 商品をデポに入れ、在庫数量を増やし、かつ移動記録を作成する
   *
   */
  @Bean public static class AddToDepot extends Operation {
   
    private static final long serialVersionUID = 1L;
    
    /**
     * Chooses between addWithPrices and appendQuantity in execute; true only when built with a
     * PriceSet.
     */
    protected boolean priceSpec;
    protected GsPrice bodyPrice;
    protected GsPrice taxPrice;
    protected GsPrice carfare;
    /**
     * Days from the epoch; when no date is given it keeps the int default 0, and execute reads 0
     * as no date.
     */
    protected int limitDateFromEpoch;
    
    @Override
    public String toString() {
      return super.toString()+", priceSpec:"+priceSpec+", bodyPrice:"+bodyPrice+", taxPrice:"+taxPrice+", limitDate:"+limitDateFromEpoch;
    }
    
    /**
     * Storage without unit cost: only the quantity is added to the overall total.
     */
    public AddToDepot(Session session, Long goodsId, GsQuantity quantity, EDate limitDate, Long depotId, MoveType moveType) {
      super(session, goodsId, quantity, null, depotId, moveType);
      priceSpec = false;
      // Converted before serialization so the date travels in the stored bytes as a plain int.
      if (limitDate != null) limitDateFromEpoch = limitDate.getDaysFromEpoch();
      move.ivm_operation = DayDataConverter.serialize(this);
      move.write(null);
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder("AddToDepot goodsId:").append(goodsId).append(", quantity:").append(quantity).append(", limitDate:").append(limitDate).append(", depotId:").append(depotId).append(", moveType:").append(moveType).toString());
      }
    }

    /**
     * Splits the PriceSet into its three prices so they are stored with the operation.
     */
    public AddToDepot(Session session, Long goodsId, GsQuantity quantity, EDate limitDate, Long depotId, PriceSet unitCost, MoveType moveType) {
      this(session, goodsId, quantity, limitDate, depotId, unitCost.bodyPrice, unitCost.taxPrice, unitCost.carfare, moveType);
    }
    
    /**
     * Private, so priced operations are built only through the PriceSet constructor.
     */
    private AddToDepot(Session session, Long goodsId, GsQuantity quantity, EDate limitDate, Long depotId, GsPrice bodyPrice, GsPrice taxPrice, GsPrice carfare, MoveType moveType) {
      super(session, goodsId, quantity, null, depotId, moveType);
      this.priceSpec = true;
      this.bodyPrice = bodyPrice;
      this.taxPrice = taxPrice;
      this.carfare = carfare;
      if (limitDate != null) limitDateFromEpoch = limitDate.getDaysFromEpoch();
      move.ivm_operation = DayDataConverter.serialize(this);
      move.write(null);
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder("AppendOperation goodsId:").append(goodsId).append(", quantity:").append(quantity).append(", limitDate:").append(limitDate).append(", depotId:").append(depotId).append(", bodyPrice:").append(bodyPrice).append(", taxPrice:").append(taxPrice).append(", carfare:").append(carfare).toString());
      }
    }
    
    
    @Override
    protected boolean execute(Session session) {
      
      if (LOG.isTraceEnabled()) {
        LOG.trace("AddToDepot.execute");
      }
      // Unlike SubFromDepot, the overall total is loaded and saved before the depot row.
      reloadMove(session);
      GoodsInventory goodsInv = getGoodsInventory(session, move.ivm_goods_id);
      DepotInventory depotInv = getDepotInventory(session, move.ivm_goods_id, move.ivm_dst_depot_id);

      // 商品在庫の増加
      if (priceSpec) {
        // With prices, the total is increased together with the body, tax and carfare prices for
        // this quantity.
        goodsInv.addWithPrices(move.ivm_quantity, bodyPrice, taxPrice, carfare);
      } else {
        goodsInv.appendQuantity(move.ivm_quantity);
      }
      // Recorded before the depot quantity is increased; once the move is added, the check would
      // always be false.
      if (!saveRecord(goodsInv)) return false;

      // 入庫前に対象デポに材料がなかったかどうかを取得しておく
      boolean isDepotNone = depotInv.div_quantity.isZero();

      // デポ在庫の増加
      depotInv.div_depot_id = move.ivm_dst_depot_id;
      // Adds the full move quantity with no cap.
      depotInv.div_quantity = depotInv.div_quantity.add(move.ivm_quantity);
      if (!saveRecord(depotInv)) return false;

      // 移動記録を変更
      move.ivm_operation = null;
      if (!saveRecord(move)) return false;

      EDate limitDate = null;
      // 0 is treated as no date and makes mergeLimitDate delete the depot's earliest-limit record.
      if (limitDateFromEpoch != 0) {
        limitDate = new EDate(limitDateFromEpoch);
      }
      
      if (!mergeLimitDate(session, isDepotNone, limitDate)) return false;
      
      return true;
    }
  }
  
  /**
   * オペレーションを保存し、実際に移動を実行する
   * 移動元、移動先の在庫が変更される
   *
   */
  @Bean public static class MoveOperation extends Operation {
   
    private static final long serialVersionUID = 1L;
    
    /**
     * When null, a source shortfall is not recorded.
     */
    Long traceId;
    
    /**
     * Always creates a MOVE type record with both depot ids set.
     */
    public MoveOperation(Session session, Long traceId, Long goodsId, GsQuantity quantity, Long srcDepotId, Long dstDepotId) {
      super(session, goodsId, quantity, srcDepotId, dstDepotId, MoveType.MOVE);
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder("MoveOperation ").append(goodsId).append(",").append(quantity).append(",").append(srcDepotId).append(",").append(dstDepotId).toString());
        LOG.trace(new StringBuilder(" ").append(session.getRecord(srcDepotId)).toString());
        LOG.trace(new StringBuilder(" ").append(session.getRecord(dstDepotId)).toString());
      }
      this.traceId = traceId;      
      // Serialized after traceId is set so the stored bytes carry it.
      move.ivm_operation = DayDataConverter.serialize(this);
      move.write(null);      
    }
    
    @Override
    protected boolean execute(Session session) {
      // Both depot rows are loaded before any change so isDestNone reflects the stock before the
      // move.
      reloadMove(session);
      DepotInventory srcInv = getDepotInventory(session, move.ivm_goods_id, move.ivm_src_depot_id);
      DepotInventory dstInv = getDepotInventory(session, move.ivm_goods_id, move.ivm_dst_depot_id);
      
      // 出庫前に対象デポに材料がなかったかどうかを取得しておく
      boolean isDestNone = dstInv.div_quantity.isZero();
      
      // 出庫元の在庫を減らす。不足分はアンダーフローとして記録する
      GsQuantity maxSubtract = srcInv.div_quantity.min(move.ivm_quantity).max(GsQuantity.ZERO);
      // Same capped subtraction as SubFromDepot; when nothing can be taken, the source row is not
      // saved.
      if (maxSubtract.isPositive()) {
        srcInv.div_quantity = srcInv.div_quantity.subtract(maxSubtract);
        if (!saveRecord(srcInv)) return false;
      }
      // Example: source stock 2, move 5 takes 2, leaving 3 as source shortfall; only the depot
      // figure is recorded, with 0 for the overall total.
      GsQuantity srcUnderflow = move.ivm_quantity.subtract(maxSubtract);
      if (srcUnderflow.isPositive()) {
        if (traceId != null) {
          InventoryUnderflowStore store = session.getStore(InventoryUnderflow.class);
          store.insertRecord(traceId, move.ivm_goods_id, move.ivm_src_depot_id, srcUnderflow, GsQuantity.ZERO);
        }
      }
      
      // 出庫先の在庫を増やす
      dstInv.div_quantity = dstInv.div_quantity.add(move.ivm_quantity);
      // The destination receives the whole move quantity, including any part the source was short
      // of; the overall total is not touched, because goods only change depot.
      if (!saveRecord(dstInv)) return false;

      // 移動記録を変更
      move.ivm_operation = null;
      if (!saveRecord(move)) return false;

      // The source depot's earliest date stands in for the moved stock's date; with no source
      // record, a null date makes mergeLimitDate delete the destination's record.
      EarliestLimitStore limitStore = session.getStore(EarliestLimit.class);
      EarliestLimit srcLimit = limitStore.findByGoodsAndDepot(move.ivm_goods_id, move.ivm_src_depot_id);
      EDate limitDate = null;
      if (srcLimit != null) {
        limitDate = srcLimit.etl_date;
      }

      if (!mergeLimitDate(session, isDestNone, limitDate)) return false;      
      
      return true;
    }
  }
  
  /**
   * Store bound to this table through the keyClass of the TableMapping annotation.
   */
  public static class InventoryMoveStore extends RecordStore<InventoryMove> {
    public InventoryMoveStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    public void deleteBefore(EDate date) {
      // Deletes every move whose timestamp is earlier than the timestamp built from date,
      // including moves whose ivm_operation is still set.
      deleteWhereWithParams((Object)null, "ivm_timestamp < ?", new ETimestamp(date));
    }
  }
}
