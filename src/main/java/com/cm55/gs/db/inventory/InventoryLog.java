/*
 * Keeps one snapshot per date of the stock on hand: a serialized map of per-goods quantities and
 * value totals, plus three summed amounts. createLog builds the snapshot from the current
 * inventory table and stores it under a date, replacing an existing one only when asked to.
 * getDayData reads a snapshot back and turns the Data and GoodsSlot form into DayData and
 * GoodsInv, so callers see one shape.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Bean;
import com.cm55.util.EDate;
import com.cm55.util.ObjectSerializer;

import java.io.Serial;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 在庫履歴DTO
 * <p>
 * 日々の在庫データを保存。
 * 
 * <pre>
 * ・gil_body_price, gil_tax_price, gil_carfareについて。
 * 当該日の在庫品金額をすべて加算してできる。これにより日付を指定して物品金額を知ることができる。
 * </pre>
 *
 */
@TableMapping(tableName = "gs_goods_inv_log"
    , keyClass = InventoryLog.InventoryLogStore.class
    , indexColumns = "0:gil_date"
    , sequenceName = "gil"
)
public class InventoryLog extends Record {

  /**
   * Indexed, and findByDate looks rows up by this column.
   */
  @Column(description="\u65e5\u4ed8")
  public EDate gil_date;

  /**
   * Holds serialized DayData written by DayDataConverter; getDayData also accepts a serialized
   * Data.
   */
  @Column(description="\u30c7\u30fc\u30bf")
  public byte[] gil_data;

  /**
   * Sum of bodyPrice over every goods entry in gil_data, kept alongside it.
   */
  @Column(description="\u5408\u8a08\u5546\u54c1\u984d", type=Double.class)
  public GsPrice gil_body_price;

  @Column(description="\u5408\u8a08\u7a0e\u984d", type=Double.class)
  public GsPrice gil_tax_price;

  @Column(description="\u5408\u8a08\u904b\u8cc3\u984d", type=Double.class)
  public GsPrice gil_carfare;

  public String toString() {
    return "date:" + gil_date + ", body:" + gil_body_price + ", tax:" + gil_tax_price + ", " + gil_carfare;
  }

  /**
   * Anything that is not a Data is cast straight to DayData, so an object of another type fails
   * with ClassCastException.
   */
  public DayData getDayData() {
    var obj = ObjectSerializer.deserialize(gil_data);
    if (obj instanceof Data) return ((Data)obj).toDayData();
    return (DayData)obj;
  }

  public static class InventoryLogStore extends RecordStore<InventoryLog> {
    public InventoryLogStore(Session session, EntityMapping mapping) { super(session, mapping); }

    /**
     * Returns false and changes nothing when a log already exists for the date and recreate is
     * false. Otherwise any existing row is deleted before the new insert, so this path keeps one
     * row per date.
     */
    public boolean createLog(EDate date, boolean recreate) {
      var logRec = findByDate(date);
      if (logRec != null) {
        //既にある場合
        if (!recreate) return false;
        //削除する
        logRec.deleteRecord(null);
      }
      var data = computeDayData();
      logRec = newRecord();
      logRec.gil_date = date;
      logRec.gil_data = DayDataConverter.toBytes(data);
      // The three totals come from the same DayData that is serialized, so they agree with
      // gil_data.
      logRec.gil_body_price = data.getBodyPriceTotal();
      logRec.gil_tax_price = data.getTaxPriceTotal();
      logRec.gil_carfare = data.getCarfareTotal();
      logRec.insert(null);
      return true;
    }

    public DayData computeDayData() {
      var data = new DayData();
      // Only rows with a positive quantity count, so goods at zero or below are left out of the
      // snapshot.
      var qr = session.query("select giv_goods_id, giv_quantity, giv_body_price, giv_tax_price, giv_carfare "
          + "from gs_goods_inventory where giv_quantity > 0"
      );
      try {
        while (qr.next()) {
          var goodsId = (Long)qr.getObject(0);
          var qty = new GsQuantity(qr.getNumber(1));
          var bodyPrice = new GsPrice(qr.getNumber(2));
          var taxPrice = new GsPrice(qr.getNumber(3));
          var carfare = new GsPrice(qr.getNumber(4));
          // Unit prices are multiplied by quantity, so the stored values are line totals: quantity
          // 3 at body price 100 gives bodyPrice 300. A repeated goods id would replace the earlier
          // entry.
          data.goodsMap.put(goodsId, new GoodsInv(goodsId
              , qty, bodyPrice.multiply(qty), taxPrice.multiply(qty), carfare.multiply(qty)));
        }
        return data;
      } finally {
        // The result is closed even when reading a row throws.
        qr.close();
      }
    }

    /** 当該日のログを取得する */
    public InventoryLog findByDate(EDate date) {
      return getSingleRecord("gil_date=?", new Object[] { date });
    }

  }

  /** 全商品の金額データ */
  @Bean
  public static class DayData implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    public Map<Long, GoodsInv> goodsMap = new HashMap<>();

    /**
     * Each total starts from GsPrice.ZERO, so an empty map gives zero.
     */
    public GsPrice getBodyPriceTotal() {
      var total = GsPrice.ZERO;
      for (var gs: goodsMap.values()) total = total.add(gs.bodyPrice);
      return total;
    }

    public GsPrice getTaxPriceTotal() {
      var total = GsPrice.ZERO;
      for (var gs: goodsMap.values()) total = total.add(gs.taxPrice);
      return total;
    }

    public GsPrice getCarfareTotal() {
      var total = GsPrice.ZERO;
      for (var gs: goodsMap.values()) total = total.add(gs.carfare);
      return total;
    }

  }

  /** 個別商品の金額データ */
  @Bean
  public static class GoodsInv implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    public Long goodsId;

    public GsQuantity quantity;

    public GsPrice bodyPrice;

    public GsPrice taxPrice;

    public GsPrice carfare;

    public GoodsInv(Long goodsId, GsQuantity quantity, GsPrice bodyPrice, GsPrice taxPrice, GsPrice carfare) {
      this.goodsId = goodsId;
      this.quantity = quantity;
      this.bodyPrice = bodyPrice;
      this.taxPrice = taxPrice;
      this.carfare = carfare;
    }

    public String toString() {
      return "qty:" + quantity + ", body:" + bodyPrice + ", tax:" + taxPrice + ", car:" + carfare;
    }
  }

  /** 全商品の金額データ */
  @Bean
  @Deprecated
  public static class Data implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    public Map<Long, GoodsSlot> goodsMap = new HashMap<>();

    /**
     * Rebuilds each GoodsSlot as a GoodsInv under the same goods id.
     */
    private DayData toDayData() {
      var dd = new DayData();
      for (var id: goodsMap.keySet()) dd.goodsMap.put(id, goodsMap.get(id).toGoodsInv());
      return dd;
    }

  }

  /** 個別商品の金額データ */
  @Bean
  @Deprecated
  public static class GoodsSlot implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    public Long goodsId;

    public int quantity;

    public double bodyPrice;

    public double taxPrice;

    public double carfare;

    public GoodsSlot(Long goodsId, int quantity, double bodyPrice, double taxPrice, double carfare) {
      this.goodsId = goodsId;
      this.quantity = quantity;
      this.bodyPrice = bodyPrice;
      this.taxPrice = taxPrice;
      this.carfare = carfare;
    }

    private GoodsInv toGoodsInv() {
      // The primitive values are wrapped into the value types as they are, with no further
      // multiplication.
      return new GoodsInv(goodsId, new GsQuantity(quantity), new GsPrice(Double.valueOf(bodyPrice)),
          new GsPrice(Double.valueOf(taxPrice)), new GsPrice(Double.valueOf(carfare)));
    }
  }

}
