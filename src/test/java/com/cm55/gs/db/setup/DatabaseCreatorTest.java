/*
 * Creates a Firebird database with DatabaseCreator in a new temporary folder and works with it
 * through Session: storing, querying, updating and deleting records, plus duplicate keys, a
 * failing schema update and rollback. The static helpers user and password, and the nested
 * FreshDatabase with its record factories, are used by the other Firebird tests. Each of those
 * test classes builds its own database the same way and drops it afterwards. Credentials come from
 * system properties first, then environment variables, then defaults.
 */
package com.cm55.gs.db.setup;

import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.db.Counter;
import com.cm55.gs.db.GsdbConnector;
import com.cm55.gs.db.TableRegistry;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.schema.SchemaUpdater;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Server;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.DuplicatedException;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Session;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Firebirdサーバ(127.0.0.1:3050)上にDatabaseCreatorでデータベースを作り、Sessionを通してレコードを扱う。
 */
public class DatabaseCreatorTest {

  private static FreshDatabase fresh;
  private static Database database;

  /** Firebirdの利用者名。他のFirebirdテストも使う */
  public static String user() {
    // The fb.user property wins over the ISC_USER environment variable; if neither is set, SYSDBA
    // is used.
    String u = System.getProperty("fb.user", System.getenv("ISC_USER"));
    return u == null ? "SYSDBA" : u;
  }

  /** Firebirdのパスワード。他のFirebirdテストも使う */
  public static String password() throws Exception {
    // Property first, then the environment variable; the server's password file is read only when
    // both are missing.
    String p = System.getProperty("fb.password", System.getenv("ISC_PASSWORD"));
    if (p != null) return p;
    String text = new String(Files.readAllBytes(Paths.get("/etc/firebird/3.0/SYSDBA.password")), "UTF-8");
    // Takes the value after ISC_PASSWORD=, with optional quotes around it; the capture stops at a
    // quote or whitespace. The assertion fails the test if the file has no such line.
    Matcher m = Pattern.compile("ISC_PASSWORD=\"?([^\"\\s]+)\"?").matcher(text);
    assertTrue(m.find(), "no ISC_PASSWORD");
    return m.group(1);
  }

  /** サーバプロセス(firebirdユーザ)が書き込める一時フォルダにDatabaseCreatorで作って開いたデータベース。他のFirebirdテストも使う */
  public static class FreshDatabase {
    public final File dir;
    public final String path;
    public final Database database;

    public FreshDatabase(String name) throws Exception {
      // 同じJVMの他のテストが既に登録していれば、二度目は行わない
      if (EntityMapping.getMappingClasses() == null) TableRegistry.initialize();
      dir = Files.createTempDirectory("gs" + name).toFile();
      // Passing ownerOnly as false grants read, write and execute to every user, so a server
      // process running as another user can create the file inside.
      dir.setReadable(true, false);
      dir.setWritable(true, false);
      dir.setExecutable(true, false);
      path = new File(dir, name + ".fdb").getPath();
      // create must return true, meaning a new database was made at this path.
      assertTrue(new DatabaseCreator(path, user(), password()).create(null));
      database = new Database(GsdbConnector.openConnection("localhost", path, user(), password()));
    }

    public void drop() {
      database.refresh();
      // The file is deleted before the folder because File.delete does not remove a non-empty
      // directory.
      new File(path).delete();
      dir.delete();
    }

    /** センタ・サーバのデポ */
    public static Depot depot(Session session, int number, String name) {
      Depot depot = ((Depot.DepotStore) session.getStore(Depot.class)).newRecord();
      // Every depot made here belongs to the center server, which is found or created on first
      // use.
      depot.dpt_server_id = ((Server.ServerFactory) session.getStore(Server.class)).findOrCreateCenter().f_id;
      depot.dpt_number = number;
      depot.dpt_name = name;
      depot.write(null);
      return depot;
    }

    /** デポの端末 */
    public static Terminal terminal(Session session, Depot depot, String name) {
      Terminal terminal = ((Terminal.TerminalFactory) session.getStore(Terminal.class)).newRecord();
      // The terminal takes its server from its depot.
      terminal.trm_server_id = depot.dpt_server_id;
      terminal.trm_depot_id = depot.f_id;
      terminal.trm_name = name;
      terminal.write(null);
      return terminal;
    }

    /** 新しい場所の世帯の個人。個人を書くとその顧客もできる */
    public static Person person(Session session, String name) {
      Household household = ((Household.HouseholdStore) session.getStore(Household.class)).createWithLocation();
      Person person = ((Person.PersonStore) session.getStore(Person.class)).newRecord();
      person.psn_name = name;
      person.psn_household_id = household.f_id;
      person.write(null);
      return person;
    }

    /** 個人のスタッフ */
    public static Staff staff(Session session, Person person) {
      Staff staff = ((Staff.StaffStore) session.getStore(Staff.class)).newRecord();
      staff.stf_person_id = person.f_id;
      staff.write(null);
      return staff;
    }

    /** 「商品code」という名の商品 */
    public static Goods goods(Session session, int code) {
      Goods goods = ((Goods.GoodsStore) session.getStore(Goods.class)).newRecord();
      goods.gds_code = code;
      goods.gds_name = "商品" + code;
      goods.write(null);
      return goods;
    }

    /** 同名のグループとして作る仕入先 */
    public static Supplier supplier(Session session, String name) {
      Group2 group = ((Group2.GroupStore) session.getStore(Group2.class)).newRecord();
      group.grp_name = name;
      group.write(null);
      // The supplier is attached to a group of the same name, written just before.
      return ((Supplier.SupplierStore) session.getStore(Supplier.class)).createForGroup(group.f_id);
    }

    /** 販売価格のある商品 */
    public static Goods goods(Session session, int code, int price) {
      Goods goods = goods(session, code);
      ((PriceSlot.PriceSlotDao) session.getStore(PriceSlot.class)).setPrice(goods.f_id, PriceSlot.PriceKind.Selling, new GsPrice(price));
      return goods;
    }
  }

  @BeforeAll
  static void createDatabase() throws Exception {
    database = (fresh = new FreshDatabase("test")).database;
    // A second creator on the same path must see the database and refuse to create it again,
    // returning false.
    DatabaseCreator creator = new DatabaseCreator(fresh.path, user(), password());
    assertTrue(creator.exists());
    assertFalse(creator.create(null));
  }

  @AfterAll
  static void dropDatabase() {
    fresh.drop();
  }

  @Test
  void storeQueryUpdateDelete() {
    Session session = database.getSession();
    try {
      Counter.CounterStore store = session.getStore(Counter.class);
      Counter counter = store.newRecord();
      counter.cnt_name = "テスト";
      counter.cnt_value = 5;
      counter.write(null);
      session.commit();
    } finally {
      session.close();
    }

    session = database.getSession();
    try {
      Counter.CounterStore store = session.getStore(Counter.class);
      Counter counter = store.getSingleRecord("cnt_name=?", "テスト");
      assertEquals(5, counter.cnt_value);
      counter.cnt_value = 8;
      counter.write(null);
      session.commit();
      assertEquals(1, session.queryInt("select count(*) from gs_counter where cnt_name=? and cnt_value=?", "テスト", 8));
      // [ は配列の要素数の?に展開される
      assertEquals(1, session.queryInt("select count(*) from gs_counter where f_id in ([)", (Object) new Long[] { counter.f_id, -1L }));

      counter.deleteRecord(null);
      session.commit();
      // After the delete and commit, the lookup by name returns null.
      assertNull(store.getSingleRecord("cnt_name=?", "テスト"));
    } finally {
      session.close();
    }
  }

  @Test
  void duplicateKeyIsReported() {
    Session session = database.getSession();
    try {
      Counter.CounterStore store = session.getStore(Counter.class);
      Counter first = store.newRecord();
      first.cnt_name = "dup";
      first.write(null);
      Counter second = store.newRecord();
      second.cnt_name = "dup";
      // Writing a second record with the same name throws DuplicatedException; the rollback then
      // discards the first record too.
      assertThrows(DuplicatedException.class, () -> second.write(null));
      session.rollback();
    } finally {
      session.close();
    }
  }

  /** 版490への更新：商品のある表に足す列を埋められなければ（データのある表にnot nullの列は足せない）、更新は例外で止まり、版は進まない */
  @Test
  void failedFillStopsUpdate() {
    Session session = database.getSession();
    try {
      FreshDatabase.goods(session, 1);
      // Drops the column and commits, leaving a goods row without it, so update_490 must add the
      // column to a table that has data.
      session.execute("alter table gs_goods drop gds_nontaxable");
      session.commit();
      assertThrows(DbException.class, () -> SchemaUpdater.update_490(session));
    } finally {
      // Rollback in finally discards whatever the failed update left before the session closes.
      session.rollback();
      session.close();
    }
  }

  @Test
  void rollbackLeavesNothing() {
    Session session = database.getSession();
    try {
      Counter.CounterStore store = session.getStore(Counter.class);
      Counter counter = store.newRecord();
      counter.cnt_name = "rollback";
      counter.write(null);
      session.rollback();
    } finally {
      session.close();
    }
    session = database.getSession();
    try {
      // A fresh session finds no row, so the rolled-back write was never stored.
      assertEquals(0, session.queryInt("select count(*) from gs_counter where cnt_name=?", "rollback"));
    } finally {
      session.close();
    }
  }
}
