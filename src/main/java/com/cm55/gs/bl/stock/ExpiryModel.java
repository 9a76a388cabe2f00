/*
 * Builds a cached list of inventory rows for goods with a day-based or month-based expiry limit,
 * keeping only rows whose expiry state is in a chosen set. load runs one query per limit type over
 * the goods, depot inventory and earliest-limit tables. It wraps each row in a DaysSlot or
 * MonthsSlot, drops rows whose state is not selected, and can sort the result. Changing the depot,
 * state set or sort order clears the cache, and size, getSlot, findSlot, indexOfGoods and
 * getGoodsIds each reload on demand. Slots look up goods and depot entities through the shared
 * session.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.EarliestLimit;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;
import com.cm55.util.YearMonth;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

/**
 * 有効期限モデル
 */
public class ExpiryModel {

  /**
   * Result of a slot's getState; mark is the short symbol shown in Slot.toString and desc is a
   * readable label.
   */
  public enum ExpiryState {

    UNKNOWN("？", "不明"),
    GOOD("○", "正常"),
    WINDOW_TIME("△", "猶予期間中"),
    BAD("×", "期限切れ");

    public final String mark, desc;

    ExpiryState(String mark, String desc) {
      this.mark = mark;
      this.desc = desc;
    }
  }

  public enum SortOrder {

    NONE("無し"),
    DEPOTLOC("デポ・ロケ"),
    GOODS("商品コード");

    public final String desc;

    /**
     * Holds each constant's desc in values() order, so entry i labels SortOrder.values()[i].
     */
    public static final String[] descriptions = new ArrayConverter<SortOrder, String>(String.class) {
      @Override
      public String convert(SortOrder value) {
        return value.desc;
      }
    }.convertToArray(values());

    SortOrder(String desc) {
      this.desc = desc;
    }
  }

  private static final Logger log = LogFactory2.getLogger(ExpiryModel.class);

  public ExpiryModel(Session session) {
    this.session = session;
  }

  public Session getSession() {
    return session;
  }

  private Session session;

  public void setDepot(Depot depot) {
    this.depot = depot;
    reset();
  }

  private Depot depot;

  public Depot getDepot() {
    return depot;
  }

  public void setStates(EnumSet<ExpiryState> set) {
    this.states = set;
    reset();
  }

  /**
   * By default every state except GOOD is kept, so rows that need attention are listed.
   */
  private EnumSet<ExpiryState> states = EnumSet.of(ExpiryState.UNKNOWN, ExpiryState.BAD, ExpiryState.WINDOW_TIME);

  public EnumSet<ExpiryState> getStates() {
    return states;
  }

  /**
   * Null means not loaded; reset sets it back to null and the next accessor reloads.
   */
  private Slot[] slots;

  public SortOrder getSortOrder() {
    return sortOrder;
  }

  public void setSortOrder(SortOrder value) {
    sortOrder = value;
    reset();
  }

  private SortOrder sortOrder = SortOrder.NONE;

  /**
   * Taken once when the model is created and passed to both queries; DaysSlot.getState measures
   * its distance from this date, so a long-lived model keeps using its creation day.
   */
  private EDate today = new EDate();

  /**
   * Created at construction; MonthsSlot.getState counts months from this value.
   */
  private YearMonth monthCalc = new YearMonth();

  public int size() {
    load(null);
    return slots.length;
  }

  public Slot getSlot(int row) {
    load(null);
    Slot slot = slots[row];
    assert slot != null;
    return slot;
  }

  public void reset() {
    slots = null;
  }

  /**
   * ロードする。
   *
   * @param progRoot 進捗マネージャのルート
   */
  public void load(ProgressTracker progRoot) {

    // A fresh tracker stands in for null, so the progress calls below need no null checks.
    if (progRoot == null) progRoot = new ProgressTracker();

    // Cached result: the tracker is marked done and nothing is queried.
    if (slots != null) {
      progRoot.done();
      return;
    }
    // Three steps are reserved: the day query, the month query and the optional sort.
    ProgressTracker progArray = progRoot.createChild(null, 3);

    List<Slot> slotList = new ArrayList<Slot>();

    // depot
    Session.WhereClause depoSpec = new Session.WhereClause();
    // With no depot set, no depot condition is added and rows from every depot are listed.
    if (depot != null) {
      depoSpec.add("DIV.div_depot_id=" + depot.f_id);
    }

    // Days
    ProgressTracker dayCounter = progArray.createChild("日単位", 1);
    // Cloned so the day conditions do not leak into the month clause, which starts from the same
    // depot-only spec.
    Session.WhereClause dayWhere = (Session.WhereClause)depoSpec.clone();
    dayWhere.add("G.gds_limit_type=" + Goods.LimitType.DAYS.ordinal());
    // Requiring an inventory row and a quantity of at least 0.01 drops goods with no stock at the
    // depot; the earliest-limit join stays outer, so the date may be null and the slot then
    // reports UNKNOWN.
    dayWhere.add("DIV.f_id is not null");
    dayWhere.add("DIV.div_quantity >= 0.01");

    QueryResult dayResult = session.query(
        "select DIV.div_depot_id, G.f_id, G.gds_window_time, ETL.etl_date, DIV.div_quantity " +
        "from gs_goods G " +
        "left outer join gs_depot_inventory DIV on DIV.div_goods_id=G.f_id " +
        "left outer join gs_earliest_limit ETL on ETL.etl_depot_id=DIV.div_depot_id and ETL.etl_goods_id=G.f_id" + dayWhere, today);
    try {
      while (dayResult.next()) {
        dayCounter.reportActivity();
        Long depotId = (Long)dayResult.getObject(0);
        Long goodsId = (Long)dayResult.getObject(1);
        int windowTime = dayResult.getInt(2);
        EDate earliest = dayResult.getEDate(3);
        GsQuantity inventory = new GsQuantity(dayResult.getNumber(4));
        DaysSlot days = new DaysSlot(depotId, goodsId, windowTime, inventory, earliest);
        if (log.isTraceEnabled()) {
          log.trace("days " + days);
        }
        // The state is computed once per row here; rows outside the selected set never enter the
        // list.
        if (!states.contains(days.getState())) {
          continue;
        }
        slotList.add(days);
      }
    }
    finally {
      // Closed in finally so the result is released even when building a slot throws.
      dayResult.close();
    }
    dayCounter.done();

    // Months
    ProgressTracker monthCounter = progArray.createChild("月単位", 1);
    Session.WhereClause monthWhere = (Session.WhereClause)depoSpec.clone();
    monthWhere.add("G.gds_limit_type=" + Goods.LimitType.MONTHS.ordinal());
    monthWhere.add("DIV.f_id is not null");
    monthWhere.add("DIV.div_quantity >= 0.01");

    QueryResult monthResult = session.query(
        "select DIV.div_depot_id, G.f_id, G.gds_window_time, ETL.etl_date, DIV.div_quantity " +
        "from gs_goods G " +
        "left outer join gs_depot_inventory DIV on DIV.div_goods_id=G.f_id " +
        "left outer join gs_earliest_limit ETL on ETL.etl_depot_id=DIV.div_depot_id and ETL.etl_goods_id=G.f_id" + monthWhere, today);
    try {
      while (monthResult.next()) {
        monthCounter.reportActivity();
        Long depotId = (Long)monthResult.getObject(0);
        Long goodsId = (Long)monthResult.getObject(1);
        int windowTime = monthResult.getInt(2);
        EDate earliest = monthResult.getEDate(3);
        GsQuantity inventory = new GsQuantity(monthResult.getNumber(4));
        // Stays null when no earliest limit is stored, which makes MonthsSlot report UNKNOWN.
        YearMonth month = null;
        if (earliest != null) {
          // 保存日自体は各月の１日である
          month = new YearMonth(earliest);
        }
        MonthsSlot months = new MonthsSlot(depotId, goodsId, windowTime, inventory, month);
        if (!states.contains(months.getState())) {
          continue;
        }
        slotList.add(months);
      }
    }
    finally {
      monthResult.close();
    }
    monthCounter.done();

    // From here slots is non-null, so later accessors use this array until reset.
    slots = slotList.toArray(new Slot[0]);

    // Orders by the depot's location description for the goods, then by goods code; each
    // comparison resolves entities through the session.
    if (sortOrder == SortOrder.DEPOTLOC) {
      ProgressTracker info = progArray.createChild("ソート中", 1);
      java.util.Arrays.sort(slots, new Comparator<Slot>() {
        @Override
        public int compare(Slot a, Slot b) {
          info.reportActivity();
          int r;
          r = a.getDepotName().compareTo(b.getDepotName());
          if (r != 0) return r;
          // The difference of the two goods codes orders rows by code.
          return a.getGoods().gds_code - b.getGoods().gds_code;
        }
      });
      info.done();
    } else if (sortOrder == SortOrder.GOODS) {
      ProgressTracker info = progArray.createChild("ソート中", 1);
      java.util.Arrays.sort(slots, new Comparator<Slot>() {
        @Override
        public int compare(Slot a, Slot b) {
          info.reportActivity();
          return a.getGoods().gds_code - b.getGoods().gds_code;
        }
      });
      info.done();
    }
    progRoot.done();
  }

  /**
   * Linear search over the loaded rows; returns null if the pair is absent or was filtered out by
   * state.
   */
  public Slot findSlot(Long depotId, Long goodsId) {
    load(null);
    for (Slot slot : slots) {
      if (slot.depotId.equals(depotId) && slot.goodsId.equals(goodsId)) return slot;
    }
    return null;
  }

  /**
   * Matches on goods id only, so with several depots the first matching row wins; -1 when none
   * matches.
   */
  public int indexOfGoods(Long goodsId) {
    load(null);
    for (int row = 0; row < slots.length; row++) {
      if (slots[row].goodsId.equals(goodsId)) return row;
    }
    return -1;
  }

  /**
   * 汎用slot
   */
  public abstract class Slot {

    Long depotId;

    Long goodsId;

    /**
     * Grace period read from gds_window_time at load; DaysSlot counts it in days and MonthsSlot in
     * months.
     */
    int windowTime;

    GsQuantity inventory;

    @Override
    public String toString() {
      return "depot:" + depotId + ", goods:" + goodsId + ", windowTime:" + windowTime//
          + ", inventory:" + inventory//
          + ", state:" + getState().mark;
    }

    /**
     * Only the nested subclasses can construct slots, and both ids must be non-null because
     * findSlot and indexOfGoods call equals on them.
     */
    private Slot(Long depotId, Long goodsId, int windowTime, GsQuantity inventory) {
      assert depotId != null && goodsId != null;
      this.depotId = depotId;
      this.goodsId = goodsId;
      this.windowTime = windowTime;
      this.inventory = inventory;
    }

    /**
     * The depot's location text for this goods is the first sort key of the DEPOTLOC order.
     */
    public String getDepotName() {
      Depot depot = getDepot();
      assert depot != null;
      return depot.describeLocations(goodsId);
    }

    public Depot getDepot() {
      return (Depot)session.getEntity(depotId);
    }

    public Long getGoodsId() {
      return goodsId;
    }

    public Goods getGoods() {
      return (Goods)session.getEntity(goodsId);
    }

    public int getWindowTime() {
      return windowTime;
    }

    public GsQuantity getInventory() {
      return inventory;
    }

    /**
     * The quantity is formatted using the goods' gds_frac_quantity setting.
     */
    public String getInventoryText() {
      Goods goods = getGoods();
      return inventory.toString(goods.gds_frac_quantity);
    }

    public abstract String getEarliestText();

    public abstract String getWindowText();

    public abstract ExpiryState getState();

    /**
     * Persists the limit for this goods and depot through EarliestLimit.setLimit on the session's
     * database.
     */
    protected void saveEarliest(EDate date) {
      EarliestLimit.setLimit(session.getDatabase(), goodsId, depotId, date);
    }
  }

  public class DaysSlot extends Slot {

    private DaysSlot(Long depotId, Long goodsId, int windowTime, GsQuantity inventory, EDate earliest) {
      super(depotId, goodsId, windowTime, inventory);
      this.earliest = earliest;
    }

    /**
     * Null means no limit has been recorded.
     */
    EDate earliest;

    @Override
    public String getEarliestText() {
      EDate value = getEarliest();
      if (value == null) return "(未設定)";
      return value.toString();
    }

    @Override
    public String getWindowText() {
      // Reads the window from the goods entity, not from the windowTime captured at load.
      return getGoods().gds_window_time + " 日間";
    }

    /**
     * Saves first, so if saving throws the field keeps its old value; the slot stays in the list
     * even if its new state no longer matches the filter, until reset.
     */
    public void setEarliest(EDate value) {
      if (log.isTraceEnabled()) {
        log.trace("LimitSlot.setEarliest " + value);
      }
      saveEarliest(value);
      earliest = value;
    }

    public EDate getEarliest() {
      return earliest;
    }

    @Override
    public ExpiryState getState() {
      EDate value = getEarliest();
      if (value == null) return ExpiryState.UNKNOWN;
      // With a window of 7, a distance of -1 gives BAD, 0 through 7 give WINDOW_TIME and 8 gives
      // GOOD.
      int daysToEarliest = today.daysTo(value);

      if (daysToEarliest < 0) return ExpiryState.BAD;
      if (daysToEarliest <= getWindowTime()) return ExpiryState.WINDOW_TIME;
      return ExpiryState.GOOD;
    }
  }

  public class MonthsSlot extends Slot {

    private MonthsSlot(Long depotId, Long goodsId, int windowTime, GsQuantity inventory, YearMonth earliest) {
      super(depotId, goodsId, windowTime, inventory);
      this.earliest = earliest;
    }

    YearMonth earliest;

    public void setEarliest(YearMonth value) {
      if (log.isTraceEnabled()) {
        log.trace("Months.setEarliest " + value);
      }
      // The month is stored as its first day, which is also how load reads stored month limits
      // back.
      saveEarliest(new EDate(value, 1));
      earliest = value;
    }

    public YearMonth getEarliest() {
      return earliest;
    }

    @Override
    public String getEarliestText() {
      YearMonth value = getEarliest();
      if (value == null) return "(未設定)";
      return value.toString();
    }

    @Override
    public String getWindowText() {
      return getGoods().gds_window_time + " 月間";
    }

    @Override
    public ExpiryState getState() {
      YearMonth value = getEarliest();
      if (value == null) return ExpiryState.UNKNOWN;

      // With a window of 2, a distance of -1 gives BAD, 0 through 2 give WINDOW_TIME and 3 gives
      // GOOD.
      int monthsToEarliest = monthCalc.monthsTo(value);
      if (monthsToEarliest < 0) return ExpiryState.BAD;
      if (monthsToEarliest <= getWindowTime()) return ExpiryState.WINDOW_TIME;
      return ExpiryState.GOOD;
    }

  }

  /**
   * Goods ids come back in slot order; with no depot set, one goods can appear once per depot.
   */
  public Long[] getGoodsIds() {
    load(null);
    return new ArrayConverter<Slot, Long>(Long.class) {
      @Override
      public Long convert(Slot slot) {
        return slot.getGoodsId();
      }
    }.convertToArray(slots);
  }
}
