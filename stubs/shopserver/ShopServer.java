/*
 * STAND-IN for the shop server, which is not part of these sources. The terminal client
 * (com.cm55.gs.term.TerminalMain) hands it in as its ServiceConnector, and it runs in the same
 * process. It serves this machine's Firebird database at the path given to TerminalMain (args[1],
 * created when missing) and does the real work of the calls the terminal makes: connecting
 * terminals, holding records, listing folders and files, backing the database up with
 * FirebirdBackup, deleting and disconnecting terminals. It has no terminal limit, sends no server
 * warnings, runs no nightly or scheduled work and keeps no server log; those calls throw
 * UnsupportedOperationException.
 */
package shopserver;

import com.cm55.gs.AppPaths;
import com.cm55.gs.Version;
import com.cm55.gs.db.GsdbConnector;
import com.cm55.gs.db.backup.FirebirdBackup;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.setup.DatabaseCreator;
import com.cm55.gs.log.LogListener;
import com.cm55.gs.log.LogSetting;
import com.cm55.gs.orm.AsyncResult;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.ErrorClassifier;
import com.cm55.gs.orm.LockManager;
import com.cm55.gs.orm.Session;
import com.cm55.gs.service.FileInfo;
import com.cm55.gs.service.LogEvent;
import com.cm55.gs.service.LogService;
import com.cm55.gs.service.RemoteService;
import com.cm55.gs.service.ServerContext;
import com.cm55.gs.service.ServiceConnector;
import com.cm55.gs.service.StorageFile;
import com.cm55.gs.service.TaskCallbackHub;
import com.cm55.gs.task.BackgroundTask;
import com.cm55.util.ETimestamp;
import com.cm55.util.JavaClassTree;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in: the shop server, its context and its file and backup service in one object.
 */
public class ShopServer implements ServiceConnector, RemoteService, ServerContext, LogService {

  /** TerminalMainの引数: ホスト、データベースパス、ユーザ、パスワード */
  private final String[] args;
  private Database2 persistence;
  private final TaskCallbackHub taskCallbacks = new TaskCallbackHub();
  private final LockManager locks = new LockManager.EmptyLockManager();
  private final Set<Long> terminalIds = Collections.synchronizedSet(new HashSet<Long>());

  public ShopServer(String[] args) {
    this.args = args;
  }

  /** データベースが無ければ作成して開く。作成できなければnull */
  public RemoteService openBlock(String host, int port) {
    try {
      new DatabaseCreator(args[1], args[2], args[3]).create(null);
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
    persistence = new Database(GsdbConnector.openConnection(host, args[1], args[2], args[3]));
    return this;
  }

  public ServerContext findContext(String versionName) {
    return this;
  }

  public TaskCallbackHub getTaskCallbacks() { return taskCallbacks; }
  public void setPersistence(Database2 persistence) { this.persistence = persistence; }
  public Database2 getPersistence() { return persistence; }
  public LogService getSettings() { return this; }
  public void close() { persistence.refresh(); }

  /** 接続中の端末 */
  public Set<Long> getIds() { return new HashSet<Long>(terminalIds); }
  public boolean hasObject(Long id) { return terminalIds.contains(id); }
  public boolean isTerminalOnline(Long terminalId) { return terminalIds.contains(terminalId); }
  public boolean connectTerminal(Long terminalId) { return terminalIds.add(terminalId); }

  /** レコードの確保: 他が確保していればその確保者、そうでなければ確保してnull */
  public synchronized Object getObject(Long id) { return locks.tryLock(id); }
  public synchronized void removeObject(Long id) { locks.unlock(id); }
  public synchronized void flush() { locks.unlockAll(); }

  /** 端末の状態 */
  public String getLogName(Long terminalId) {
    return terminalIds.contains(terminalId)? "接続中":"未接続";
  }

  /** 端末を切断する。自端末と接続していない端末は切断できない */
  public boolean isLogEnabled(Long terminalId) {
    return !terminalId.equals(Terminal.getCurrent().f_id) && terminalIds.remove(terminalId);
  }

  /** 接続していない端末のレコードを削除する */
  public boolean isTraceEnabled(Long terminalId) {
    if (terminalIds.contains(terminalId)) return false;
    Session session = persistence.getSession();
    try {
      session.getRecord(terminalId).delete(null);
      session.commit();
      return true;
    } catch (DbException ex) {
      return false;
    } finally {
      session.close();
    }
  }

  /** 読み書きできるフォルダの中身。そうでなければnull */
  public FileInfo[] listFiles(String dir) {
    File folder = new File(dir);
    File[] files = folder.listFiles();
    if (files == null || !folder.canWrite()) return null;
    return Arrays.stream(files).map(FileInfo::new).toArray(FileInfo[]::new);
  }

  public FileInfo[] getEntries(String dir) { return listFiles(dir); }

  public FileInfo getEntry(String path) {
    File file = new File(path);
    return file.exists()? new FileInfo(file):null;
  }

  /** サーバ側の一時ファイル */
  public StorageFile getStorage() {
    try {
      return new TempStorage(File.createTempFile("gs-backup", ".zip"));
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /** データベースをFirebirdBackupでバックアップし、そのfbkをzipにして一時ファイルに書く */
  public AsyncResult createTaskHandle(StorageFile file) {
    ErrorClassifier db = persistence.getErrorClassifier();
    File zipFile = ((TempStorage)file).file;
    BackgroundTask<Object> task = new BackgroundTask<>(null, (progress, session) -> {
      try {
        File fbk = File.createTempFile("gsdb", ".fbk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
          new FirebirdBackup().setUserName(db.getUserName()).setPassword(db.getPassword())
            .backup(new File(db.getDatabasePath()), fbk);
          zip.putNextEntry(new ZipEntry(AppPaths.BACKUP_NAME));
          Files.copy(fbk.toPath(), zip);
        } finally {
          fbk.delete();
        }
        progress.done();
        return null;
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    });
    task.start();
    return task;
  }

  /** サーバ警告は出さないので、購読しても何も届かない */
  public AsyncResult<LogEvent> listenEvents() {
    return new AsyncResult<LogEvent>() {
      public LogEvent getResult() { return null; }
      public void cancel() {}
    };
  }

  public JavaClassTree getClassTree() { return JavaClassTree.getInstance(Version.class); }

  public AsyncResult<Object> getDefaultSession() { throw new UnsupportedOperationException(); }
  public boolean isTerminalBusy(Long terminalId) { throw new UnsupportedOperationException(); }
  public LogSetting getLogSetting(Long targetId) { throw new UnsupportedOperationException(); }
  public void setLogSetting(Long targetId, LogSetting logSetting) { throw new UnsupportedOperationException(); }
  public StorageFile getTempTable() { throw new UnsupportedOperationException(); }
  public AsyncResult openLongRunner(StorageFile temp) { throw new UnsupportedOperationException(); }
  public void log(ETimestamp dateTime, String message, String[] terminalName) { throw new UnsupportedOperationException(); }
  public void addListener(LogListener listener) { throw new UnsupportedOperationException(); }
  public JavaClassTree getLogClassTree() { throw new UnsupportedOperationException(); }
  public boolean isRunning() { throw new UnsupportedOperationException(); }
  public void setRunning(boolean running) { throw new UnsupportedOperationException(); }
  public String getVersionInfo() { throw new UnsupportedOperationException(); }

  /** Stand-in: a storage file is a file in the temporary folder of this machine. */
  private static class TempStorage implements StorageFile {
    private final File file;
    private RandomAccessFile access;

    TempStorage(File file) { this.file = file; }

    public boolean exists() { return file.exists(); }
    public long length() { return file.length(); }
    public void delete() { file.delete(); }

    public void open() {
      try {
        access = new RandomAccessFile(file, "rw");
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }

    public void close() {
      try {
        access.close();
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }

    public byte[] readBytes(long position, int length) {
      try {
        byte[] bytes = new byte[length];
        access.seek(position);
        access.readFully(bytes);
        return bytes;
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }

    public void writeBytes(long position, byte[] data) {
      try {
        access.seek(position);
        access.write(data);
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }
  }
}
