/*
 * Launches AloneStartProbe in a child JVM whose user.home is a temporary folder, then reads the
 * marker lines it prints. One test checks the tab list and the default rows in the new database.
 * The other presses each function in turn, restarting the child after each failure it reports. It
 * collects the failures and the functions that opened nothing.
 */
package com.cm55.gs.alone;

import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.db.GsdbConnector;
import com.cm55.gs.db.TableRegistry;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * プログラムの起動（{@link AloneMain}）を、空のホームフォルダで、Firebirdサーバに対して別プロセスで行う。
 * データフォルダ ~/.gs とデータベースが作られ、倉庫・端末・スタッフの既定値ができ、メインウィンドウのタブが作られる。
 * 表示にはXvfbなどのDISPLAYが要る。
 */
public class AloneMainStartTest {

  /**
   * Made on the first probe() and reused by later calls in the same test. JUnit makes a new
   * instance for each test method, so each test gets its own folder.
   */
  private File home;

  /** データフォルダと、SWTがホームに展開したライブラリを消す */
  @AfterEach
  void removeHome() throws Exception {
    if (home == null) return;
    try (Stream<Path> paths = Files.walk(home.toPath())) {
      // Reverse order deletes children before their directories; failed deletions are ignored.
      paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
  }

  @Test
  void startsOnFreshDataFolder() throws Exception {
    String output = probe();
    // -1 means the child was killed after the timeout, so that case gets its own message.
    assertTrue(exitValue >= 0, "start-up did not end:\n" + output);
    assertEquals(0, exitValue, output);

    // the main window in secure mode, without -developer: the カスタム tab first, no server or developer tab
    String tabs = null;
    for (String line : output.split("\n")) {
      if (line.startsWith(AloneStartProbe.TABS)) tabs = line.substring(AloneStartProbe.TABS.length()).trim();
    }
    assertEquals("カスタム,名簿,商品,仕入,支払,在庫,販売,レジスター,配送・入金,集計,POT,システム,設定", tabs, output);

    File databaseFile = new File(new File(home, ".gs"), "gsdb.fdb");
    assertTrue(databaseFile.exists());
    // Sets up the table mappings in this JVM only once, since the child's setup does not carry
    // over to this process.
    if (EntityMapping.getMappingClasses() == null) TableRegistry.initialize();
    Database database = new Database(GsdbConnector.openConnection("localhost", databaseFile.getPath(),
      DatabaseCreatorTest.user(), DatabaseCreatorTest.password()));
    Session session = database.getSession();
    try {
      assertEquals(1, session.queryInt("select count(*) from gs_depot where dpt_number=1 and dpt_name=?", "デフォルト"));
      assertEquals(1, session.queryInt("select count(*) from gs_terminal where trm_name=?", "デフォルト"));
      assertEquals(1, session.queryInt("select count(*) from gs_staff where stf_active=1"));
    } finally {
      session.close();
      database.refresh();
    }
  }

  /** 終了コード。終わらなかった時は-1 */
  private int exitValue;

  /** 空のホームフォルダ（二度目からは同じもの）で{@link AloneStartProbe}を別プロセスで起動し、出力を返す */
  private String probe(String... options) throws Exception {
    if (home == null) {
      home = Files.createTempDirectory("gshome").toFile();
      home.setWritable(true, false);
      home.setExecutable(true, false);
    }
    // The child uses the test's own java binary and class path.
    List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path")));
    // -D options go before the class name so they become system properties. The rest follow the
    // credentials as program arguments, for example -Dprobe.from=3 first and -developer last.
    for (String option : options) if (option.startsWith("-D")) command.add(option);
    command.addAll(List.of(AloneStartProbe.class.getName(), "-dbUser", DatabaseCreatorTest.user(), "-dbPass", DatabaseCreatorTest.password()));
    for (String option : options) if (!option.startsWith("-D")) command.add(option);
    ProcessBuilder pb = new ProcessBuilder(command);
    pb.directory(home);
    // Standard error is merged so exception lines appear in the scanned output.
    pb.redirectErrorStream(true);
    Process process = pb.start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Draining the pipe on another thread keeps the child from blocking on a full buffer while
    // this thread waits.
    Thread reader = new Thread(() -> {
      try (InputStream in = process.getInputStream()) {
        in.transferTo(out);
      } catch (Exception e) {
      }
    });
    reader.start();
    boolean ended = process.waitFor(900, TimeUnit.SECONDS);
    if (!ended) process.destroyForcibly();
    reader.join(5000);
    exitValue = ended? process.exitValue():-1;
    return out.toString("UTF-8");
  }

  /**
   * メインウィンドウ（-developerで開発タブも）の、カスタム以外の各タブのボタンを順に押す。それぞれが何か（ウィンドウ、
   * メッセージ、ファイル選択）を開き、エラーでプログラムを終えない（エラーはSystemErrorに記録され、終了する）こと。
   * エラーで終わった時は、その機能と例外を記録し、次の機能から起動し直して続ける。
   */
  @Test
  void everyTabFunctionOpensItsWindow() throws Exception {
    Map<String, String> failed = new TreeMap<>();
    List<String> openedNothing = new ArrayList<>();
    int from = 0;
    while (true) {
      String output = probe("-Dprobe.from=" + from, "-developer");
      String func = null, error = null;
      for (String line : output.split("\n")) {
        // A FUNC line holds an index, a space and the function name. It starts a new function that
        // has no error yet.
        if (line.startsWith(AloneStartProbe.FUNC)) {
          func = line.substring(AloneStartProbe.FUNC.length());
          error = null;
        } else if (line.startsWith(AloneStartProbe.OPENED)) {
          // func is cleared so later exception lines are not charged to a function that already
          // opened.
          if (line.endsWith("[]")) openedNothing.add(func.substring(func.indexOf(' ') + 1));
          func = null;
        } else if (func != null && error == null && line.matches("^\\S*(Exception|Error)\\b.*")) {
          error = line;
        }
      }
      if (output.contains(AloneStartProbe.DONE)) break;
      assertNotNull(func, "no function was pressed:\n" + output);
      failed.put(func.substring(func.indexOf(' ') + 1), error);
      // Restarts after the failing function: after FUNC 7 x, the next run begins at 8.
      from = Integer.parseInt(func.substring(0, func.indexOf(' '))) + 1;
    }
    assertEquals(Map.of(), failed);
    // the developer's printer tests have no window, and the tool class com.cm55.gs.tools.Tools is not in the sources
    assertEquals(List.of("開発/テスト1", "開発/テスト2", "開発/テスト3", "開発/ツール"), openedNothing);
  }
}
