package com.cm55.gs.db.setup;

import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.db.Counter;
import com.cm55.gs.db.GsdbConnector;
import com.cm55.gs.db.TableRegistry;
import com.cm55.gs.orm.Database;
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
    String u = System.getProperty("fb.user", System.getenv("ISC_USER"));
    return u == null ? "SYSDBA" : u;
  }

  /** Firebirdのパスワード。他のFirebirdテストも使う */
  public static String password() throws Exception {
    String p = System.getProperty("fb.password", System.getenv("ISC_PASSWORD"));
    if (p != null) return p;
    String text = new String(Files.readAllBytes(Paths.get("/etc/firebird/3.0/SYSDBA.password")), "UTF-8");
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
      dir.setReadable(true, false);
      dir.setWritable(true, false);
      dir.setExecutable(true, false);
      path = new File(dir, name + ".fdb").getPath();
      assertTrue(new DatabaseCreator(path, user(), password()).create(null));
      database = new Database(GsdbConnector.openConnection("localhost", path, user(), password()));
    }

    public void drop() {
      database.refresh();
      new File(path).delete();
      dir.delete();
    }
  }

  @BeforeAll
  static void createDatabase() throws Exception {
    database = (fresh = new FreshDatabase("test")).database;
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

      counter.delete3(null);
      session.commit();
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
      assertThrows(DuplicatedException.class, () -> second.write(null));
      session.rollback();
    } finally {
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
      assertEquals(0, session.queryInt("select count(*) from gs_counter where cnt_name=?", "rollback"));
    } finally {
      session.close();
    }
  }
}
