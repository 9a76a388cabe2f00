/*
 * Lists saved losses as summary rows for display, with optional filters by loss reason and by age
 * in days, and totals of body price, tax and carfare. Rows load lazily: every accessor calls load,
 * which queries only while rows is null. setReason, setDays and reset clear rows, so the next
 * access queries again with the current filters. Each loaded row keeps the session so that getLoss
 * can fetch its full Loss record.
 */
package com.cm55.gs.bl.lossreport;

import com.cm55.gs.db.inventory.Loss;
import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.TypeMarker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * ロス計上データを扱うモデル
 * 
 *
 */
public class LossModel {

  private static final Logger log = LogFactory2.getLogger(LossModel.class);
  
  /** DB */
  private Session session;

  /** ロス理由を絞り込むための設定 (nullの場合は全ロスを対象とする) */
  private LossReason reason;

  /** 何日前までのロスを対象とするか.(ゼロ以下の場合は無期限) */
  private int days;
  
  /** ロスデータ */
  private LossRow[] rows;
  
  /** ロスデータの各価格合計 */
  private GsPrice bodyTotal;
  private GsPrice taxTotal;
  private GsPrice carfareTotal;
  
  public LossModel(Session session) {
    this.session = session;
  }

  /**
   * ロス処理理由。
   * 
   * @param reason nullでもよい（全部を対象とする)
   */
  public void setReason(LossReason reason) {
    this.reason = reason;
    reset();
  }

  public LossReason getReason() {
    return reason;
  }

  /**
   * 何日前までのロスデータを対象とするか
   * 
   * @param days ゼロ以下で無期限
   */
  public void setDays(int days) {
    this.days = days;
    reset();
  }

  public int getDays() {
    return days;
  }

  public int getRowCount() {
    load();
    return rows.length;
  }
  
  public LossRow getRow(int row) {
    load();
    return rows[row];
  }

  public String getTotalsText() {
    load();
    return "税別本体合計：" + bodyTotal + "　税額合計：" + taxTotal + "　税込運賃合計：" + carfareTotal;
  }

  /**
   * 現在の設定内容が、新しい内容に移行したためモデルをリセットする。
   * set関連でも呼び出される
   */
  public void reset() {
    rows = null;
  }

  private void load() {
    // rows doubles as the cache flag: once it is set, each accessor reuses it until reset nulls
    // it.
    if (rows != null) return;

    List<Object> params = new ArrayList<>();
    Session.WhereClause where = new Session.WhereClause();

    // 必要な場合、ロス理由による絞り込み
    if (reason != null) {
      where.add("los_reason_id=" + reason.f_id);
    }

    // 必要な場合、日付による絞り込み
    if (days > 0) {
      where.add("trc_date > ?");
      // Only losses with a trace date strictly after the cutoff match. With days 7 the cutoff is
      // new EDate() moved back 7 days, so a loss dated exactly on the cutoff is left out.
      params.add(new EDate().addDays(-days));
    }

    // The outer joins keep a loss even when its trace, staff, person or reason row is missing, and
    // those columns then come back null. Rows are ordered by trace date, then trace time.
    String sql = "select  :lossId=LOS.f_id,"
        +":date=trc_date,"
        +":time=trc_time,"
        +":staffName=psn_name,"
        +":lossReason=lsr_reason,"
        +":bodyPrice=los_body_price,"
        +":taxPrice=los_tax_price,"
        +":carfare=los_carfare"
        
        + " from gs_loss LOS"
        
        // トレース情報
        + " left outer join gs_trace TRC on TRC.f_id=los_trace_id"
        
        // 処理担当者
        + " left outer join gs_staff STF on STF.f_id=trc_staff_id"
        + " left outer join br_person PRN on PRN.f_id=stf_person_id"
        
        // ロス理由
        + " left outer join gs_loss_reason LSR on LSR.f_id=los_reason_id"
        
        +where
        
        +" order by trc_date, trc_time"
        ;
    
    if (log.isTraceEnabled()) log.trace("sql:" + sql);
    
    rows = session.query(LossRow.class, sql, params.toArray()).toArray();
    
    bodyTotal = GsPrice.ZERO;
    taxTotal = GsPrice.ZERO;
    carfareTotal = GsPrice.ZERO;
    // The totals are reset and summed again on every load, so they match the rows now cached.
    for (LossRow slot: rows) {
      slot.session = session;
      bodyTotal = bodyTotal.add(slot.bodyPrice);
      taxTotal = taxTotal.add(slot.taxPrice);
      carfareTotal = carfareTotal.add(slot.carfare);
    }
  }
  
  public int indexOfLoss(Long lossId) {
    load();
    for (int i = 0; i < rows.length; i++) {
      // Linear search in row order. It returns -1 when no loaded row has that id, which includes
      // losses excluded by the current filters.
      if (rows[i].lossId.equals(lossId)) return i;
    }
    return -1;
  }

  public Long[] getLossIds() {
    load();
    ArrayConverter<LossRow, Long> converter = new ArrayConverter<LossRow, Long>(Long.class) {

      @Override
      public Long convert(LossRow l) {
        return l.lossId;
      }
    };
    // Ids come out in the same order as rows, so index i here matches getRow(i).
    return converter.convertToArray(rows);
  }

  /** ロスデータ各行 */
  @TypeMarker
  public static class LossRow implements Serializable {
    
    /**
     * load assigns this after the query, and getLoss needs it.
     */
    private Session session;
    
    /** ロスID */
    public Long lossId;
    
    /** 日付 */
    public EDate date;
    
    /** 時間 */
    public ETime time;
    
    /** スタッフ名 */
    public String staffName;
    
    /** ロス理由 */
    public String lossReason;
    
    /** 税別本体価格 */
    public GsPrice bodyPrice;

    public GsPrice taxPrice;
    
    public GsPrice carfare;

    /**
     * Works only on rows obtained through load, where session has been set.
     */
    public Loss getLoss() {
      return session.findById(lossId);
    }
    
    /**
     * Takes any Number and wraps it in a GsPrice, so a plain numeric value can fill the price
     * field.
     */
    public void setBodyPrice(Number bodyPrice) {
      this.bodyPrice = new GsPrice(bodyPrice);
    }
    
    public void setTaxPrice(Number taxPrice) {
      this.taxPrice = new GsPrice(taxPrice);
    }
    
    public void setCarfare(Number carfare) {
      this.carfare = new GsPrice(carfare);
    }
    
  }
}
