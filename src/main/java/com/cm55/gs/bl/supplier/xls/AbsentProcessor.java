/*
 * Registers new goods records for sheet rows whose status is NORMAL and whose JAN kind is ABSENCE.
 * The base constructor picks these rows by calling acceptsRow on each sheet row. getSheetName
 * checks the required columns and returns a message naming each column with missing or
 * unconvertible values, or null when all pass. loadGoods then, inside one transaction, creates a
 * goods record per row with a generated code and the row's JAN, writes every field through
 * writeAll, and makes sure an order policy exists. Only after the commit are the rows marked
 * processed.
 */
package com.cm55.gs.bl.supplier.xls;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * 新規商品を登録する。
 */
public class AbsentProcessor extends GoodsProcessor {

  private static final Logger log = LogFactory2.getLogger(AbsentProcessor.class);

  //-------------------------------------------------------------------
  // コンストラクタ
  //-------------------------------------------------------------------
  AbsentProcessor(GoodsList goodsSheet) {
    super(goodsSheet);
    if (log.isTraceEnabled()) {
      log.trace("newProcessor " + goodsSheet);
    }
  }

  /** フィルタリング */
  @Override
  protected boolean acceptsRow(GoodsList.Row wrappedRow) {
    // This runs from the GoodsProcessor constructor, before this subclass's own fields are set, so
    // it must rely only on the row it is given.
    if (wrappedRow.getStatus() != GoodsList.RowStatus.NORMAL) return false;
    if (wrappedRow.getJanAttribute().getKind() != GoodsList.JanKind.ABSENCE) return false;
    return true;
  }
  
  /**
   * 必要なカラムに値の欠けや異常があればそのメッセージを返す。
   * 問題が無ければnullを返す
   */
  @Override
  public String getSheetName() {
    if (log.isTraceEnabled()) log.trace("getExecMessage");
    // Adds one line per failing column, in requiredColumns order: JAN, name, yomi, board and case
    // counts, purchase price, supplier code, then one of the two selling price columns.
    StringBuilder buf = new StringBuilder();

    // 必要なカラムに欠け、あるいは異常があれば
    // メッセージを表示しOKを許さない
    for (CellValueReader<?> colProc : requiredColumns) {
      // コンバートエラーとnull値とを一緒に捕捉。
      if (colProc.allConvertible(rows)) continue;
      ColumnType colFunc = colProc.getFunc();
      if (log.isTraceEnabled()) {
        log.trace("not completed for " + colFunc.desc);
      }
      buf.append(colFunc.desc + "の値が無いか、異常なものがあります。\n");
    }
    // An empty buffer means every required column converted for every row, and null tells the
    // caller there is nothing to report.
    if (buf.length()==0)return null;
    return buf.toString();
  }

  /** 処理する */
  @Override
  public Goods[] loadGoods(ProgressTracker root) {
    if (root == null) {
      root = new ProgressTracker();
    }
    if (log.isTraceEnabled())
      log.trace("execute");
    List<Goods> goodsL = new ArrayList<>(rows.length);

    // オプションは初期状態では全ての項目に設定
    setPurchaseDate(new EDate());
    // Overwrites any options or purchase date set before the call, so new goods always get every
    // column option and today's purchase date.
    setOptions(new OptionSet(true));

    Transaction tran = session.beginTransaction();
    try {
      
      // トランザクション内で商品を登録

      ProgressTracker r = root.createChild(null, rows.length);
      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      for (SheetRow p : rows) {

        // 商品登録する
        Goods g = goodsStore.newRecord();
        g.gds_registered_date = new EDate();
        g.gds_code = goodsStore.generateCode(); // 商品管理IDの生成。
        g.setJanCode(p.getRecord().getJanAttribute().janCode);
        if (log.isTraceEnabled())
          log.trace("creating new goods " + g.getJanString());

        // 端数売りの有無を設定する
        if (hasFracSelling(p)) {
          g.gds_frac_selling = true;
          if (log.isTraceEnabled()) log.trace("frac_selling");
        }
        
        writeAll(r.createChild("商品", 1), p, g); // 商品更新
        // 発注ポリシーを設定
        OrderPolicy.OrderPolicyStore orderStore = session.getStore(OrderPolicy.class);
        // This runs after writeAll has written the goods record and uses its f_id, so a policy
        // exists even when the order unit cell is empty and writeOrderPolicy skipped it.
        orderStore.findOrCreate(g.f_id);

        // リストに加える
        goodsL.add(g);
      }
      r.done();
      
      // トランザクションをコミットする
      tran.commit();
      root.done();
      
      // コミットされれば各行に「処理済み」記号をつける
      for (SheetRow p : rows) {
        // Rows are marked only after a successful commit, so an exception in any row leaves all
        // rows unmarked.
        p.markProcessed();
      }
      return goodsL.toArray(new Goods[0]);
    } finally {
      tran.rollback();
      root.done();
    }
  }
}
