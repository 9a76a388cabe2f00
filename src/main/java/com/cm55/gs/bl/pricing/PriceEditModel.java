/*
 * Edits every price slot of one goods as a grid of dates by price kinds. The constructor loads all
 * slots of the goods, groups them by valid date into PriceRows that hold one PriceCell per kind,
 * sorts the rows by ascending date and counts the past rows that can be hidden. Views use an outer
 * index that skips those hidden rows; inner indexes address the full list, and every public method
 * converts between them with pastCount. Edits stay in memory. write() deletes the slots of removed
 * rows and then saves each remaining cell, all in one transaction.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.customer.GsCustTradeSetting;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.PriceValue;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 単一商品の価格を編集するための全スロット情報を提供する。
 */
public class PriceEditModel {
  
  private static final Logger LOG = LogFactory2.getLogger(PriceEditModel.class);
  
  private Session session;
  
  /** 値が編集される商品は１つ */
  private Goods goods;
  
  /** 行リスト。日付の昇順 */
  private ArrayList<PriceRow> rows;
  
  /** 削除された行 */
  private ArrayList<PriceRow> removedRows;
  
  private PriceSlotDao slotStore;

  private GsCustTradeSetting tradeSetting;

  private GsConsumptionTax consumptionTax;
  
  /** 現在より前にある日付の件数から、現在有効な１行を除いたもの */
  private int pastCount;
  
  /** 現在日付より前にあるスロットを非表示にするか */
  private boolean hidePast = true;
  
  /**
   * Fixed when the model is built; pastCount is computed from it once and is not recomputed after
   * addRow or removeRow.
   */
  private EDate now = new EDate();
  
  public PriceEditModel(Goods goods) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("PriceEditModel " + goods.f_id + "," + goods.getFullName());
    }
    
    this.goods = goods;
    this.session = goods.getSession();
    this.tradeSetting = GsCustTradeSetting.load(session);
    this.slotStore = session.getStore(PriceSlot.class);
    Map<EDate, PriceRow> dateToRow = new HashMap<>();
    // Loads slots of every kind, not just one, because each row carries a column per kind.
    PriceSlot[] recs = slotStore.getRecordsWhere(null, "prs_goods_id=" + goods.f_id);
    if (LOG.isTraceEnabled()) LOG.trace("GsPriceSlot " + recs.length);
    // 行を構築する
    for (PriceSlot slot:recs) {
      // Slots that share a valid date land in the same row; two slots of one kind on the same date
      // would trip the assert in addSlot.
      PriceRow row = dateToRow.get(slot.prs_valid_date);
      if (row == null) {
        row = new PriceRow(slot.prs_valid_date);
        dateToRow.put(slot.prs_valid_date, row);
      }
      row.addSlot(slot);
    }
    // 行を日付の昇順でソートする
    PriceRow[] rowArray = dateToRow.values().toArray(new PriceRow[0]);
    Arrays.sort(rowArray);
    
    // 新しい行リストを作成する
    rows = new ArrayList<>(Arrays.asList(rowArray));
    removedRows = new ArrayList<>();
    
    this.consumptionTax = GsConsumptionTax.load(session);
        
    // 過去の件数をカウント
    this.pastCount = 0;

    // Counts rows strictly before now. With rows on days 1, 5 and 9 and now on day 7, days 1 and 5
    // give 2; the decrement leaves 1, so only day 1 is hidden and day 5 stays visible as the price
    // currently in force.
    for (PriceRow row: rowArray) {
      if (now.compareTo(row.date) <= 0) break;
      pastCount++;
    }
    if (pastCount > 0) pastCount--;
    if (LOG.isTraceEnabled()) {
      LOG.trace("rowList:" + rows.size() + ", pastCount:" + pastCount);
    }
  }
  
  /**
   * Changing this shifts the mapping from outer to inner indexes, so callers must fetch rowCount
   * and rows again.
   */
  public void setHidePast(boolean value) {
    if (this.hidePast == value) return;
    this.hidePast = value;
  }
  
  public boolean isHidePast() {
    return hidePast;
  }
  
  /**
   * 表示される行数を取得する
   */
  public int rowCount() {
    int count = rows.size();
    if (hidePast) count -= pastCount;
    if (LOG.isTraceEnabled()) {
      LOG.trace("rowCount:" + count);
    }
    return count;
  }
  
  /**
   * 表示されている行を取得する。
   */
  public PriceRow rowAt(int outerIndex) {
    // Outer index 0 maps to inner index pastCount when past rows are hidden.
    int innerIndex =  outerIndex + (hidePast ? pastCount : 0);
    return rows.get(innerIndex);
  }
  
  /**
   * Stops at the first row whose date is on or after the new date, so the list stays sorted. It
   * returns -1 without adding when that date already has a row. The new row has no cells until
   * cellFor is called.
   */
  public int addRow(EDate date) {
    if (LOG.isTraceEnabled()) LOG.trace("addRow " + date);
    
    int innerIndex = 0;
    for (; innerIndex < rows.size(); ++innerIndex) {
      int r = rows.get(innerIndex).date.compareTo(date);
      if (r == 0) return -1;
      if (r >= 0) break;
    }
    PriceRow row = new PriceRow(date);
    rows.add(innerIndex, row);
    
    int outerIndex = innerIndex - (hidePast ? pastCount : 0);
    return outerIndex;
  }  
  
  /**
   * The row leaves the list at once, but its slots are deleted only by write(). The assert expects
   * a row dated today or later, and is checked only with assertions enabled.
   */
  public void removeRow(int outerIndex) {
    int innerIndex = outerIndex + (hidePast ? pastCount : 0);
    PriceRow row = rows.get(innerIndex);
    assert row.getDate().compareTo(new EDate()) >= 0;
    removedRows.add(rows.remove(innerIndex));
  }
  
  /**
   * A zero cell means the price is carried over from earlier, so the loop walks back through
   * earlier rows, hidden ones included, and returns the first nonzero price of the kind. With no
   * such row it returns an empty PriceValue. cellFor adds empty cells to the rows it visits.
   */
  public PriceValue getPrice(int outerIndex, PriceKind kind) {
    for (int innerIndex = outerIndex + (hidePast ? pastCount : 0); innerIndex >= 0; --innerIndex) {
      PriceCell cell = rows.get(innerIndex).cellFor(kind);
      if (!cell.price.isNotZero()) continue;
      return cell.getValue();
    }
    return new PriceValue();
  }
  
  /**
   * Cost is the standard purchase price plus carfare, each carried over as in getPrice. The margin
   * is selling minus cost, taken as a percentage of selling; a zero selling price returns 0.
   */
  public float grossProfitRate(int outerIndex) {
    GsPrice cost = getPrice(outerIndex, PriceKind.StdPurchase).getPrice().add(getPrice(outerIndex, PriceKind.Carfare).getPrice());
    GsPrice value = getPrice(outerIndex, PriceKind.Selling).getPrice();
    if (value.isZero()) return 0.0f;
    float result = value.subtract(cost).percentOf(100.0f, value).toFloat();
    if (LOG.isTraceEnabled()) {
      LOG.trace("getGrossprofitRate " + outerIndex + "," + value + "," + cost + "," + result);
    }
    return result;
  }
  
  /**
   * rowIndexOn yields an inner index, which is turned into an outer one because grossProfitRate
   * adds pastCount back.
   */
  public float grossProfitRateOn(EDate date) {
    int innerIndex = rowIndexOn(date);
    if (innerIndex < 0) return 0.0f;
    int outerIndex =  innerIndex - (hidePast ? pastCount : 0);
    return grossProfitRate(outerIndex);
  }
  
  public PriceValue priceOn(EDate date, PriceKind kind) {
    int innerIndex = rowIndexOn(date);
    if (innerIndex < 0) return new PriceValue();
    int outerIndex =  innerIndex - (hidePast ? pastCount : 0);
    return getPrice(outerIndex, kind);
  }
  
  /**
   * Returns the last row dated on or before the given date, or -1 when the date is earlier than
   * every row.
   */
  private int rowIndexOn(EDate date) {
    for (int i = rows.size()-1; i>=0; --i) {
      PriceRow row = rows.get(i);
      if (date.compareTo(row.date) >= 0) return i;
    }  
    return -1;
  }
  
  /**
   * Removals run before updates, so deleted rows never touch the saves of rows still in the list.
   */
  public void write() {
    // トランザクションを開始する
    Transaction savePt = session.beginTransaction();
    try {      
      // 削除対象の行を削除する
      for (PriceRow row: removedRows) row.remove();
      
      // 該当行を更新する
      for (PriceRow row:rows) row.write();
      savePt.commit();
    } finally {
      // 明示的にrollbackする
      savePt.rollback();
    }
  }
  
  /**
   * あるレコード。複数の列を持つ
   */
  public class PriceRow implements Comparable<PriceRow> {
    
    /** この行の日付 */
    private EDate date;
    
    /** この行のセル */
    private PriceCell[] cells;
    
    /**
     * Cells are indexed by PriceKind ordinal and stay null until a slot is loaded or cellFor
     * creates one.
     */
    private PriceRow(EDate date) {
      this.date = date;
      cells = new PriceCell[PriceKind.length()];
    }
    
    private void addSlot(PriceSlot slot) {
      int cellIndex = slot.getKind().ordinal();
      assert slot.prs_valid_date.equals(date);
      assert cells[cellIndex] == null;
      cells[cellIndex] = new PriceCell(this, slot);
    }
        
    /**
     * 日付を取得する
     */
    public EDate getDate() {
      return date;
    }
            
    /**
     * 指定の列（PriceKind）にゼロ以外の価格があるかを返す。
     */
    public boolean hasPrice(PriceKind kind) {
      // Unlike cellFor, this never creates a cell.
      PriceCell cell = cells[kind.ordinal()];
      if (cell == null) return false;
      return cell.price.isNotZero();
    }
    
    /**
     * 指定のPriceKindを管理するセルを返す。セルが無い場合は補うが、データベースの保存は特に行わない。
     */
    public PriceCell cellFor(PriceKind kind) {
      PriceCell cell = cells[kind.ordinal()];
      if (cell == null) cell = cells[kind.ordinal()] = new PriceCell(this, kind);
      return cell;
    }
    
    /**
     * 比較。日付順とする
     */
    public int compareTo(PriceRow that) {
      return this.date.compareTo(that.date);
    }
    
    protected void remove() {
      for (PriceCell cell: cells) {
        if (cell == null) continue;
        cell.remove();
      }
    }
    
    /**
     * Null cells are skipped, so columns that were never read or loaded cause no database work.
     */
    protected void write() {
      for (PriceCell cell: cells) {
        if (cell == null) continue;
        cell.saveTo(this.date);
      }
    }

  }
  
  /**
   * 商品毎のスロットに対応するセル
   */
  public class PriceCell {
    
    protected PriceRow row;
    
    protected PriceKind kind;
    
    protected PriceSlot slot;
    
    protected GsPrice price = GsPrice.ZERO;
    
    /**
     * An empty cell with no slot and a zero price; saveTo writes it only if a nonzero price has
     * been set.
     */
    private PriceCell(PriceRow row, PriceKind kind) {
      this.row = row;
      this.kind = kind;
    }
    
    private PriceCell(PriceRow row, PriceSlot slot) {
      this.row = row;
      this.slot = slot;
      this.kind = slot.getKind();
      this.price = slot.prs_price;
    }
    
    /**
     * Adds consumption tax for the row date to the stored untaxed price. Goods with
     * gds_frac_selling use totalOn without a rounding mode; others use the trade setting's
     * rounding mode and are then rounded.
     */
    public PriceValue getValue() {
      GsPrice total = null;
      if (goods.gds_frac_selling) {
        total = consumptionTax.totalOn(row.date, price);
      } else {
        total = consumptionTax.totalOn(row.date, price, tradeSetting.getTaxRound()).rounded();
      }
      return new PriceValue(total, price);
    }
    
    /**
     * When taxed is true, the given amount includes tax, so tax computed on that amount for the
     * row date is subtracted and the untaxed price is stored.
     */
    public void setPrice(boolean taxed,GsPrice price) {
      this.price = price;
      if (!taxed) return;
      this.price = this.price.subtract(GsConsumptionTax.taxOn(session, row.date, price));
    }

    protected void remove() {
      if (slot == null) return;
      slot.deleteRecord(null);
    }
    
    /**
     * Five outcomes: no slot and zero does nothing; no slot and nonzero creates a record; slot and
     * zero deletes it; an unchanged price does nothing; otherwise the new price is written. The
     * same write(null) call saves both new and existing records.
     */
    protected void saveTo(EDate date) {
      if (slot == null) {
        // 未登録で値ゼロの場合は特に何もしない
        if (price.isZero()) return;
        // 新規登録する
        slot = slotStore.newRecord();
        slot.prs_goods_id = goods.f_id;
        slot.prs_valid_date = date;
        slot.setKind(kind);
      } else {
        // 登録済みなので該当行であるはず。
        assert slot.prs_valid_date.equals(date);
        
        // 値がゼロの場合は削除する
        if (price.isZero()) {
          slot.deleteRecord(null);
          return;
        }
        // 値に変更がなければ何もしない
        if (slot.prs_price.sameAs(price)) return;
      }
      // 値の変更
      slot.prs_price = price;
      slot.write(null);
    }
    
  }

}
