/*
 * Loads the buying groups whose delivery, processing or charged date equals one date, and lets a
 * caller narrow them to one supplier. The date kind is chosen by dateType. The groups are ordered
 * by their trace's date and time. ensureLoaded runs the query on first access and builds a
 * supplier list from the groups' supplier ids, sorted by reading. filterBySupplier then derives
 * filteredGroups from the cached groups using selectedIndex. Changing the date or date kind clears
 * the cache, so the next getter reloads.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.DateKind;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class BuyingGroupFilter {

  private static final Logger log =
      LogFactory2.getLogger(BuyingGroupFilter.class);

  protected Session session;
  protected EDate date = new EDate();
  protected DateKind dateType = DateKind.PROCESS_DATE;

  protected BuyingGroup[] groups;
  protected Supplier[] suppliers;
  protected int selectedIndex;
  protected BuyingGroup[] filteredGroups;

  public BuyingGroupFilter(Session session) {
    this.session = session;
  }

  public void setDateType(DateKind dateType) {
    this.dateType = dateType;
    selectSupplier(-1);
    clearCache();
  }

  public DateKind getDateType() {
    return dateType;
  }

  public void setDate(EDate date) {
    this.date = date;
    selectSupplier(-1);
    clearCache();
  }

  public EDate getDate() {
    return date;
  }

  public Supplier[] getSuppliers() {
    ensureLoaded();
    return suppliers;
  }

  /**
   * index points into getSuppliers(), and any negative value shows all groups. Loading first
   * ensures suppliers is filled before filterBySupplier indexes it.
   */
  public void selectSupplier(int index) {
    ensureLoaded();
    selectedIndex = index;
    filterBySupplier();
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  public BuyingGroup[] getFilteredGroups() {
    ensureLoaded();
    return filteredGroups;
  }

  protected void clearCache() {
    groups = null;
    filteredGroups = null;
  }

  protected void ensureLoaded() {
    // groups serves as the loaded flag; clearCache sets it back to null.
    if (groups != null) return;

    if (log.isTraceEnabled()) log.trace("ensure " + dateType + "," + date);
    Session.WhereClause w = new Session.WhereClause();
    // Only the date condition changes between kinds, and its single placeholder is bound to date
    // below. PROCESS_DATE tests the joined trace row rather than the group row.
    switch (dateType) {
      case DELIVERY_DATE :
        w.add("GR.sbp_delivery_date=?");
        break;
      case PROCESS_DATE :
        w.add("T.trc_date=?");
        break;
      case CHARGED_DATE :
        w.add("GR.sbp_charged_date=?");
        break;
      default :
        assert false;
    }

    String sql =
        "select GR.f_id from gs_supp_buying_group GR"
            +" left outer join gs_trace T on T.f_id=GR.sbp_trace_id"
            + w.toString()
            + " order by T.trc_date, T.trc_time";

    BuyingGroup.BuyingGroupDao bgd = session.getStore(BuyingGroup.class);
    groups = bgd.findBySql(null, sql, date);

    if (log.isTraceEnabled()) log.trace("groups " + groups.length);

    // サプライヤリスト
    Set<Long> set = new HashSet<Long>();
    for (BuyingGroup g : groups) {
      set.add(g.sbp_supplier_id);
    }
    Supplier.SupplierStore sds = session.getStore(Supplier.class);
    // The ids come from a Set, so each supplier appears once however many groups it has.
    suppliers = sds.findByIds((ProgressTracker)null, set);
    Arrays.sort(suppliers, new Comparator<Supplier>() {
      @Override
      public int compare(Supplier o1, Supplier o2) {
        return o1.getYomi().compareTo(o2.getYomi());
      }
    });

    // A fresh load drops any earlier selection, because an old index would not match the new
    // supplier array.
    selectedIndex = -1;
    filteredGroups = groups;
  }

  protected void filterBySupplier() {
    if (selectedIndex < 0) {
      filteredGroups = groups;
      return;
    }

    Supplier supplier = suppliers[selectedIndex];
    ArrayList<BuyingGroup> list = new ArrayList<BuyingGroup>();
    for (BuyingGroup g : groups) {
      // Example: if the groups' supplier ids are 5, 7, 5 and the selected supplier's f_id is 5,
      // filteredGroups holds the first and third groups in their loaded order.
      if (g.sbp_supplier_id.equals(supplier.f_id)) list.add(g);
    }
    filteredGroups = list.toArray(new BuyingGroup[0]);
  }
}
