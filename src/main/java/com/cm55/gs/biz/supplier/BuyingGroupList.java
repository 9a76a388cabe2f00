/*
 * Lists the buying groups whose charged date falls in one month or one calendar year, optionally
 * for one supplier, sorted by charged date, along with totals over them. Each setter clears the
 * cached array, and groupCount and getGroup load on demand. getGroupSet returns the totals from
 * the latest load and is null before any load.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.Arrays;

/**
 * 仕入れグループのリスト。 月単位もしくは年単位で指定可能. 指定された仕入先毎にレコードをリスト化する
 *
 */
public class BuyingGroupList {

  private static final Logger log = LogFactory2.getLogger(BuyingGroupList.class);

  protected Session session;
  protected Supplier supplier;
  protected int year;
  protected int month;
  protected boolean monthly;
  protected BuyingGroup[] groups;
  protected BuyingGroup.BuyingGroupTotals groupSet;

  public BuyingGroupList(Session session) {
    this.session = session;
  }

  public void setSupplier(Supplier dt) {
    supplier = dt;
    reset();
  }

  public void setMonthly(boolean b) {
    monthly = b;
    reset();
  }

  public void setYear(int y) {
    year = y;
    reset();
  }

  public void setMonth(int m) {
    month = m;
    reset();
  }

  protected void reset() {
    groups = null;
  }

  public int groupCount() {
    load(null);
    return groups.length;
  }

  public BuyingGroup getGroup(int index) {
    load(null);
    return groups[index];
  }

  public BuyingGroup.BuyingGroupTotals getGroupSet() {
    return groupSet;
  }

  public void load(ProgressTracker progRoot) {
    if (progRoot == null) progRoot = new ProgressTracker();
    // When the groups are already loaded, the tracker is still marked done so the caller's
    // progress completes.
    if (groups != null) {progRoot.done(); return;}

    StringBuilder sql = new StringBuilder();
    sql.append("select f_id from gs_supp_buying_group where ?<=sbp_charged_date and sbp_charged_date<?");

    if (supplier != null) {
      sql.append(" and sbp_supplier_id=" + supplier.f_id);
    }
    sql.append(" order by f_id");

    if (log.isTraceEnabled()) log.trace("ensure sql:" + sql.toString());

    // 最初日と終わり日
    EDate start, end;
    // The range is half-open, matching the ?<= and < in the SQL. Monthly runs from the first of
    // month to the first of the next month; yearly runs from January 1 of year to January 1 of
    // year + 1.
    if (monthly) {
      start = new EDate(year, month, 1);
      end = new EDate(start.getDaysFromEpoch());
      end = end.addMonths(1);
    } else {
      start = new EDate(year, 1, 1);
      end = new EDate(year + 1, 1, 1);
    }
    if (log.isTraceEnabled()) log.trace("start:" + start + ", end:" + end);

    // Progress is split into two equal children, one for the query and one for computing the
    // totals.
    ProgressTracker progSub = progRoot.createChild(null, 2);
    BuyingGroup.BuyingGroupDao bgd = session.getStore(BuyingGroup.class);
    // The two placeholders are bound in order to start and end.
    groups = bgd.findBySql(progSub.createChild(null, 1), sql.toString(), start, end);

    Arrays.sort(groups, BuyingGroup.comparatorFor(BuyingGroup.SortType.CHARGED_DATE));
    groupSet = new BuyingGroup.BuyingGroupTotals(progSub.createChild(null, 1),
        session, groups);
    if (log.isTraceEnabled()) log.trace("records " + groups.length);
    progRoot.done();
  }
}
