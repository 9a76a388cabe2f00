/*
 * Updates existing goods records for sheet rows whose status is NORMAL and whose JAN kind is
 * REGISTERED. The constructor dates purchase prices today and other prices tomorrow. loadGoods
 * looks up each row's goods by the first id in its JAN attribute and rewrites it through writeAll
 * with the current options, all in one transaction. After the commit it marks the rows processed.
 */
package com.cm55.gs.bl.supplier.xls;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * 登録済み商品を更新する。
 */
public class RegisteredProcessor extends GoodsProcessor {

  private static final Logger log = LogFactory2.getLogger(RegisteredProcessor.class);
  

  //-------------------------------------------------------------------
  // コンストラクタ
  //-------------------------------------------------------------------
  RegisteredProcessor(GoodsList goodsSheet) {
    super(goodsSheet);
    setPurchaseDate(new EDate());
    // For example, when run today, new maker, display, selling and discount prices take effect
    // tomorrow, while the purchase price takes effect today.
    setPriceDate(new EDate().addDays(1));
  }

  /** モードによる行のフィルタリング */
  @Override
  protected boolean acceptsRow(GoodsList.Row detail) {
    if (detail.getStatus() != GoodsList.RowStatus.NORMAL) return false;
    if (detail.getJanAttribute().getKind() != GoodsList.JanKind.REGISTERED) return false;
    return true;
  }
  
  /** 処理前のメッセージを返す。ここでは常にnull */
  @Override
  public String getSheetName() {
    // Registered rows need no required-column check before processing.
    return null;
  }

  /** 処理する */
  @Override
  public Goods[] loadGoods(ProgressTracker root) {
    if (root == null) root = new ProgressTracker();
    List<Goods> goodsL = new ArrayList<>(rows.length);

    //-----------------------------------
    // 商品登録する
    //-----------------------------------
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    Transaction tran = session.beginTransaction();
    try {


      
      //------------------------------------
      // トランザクション内で商品を書き込む
      //------------------------------------
      ProgressTracker r = root.createChild(null, rows.length);
      for (SheetRow p : rows) {
        // Only the first id matching the JAN is updated, even when several are listed.
        Long goodsId = p.getRecord().getJanAttribute().ids[0];
        Goods g = goodsStore.findRecord(goodsId);
        // Options are not reset here, so whatever setOptions chose before this call limits which
        // columns are overwritten.
        writeAll(r.createChild("商品", 1), p, g); // 商品更新
        goodsL.add(g);
      }

      //------------------------------------
      // トランザクションをコミットする
      //------------------------------------
      tran.commit();
      root.done();
      
      //---------------------------------------------
      // コミットされれば各行に「処理済み」記号をつける
      //---------------------------------------------
      for (SheetRow p : rows) {
        // Rows are marked only after the commit succeeds.
        p.markProcessed();
      }
      return goodsL.toArray(new Goods[0]);
    }
    
    finally {
      tran.rollback();
    }
  }
}
