/*
 * Holds a list of bargain records for display, filtered by a validity setting. Rows are queried
 * the first time the count or a row is asked for, then cached until the filter changes. The
 * constructor reads the set of bargain ids used by trade goods once, and every row checks it to
 * report whether its bargain is in use. The shared startDate decides whether a row's date
 * selection counts as current. addRow, getInUseMessage and delete index straight into the cached
 * list, so they work on rows already loaded by getRowCount or getRow.
 */
package com.cm55.gs.bl.bargain;

import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.bargain.BargainData;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.WhereClause;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.List;
import java.util.Set;

/**
 * バーゲン表示のモデル
 */
public class BargainListModel {

  private static final Logger log = LogFactory2.getLogger(BargainListModel.class);
  
  private Session session;
  
  /** 現在日付判定基準日 */
  public EDate startDate = new EDate();
  
  /** 使用されているバーゲンID */
  private Set<Long> usedBargainIds;
  
  /**
   * バーゲンの有効、無効フィルター
   */
  public static enum ValidityFilter {
    VALID_ONLY("有効のみ"),
    ALL("すべて");
    public final String desc;
    
    ValidityFilter(String desc) {
      this.desc = desc;
    }
    /**
     * Holds each constant's desc in declaration order, so index i matches values()[i]; index 0 is
     * the VALID_ONLY label.
     */
    public static final String[] descriptions =
        new ArrayConverter<ValidityFilter, String>(String.class) {
      @Override
      public String convert(BargainListModel.ValidityFilter from) {
        return from.desc;
      }
    }.convertToArray(ValidityFilter.values());
    
  }
  
  /** 選択 */
  private ValidityFilter filter = ValidityFilter.VALID_ONLY;

  /** 一覧行のリスト */
  private List<BargainRow> rows;
  
  /**
   * バーゲン一覧の行
   */
  public class BargainRow {
    public final Bargain bargain;
    /**
     * Filled by the first getData call and reused until reset clears it, so later calls skip
     * bargain.getData().
     */
    private BargainData cachedData; 
    private BargainRow(Bargain bargain) {
      this.bargain = bargain;
    }
    public void reset() {
      cachedData = null;
    }
    public BargainData getData() {
      if (cachedData != null) return cachedData;
      return cachedData = bargain.getData();
    }
    public boolean isUsed() {
      // Checks against the id set read in the constructor, so bargains that become referenced
      // after the model was built are not seen as used.
      return usedBargainIds.contains(bargain.f_id);
    }
    public String getDateTimeText() {
      return getData().dateTimeSelection.toString();
    }
    public boolean isCurrent() {
      // A row is current when its date selection overlaps the open-ended span that starts at
      // startDate and has a null end.
      return getData().dateTimeSelection.dateSelectionArray.overlaps(new DateSpan(startDate, null));
    }
    public int getRewardsSale() {
      return bargain.bgn_rewards_sale;
    }
  }
  
  /**
   * コンストラクタ
   */
  public BargainListModel(Session session) {
    this.session = session;
    // Grouping by ctg_bargain_id yields each referenced bargain id once.
    usedBargainIds = session.queryIdSet("select ctg_bargain_id from gs_cust_trade_goods group by ctg_bargain_id");
  }

  /**
   * 有効、無効フィルターをセットする。
   */
  public void setFilter(ValidityFilter t) {
    // Setting the same filter keeps the loaded rows; a different filter drops them so the next
    // getRowCount or getRow queries again.
    if (filter == t) return;
    filter = t;
    rows = null;
  }
  
  public ValidityFilter getFilter() {
    return filter;
  }
  
  /**
   * バーゲンの数を得る
   */
  public int getRowCount() {
    loadRows();
    return rows.size();
  }
  
  /**
   * バーゲンを得る
   */
  public BargainRow getRow(int r) {
    loadRows();
    return rows.get(r);
  }
  
  /**
   * リストに新規行を追加する
   */
  public int addRow(Bargain bargain) {
    // Appends to the loaded list without querying again, ignoring the filter and id order; the
    // returned index is the new last position.
    rows.add(new BargainRow(bargain));
    return rows.size() - 1;
  }
  
  /**
   * バーゲンがロックされていればメッセージを返す
   */
  public String getInUseMessage(int rowNumber) {
    Object lock = rows.get(rowNumber).bargain.checkLock(null);
    // A non-null result from checkLock means another terminal holds the bargain, and its text
    // follows the message on a new line.
    if (lock == null) return null;
    return "他端末にて操作中です\n" + lock.toString();
  }
  
  /**
   * バーゲンを削除する。
   */
  public void delete(int rowNumber) {
    rows.get(rowNumber).bargain.delete(null);
    // The record is deleted first and then removed from the list, so rows after rowNumber shift
    // down by one index.
    rows.remove(rowNumber);
  }
  
  /**
   * バーゲン一覧を(DBから)ロードする
   */
  private void loadRows() {
    // A non-null list is reused until setFilter discards it.
    if (rows !=null) return;

    // バーゲンテーブル取得
    Bargain.BargainStore bargainStore = session.getStore(Bargain.class);
    // 有効フィルター
    WhereClause where = new WhereClause();
    // With ALL no condition is added and every bargain is listed; the clause's text is placed
    // between the table name and the order by.
    if (filter == ValidityFilter.VALID_ONLY) where.add("bgn_valid=1");
    
    // バーゲンを取得
    Bargain[] bargains = bargainStore.queryArray(null,
      "select f_id from gs_bargain" + where+" order by f_id");

    // バーゲン列挙行
    rows = new ArrayConverter<Bargain, BargainRow>(BargainRow.class) {
      @Override
      public BargainRow convert(Bargain bargain) {
        return new BargainRow(bargain);
      }
    }.convertToArrayList(bargains);
  }
}
