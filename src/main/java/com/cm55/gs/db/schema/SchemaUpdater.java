/*
 * Brings the database schema and its data from the version stored in the database up to the
 * version the application expects, by running numbered static update_N(Session) methods in
 * ascending order. The constructor reads both versions, and migrate compares them. migrate then
 * finds each next update_N by reflection, requires its @MethodAnnotation, skips numbers with no
 * method, and runs every step on one shared session, storing the new version only after the last
 * step. The helpers differ in how they treat failures: executeAll lets an exception escape, which
 * ends the process; executeQuietly and dropColumn ignore errors; addColumn, executeUpdate and the
 * table rebuild helpers print the error and carry on. Because the helpers commit after each
 * statement, work from earlier steps stays in the database even when a later step stops the run.
 */
package com.cm55.gs.db.schema;

import com.cm55.gs.Version;
import com.cm55.gs.db.IdentityRecord;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.HouseholdTrack;
import com.cm55.gs.db.br.SystemError;
import com.cm55.gs.db.counting.Counting;
import com.cm55.gs.db.counting.Counting.CountingStore;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerReceiving.ReceivingState;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.delivery.DeliveryGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.inventory.DepotInventory.DepotInventoryStore;
import com.cm55.gs.db.inventory.FillUpMoveGoods;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.GoodsInventory.GoodsInventoryStore;
import com.cm55.gs.db.inventory.InventoryLog;
import com.cm55.gs.db.inventory.InventoryLog.DayData;
import com.cm55.gs.db.inventory.InventoryLog.InventoryLogStore;
import com.cm55.gs.db.inventory.StockAlloc;
import com.cm55.gs.db.inventory.StockAlloc.StockAllocStore;
import com.cm55.gs.db.mail.MailLog;
import com.cm55.gs.db.server.DailyWork;
import com.cm55.gs.db.server.ServerWarning;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.stocktake.StocktakeData;
import com.cm55.gs.db.stocktake.StocktakeInput;
import com.cm55.gs.db.stocktake.StocktakeInput.StocktakeInputStore;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.Deduction;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierPriceDiff;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.usercol.UserColDef;
import com.cm55.gs.db.usercol.UserColString;
import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.ETimestamp;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.Pair;
import com.cm55.util.ProgressTracker;
import com.cm55.util.YearMonth;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * データベースの最新バージョンを維持する。<br>
 */
public class SchemaUpdater {

  /**
   * Used only by migrate for trace output; in update_482 a local variable named log hides it.
   */
  private static final Logger log = LogFactory2.getLogger(SchemaUpdater.class);

  /** 最新バージョン番号 */
  public int version = 516;

  @Override
  public String toString() {
    return "version:" + version;
  }

  /**
   * Set by the constructor. migrate uses it to refresh the database and to open the one session
   * that every update step shares.
   */
  private Database2 database;

  /**
   * Each statement is committed before the next one runs, so a later statement sees the columns an
   * earlier one added. Nothing is caught here: a failing statement throws out of the update
   * method, and migrate then ends the process. Statements that ran before it stay committed.
   */
  private static void executeAll(Session session, String... sqls) {
    for (String sql:sqls) {
      session.execute(sql);
      session.commit();
    }
  }

  /*
   * Version 516
   * <pre>
   * </pre>
   */
  @MethodAnnotation
  public static void update_516(Session session) {
    // Adds three indexes; executeAll commits each one on its own.
    executeAll(
      session,
      "create index gs_buying_goods_sum$0 on gs_buying_goods_sum(bgs_date)",
      "create index gs_buying_goods_sum$1 on gs_buying_goods_sum(bgs_range)",
      "create index gs_supp_buying_group$4 on gs_supp_buying_group(sbp_delivery_date)"

    );
  }

  /*
   * Version 515
   * <pre>
   * </pre>
   */
  @MethodAnnotation
  public static void update_515(Session session) {
    // The new id column is nullable, so existing rows need no fill before the index is built.
    executeAll(
      session,
      "alter table gs_goods add gds_alt_goods_id numeric(18)",
      "create index f31$gds_alt_goods_id on gs_goods(gds_alt_goods_id)"

    );
  }

  /*
   * Version 514
   * <pre>
   * </pre>
   */
  @MethodAnnotation
  public static void update_514(Session session) {
    // Adds a not null flag and then sets every existing row to 0; executeAll commits the alter
    // before the update runs.
    executeAll(
      session,
      "alter table gs_recovery_method add rmd_no_debt_note smallint not null",
      "update gs_recovery_method set rmd_no_debt_note = 0"
    );
  }

  /*
   * Version 513
   * <pre>
   * </pre>
   */
  @MethodAnnotation
  public static void update_513(Session session) {
    // The order matters. Trace for a row holding 50: suspended becomes 50 and the amount becomes
    // 0. A valid row holding -30 keeps suspended 0, and the last statement turns its amount into
    // 30. An INVALID or DELETED row holding -30 has its amount zeroed by the fourth statement, so
    // the last statement no longer changes it.
    executeAll(
      session,
      "alter table gs_cust_receiving add crc_suspended_point integer not null",
      "update gs_cust_receiving set crc_suspended_point = 0",
      "update gs_cust_receiving set crc_suspended_point = crc_point_amount where crc_point_amount > 0",
      "update gs_cust_receiving set crc_point_amount = 0" +
        " where crc_point_amount > 0" +
        " or crc_state = " + ReceivingState.INVALID.ordinal() +
        " or crc_state = " + ReceivingState.DELETED.ordinal(),
      "update gs_cust_receiving set crc_point_amount = -crc_point_amount where crc_point_amount < 0"
    );
  }

  /*
   * Version 512
   * <pre>
   * </pre>
   */
  @MethodAnnotation
  public static void update_512(Session session) {
    // Reads the ids before either column exists. Codes are later handed out in the order the array
    // returns them, from 1 upward; for three groups that gives 1, 2 and 3, so no two groups share
    // a code.
    Long[] ids = session.queryArray(Long.class, "select f_id from gs_goods_group");

    // The alter is committed before the update that fills the column. The updates in this method
    // are not committed here; they stay pending on the shared session until the next commit, in a
    // later step or at the end of migrate.
    session.execute("alter table gs_goods_group add ggr_yomi varchar(80) not null");
    session.commit();
    session.execute("update gs_goods_group set ggr_yomi=''");

    session.execute("alter table gs_goods_group add ggr_code integer not null unique");
    session.commit();
    int code = 1;
    for (Long id:ids) {
      session.execute("update gs_goods_group set ggr_code=" + code + " where f_id="+id);
      code++;
    }
  }

  /*
   * Version 511
   * <pre>
   * System Error にバージョン情報を記録する
   * </pre>
   */
  @MethodAnnotation
  public static void update_511(Session session) {
    addColumn(session, SystemError.class, "sse_version varchar(20)");
  }

  /*
   * Version 510
   * <pre>
   * 端末管理に最終接続時刻を記録する
   * </pre>
   */
  @MethodAnnotation
  public static void update_510(Session session) {
    addColumn(session, Terminal.class, "trm_last_con timestamp");
  }

  /*
   * Version 509
   * <pre>
   * 顧客リワードの年、月をYearMonthの値に変更する
   * </pre>
   */
  @MethodAnnotation
  public static void update_509(Session session) {
    // Folds the separate year and month back into one integer. For example, year 5 and month 3
    // give 5*12+3-1 = 62.
    session.execute("update gs_cust_rewards set crd_month = crd_year * 12 + crd_month - 1");
  }

  /*
   * Version 508
   * <pre>
   * </pre>
   */
  @MethodAnnotation
  public static void update_508(Session session) {
    // The unique constraint lets no two contacts share a number; cct_number itself stays nullable.
    session.execute("alter table gs_cust_contact add constraint cct_number unique(cct_number)");
  }

  /*
   * Version 507
   * <pre>
   * 修理預かり追加
   * </pre>
   */
  @MethodAnnotation
  public static void update_507(Session session) {
    // Creates the repair trust table. The statements that follow index its foreign id columns for
    // lookups.
    session.execute(
        "create table gs_repair_trust("
      + "  f_id numeric(18) not null primary key  "
      + ",rpt_number integer not null unique  "
      + ",rpt_trace_id numeric(18) not null  "
      + ",rpt_customer_id numeric(18) not null  "
      + ",rpt_goods_id numeric(18)  "
      + ",rpt_deposit integer not null  "
      + ",rpt_remarks blob sub_type 1 character set unicode_fss not null  "
      + ",rpt_return_id numeric(18) )"
      );

    // These index names use the same prefix-dollar-column pattern that update_484 and
    // addGoodsExtraColumn build from the entity's class index.
    session.execute("create index f141$rpt_goods_id on gs_repair_trust(rpt_goods_id)");
    session.execute("create index f141$rpt_customer_id on gs_repair_trust(rpt_customer_id)");
    session.execute("create index f141$rpt_trace_id on gs_repair_trust(rpt_trace_id)");

    session.execute("create index f141$rpt_return_id on gs_repair_trust(rpt_return_id)");

  }

  /*
   * Version 506
   * <pre>
   * 支払い方法変更
   *   cpm_credit_sale、cpm_charged_when_creditを削除し、
   *   表示順を追加する
   * </pre>
   */
  @MethodAnnotation
  public static void update_506(Session session) {
    // dropColumn ignores any error, so a column that cannot be dropped does not stop the step. The
    // new display order then starts at 0 for every row.
    dropColumn(session, CustomerPayMethod.class, "cpm_credit_sale");
    dropColumn(session, CustomerPayMethod.class, "cpm_charged_when_credit");
    addColumn(session, CustomerPayMethod.class, "cpm_display_order integer not null");
    executeAll(session, "update gs_cust_pay_method set cpm_display_order=0");

  }

  /*
   * Version 505
   * <pre>
   * 仕入れ値差異に損失と利益を記録する
   * </pre>
   */
  @MethodAnnotation
  public static void update_505(Session session) {
    // Both columns are added and committed before the query below reads the table.
    addColumn(session, SupplierPriceDiff.class, "spd_lose double precision not null");
    addColumn(session, SupplierPriceDiff.class, "spd_profit double precision not null");
    session.commit();

    // Every id and difference is collected first and the result is closed, so the queries and
    // updates that follow run with no outer cursor still open.
    List<Pair<Long, GsPrice>> diffList = new ArrayList<>();

    QueryResult qr = session.query("select f_id, spd_difference from gs_supp_price_diff");

    try {
      while (qr.next()) {
        Long id = qr.getObject(0);
        GsPrice diff = new GsPrice(qr.getDecimal(1));
        diffList.add(new Pair<>(id, diff));
      }
    } finally {
      qr.close();
    }

    // For each price diff, the loop sums the price difference times the quantity of its bought
    // goods and stores those totals on it.
    for (Pair<Long, GsPrice> idDiff: diffList) {
      Long diffId = idDiff.first;
      GsPrice diffPrice = idDiff.second;

      // The totals start again from zero for each price diff id. A set of products 3, -2 and 5
      // ends with lose 8 and profit 2.
      GsPrice lose = GsPrice.ZERO;
      GsPrice profit = GsPrice.ZERO;

      // Each row's sign decides which total it goes to, as in SupplierPriceDiff: positive products
      // are added to lose, and negative ones are negated into profit, so both end at zero or
      // above. The unused total variable plays no part.
      QueryResult detailResult = session.query(
          "select sbg_price_diff * sbg_quantity"
        + " from gs_supp_buying_group SBP"
        + "  left outer join gs_supp_buying_goods SBG on sbg_buying_group_id=SBP.f_id"
        + " where sbp_price_diff_id=" + diffId
      );
      try {
        GsPrice total = GsPrice.ZERO;
        while (detailResult.next()) {
          GsPrice priceDiff = new GsPrice(detailResult.getDecimal(0));
          if (priceDiff.isPositive()) {
            lose = lose.plus(priceDiff);
          } else {
            profit = profit.minus(priceDiff);
          }
        }
      } finally {
        detailResult.close();
      }
      // lose and profit are bound as parameters through toSqlValue, while the id is joined into
      // the SQL text. These updates are not committed here.
      session.execute(
        "update gs_supp_price_diff set  spd_lose=?, spd_profit=? where f_id=" + diffId,
        lose.toSqlValue(), profit.toSqlValue()
      );
    }
  }

  /*
   * Version 504
   * <pre>
   *  ユーザー文字列にucs_hash_code列とそのインデックスを追加する。
   *  ユーザー列定義にucd_lookup列を追加する。
   * </pre>
   */
  @MethodAnnotation
  public static void update_504(Session session) {
    // The alter is committed before the update that sets every hash to 0.
    session.execute("alter table gs_user_col_string add ucs_hash_code integer not null");
    session.commit();
    session.execute("update gs_user_col_string set ucs_hash_code=0");

    // The ids are gathered first. Each string is then read by its own query, which is closed
    // before the update runs.
    Set<Long> idSet = session.querySet("select f_id from gs_user_col_string");
    for (Long id:idSet) {
      QueryResult qr = session.query("select ucs_string from gs_user_col_string where f_id=" + id);
      String text;
      try {
        qr.next();
        text = qr.getString(0);
      } finally {
        qr.close();
      }

      // Stores Java's String.hashCode of the text; for example "ab" gives 97*31+98 = 3105. Equal
      // strings always have equal hashes, so the index below can narrow a search by text, but
      // different strings may share a hash.
      session.execute("update gs_user_col_string set ucs_hash_code=" + text.hashCode() + " where f_id=" + id);
    }
    // The index is built only after every row holds its hash.
    session.execute("create index gs_user_col_string$0 on gs_user_col_string(ucs_hash_code)");

    // The new lookup flag starts at 0 for every definition.
    session.execute("alter table gs_user_col_def add ucd_lookup smallint not null");
    session.commit();
    session.execute("update gs_user_col_def set ucd_lookup=0");
  }

  /*
   * Version 503
   * <pre>
   *  商品価格の最小有効期限の初期化
   * </pre>
   */
  @MethodAnnotation
  public static void update_503(Session session) {
    // The whole step is done by the price slot store; this method changes no schema.
    PriceSlotDao priceStore = session.getStore(PriceSlot.class);
    priceStore.fixMinValidDates();
  }

  /*
   * Version 502
   * <pre>
   *  ユーザー列定義に、テーブルごとに1から始まる通し番号を付ける。
   *
   *    すべてのユーザー列パラメータに番号を設定しテーブル
   *    から不要な列を消す。
   * </pre>
   */
  @MethodAnnotation
  public static void update_502(Session session) {
    // The table numbers are read before the new column is added. group by yields each table number
    // once.
    Set<Integer> tablenoSet = session.querySet("select ucd_tableno from gs_user_col_def group by ucd_tableno");
    // addColumn prints any error rather than throwing, so numbering goes ahead even if the column
    // already exists.
    addColumn(session, UserColDef.class, "ucd_number integer not null");
    //すべてのテーブルに関して、
    for (int tableno:tablenoSet) {
      //テーブルごとに
      Set<Long> ids = new HashSet<>();
      QueryResult qr =
        session.query("select f_id from gs_user_col_def where ucd_tableno="+tableno);
      try {
        //そのテーブルの種類のユーザー列定義のIDを取得
        while (qr.next()) {
          ids.add((Long)qr.getObject(0));
        }
      } finally {
        qr.close();
      }

      // ユーザー列IDそれぞれに1から順に番号を付ける
      int number = 1;
      // Numbering restarts at 1 for each table and follows the set's iteration order, not id
      // order. A table with two definitions gets 1 and 2.
      for (Long id1:ids) {
        session.execute("update gs_user_col_def set ucd_number="+number+" where f_id="+id1);
        number++;
      }
    }

    // The display order column goes only after every row is numbered. The unique index on table
    // and number needs the numbers to differ within each table, which the loop above ensures.
    dropColumn(session, UserColDef.class, "ucd_disp_order");
    session.execute("create unique index gs_user_col_def$0 on gs_user_col_def(ucd_tableno,ucd_number)");
  }

  /*
   * Version 501
   * <pre>
   *  仕入れ先の補助データのテーブルを追加する
   * </pre>
   */
  @MethodAnnotation
  public static void update_501(Session session) {
    // Creates the supplier auxiliary table, which holds a kind and an optional byte blob for each
    // supplier.
    session.execute(
        "create table gs_supp_aux("
      + "  f_id numeric(18) not null primary key  "
      + ",sau_supplier_id numeric(18) not null  "
      + ",sau_kind integer not null  "
      + ",sau_bytes blob )"
      );
    // The unique index allows at most one auxiliary row for each supplier and kind.
    session.execute("create unique index gs_supp_aux$0 on gs_supp_aux(sau_supplier_id,sau_kind)");
  }


  /*
   * Version 500
   * <pre>
   *  世帯の削除日を削除し、世帯履歴に旧住所を記録する
   * </pre>
   */
  @MethodAnnotation
  public static void update_500(Session session) {
    dropColumn(session, Household.class, "hsh_deleted_date");

    Map<Long, String> map = new HashMap<>();
    // The old address is read through household and then location before the new column exists.
    // The outer joins keep track rows whose household or location is missing.
    QueryResult qr = session.query(
      "select hst.f_id, loc_address1, loc_address2"
      + " from br_house_track hst"
      + " left outer join br_household hsh on hsh.f_id=hst_household_id"
      + " left outer join br_location loc on loc.f_id=hsh_location_id"
    );
    try {
      while (qr.next()) {
        Long id = qr.getObject(0);
        String addr1 = qr.getString(1);
        String addr2 = qr.getString(2);
        // A missing part becomes an empty string, so Java concatenation never writes the text
        // "null". For example, addr1 "X" with addr2 null stores "X".
        if (addr1==null) addr1 = "";
        if (addr2==null) addr2 = "";
        map.put(id, addr1+addr2);
      }
    } finally {
      qr.close();
    }

    // The column is added after the read, and each track row then gets its joined address.
    addColumn(session, HouseholdTrack.class, "hst_old_address varchar(100) not null");
    for (Map.Entry<Long, String> e:map.entrySet()) {
      // The address is bound as a parameter rather than joined into the SQL. executeUpdate prints
      // a failure and returns 0, so one bad row does not stop the step.
      executeUpdate(session, "update br_house_track set hst_old_address=? where f_id="+e.getKey(), new Object[] { e.getValue() });
    }
  }

  /*
   * Version 499
   * <pre>
   * </pre>
   */
  @MethodAnnotation
  public static void update_499(Session session) {

    // Splits each stored month value into year and month with YearMonth. Each row is updated and
    // committed while the result set is still being read. update_509 later folds the two columns
    // back into one.
    addColumn(session, CustomerReward.class, "crd_year integer not null");
    QueryResult qr = session.query("select f_id, crd_month from gs_cust_rewards");
    try {
      while (qr.next()) {
        Long id = qr.getObject(0);
        YearMonth month = new YearMonth(qr.getInt(1));
        executeAll(session,
          "update gs_cust_rewards set crd_year="+month.getYear()+", crd_month="+month.getMonth()+" where f_id="+id);
      }
    } finally {
      qr.close();
    }
  }

  /*
   * Version 498
   * <pre>
   * </pre>
   */
  @MethodAnnotation
  public static void update_498(Session session) {
    // Unlike the other new flags in this class, existing bargains start with this one set to 1.
    addColumn(session, Bargain.class, "bgn_rewards_sale integer not null");
    executeAll(session, "update gs_bargain set bgn_rewards_sale=1");
  }

  /*
   * Version 497
   * <pre>
   * </pre>
   */
  @MethodAnnotation
  public static void update_497(Session session) {

    // Each dimension column is added and then set to 0 before the next is added.
    addColumn(session, Goods.class, "gds_height integer not null");
    executeAll(session, "update gs_goods set gds_height= 0");

    addColumn(session, Goods.class, "gds_width integer not null");
    executeAll(session, "update gs_goods set gds_width= 0");

    addColumn(session, Goods.class, "gds_depth integer not null");
    executeAll(session, "update gs_goods set gds_depth= 0");
  }

  /*
   * Version 496
   * <pre>
   * </pre>
   */
  @MethodAnnotation
  public static void update_496(Session session) {

    // Both customer flags start at 0 for existing customers.
    addColumn(session, Customer.class, "cst_rewards_register smallint not null");
    executeAll(session, "update gs_customer set cst_rewards_register=0");

    addColumn(session, Customer.class, "cst_inhibit_dm smallint not null");
    executeAll(session, "update gs_customer set cst_inhibit_dm=0");
  }

  /*
   * Version 495
   * <pre>
   * 顧客連絡先の種類、セット、連絡先のテーブルを追加する。
   * </pre>
   */
  @MethodAnnotation
  public static void update_495(Session session) {
    // Adds the contact kind, contact set and contact tables. A contact must have a kind, and its
    // set id may be null.
    session.execute(
        "create table gs_cust_contact_kind("
      + "  f_id numeric(18) not null primary key  "
      + ",cck_system integer  "
      + ",cck_name varchar(80) not null )"
    );

    session.execute(
        "create table gs_cust_contact_set("
      + "  f_id numeric(18) not null primary key  "
      + ",ccs_trace_id numeric(18) not null  "
      + ",ccs_contact_kind_id numeric(18) not null  "
      + ",ccs_title varchar(160) not null )"
    );
    session.execute("create index f138$ccs_contact_kind_id on gs_cust_contact_set(ccs_contact_kind_id)");
    session.execute("create index f138$ccs_trace_id on gs_cust_contact_set(ccs_trace_id)");

    session.execute(
        "create table gs_cust_contact("
      + "  f_id numeric(18) not null primary key  "
      + ",cct_trace_id numeric(18) not null  "
      + ",cct_customer_id numeric(18) not null  "
      + ",cct_contact_set_id numeric(18)  "
      + ",cct_contact_kind_id numeric(18) not null  "
      + ",cct_number integer  ,cct_memo blob sub_type 1 character set unicode_fss )"
    );

    session.execute("create index f139$cct_contact_kind_id on gs_cust_contact(cct_contact_kind_id)");
    session.execute("create index f139$cct_contact_set_id on gs_cust_contact(cct_contact_set_id)");
    session.execute("create index f139$cct_trace_id on gs_cust_contact(cct_trace_id)");
    session.execute("create index f139$cct_customer_id on gs_cust_contact(cct_customer_id)");
  }

  /*
   * Version 494
   * <pre>
   * 変更なし
   * </pre>
   */
  @MethodAnnotation
  public static void update_494(Session session) {
  }

  /*
   * Version 493
   * <pre>
   *  顧客取引商品に、仕入れ価格をdouble precisionとして
   *  保存できるようにする
   * </pre>
   */
  @MethodAnnotation
  public static void update_493(Session session) {
    // The column is nullable, so existing rows are left without a value.
    addColumn(session, CustomerTradeGoods.class, "ctg_purchase_price double precision");
  }

  /*
   * Version 492
   * <pre>
   * 非課税情報追加
   * </pre>
   */
  @MethodAnnotation
  public static void update_492(Session session) {
    // Existing buying goods rows are marked taxable with 0.
    addColumn(session, BuyingGoods.class, "sbg_nontaxable smallint not null");
    executeAll(session, "update gs_supp_buying_goods set sbg_nontaxable=0");
  }

  /*
   * Version 491
   * <pre>
   * 非課税情報追加
   * </pre>
   */
  @MethodAnnotation
  public static void update_491(Session session) {
    // Both tables receive the same flag, with 0 for every existing row.
    addColumn(session, CustomerTradeGoods.class, "ctg_nontaxable smallint not null");
    executeAll(session, "update gs_cust_trade_goods set ctg_nontaxable=0");

    addColumn(session, SuppOrderGoods.class, "sog_nontaxable smallint not null");
    executeAll(session, "update gs_supp_order_goods set sog_nontaxable=0");
  }

  /*
   * Version 490
   * <pre>
   * 商品の非課税情報追加
   * </pre>
   */
  @MethodAnnotation
  public static void update_490(Session session) {
    addColumn(session, Goods.class, "gds_nontaxable smallint not null");
    executeAll(session, "update gs_goods set gds_nontaxable=0");
  }

  /*
   * Version 489
   * <pre>
   * 在庫拘束の商品インデックス追加
   * </pre>
   */
  @MethodAnnotation
  public static void update_489(Session session) {
    // Indexes allocations by goods.
    session.execute("create index f45$sal_goods_id on gs_stock_alloc(sal_goods_id)");
  }

  /*
   * Version 488
   * <pre>
   * 貸し出しカルテ、個別管理、貸出履歴、返却のテーブル追加。
   * </pre>
   */
  @MethodAnnotation
  public static void update_488(Session session) {

    //貸し出しカルテ。
    session.execute(
        "create table gs_lending("
      + "  f_id numeric(18) not null primary key  "
      + ",len_trace_id numeric(18) not null  "
      + ",len_number integer not null unique  "
      + ",len_customer_id numeric(18) not null  "
      + ",len_remarks blob sub_type 1 character set unicode_fss  "
      + ",len_expected_date date not null  "
      + ",len_returned_date date )"
    );
    // Besides the id indexes, the expected and returned dates get indexes of their own for
    // searching by date.
    session.execute("create index f52$len_customer_id on gs_lending(len_customer_id)");
    session.execute("create index f52$len_trace_id on gs_lending(len_trace_id)");
    session.execute("create index gs_lending$1 on gs_lending(len_expected_date)");
    session.execute("create index gs_lending$2 on gs_lending(len_returned_date)");


    //貸し出し個別。
    session.execute(
      "create table gs_lend_indiv("
    + "  f_id numeric(18) not null primary key  "
    + ",ldi_goods_id numeric(18) not null  "
    + ",ldi_code integer not null unique  "
    + ",ldi_registered_date date not null  "
    + ",ldi_disposed_date date  "
    + ",ldi_remarks blob sub_type 1 character set unicode_fss  "
    + ",ldi_lend_hist_id numeric(18) )"
    );
    session.execute("create index f131$ldi_lend_hist_id on gs_lend_indiv(ldi_lend_hist_id)");
    session.execute("create index f131$ldi_goods_id on gs_lend_indiv(ldi_goods_id)");

    //貸し出し履歴。
    session.execute(
      "create table gs_lend_hist("
    + "  f_id numeric(18) not null primary key  "
    + ",ldh_lending_id numeric(18) not null  "
    + ",ldh_lend_indiv_id numeric(18) not null  "
    + ",ldh_expected_date date not null  "
    + ",ldh_return_id numeric(18)  "
    + ",ldh_remarks blob sub_type 1 character set unicode_fss )"
    );
    session.execute("create index f132$ldh_lend_indiv_id on gs_lend_hist(ldh_lend_indiv_id)");
    session.execute("create index f132$ldh_lending_id on gs_lend_hist(ldh_lending_id)");
    session.execute("create index f132$ldh_return_id on gs_lend_hist(ldh_return_id)");

    session.execute("create index gs_lend_hist$0 on gs_lend_hist(ldh_expected_date)");

    //貸し出し返却。
    session.execute(
        "create table gs_lend_return("
      + "  f_id numeric(18) not null primary key  "
      + ",ldr_trace_id numeric(18) not null )"
    );
    session.execute("create index f133$ldr_trace_id on gs_lend_return(ldr_trace_id)");

  }

  /*
   * Version 487
   * <pre>
   *  棚卸データに入力IDを記録し、トレースIDを削除する
   * </pre>
   */
  @MethodAnnotation
  public static void update_487(Session session) {
    // Each data row takes the input id whose trace id matches its own. Those input rows were
    // created by update_486.
    addColumn(session, StocktakeData.class, "std_input_id numeric(18, 0) not null");
    session.execute("update gs_stocktake_data set std_input_id=(select f_id from gs_stocktake_input where sti_trace_id=std_trace_id)");
    session.execute("create index f136$std_input_id on gs_stocktake_data(std_input_id)");

    // The index on the trace id is dropped before its column. session.execute throws if the index
    // is missing, which ends the migration.
    session.execute("drop index f136$std_trace_id");
    dropColumn(session, StocktakeData.class, "std_trace_id");
  }


  /*
   * Version 486
   * <pre>
   * 棚卸入力の表を追加し、既存の棚卸データから入力レコードを挿入する。
   * </pre>
   */
  @MethodAnnotation
  public static void update_486(Session session) {
    // Creates the stocktake input table with its three id indexes.
    session.execute(
      "create table gs_stocktake_input("
      + "f_id numeric(18) not null primary key "
      + ",sti_trace_id numeric(18) not null "
      + ",sti_action_id numeric(18) not null "
      + ",sti_in_charge_id numeric(18) )"
    );

    session.execute("create index f36$sti_trace_id on gs_stocktake_input(sti_trace_id)");
    session.execute("create index f36$sti_action_id on gs_stocktake_input(sti_action_id)");
    session.execute("create index f36$sti_in_charge_id on gs_stocktake_input(sti_in_charge_id)");
    // The new table is committed before the store inserts records into it.
    session.commit();

    StocktakeInputStore store = session.getStore(StocktakeInput.class);

    // group by gives one input record for each distinct pair of trace id and action id found in
    // the existing stocktake data.
    QueryResult qr = session.query("select std_trace_id, std_action_id from gs_stocktake_data group by std_trace_id, std_action_id order by std_trace_id");
    try {
      while (qr.next()) {
        Long traceId = qr.getObject(0);
        Long actionId = qr.getObject(1);
        // Only the trace and action ids are set; the person in charge is left unset.
        StocktakeInput rec = store.newRecord();
        rec.sti_trace_id = traceId;
        rec.sti_action_id = actionId;
        rec.insert(null);
      }
    } finally {
      qr.close();
    }
  }

  /*
   * Version 485
   * <pre>
   * 仕入れ先情報に、締め日と、支払い日を追加する。
   * </pre>
   */
  @MethodAnnotation
  public static void update_485(Session session) {
    // The closing and payment dates are kept in one nullable blob column.
    addColumn(session, Supplier.class, "sup_close_pay_dates blob");
  }

  /*
   * Version 484
   * <pre>
   * </pre>
   */
  @MethodAnnotation
  public static void update_484(Session session) {
    // The class index builds index names of the form F, index, dollar, column. The later drop
    // statements rely on that same form.
    EntityMapping mapping = EntityMapping.getMapping(FillUpMoveGoods.class);
    int tableNo = mapping.getClassIndex();

    //gs_fill_up_move_goods
    addColumn(session, FillUpMoveGoods.class, "fmg_src_depot_id numeric(18, 0) not null");
    // A correlated subquery maps each source location to its depot; the destination is handled the
    // same way below.
    executeAll(session, "update gs_fill_up_move_goods set fmg_src_depot_id=(select dpl_depot_id from gs_depot_loc DPL where DPL.f_id=fmg_src_loc_id)");
    executeQuietly(session, "create index F"+tableNo+"$fmg_src_depot_id on "+mapping.getTableName()+"(fmg_src_depot_id)");

    addColumn(session, FillUpMoveGoods.class, "fmg_dst_depot_id numeric(18, 0) not null");
    executeAll(session, "update gs_fill_up_move_goods set fmg_dst_depot_id=(select dpl_depot_id from gs_depot_loc DPL where DPL.f_id=fmg_dst_loc_id)");
    executeQuietly(session, "create index F"+tableNo+"$fmg_dst_depot_id on "+mapping.getTableName()+"(fmg_dst_depot_id)");

    // The old location indexes are dropped before their columns. These drops use session.execute,
    // so a failure stops the migration, while the index creation above uses executeQuietly and
    // ignores errors.
    session.execute("drop index F"+tableNo+"$fmg_src_loc_id");
    dropColumn(session, FillUpMoveGoods.class, "fmg_src_loc_id");

    session.execute("drop index F"+tableNo+"$fmg_dst_loc_id");
    dropColumn(session, FillUpMoveGoods.class, "fmg_dst_loc_id");
  }

  /*
   * Version 483
   * <pre>
   *  仕入れ先メールのフォーマットにBLOB型を使用できるようにする
   * </pre>
   */
  @MethodAnnotation
  public static void update_483(Session session) {
    // Copies the value into temp, drops and re-adds the column as blob under the same name, copies
    // it back, then drops temp. temp has to be dropped before the second column reuses that name.
    addColumn(session, Supplier.class, "temp blob");
    executeAll(session, "update gs_supplier set temp = sup_order_mail_format");
    dropColumn(session, Supplier.class, "sup_order_mail_format");
    addColumn(session, Supplier.class, "sup_order_mail_format blob");
    executeAll(session, "update gs_supplier set sup_order_mail_format = temp");
    dropColumn(session, Supplier.class, "temp");

    addColumn(session, Supplier.class, "temp blob");
    executeAll(session, "update gs_supplier set temp = sup_notify_mail_format");
    dropColumn(session, Supplier.class, "sup_notify_mail_format");
    addColumn(session, Supplier.class, "sup_notify_mail_format blob");
    executeAll(session, "update gs_supplier set sup_notify_mail_format = temp");
    dropColumn(session, Supplier.class, "temp");
  }

  /*
   * Version 482
   * <pre>
   *  在庫ログに本体価格、税、運賃の列を追加し、
   *  一日分データから設定する
   * </pre>
   */
  @MethodAnnotation
  public static void update_482(Session session) {
    // After the three columns exist, every log record is loaded, its totals are taken from its day
    // data, its data is converted and it is written back.
    addColumn(session, InventoryLog.class, "gil_body_price double precision not null");
    addColumn(session, InventoryLog.class, "gil_tax_price double precision not null");
    addColumn(session, InventoryLog.class, "gil_carfare double precision not null");
    InventoryLogStore logStore = session.getStore(InventoryLog.class);
    Set<Long> idSet = logStore.listAllIdSet();
    int counter = 0;
    for (Long id:idSet) {
      // Prints progress for each record, for example 0/250, then 1/250.
      System.out.println(counter+"/"+idSet.size());
      counter++;
      InventoryLog log = session.load(id);
      DayData data = log.getDayData();
      log.gil_body_price = data.getBodyPriceTotal();
      log.gil_tax_price = data.getTaxPriceTotal();
      log.gil_carfare = data.getCarfareTotal();
      log.gil_data = DayDataConverter.convert(data);
      log.write(null);
    }
  }

  /*
   * Version 481
   * <pre>
   * 出荷拘束を、デポー拘束と商品拘束に適応する。
   * </pre>
   */
  @MethodAnnotation
  public static void update_481(Session session) {
    // Takes the quantity of every stock allocation off both the depot inventory and the goods
    // inventory.
    StockAllocStore allocStore = session.getStore(StockAlloc.class);
    DepotInventoryStore depotInvStore = session.getStore(DepotInventory.class);
    GoodsInventoryStore goodsInvStore = session.getStore(GoodsInventory.class);

    // Each record is written on its own; a missing depot inventory skips the goods inventory for
    // that allocation as well.
    for (StockAlloc rec:allocStore.getAllRecords(null)) {
      System.out.println(""+rec);
      rec.getDepot();

      //デポ在庫からサブトラクトする必要がある
      DepotInventory invRec = depotInvStore.findByDepotAndGoods(rec.sal_depot_id, rec.sal_goods_id);
      if (invRec == null) continue;
      // subtract is the allocated quantity. It is taken off the depot quantity and, if a goods
      // record exists, off that goods quantity. A missing depot or goods record skips the rest
      // of that allocation.
      GsQuantity subtract = rec.sal_quantity;
      System.out.println(" subtract from depot "+subtract);
      invRec.div_quantity = invRec.div_quantity.minus(subtract);
      invRec.write(null);

      //商品在庫からサブトラクトする必要がある
      GoodsInventory goodsInv = goodsInvStore.findByGoods(rec.sal_goods_id);
      if (goodsInv == null) continue;
      subtract = rec.sal_quantity;
      System.out.println(" subtract from inventory "+subtract);
      goodsInv.giv_quantity = goodsInv.giv_quantity.minus(subtract);
      goodsInv.write(null);
    }
  }

  /*
   * Version 480
   * <pre>
   * SupplierIncoming
   * 最短期日フィールドを追加する
   * </pre>
   */
  @MethodAnnotation
  public static void update_480(Session session) {
    // The earliest limit is a nullable date, so existing rows keep no value.
    addColumn(session, SupplierIncoming.class, "sin_earliest_limit date");
  }

  /*
   * Version 479
   * <pre>
   * DailyWork
   * テーブル変化
   * </pre>
   */
  @MethodAnnotation
  public static void update_479(Session session) {
    // Rows in the old table are not carried over: the table is dropped and built again from its
    // mapping.
    dropAndCreateTable(session, DailyWork.class);
  }

  /*
   * Version 478
   * <pre>
   * </pre>
   */
  @MethodAnnotation
  public static void update_478(Session session) {
    dropAndCreateTable(session, MailLog.class);
  }

  /*
   * Version 477
   * <pre>
   * 仕入れ先メール関係、注文書と通知書に対応するように。
   * </pre>
   */
  @MethodAnnotation
  public static void update_477(Session session) {
    // The enabled flags start at 0; the format blobs stay empty.
    addColumn(session, Supplier.class, "sup_order_mail_enabled smallint not null");
    executeAll(session, "update gs_supplier set sup_order_mail_enabled=0");
    addColumn(session, Supplier.class, "sup_order_mail_format blob");

    addColumn(session, Supplier.class, "sup_notify_mail_enabled smallint not null");
    executeAll(session, "update gs_supplier set sup_notify_mail_enabled=0");
    addColumn(session, Supplier.class, "sup_notify_mail_format blob");
  }

  @MethodAnnotation
  public static void update_474(Session session) {
    // Renames the columns of every mapped table except Preference. The classes below get explicit
    // pairs of old and new names.
    for (EntityMapping mapping: EntityMapping.getAllMappings()) {
      if (mapping.getEntityClass() == Preference.class) continue;
      if (mapping.getEntityClass() == ServerWarning.class) {
        // Arguments come in pairs: an old column name followed by its new name.
        mapping.changeFieldNames(session,
          "sw_category", "svw_category",
          "sw_timestamp", "svw_timestamp",
          "sw_priority", "svw_priority",
          "sw_message", "svw_message",
          "swf_detail", "svw_detail"
        );
      } else if (mapping.getEntityClass() == Supplier.class) {
        mapping.changeFieldNames(session,
          "tax_flags", "sup_tax_flags",
          "direct_shipment", "sup_direct_shipment",
          "min_order_price", "sup_min_order_price",
          "min_order_cases", "sup_min_order_cases",
          "remarks", "sup_remarks",
          "representative", "sup_representative"
        );
      } else if (mapping.getEntityClass() == IdentityRecord.class) {
        mapping.changeFieldNames(session,
          "version", "idt_version",
          "self_code", "idt_self_code",
          "self_key", "idt_self_key",
          "center_key", "idt_center_key"
        );
      } else if (mapping.getEntityClass() == GoodsExtra.class) {
        mapping.changeFieldNames(session,
            "ge_goods_id", "goe_goods_id",
            "ge_name", "goe_name"
          );
      } else if (mapping.getEntityClass() == Deduction.class) {
        mapping.changeFieldNames(session,
          "sd_deducation", "sdd_deduction",
          "sd_debt_note_id", "sdd_debt_note_id"
        );

      } else if (mapping.getEntityClass() == UserColString.class ||
                 mapping.getEntityClass() == UserColDef.class ||
                 mapping.getEntityClass() == GoodsExtra.class) {
        //変更しない
      } else {
        // The rest of the mappings get the call with no explicit pairs.
        mapping.changeFieldNames(session);
      }
    }
  }

  /*
   * Version 473
   * <pre>
   * 消費税テーブルを削除
   * </pre>
   */
  @MethodAnnotation
  public static void update_473(Session session) {
    // Uses session.execute, so a missing table throws and ends the migration.
    session.execute("drop table consumption_tax");
  }

  /*
   * Version 472
   * <pre>
   * 商品メモの資料を完全に削除
   * </pre>
   */
  @MethodAnnotation
  public static void update_472(Session session) {
    // The index is dropped before the table it belongs to.
    session.execute("drop index F36$goods_id");
    session.execute("drop table goods_remarks");
  }

  /*
   * Version 470
   * <pre>
   * Counting の再計算
   * </pre>
   */
  @MethodAnnotation
  public static void update_470(Session session) {
    // Declared after update_471, but migrate finds steps by number, so this one still runs first.
    // It recalculates the counting store and reports progress to a tracker created here.
    CountingStore store = session.getStore(Counting.class);
    ProgressTracker progInfo = new ProgressTracker();
    new ProgressTracker.ProgressPrinter(progInfo);
    store.recalculate(progInfo);
  }

  /*
   * Version 471
   * <pre>
   * Server Warning
   * </pre>
   */
  @MethodAnnotation
  public static void update_471(Session session) {
    // Rebuilds the server warning table from its mapping; the old rows are not kept.
    dropAndCreateTable(session, ServerWarning.class);
  }

  /*
   * Version 469
   * <pre>
   * </pre>
   */
  @MethodAnnotation
  public static void update_469(Session session) {
    // Rebuilds the counting table; update_470 then fills it by recalculating.
    dropAndCreateTable(session, Counting.class);
  }

  /*
   * Version 468
   * <pre>
   * 売り上げの商品集計テーブルを削除する。
   *
   * gs_daily_goods_sales
   * gs_monthly_goods_sales
   * </pre>
   */
  @MethodAnnotation
  public static void update_468(Session session) {
    // executeQuietly ignores errors, so indexes or tables that are already gone do not stop the
    // migration. Indexes are dropped before their tables.
    executeQuietly(session, "drop index F125$f_terminal_id");
    executeQuietly(session, "drop index F125$f_goods_id");

    executeQuietly(session, "drop index F126$f_terminal_id");
    executeQuietly(session, "drop index F126$f_goods_id");

    executeQuietly(session, "drop table gs_daily_goods_sales");
    executeQuietly(session, "drop table gs_monthly_goods_sales");
  }

  /*
   * Version 467
   * <pre>
   * gs_buying_goods_sum の f_quantity, f_price を
   * double precision に変更する。
   * </pre>
   */
  @MethodAnnotation
  public static void update_467(Session session) {
    // Both columns become not null double precision columns through replaceColumnType.
    replaceColumnType(session, "gs_buying_goods_sum", "f_quantity", false);
    replaceColumnType(session, "gs_buying_goods_sum", "f_price", false);
  }

  /*
   * Version 466
   * <pre>
   * 商品の不要な列を削除し、サービスフラグを追加
   * </pre>
   */
  @MethodAnnotation
  public static void update_466(Session session) {
    // dropColumn ignores any error, so a column that is already missing does not stop the step.
    dropColumn(session, Goods.class, "genre");
    dropColumn(session, Goods.class, "availability");
    dropColumn(session, Goods.class, "figure");
    dropColumn(session, Goods.class, "keeping");

    // Every existing goods row starts as a non-service item, with 0.
    addColumn(session, Goods.class, "f_is_service smallint not null");
    executeAll(session, "update gs_goods set f_is_service=0");
  }

  /*
   * Version 465
   * <pre>
   * 明細にキャッシュされている商品名を商品エキストラIDに変更する
   * </pre>
   */
  @MethodAnnotation
  public static void update_465(Session session) {
    // Applies the same column swap to each detail table that cached an extra name.
    addGoodsExtraColumn(session, SuppOrderGoods.class);
    addGoodsExtraColumn(session, SupplierIncoming.class);
    addGoodsExtraColumn(session, BuyingGoods.class);
    addGoodsExtraColumn(session, DeliveryGoods.class);
    addGoodsExtraColumn(session, CustomerTradeGoods.class);
  }

  /**
   * Drops the cached name, adds a nullable goods extra id, and indexes it under the name form F,
   * class index, dollar, column. The index is created quietly, so an index that already exists
   * does not stop the step.
   */
  private static void addGoodsExtraColumn(Session session, Class clazz) {
    dropColumn(session, clazz, "f_extra_name");

    EntityMapping mapping = EntityMapping.getMapping(clazz);
    addColumn(session, clazz, "f_goods_extra_id numeric(18, 0)");
    executeQuietly(session,
        "create index F"+mapping.getClassIndex()+"$f_goods_extra_id on "+
        mapping.getTableName()+"(f_goods_extra_id)");
  }

  /*
   * 整数の列を double precision の列に置き換える。
   */
  private static void replaceColumnType(Session session, String tableName, String fieldName, boolean nullable) {
    // notNull is " not null" by default and a single space when nullable. For gs_buying_goods_sum
    // and f_quantity, the first statement reads: alter table gs_buying_goods_sum add temp_field
    // integer not null.
    String notNull=" not null"; if (nullable) notNull=" ";

    // Every step commits on its own. Errors in the alter steps are ignored, but a failed copy stops
    // the update before a column holding the value is dropped. The value goes through temp_field so
    // the column can be re-added under the same name with a new type.
    executeQuietly(session,
      "alter table "+tableName+" add temp_field integer"+notNull);
    session.commit();
    executeAll(session,
      "update "+tableName+" set temp_field="+fieldName);
    session.commit();
    executeQuietly(session,
      "alter table "+tableName+" drop "+fieldName);
    session.commit();
    executeQuietly(session,
      "alter table "+tableName+" add "+fieldName+" double precision "+notNull);
    session.commit();
    executeAll(session,
      "update "+tableName+" set "+fieldName+"=temp_field");
    session.commit();
    executeQuietly(session,
      "alter table "+tableName+" drop temp_field");
    session.commit();
  }

  /** テーブルに列を追加する。*/
  static void addColumn(Session session, Class clazz, String columnDef) {
    // Any failure, including a missing mapping, is printed and swallowed. The migration goes on,
    // and later statements run against whatever schema exists.
    try {
      EntityMapping mapping = EntityMapping.getMapping(clazz);
      session.execute(
          "alter table " + mapping.getTableName()+" "+
          "add "+ columnDef
        );
      session.commit();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Drops each named column in turn with dropColumn, so a failure on one column does not stop the
   * rest.
   */
  static void dropColumns(Session session, Class clazz, String[] columnDefs) {
    for (String column:columnDefs) dropColumn(session, clazz, column);
  }

  /**
   * Errors are ignored without any output, so dropping a column that is not there has no effect.
   */
  static void dropColumn(Session session, Class clazz, String columnName) {
    try {
      EntityMapping mapping = EntityMapping.getMapping(clazz);
      session.execute(
          "alter table " + mapping.getTableName()+" "+
          "drop "+ columnName
        );
      session.commit();
    } catch (Exception ex) {
    }
  }

  /**
   * Drops the table and its indices, then creates them again. Each step commits on its own,
   * and a failure in either step is printed but does not stop the run.
   */
  static void dropAndCreateTable(Session session, Class clazz) {
    // Drops first, then builds the table and its indices again from the mapping; rows from the old
    // table are not carried over.
    recreateTable(session, clazz);
    EntityMapping mapping = EntityMapping.getMapping(clazz);
    try {
      mapping.createTable(session);
      session.commit();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    try {
      mapping.createIndices(session);
      session.commit();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Despite its name, this only drops: the indices go first, then the table, each committed on its
   * own, with failures printed.
   */
  static void recreateTable(Session session, Class clazz) {
    EntityMapping mapping = EntityMapping.getMapping(clazz);
    try {
      mapping.dropIndices(session);
      session.commit();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    try {
      mapping.dropTable(session);
      session.commit();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * For steps that may fail harmlessly, such as dropping objects that are already gone or creating
   * an index that exists; the error is swallowed without output.
   */
  static void executeQuietly(Session session, String sql) {
    try {
      session.execute(sql);
      session.commit();
    } catch (Exception ex) {

    }
  }

  /**
   * Returns the row count from the execute call, or 0 after printing the error. Callers are not
   * stopped by a failure.
   */
  static int executeUpdate(Session session, String sql, Object[] params) {
    try {
      int r = session.execute(sql, params);
      session.commit();
      return r;
    } catch (Exception ex) {
      ex.printStackTrace();
      return 0;
    }
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  //
  // データベース自動バージョン管理というもの。
  //

  /** 現在データベースバージョン */
  private Version dbVersion;

  /** システム側バージョン（コンパイルバージョン） */
  private Version appVersion;

  /**
   * 構造。
   * @param database
   */
  public SchemaUpdater(Database2 database) {
    this.database = database;
    // This session is used only to read the stored version and is closed in finally; migrate opens
    // its own session.
    Session session = database.getSession();
    try {
      // With no stored version record the process ends at once, so every other method can rely on
      // dbVersion being set.
      dbVersion = Preference.getPreference(session, Version.class, false);
      if (dbVersion == null) {
        System.err.println("!!! Could not get Version Record !!!");
        System.exit(1);
      }
      // Its databaseVersion is the target that migrate works toward.
      appVersion = new Version();
    } finally {
      session.close();
    }
  }

  public int getDbVersion() {
    return dbVersion.databaseVersion;
  }

  public int getAppVersion() {
    return appVersion.databaseVersion;
  }

  /**
   * システムとデータベースが合っているか調べる。
   * @return 0=appVersion==dbVersion, -1=appVersion<dbVersion, 1=appVersion>dbVersion
   */
  public int compareVersions() {
    // For example, database 510 and application 516 return 1, meaning updates are needed.
    if (dbVersion.databaseVersion == appVersion.databaseVersion) return 0;
    if (dbVersion.databaseVersion > appVersion.databaseVersion) return -1;
    return 1;
  }

  /**
   * 必要ならバージョンアップを行う
   * データベースのバージョンが新しい場合は終了する。
   */
  public void migrate(ProgressTracker progRoot) {
    // A null tracker is replaced, so callers may pass null.
    if (progRoot == null) progRoot = new ProgressTracker();

    //データベースをリフレッシュする
    database.refresh();

    // One session carries every update step and the final version write.
    Session session = database.getSession();
    try {
      //システムとデータベースのデータベースバージョンを比較。
      // appVersion < dbVersionである場合、
      // システム構築時に想定した最新バージョンでないため、終了する。
      int direction = compareVersions();
      // A database newer than the application ends the process, because no step exists to go back.
      if (direction < 0) {
        System.err.println("!!! Database Version ("+dbVersion.databaseVersion+") is Newer than System ("+appVersion.databaseVersion+") !!!");
        System.exit(1);
      }

      //appv == dbv => バージョンがあっているので、バージョンアップの必要なし
      if (direction == 0) return;

      // とりあえず既知のバージョンまで。
      Method method;
      ETimestamp startTime = new ETimestamp();
      if (log.isTraceEnabled()) log.trace("Version mismatched, starting update "+startTime);

      // The child tracker counts one unit for each version number crossed, whether or not that
      // number has a method.
      ProgressTracker progCounter = progRoot.createChild(null, appVersion.databaseVersion - dbVersion.databaseVersion);

      while (dbVersion.databaseVersion < appVersion.databaseVersion) {
        progCounter.inc();
        // The number goes up before the lookup, so the loop runs the steps after the stored
        // version up to and including the target. Database 513 and application 516 run 514, 515
        // and 516.
        dbVersion.databaseVersion ++;
        try {
          //バージョンに対応したメソッドを取得する。
          String methodName = "update_"+dbVersion.databaseVersion;
          if (log.isTraceEnabled()) log.trace("finding method "+methodName);
          // getMethod finds only public methods that take exactly one Session, so each update
          // method must be public static with that signature.
          method = SchemaUpdater.class.getMethod(methodName, Session.class);

          //アノテーションがなければ終了する。
          if (method.getAnnotation(MethodAnnotation.class) == null) {
            System.err.println("NO EventProcessor Annotation !!!!!!");
            System.exit(1);
          }
        } catch (NoSuchMethodException ex) {
          // Numbers with no method, such as 475 and 476 here, are skipped without error.
          if (log.isTraceEnabled()) log.trace("no method for "+dbVersion.databaseVersion);
          //単に対応したメソッドが存在しない場合
          continue;
        }
        if (log.isTraceEnabled()) log.trace("executing "+method.getName());
        //method.invokeを使用してメソッドを起動する。
  
        //実行中のバージョンを表示する
        System.out.println("Start Database update "+dbVersion.databaseVersion);
        try {
          // The null receiver works because each update method is static. Every step gets the same
          // session.
          method.invoke(null, new Object[] {session});
          System.out.println("End Database update "+dbVersion.databaseVersion);
        } catch (Exception ex) {
          // Reflection wraps what the step threw, so the loop follows getCause to the innermost
          // error and prints that. The process then exits; the version counted up in memory is
          // never stored, while work each step had already committed stays in the database.
          Throwable th = ex;
          while (th.getCause() != null) th = th.getCause();
          th.printStackTrace();
          assert false;
          System.exit(1);
        }
      }

      // Prints the start and end times of the whole run.
      System.out.println("--- Update Finished, Start:"+startTime+", End:"+new ETimestamp());
      
      //保存し、更新を終了する
      if (log.isTraceEnabled()) log.trace("storing DBVersion");
      // The new version is written only after every step succeeds, and this commit also saves any
      // step changes still pending on the session.
      Preference.setPreference(session, dbVersion);
      session.commit();
      progCounter.done();
    } finally {
      // Anything left uncommitted is discarded before the session closes. After a successful run
      // nothing is pending, and on the equal-versions return nothing was changed.
      session.rollback();
      session.close();
    }
  }
}
