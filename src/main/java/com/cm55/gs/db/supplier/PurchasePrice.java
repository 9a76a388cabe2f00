/*
 * Stores, for each supplier and goods pair, the supplier's own goods code and a date-keyed price
 * list kept as a serialized byte column. getPriceList deserializes the list lazily and caches it
 * in a transient field. The nested store calls flush before insert and delete, so edits to the
 * cached list are written back into the byte column first. The store finds records by supplier and
 * goods IDs and answers code and unit-price queries, returning "" or GsPrice.ZERO when no record
 * matches.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.price2.PriceList;
import com.cm55.gs.db.price2.PriceSlot;
import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ObjectSerializer;

/**
 * サプライヤごとの商品の仕入価格、コードの取り扱い
 */
@TableMapping(tableName="gs_purchase_price", keyClass=PurchasePrice.PurchasePriceStore.class,
    primaryKeys = "0:pcp_goods_id,pcp_supplier_id", sequenceName = "pcp")
public class PurchasePrice extends Record { 

  private static final Logger LOG = LogFactory2.getLogger(PurchasePrice.class);

  @Column(references = Goods.class, description="商品ID")
  public Long pcp_goods_id;
  
  @Column(references = Supplier.class, description="仕入先ID")
  public Long pcp_supplier_id;

  /**
   * 日付情報付き仕入価格
   */
  @Column(nullable = true, description="仕入価格")
  public byte[] pcp_purchase_price;

  /**
   * 仕入先での商品コード
   */
  @Column(size=30, description="仕入先で使われる商品コード")
  public String pcp_goods_code = "";
  
  /**
   * Filled on the first getPriceList call. Null means the byte column has not been read yet; being
   * transient, it is not a mapped column.
   */
  protected transient PriceList priceList;

  /**
   * 商品コードが数値表記そのものならば数値として、そうでなければ文字列として返す
   */
  public Object getTypedGoodsCode() {
    // An empty code is returned as "" without trying to parse it.
    if (pcp_goods_code.length() == 0) return "";
    try {
      int i = Integer.parseInt(pcp_goods_code);
      // The round-trip compare rejects text that differs from the number's canonical form. "123"
      // yields Integer 123, but "0123" parses to 123, prints as "123", fails the compare and is
      // finally returned as the string.
      if (("" + i).equals(pcp_goods_code)) return i;
    }
    catch(Exception ex) {
      // intとして解釈できなければ次を試す
    }
    try {
      // Reached for values beyond int range: "9999999999" throws in parseInt, then comes back here
      // as Long 9999999999.
      long i = Long.parseLong(pcp_goods_code);
      if (("" + i).equals(pcp_goods_code)) return i;
    }
    catch(Exception ex) {
      // longとして解釈できなければ文字列のまま返す
    }
    return pcp_goods_code;
  }
  

  public PriceList getPriceList() {
    if (priceList != null) return priceList;
    if (pcp_purchase_price != null) {
      priceList = (PriceList)ObjectSerializer.deserialize(pcp_purchase_price);
    }
    // With no stored bytes, or a deserialization that yields null, an empty list is cached, so
    // callers never receive null.
    if (priceList == null) priceList = new PriceList();
    return priceList;
  }
  
  protected void flush() {
    // Only a list already loaded through getPriceList is written back. If it was never read, the
    // stored bytes are left exactly as they are.
    if (priceList != null) {
      pcp_purchase_price = DayDataConverter.toBytes(priceList);
    }
  }
  
  /**
   * 仕入価格レコードのStore
   * 仕入先・商品の一意キーに対応する
   */
  public static class PurchasePriceStore extends RecordStore<PurchasePrice> {
    public PurchasePriceStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    public void deleteByGoodsId(Object sender, Long goodsId) {
      // Records are deleted one at a time through deleteRecord, so the flush override below runs
      // for each of them.
      for (PurchasePrice rec: getRecordsWhere(null, "pcp_goods_id="+goodsId)) {
        rec.deleteRecord(sender);
      }
    }

    public String getGoodsCode(Long supplierId, Long goodsId) {
      PurchasePrice info = findBySupplierAndGoods(supplierId, goodsId);
      // A missing record gives "", the same as a record whose code is empty.
      if (info == null) return "";
      return info.pcp_goods_code;
    }
    
    public Object getGoodsCodeValue(Long supplierId, Long goodsId) {
      PurchasePrice info = findBySupplierAndGoods(supplierId, goodsId);
      if (info == null) return "";
      return info.getTypedGoodsCode();
    }

    /**
     * 仕入先での商品コードでレコードを得る
     * 
     * @param supplierId 仕入先ID
     * @param suppCode 仕入先での商品コード
     * @return 該当するレコード
     */
    public PurchasePrice[] findByGoodsCode(Long supplierId, String suppCode) {
      if (LOG.isTraceEnabled()) LOG.trace("getByGoodsCode " + supplierId + " [" + suppCode +"]");

      PurchasePrice[] recs = getRecordsWithParams(null, "pcp_supplier_id="+supplierId+" and pcp_goods_code=?", new Object[] {suppCode});
      if (LOG.isTraceEnabled()) LOG.trace(" ... " + recs.length);

      return recs;
    }


    public PurchasePrice findBySupplierAndGoods(Long supplier_id, Long goods_id) {
      return getRecordWhere("pcp_supplier_id="+supplier_id+" and pcp_goods_id="+goods_id);
    }

    /**
     * 指定された仕入先・商品に対応するレコードを取得する
     */
    public PurchasePrice getOrCreate(Long supplier_id, Long goods_id) {
      // 見つかったら返す
      PurchasePrice rec = getRecordWhere("pcp_supplier_id="+supplier_id+" and pcp_goods_id="+goods_id);
      if (rec != null) return rec;

      // もし見つからなければ作成してDBに挿入する。
      rec = newRecord();
      rec.pcp_supplier_id = supplier_id;
      rec.pcp_goods_id = goods_id;
      rec.write(null);
      return rec;
    }
    
    @Override
    public int deleteRecord(Object sender, PurchasePrice rec) {
      // Flushing first moves the cached price list into the byte column before the base class
      // handles the record.
      rec.flush();
      return super.deleteRecord(sender, rec);
    }
    @Override
    public void insertRecord(Object sender, PurchasePrice rec) {
      rec.flush();
      super.insertRecord(sender, rec);
    }

    /**
     * 指定された商品と日付に対応する単価を取得する。
     * 
     * レコードが無い場合、または日付に対応する価格が無い場合は0
     */
    public GsPrice getUnitPrice(Long supplier_id, EDate date, Long goods_id) {
      PurchasePrice rec = getRecordWhere(
          "pcp_goods_id="+goods_id+" and pcp_supplier_id="+supplier_id);

      // 仕入先と商品に対応するレコードが無い
      if (rec == null) return GsPrice.ZERO;

      // Both a missing record and a date that no slot covers end in GsPrice.ZERO, so callers
      // cannot tell the two cases apart.
      PriceSlot priceSlot = rec.getPriceList().findSlot(date);
      if (priceSlot != null) {
        return priceSlot.unitPrice;
      }
      // 対応無し
      return GsPrice.ZERO;
    }
  }
  
}
