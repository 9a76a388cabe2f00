/*
 * Maps one row of table gs_lend_hist, the history of one lending of one individual item. Each row
 * links the lending slip, the item, the expected return date and the return record, and holds free
 * remarks. The TableMapping annotation declares the key class, the sequence name and an index on
 * the expected date. The accessors resolve each stored ID through the inherited findById and
 * return the referenced record.
 */
package com.cm55.gs.db.lend;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 一つの貸し出し商品の経緯
 *
 */
@TableMapping(tableName = "gs_lend_hist", keyClass = LendHist.LendHistTable.class, description = "一つの貸出商品の履歴", sequenceName = "ldh", indexColumns = {"0:ldh_expected_date"})
public class LendHist extends Record {

  private static final Logger log = LogFactory2.getLogger(LendHist.class);

  /**
   * 貸し出しＩＤ。
   * 
   */
  @Column(referenceType = Lending.class, description = "貸出伝票ＩＤ")
  public Long ldh_lending_id;

  /**
   * 貸し出し個体ＩＤ。
   * 
   */
  @Column(referenceType = LendIndiv.class, description = "貸出個体ＩＤ")
  public Long ldh_lend_indiv_id;

  /**
   * 返却予定日。
   */
  @Column(description = "返却予定日")
  public EDate ldh_expected_date;

  /**
   * 返却伝票ＩＤ。
   * 未返却の場合、および未返却で廃棄処分された場合はnull。
   */
  @Column(referenceType = LendReturn.class, description = "返却伝票ID。未返却で廃棄処分された場合はnullのまま", nullable = true)
  public Long ldh_return_id;

  /**
   * 備考。
   */
  @Column(description = "備考", nullable = true, size = 0)
  public String ldh_remarks;

  public static class LendHistTable extends RecordStore<LendHist> {

    public LendHistTable(Session session, EntityMapping mapping) {
      super(session, mapping);
      
    }

  }

  public Lending getLending() {
    return findById(ldh_lending_id);
  }

  public LendIndiv getLendIndiv() {
    return findById(ldh_lend_indiv_id);
  }

  // ldh_return_id stays null until the item is returned, so before then there is no return record
  // to resolve.
  public LendReturn getReturn() {
    return findById(ldh_return_id);
  }

}
