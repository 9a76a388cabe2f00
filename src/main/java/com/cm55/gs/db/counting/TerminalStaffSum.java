/*
 * Maps one sales total per terminal and staff: date, range ordinal, terminal, optional staff,
 * tax-included sales and customer count. The class extends Record directly rather than SumRecord,
 * and its store adds nothing to the generic RecordStore.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.util.EDate;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 端末・スタッフ別の売上集計値
 * 表gs_sales_terminal_staff_sumとして登録されるレコード。
 */
@TableMapping(tableName="gs_sales_terminal_staff_sum", keyClass=TerminalStaffSum.TerminalStaffSumStore.class, description="端末・スタッフ別売上集計", sequenceName="tss")
public class TerminalStaffSum extends Record {

  @Column(description="日付。月集計時はその月の１日。年集計時は１月１日")
  public EDate tss_date;

  @Column(description="集計範囲")
  public int tss_range;

  @Column(refClass=Terminal.class, description="端末")
  public Long tss_terminal_id;

  /**
   * Declared nullable, so a total can belong to a terminal with no staff. The terminal column
   * carries no such flag.
   */
  @Column(refClass=Staff.class, description="スタッフ", nullable=true)
  public Long tss_staff_id;

  @Column(description="税込販売金額", type=Double.class)
  public GsPrice tss_sales_price = GsPrice.ZERO;

  @Column(description="客数")
  public int tss_customers;

  public static class TerminalStaffSumStore extends RecordStore<TerminalStaffSum> {
    public TerminalStaffSumStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
