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
import java.util.Comparator;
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

  private File home;

  /** データフォルダと、SWTがホームに展開したライブラリを消す */
  @AfterEach
  void removeHome() throws Exception {
    if (home == null) return;
    try (Stream<Path> paths = Files.walk(home.toPath())) {
      paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
  }

  @Test
  void startsOnFreshDataFolder() throws Exception {
    home = Files.createTempDirectory("gshome").toFile();
    home.setWritable(true, false);
    home.setExecutable(true, false);

    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    ProcessBuilder pb = new ProcessBuilder(java, "-Duser.home=" + home.getPath(),
      "-cp", System.getProperty("java.class.path"), AloneStartProbe.class.getName(),
      "-dbUser", DatabaseCreatorTest.user(), "-dbPass", DatabaseCreatorTest.password());
    pb.directory(home);
    pb.redirectErrorStream(true);
    Process process = pb.start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Thread reader = new Thread(() -> {
      try (InputStream in = process.getInputStream()) {
        in.transferTo(out);
      } catch (Exception e) {
      }
    });
    reader.start();
    boolean ended = process.waitFor(180, TimeUnit.SECONDS);
    if (!ended) process.destroyForcibly();
    reader.join(5000);
    String output = out.toString("UTF-8");
    assertTrue(ended, "start-up did not end:\n" + output);
    assertEquals(0, process.exitValue(), output);

    // the main window in secure mode, without -developer: the カスタム tab first, no server or developer tab
    String tabs = null;
    for (String line : output.split("\n")) {
      if (line.startsWith(AloneStartProbe.TABS)) tabs = line.substring(AloneStartProbe.TABS.length()).trim();
    }
    assertEquals("カスタム,名簿,商品,仕入,支払,在庫,販売,レジスター,配送・入金,集計,POT,システム,設定", tabs, output);

    File databaseFile = new File(new File(home, ".gs"), "gsdb.fdb");
    assertTrue(databaseFile.exists());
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
}
