/*
 * Keeps one earliest date for each goods and depot pair, keyed on both ids, and offers ways to
 * narrow the date or overwrite it. setLimit opens its own session, looks the pair up, creates the
 * row if it is missing, writes the date and commits. The session is always closed afterwards.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.DuplicatedException;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.LockException;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

/**
 * 商品・デポごとの最早期限日テーブル。
 */
@TableMapping(tableName = "gs_earliest_limit"
    , keyClass = EarliestLimit.EarliestLimitStore.class
    , primaryKeys = "0:etl_goods_id,etl_depot_id"
    , sequenceName = "etl"
)
public class EarliestLimit extends Record {

  @Column(refClass = Goods.class, description="\u5bfe\u8c61\u5546\u54c1")
  public Long etl_goods_id;

  @Column(refClass = Depot.class, description="\u5bfe\u8c61\u30c7\u30dd")
  public Long etl_depot_id;

  @Column(description="\u6700\u65e9\u671f\u9650\u65e5\u4ed8\u3002\u671f\u9650\u30bf\u30a4\u30d7\u304c\u300c\u6708\u300d\u306e\u5834\u5408\u306f\u6708\u306e\uff11\u65e5")
  public EDate etl_date;

  /**
   * Only ever moves etl_date earlier: a date before the stored one replaces it, a later or equal
   * one leaves it as is, and the kept date is returned.
   */
  public EDate updateEarliestDate(EDate otherDate) {
    if (otherDate.compareTo(etl_date) < 0) etl_date = otherDate;
    return etl_date;
  }

  public static class EarliestLimitStore extends RecordStore<EarliestLimit> {
    public EarliestLimitStore(Session session, EntityMapping mapping) { super(session, mapping); }

    public EarliestLimit findByGoodsAndDepot(Long goodsId, Long depotId) {
      return getRecordWhere("etl_goods_id=" + goodsId + " and etl_depot_id=" + depotId);
    }
  }

  /** デポ・商品における最早期限日を更新。存在しない場合は作成。nullの場合は該当データ削除 */
  public static void setLimit(Database2 database, Long goodsId, Long depotId, EDate date) {
    assert goodsId != null && depotId != null && date != null;
    var session = database.getSession();
    var store = (EarliestLimitStore) session.getStore(EarliestLimit.class);
    // A DuplicatedException or LockException ends the call quietly, with no error reaching the
    // caller.
    try {
      var rec = store.findByGoodsAndDepot(goodsId, depotId);
      // With no stored row, a new one is prepared for this goods and depot pair before the date is
      // set.
      if (rec == null) {
        if (date == null) return;
        rec = store.newRecord();
        rec.etl_goods_id = goodsId;
        rec.etl_depot_id = depotId;
      } else {
        if (date == null) {
          rec.deleteRecord(null);
          return;
        }
      }
      rec.etl_date = date;
      rec.write(null);
      // The commit follows a successful write; the exception paths below return before reaching it
      // and only let the session close.
      session.commit();
    } catch (DuplicatedException ex) {
      //重複時は何もしない
      return;
    } catch (LockException e) {
      //ロック時は何もしない
      return;
    } finally {
      session.close();
    }
  }

}
