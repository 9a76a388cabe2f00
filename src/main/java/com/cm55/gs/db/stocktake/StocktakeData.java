/*
 * Maps one count taken during a stocktake: a quantity of goods at a depot and location number,
 * tied to a StocktakeAction and to the StocktakeInput that brought it in. The getters resolve
 * these references through the record's session. The store reads an action's rows either as
 * distinct goods ids among the valid rows or as full records in order of place and time.
 */
package com.cm55.gs.db.stocktake;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ETimestamp;

import java.util.Set;

/**
 * 棚卸データ。デポ番号・ロケ番号の場所で数えた、ある商品の数量。
 * 無効(std_valid=false)のデータは集計されない。
 */
@TableMapping(
  tableName="gs_stocktake_data",
  keyClass=StocktakeData.StocktakeDataStore.class,
  description="棚卸データ",
  indexColumns={"0:std_action_id", "1:std_goods_id"},
  sequenceName="std"
)
public class StocktakeData extends Record {

  @Column(referenceClass=StocktakeAction.class, description="棚卸処理への参照")
  public Long std_action_id;

  @Column(referenceClass=StocktakeInput.class, description="棚卸入力への参照")
  public Long std_input_id;

  @Column(description="数えた日時")
  public ETimestamp std_timestamp = new ETimestamp();

  @Column(description="JANコード", size=20, nullable=true)
  public String std_jan_code;

  // This column is filled only when the JAN code identifies a product, so the getters and queries
  // below skip or return null for rows where it is null.
  @Column(referenceClass=Goods.class, description="商品。JANコードで特定できなければnull", nullable=true)
  public Long std_goods_id;

  @Column(description="デポ番号")
  public int std_depot_no;

  @Column(description="ロケ番号")
  public int std_loc_no;

  @Column(description="数量", type=Double.class)
  public GsQuantity std_quantity = GsQuantity.ZERO;

  @Column(description="有効")
  public boolean std_valid = true;

  public Goods getGoods() {
    if (std_goods_id == null) return null;
    // Returns null without a lookup when the goods could not be identified.
    return getSession().findById(std_goods_id);
  }

  /** 棚卸処理 */
  public StocktakeAction getStocktakeRef() {
    return getSession().findById(std_action_id);
  }

  /** 入力担当者。無ければnull */
  public com.cm55.gs.db.staff.Staff getStaff() {
    StocktakeInput input = getSession().findById(std_input_id);
    // Returns null either when the lookup yields no input or when that input has no staff member.
    return input == null ? null : input.getStaff();
  }

  public static class StocktakeDataStore extends RecordStore<StocktakeData> {
    public StocktakeDataStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /** 棚卸処理の有効なデータの商品ID */
    public Set<Long> findValidGoodsIds(Long actionId) {
      // The condition std_valid=1 keeps only valid rows, and grouping by std_goods_id returns each
      // goods id once; rows whose goods are unidentified are left out.
      return session.queryIdSet("select std_goods_id from gs_stocktake_data where std_action_id=? and std_valid=1"
          + " and std_goods_id is not null group by std_goods_id", actionId);
    }

    /** 棚卸処理の、商品を特定できたデータ。場所・日時順 */
    public StocktakeData[] findRecords(Long actionId) {
      // Unlike findValidGoodsIds, this also returns invalid rows, which StocktakeReport needs so
      // that it can count them.
      return getRecordsWhere(null, "std_action_id=? and std_goods_id is not null order by std_depot_no,std_loc_no,std_timestamp", actionId);
    }
  }
}
