/*
 * Compares the maker set on each goods with the maker its barcode resolves to through
 * MakerBarcodes, and lists every goods where the two differ. It can also overwrite the stored
 * maker with the resolved one. findMismatches scans all goods with a positive JAN code in one
 * query, stores the sorted result in the mismatches field and returns it; check runs the same scan
 * and keeps only the field. Each MismatchEntry holds only ids and loads its goods or makers from
 * the stores on every getter call.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Group2.GroupStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.Maker.MakerStore;
import com.cm55.gs.db.maker.MakerBarcodes;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class MakerMismatchChecker {
  
  private static class BarcodeEntry implements Comparable<BarcodeEntry> { 

    protected String barcode;
    
    private BarcodeEntry(String barcode) {
      this.barcode = barcode;
    }
    
    public String getBarcode() {
      return barcode;
    }
    
    public int compareTo(BarcodeEntry that) {
      // バーコード長が異なる場合は、長い方が後に来る
      int thisLen = barcode.length();
      int thatLen = that.barcode.length();
      if (thisLen != thatLen) {
        return thisLen - thatLen;
      }
      // When lengths are equal, ordering falls back to string order; for digit strings of one
      // length this matches numeric order.
      return barcode.compareTo(that.barcode);
    }
    
  }
  
  private static final Logger log = LogFactory2.getLogger(MakerMismatchChecker.class);
  protected Session session;
  protected GoodsStore goodsStore;
  protected MakerStore makerStore;
  protected GroupStore brandStore;
  
  protected MismatchEntry[] mismatches;

  public MakerMismatchChecker(Session session) {
    this.session = session;
    goodsStore = session.getStore(Goods.class);
    makerStore = session.getStore(Maker.class);
    brandStore = session.getStore(Group2.class);
  }
  
  public void check() {
    if (log.isTraceEnabled()) {
      log.trace("check");
    }
    // The returned array is not used here; the result remains in the mismatches field.
    findMismatches();
  }
  
  public MismatchEntry[] findMismatches() {
    if (log.isTraceEnabled()) {
      log.trace("checkMaker");
    }
    //バーコードとメーカーのチェッカー。
    MakerBarcodes operator = MakerBarcodes.getInstance(session);
    if (log.isTraceEnabled()) {
      log.trace("operator ... ");
      log.trace(operator.toString());
    }
    
    //バーコードとメーカーの組み合わせが誤っているものをリストアップする。
    var mistakenList = new ArrayList<MismatchEntry>();
    var goodsStore = session.getStore(Goods.class);
    
    {
      var qr = session.query("select f_id,gds_maker_id,gds_jan_code from gs_goods where gds_jan_code > 0");
      try {
        while (qr.next()) {
          var goods_id = qr.getObject(0);
          var selected_maker_id = qr.getObject(1);
          // The code is read as a long and the first character of its decimal text is dropped. The
          // remainder is both the lookup key for findMakerId and the barcode stored in the entry.
          var barcode = (qr.getLong(2)+"").substring(1);
            Long real_maker_id = operator.findMakerId(barcode);
            
            // Only goods whose stored maker id differs from the resolved id are listed.
            if (ObjectUtil.equals(selected_maker_id, real_maker_id)) continue;
            
            mistakenList.add(
              new MismatchEntry(
                barcode,
                (Long)goods_id,
                (Long)selected_maker_id,
                real_maker_id
              ));
        }
      } finally {
        qr.close();
      }
    }
    
    //明らかにふさわしくないバーコード・メーカーの組み合わせ。ただ、バーコード・メーカー周りの元データにミスが含まれている場合に正確に動作しないことがあり得る
    this.mismatches = mistakenList.toArray(new MismatchEntry[0]);
    // Sorted through BarcodeEntry.compareTo, so shorter barcodes come first.
    Arrays.sort(mismatches);
    return mismatches;
  }
  
  public class MismatchEntry extends BarcodeEntry {
    public final Long goodsId;
    public final Long selectedMakerId;
    public final Long realMakerId;
    
    private MismatchEntry(String barcode, Long goodsId, Long selectedMakerId, Long realMakerId) {
      super(barcode);
      this.goodsId = goodsId;
      this.selectedMakerId = selectedMakerId;
      this.realMakerId = realMakerId;
    }

    @Override
    public String toString() {
      // The goods is loaded again on each call, so printing many entries costs one lookup per
      // entry.
      return barcode + ", " + goodsStore.copyGoods(goodsId).getFullName();
    }
    
    public Goods getGoods() {
      return goodsStore.copyGoods(goodsId);
    }
    
    public Maker getSelectedMaker() {
      return makerStore.copyMaker(selectedMakerId);
    }
    
    public Maker getRealMaker() {
      return makerStore.copyMaker(realMakerId);
    }
    
  }
  
  public void fixMakers(MismatchEntry[] entries) {
    for(var entry:entries) {
      // Each goods is loaded through the session, given the entry's resolved maker id and written
      // at once, in array order. Nothing here reruns the scan, so mismatches still lists these
      // entries until findMismatches is called again.
      var goods = (Goods)session.getRecord(entry.goodsId);
      goods.gds_maker_id = entry.realMakerId;
      goods.write(null);
    }
  }

}
