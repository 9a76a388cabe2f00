/*
 * Starts a ShopServer against a fresh Firebird database once for the class and keeps its server
 * context. Through this context each test reaches the settings, the remote file view, the log
 * service and the database. One test writes an immediate backup to a storage file and reads it
 * back as a zip, one compares listings and entries with the local file system, and one inserts
 * mail logs and filters them through MailLogModel. The context is closed and the database dropped
 * after all tests.
 */
package com.cm55.gs.term;

import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.AppPaths;
import com.cm55.gs.bl.mail.MailLogModel;
import com.cm55.gs.db.mail.MailBody;
import com.cm55.gs.db.mail.MailLog;
import com.cm55.gs.db.mail.MailLog.MailState;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.orm.Session;
import com.cm55.gs.service.LogService;
import com.cm55.gs.service.ServerContext;
import com.cm55.gs.service.StorageFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Firebird上で、TerminalMainがつなぐサーバ（stubs/shopserverの代役）を通してサーバタブの機能が使うものを動かす:
 * 即時バックアップ（SystemBackupの手順）、バックアップ先のチェック、送信メールログ。
 */
public class ServerTabFirebirdTest {

  private static DatabaseCreatorTest.FreshDatabase fresh;
  private static ServerContext server;

  @BeforeAll
  static void connect() throws Exception {
    fresh = new DatabaseCreatorTest.FreshDatabase("server");
    // The arguments are host, database path, user and password, in that order.
    String[] args = { "localhost", fresh.path, DatabaseCreatorTest.user(), DatabaseCreatorTest.password() };
    // All tests share this context, so none of them may close it.
    server = new shopserver.ShopServer(args).openBlock(args[0], 0).findContext(null);
  }

  @AfterAll
  static void drop() {
    server.close();
    fresh.drop();
  }

  /** 即時バックアップ: サーバが一時ファイルにデータベースのバックアップ(zipの中のfbk)を書き、端末がそれを読み出す */
  @Test
  void immediateBackupWritesTheDatabaseBackup() throws Exception {
    StorageFile temp = server.getSettings().getStorage();
    // The task result is fetched before the storage file is opened, so reading starts only after
    // the backup call has returned.
    server.getSettings().createTaskHandle(temp).getResult();
    temp.open();
    // The length is cast to int and the whole file is read into one array in a single call.
    byte[] bytes = temp.readBytes(0, (int)temp.length());
    temp.close();
    // The temporary file is deleted right after reading, and the next line confirms it is gone.
    temp.delete();
    assertFalse(temp.exists());
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
      ZipEntry entry = zip.getNextEntry();
      assertEquals(AppPaths.BACKUP_NAME, entry.getName());
      // The first entry must carry the backup name and more than 10000 bytes of content.
      assertTrue(zip.readAllBytes().length > 10000);
    }
  }

  /** フル・差分バックアップ先とnbackupのチェック: 有るフォルダは中身、無いフォルダはnull、ファイルとフォルダの区別 */
  @Test
  void checksAnswerFromThisMachinesFiles() {
    LogService service = server.getService();
    File[] expected = fresh.dir.listFiles();
    // The local listing of the fresh database directory is the reference: the remote listing must
    // have the same count, and the first entry names must match.
    assertEquals(expected.length, server.getRemote().listFiles(fresh.dir.getPath()).length);
    assertEquals(expected[0].getName(), service.getEntries(fresh.dir.getPath())[0].name);
    // A missing folder gives null, not an empty array.
    assertNull(server.getRemote().listFiles(new File(fresh.dir, "none").getPath()));
    // The database path is a file, its directory is a folder, and an absent nbackup path gives
    // null.
    assertFalse(service.getEntry(fresh.path).directory);
    assertTrue(service.getEntry(fresh.dir.getPath()).directory);
    assertNull(service.getEntry(new File(fresh.dir, "nbackup").getPath()));
  }

  /** 送信メールログ: 状態で絞り、格納された状態の番号をenumに、日付と時刻をそのまま出す */
  @Test
  void mailLogShowsStateDateAndTime() {
    Session session = server.getDb().getSession();
    try {
      MailLog.MailLogStore store = session.getStore(MailLog.class);
      // Two mails are inserted and only the later one is then marked DONE, so each state filter
      // sees exactly one entry.
      store.insertMail(null, "a@example.jp", "一通目", new MailBody("1"));
      store.insertMail(null, "b@example.jp", "二通目", new MailBody("2"));
      MailLog done = store.findLatest();
      done.setState(MailState.DONE);
      done.write(null);
      session.commit();

      MailLogModel model = new MailLogModel(session);
      // Before any state is set, the model lists one entry, and it is in state NONE.
      assertEquals(1, model.getEntryCount());
      assertEquals(MailState.NONE, model.getEntry(0).state);
      model.setState(MailState.DONE);
      MailLogModel.MailLogEntry entry = model.getEntry(0);
      assertEquals(MailState.DONE, entry.state);
      // The date and time appear unchanged from the stored log.
      assertEquals(done.mll_date, entry.date);
      assertEquals(done.mll_time, entry.time);
      assertEquals("b@example.jp", entry.getLog().mll_recipient);
    } finally {
      session.close();
    }
  }
}
