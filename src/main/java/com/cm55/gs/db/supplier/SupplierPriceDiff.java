/*
 * Records, per supplier and trace, how far purchase prices deviated. createDiffs scans purchase
 * groups delivered by a cut-off date that have no diff yet. It totals the non-zero price
 * differences of their goods into one SupplierPriceDiff per supplier and links each group to it,
 * all in one transaction. Losses and gains are kept apart as positive amounts next to their net,
 * and a ProcStatus ordinal tracks handling. unlinkGroups reverses the link and deletes the record.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 仕入価格差異を表すレコード
 */
@TableMapping(tableName = "gs_supp_price_diff", keyClass = SupplierPriceDiff.SupplierPriceDiffStore.class, sequenceName = "spd")
public class SupplierPriceDiff extends Record {

  /**
   * Stored by ordinal in spd_proc_type; required is true for CONFIRMED and COMPLETED only.
   */
  public static enum ProcStatus {

    NONE("未処理",false), 

    IGNORE("無視", false), 

    NOTIFIED("通知済", false), 

    CONFIRMED("了承済", true), 

    COMPLETED("完了", true);

    public final String desc;

    /**
     * 了承済み処理なら、解消処理があるかどうかのフラグ
     */
    public final boolean required;

    public static final String descriptions[] = 
      new ArrayConverter<ProcStatus, String>(String.class) {
        public String convert(ProcStatus type) {
          return type.desc;
        }
    }.convertToArray(values());

    private ProcStatus(String desc, boolean required) {
      this.desc = desc;
      this.required = required;
    }
  }
  
  /**
   *  トレース
   */
  @Column(refClass = Trace.class, description = "トレース")
  public Long spd_trace_id;
  /**
   *  仕入先
   */
  @Column(refClass = Supplier.class, description = "仕入先ID")
  public Long spd_supplier_id;

  
  /**
   * トレースを取得する。
   */
  public Trace getTrace() {
    return (Trace) getSession().getRecord(spd_trace_id);
  }
  
  @Column(description = "損値（正値）", type = Double.class)
  public GsPrice spd_lose = GsPrice.ZERO;
  
  @Column(description = "得値（正値）", type = Double.class)
  public GsPrice spd_profit = GsPrice.ZERO;
  
  /**
   * Each goods value adds its signed amount here. A positive one adds to spd_lose and a negative
   * one adds its magnitude to spd_profit. For example, +300 and −100 give lose 300, profit 100 and
   * difference 200.
   */
  @Column(description = "異常値(spd_lose - spd_profit)。正の場合はトータルで損、負の場合はトータルで得であることを示す。", type = Double.class)
  public GsPrice spd_difference = GsPrice.ZERO;

  /**
   * New records start at 0, which is NONE, until createDiffs may set IGNORE.
   */
  @Column(description = "処理タイプ ")
  public int spd_proc_type;

  @Column(size = 0, description = "備考", nullable = true)
  public String spd_remarks;

  @Column(description = "了承額", nullable = true, type = Double.class)
  public GsPrice spd_okayed;

  @Column(refClass=Deduction.class, description = "この仕入異常値を解消する値引レコードへのポインタ。結びついていない場合はnull", nullable = true)
  public Long spd_deduction_id;
  
  /**
   * 仕入伝票管理情報のステータスを取得する。
   */
  public ProcStatus getProcType() {
    // A stored value outside 0–4 throws ArrayIndexOutOfBoundsException.
    return ProcStatus.values()[spd_proc_type];
  }
  
  public void setState(ProcStatus type) {
    spd_proc_type = type.ordinal();
  }
  
  public Supplier getSupplier() {
    return (Supplier)getSession().getRecord(spd_supplier_id);
  }

  /**
   * Returns, in id order, the goods with a non-zero price diff from all purchase groups linked to
   * this record.
   */
  public BuyingGoods [] getBuyingGoods() {

    String query = "select GO.f_id from gs_supp_buying_goods GO left outer join gs_supp_buying_group GR on GR.f_id=GO.sbg_buying_group_id"+
      " where GR.sbp_price_diff_id="+f_id+
      " and GO.sbg_price_diff != 0"+
      " order by GO.f_id";

    BuyingGoods.BuyingGoodsStore store = getSession().getStore(BuyingGoods.class);
    return store.queryRecords(null, query);
  }

  /**
   * 仕入伝票の価格差異管理を紐付ける仕入集計を外す。
   */
  public void unlinkGroups(Object sender) {
    // Clears the link on each group pointing here, then deletes this record, inside one
    // transaction. The finally block calls rollback on every exit path.
    Transaction pt = getSession().beginTransaction();
    try {
      BuyingGroup.BuyingGroupDao groupStore = getSession().getStore(BuyingGroup.class);
      BuyingGroup [] groups = groupStore.getRecordsWhere(null, "sbp_price_diff_id="+f_id);
      for (BuyingGroup group: groups) {
        group.sbp_price_diff_id = null;
        group.write(sender);
      }
      deleteRecord(sender);
      pt.commit();
    } finally {
      pt.rollback();
    }
  }

  // ////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // ストア
  //
  // ////////////////////////////////////////////////////////////////////////////////////////////////////
  public static class SupplierPriceDiffStore extends RecordStore<SupplierPriceDiff> { 

    public SupplierPriceDiffStore(Session session, EntityMapping mapping) {
      super(session,mapping);
    }

    /**
     * 仕入価格差異を作成する。
     */
    public SupplierPriceDiff[] createDiffs(ProgressTracker progressInfo, 
      EDate lastDeliveryDate, Supplier supplier, Trace trace, boolean loseOnly) {

      // Only groups matching the where clause are visited: delivered on or before lastDeliveryDate
      // (bound to the ?) and not yet linked, optionally limited to one supplier. supplierMap keeps
      // one diff per supplier, so a supplier with several groups still gets a single record.
      Transaction pt = session.beginTransaction();
      try {
        // 検索条件を定める
        Session.WhereClause where = new Session.WhereClause();

        // 締日以前の仕入のみ
        where.addCondition("sbp_delivery_date <= ?");

        //価格差異をまだ作成していない
        where.addCondition("sbp_price_diff_id is null");

        // 仕入先出ない場合は条件に追加しない
        if (supplier!=null) where.addCondition("sbp_supplier_id="+supplier.f_id);

        BuyingGroup.BuyingGroupDao groupStore = session.getStore(BuyingGroup.class);
        Long[] groupIds = session.queryArray(Long.class, "select f_id from gs_supp_buying_group"+where, lastDeliveryDate);

        ProgressTracker counter = progressInfo.createChild("仕入伝票調査", groupIds.length);
          
        Map<Long,SupplierPriceDiff> supplierMap = new HashMap<Long,SupplierPriceDiff>();

        for (Long groupId: groupIds) {

          BuyingGroup group = (BuyingGroup)session.getRecord(groupId);

          counter.inc();
          
          assert group.sbp_delivery_date.compareTo(lastDeliveryDate)<=0; 

          assert group.sbp_price_diff_id == null;
          
          //価格差異のある仕入商品が存在するか。
          List<BuyingGoods> diffBuyingGoods = new ArrayList<BuyingGoods>();
          for (BuyingGoods aGoods: group.getBuyingGoods()) {
            if (aGoods.sbg_price_diff.isZero()) continue;
            //発注商品リンクがあるとき、調整があり、かつ、受注商品の価格とが、仕入価格と異なっている
            if (aGoods.sbg_order_goods_id!=null) {
              SuppOrderGoods orderGoods = aGoods.getOrderGoods(); 
              if (orderGoods.sog_adjust_price.isZero() && aGoods.sbg_unit_price.isValid()) continue;
            }            
            diffBuyingGoods.add(aGoods);
          }
          // Groups with no counted goods stay unlinked, so a later run will scan them again.
          if (diffBuyingGoods.size() == 0) continue;

          SupplierPriceDiff diff = supplierMap.get(group.sbp_supplier_id);

          if (diff==null) {
            // Written at creation so it has an f_id the groups can point to. The totals are added
            // later and saved in the final loop.
            diff = newRecord();
            diff.spd_trace_id = trace.f_id;
            diff.spd_supplier_id = group.sbp_supplier_id;
            diff.write(null);

            supplierMap.put(group.sbp_supplier_id,diff);
          }

          // そのグループの差異を集計する
          for (BuyingGoods goods: diffBuyingGoods) {
            // For example, diff 20 × quantity 3 = 60 adds 60 to spd_lose and to the difference.
            // Diff −5 × 4 = −20 adds 20 to spd_profit and −20 to the difference.
            GsPrice value = goods.sbg_price_diff.multiply(goods.sbg_quantity); //価格差異 x 個数
            if (value.isPositive()) diff.spd_lose = diff.spd_lose.add(value);
            else diff.spd_profit = diff.spd_profit.subtract(value);
          
            diff.spd_difference = diff.spd_difference.add(value);
          }

          group.sbp_price_diff_id = diff.f_id;
          group.write(null);            
        }
        SupplierPriceDiff []recs = supplierMap.values().toArray(new SupplierPriceDiff [0]);

        //損だけチェックの場合、差異が損でないものについては、処理タイプを無視とする
        for (SupplierPriceDiff rec: recs) {
          if (loseOnly) {
            if (rec.spd_lose.isZero()) rec.setState(ProcStatus.IGNORE);
          } else {
            if (rec.spd_difference.isNegative()) rec.setState(ProcStatus.IGNORE);            
          }
          rec.write(null);
        }        

        counter.done();

        pt.commit();
        return recs;

      } finally {
        pt.rollback();
      }
    }

    public SupplierPriceDiff[] findBySupplier(Supplier supplier, boolean undoneOnly) {
      // A null supplier searches across all suppliers.
      return findBySupplierId(supplier!=null? supplier.f_id : null, undoneOnly);
    }

    public SupplierPriceDiff[] findBySupplierId(Long supplierId, boolean undoneOnly) {
      // Both conditions are optional; with neither, every record is returned in id order.
      Session.WhereClause where = new Session.WhereClause();
      if (supplierId!=null) where.addCondition("spd_supplier_id="+supplierId);
      if (undoneOnly) where.addCondition("spd_done="+0);
      return queryRecords(null, "select f_id from gs_supp_price_diff "+where+" order by f_id");
    }
  }
}
