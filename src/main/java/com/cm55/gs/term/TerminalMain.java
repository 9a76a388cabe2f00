/*
 * Starts the terminal client. It parses the command line, connects to a remote service, obtains a
 * server context and, unless -fullRmi is given, attaches a direct database connection to it. It
 * then checks the database version, fixes which terminal this client is, opens the main window and
 * runs the SWT event loop. AppConfig is the shared state: run4 fills its host, port, server, data
 * directory and flags, and the static helpers read AppConfig.server, so they must run only after
 * it is set. Most fatal startup conditions show a notice on the startup shell and exit with status
 * 1; a normal end of the event loop exits with 0.
 */
package com.cm55.gs.term;

import static com.cm55.ui.SwtUtils.askRetry;
import static com.cm55.ui.SwtUtils.showAlert;
import static com.cm55.ui.SwtUtils.showNotice;

import com.cm55.gs.SysConfig;
import com.cm55.gs.Version;
import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.GsdbConnector;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.TableRegistry;
import com.cm55.gs.db.br.SystemError;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.log.ClientLog4jSetting;
import com.cm55.gs.orm.AsyncResult;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.DbConnection;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.service.RemoteService;
import com.cm55.gs.service.ServiceConnector;
import com.cm55.gs.swt.EventLoop;
import com.cm55.gs.swt.dialog.frame.FrameEvent;
import com.cm55.gs.swt.settings2.TerminalSelectPanel;
import com.cm55.gs.task.BackgroundTask;
import com.cm55.gs.task.Task;
import com.cm55.gs.term.swt.MainForm;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.SwtUtils;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ExceptionHelper;
import com.cm55.util.TaskRunner;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 端末アプリケーション本体
 *
 */
public class TerminalMain {

  private static final Logger log = LogFactory2.getLogger(TerminalMain.class);

  /** サーバはこのソースに無いため、代役のサーバ（stubs/shopserver）につなぐ */
  public static void main(String[] args) {
    // The same argument array goes both to the connector's constructor and to run4.
    new TerminalMain().run4(args, new shopserver.ShopServer(args));
  }

  /**
   * Order matters here: the display and colors must exist before any notice, the server context
   * before the version check and terminal setup, and a current terminal before any error handling,
   * because handleFatalError reads Terminal.getCurrent().
   */
  public void run4(String args[], ServiceConnector serviceConnector) {
    // Clears any installed security manager, per java.lang.System.setSecurityManager.
    System.setSecurityManager(null);

    AppConfig.logDir = new File(System.getProperty("user.dir"));
    TableRegistry.initialize();

    Display display = new Display();
    SwtUtils.initDisplay(display);

    // Never opened in this method; it serves only as the parent of startup dialogs and notices
    // until it is disposed.
    Shell startupShell = new Shell(display, SWT.NONE);
    startupShell.setText("商品スタッフII");

    ColorDefs.initColors(display);

    // コマンドラインチェック
    if (args.length < 4) {
      // The first four arguments are host, database name, user and password; with fewer than four
      // the process exits after the notice.
      showNotice(startupShell, "データベースパス等が指定されていません");
      System.exit(1);
    }

    boolean multipleTerminals = false;
    boolean fullRmi = false;
    int port = 0;
    // Options start at index 4, and unknown dash options and plain words are ignored. A value
    // option moves i past its value and throws if the value is missing: "-rmiPort 1099" sets port
    // to 1099, while a non-numeric value throws NumberFormatException.
    for (int i = 4; i < args.length; i++) {
      String arg = args[i];
      if (arg.startsWith("-")) {
        if (arg.equals("-multiple")) {
          multipleTerminals = true;
          continue;
        }
        if (arg.equals("-developer")) {
          AppConfig.traceEnabled = true;
          continue;
        }
        if (arg.equals("-testrun")) {
          AppConfig.debugEnabled = true;
          continue;
        }

        if (arg.equals("-fullRmi")) {
          fullRmi = true;
          continue;
        }

        if (arg.equals("-rmiPort")) {
          if (++i >= args.length)
            throw new RuntimeException("Missing rmiPort arg");
          port = Integer.parseInt(args[i]);
          continue;
        }

        if (arg.equals("-clientAddr")) {
          if (++i >= args.length)
            throw new RuntimeException("Missing clientAddr arg");
          // The -clientAddr value goes into AppConfig.versionName, which is later the key passed
          // to findContext.
          AppConfig.versionName = args[i];
          continue;
        }

        if (arg.equals("-rmiLeaseSec")) {
          if (++i >= args.length)
            throw new RuntimeException("Missing rmiLeaseSec arg");
          // Within this class, timeoutSeconds only affects the retry warning text in
          // setupTerminal.
          AppConfig.timeoutSeconds = Integer.parseInt(args[i]);
          continue;
        }

      }
    }

    if (log.isTraceEnabled()) log.trace("go");

    // データディレクトリの作成
    AppConfig.dataDir = new File(System.getProperty("user.home"));
    // The resulting directory under the user's home also holds the terminal preference file used
    // by setupTerminal.
    AppConfig.dataDir = new File(AppConfig.dataDir, ".gs");
    if (AppConfig.dataDir.exists() == false) {
      AppConfig.dataDir.mkdirs();
    }

    // port stays 0 when -rmiPort is absent, so 0 is both passed here and shown in the failure
    // notice.
    RemoteService intf = serviceConnector.openBlock(args[0], port);

    if (intf == null) {
      showNotice(startupShell, "指定されたRMIレジストリ(" + port + ")に接続できないか、\nあるいはサーバの登録が見つかりません");
      System.exit(1);
    }
    AppConfig.port = port;
    AppConfig.host = args[0];
    // A null context ends the run with a notice about the terminal-count limit.
    AppConfig.server = intf.findContext(AppConfig.versionName);
    if (AppConfig.server == null) {
      showNotice(startupShell, "端末数制限のため実行できません");
      System.exit(1);
    }

    // Without -fullRmi, a direct database connection is opened from args 0 to 3. Jobs run as
    // started BackgroundTasks, while record lookup, deletion and lockAll are delegated to the
    // server context.
    if(!fullRmi) {
      Database databaseWrapper = new Database(GsdbConnector.openConnection(args[0],  // ホスト名
          args[1],  // データベース名
          args[2],  // ユーザ名
          args[3]   // パスワード
      )) {
        @Override
        public <T> AsyncResult<T> runTask(final DbConnection sessionImpl, Task<T> job) {
          // The started BackgroundTask is itself the AsyncResult returned to the caller.
          BackgroundTask<T> handle = new BackgroundTask<>(sessionImpl, job);
          handle.start();
          return handle;
        }

        @Override
        public Object findRecord(Long id) {
          return AppConfig.server.getObject(id);
        }

        @Override
        public void deleteRecord(Long id) {
          AppConfig.server.removeObject(id);
        }

        @Override
        public void lockAll() {
          // サーバーのフラッシュを行う
          AppConfig.server.flush();
        }
      };
      AppConfig.server.setPersistence(databaseWrapper);
    }

    // データベースバージョンのチェック
    checkDatabaseVersion(startupShell);

    // 終了時にデータベースをクローズする
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        // Registered after the version check, so each System.exit from here on, including the
        // exit(1) paths below, closes the server context.
        closeDatabase();
      };
    });

    SysConfig.load();

    // 端末設定
    if (multipleTerminals) {
      // 複数端末の場合は、端末を選択させる
      selectTerminal(startupShell);
    } else {
      // 単一端末の場合は、登録済みの端末を使う
      setupTerminal(startupShell);
    }

    // Reached only after a terminal has been registered as current.
    ClientLog4jSetting.start();

    // フレームイベントを出来るようにする
    FrameEvent.install(display, AppConfig.server);

    // サーバ側のイベントはdisplayのasyncExecでUIスレッドに渡して処理する
    AppConfig.server.getTaskCallbacks().setExecutor(new TaskRunner() {
      public void execute(Runnable runnable) {
        // asyncExec queues each server callback on the UI thread, so callbacks may touch widgets
        // and run only as the event loop dispatches.
        display.asyncExec(runnable);
      };
    });

    // Disposed only after terminal setup, because the dialogs above use it as their parent.
    startupShell.dispose();

    MainForm mainForm = new MainForm(display);

    Shell shell = mainForm.shell;
    shell.open();

    // サーバがシャットダウンした時に呼びだされる処理を登録する
    AppConfig.server.getTaskCallbacks().setCompletionAction(
      new Runnable() {
        @Override
        public void run() {
          // 通信を切断しておく
          AppConfig.server.getDb().refresh();

          // The alert stamps the current date and time; the exit then triggers the shutdown hook.
          showAlert(shell, "サーバがシャットダウンしました：" + (new EDate()) + " " + (new ETime()));
          System.exit(1);
        }
      }
    );

    // メッセージループ
    EventLoop eventLoop = EventLoop.setInstance(new EventLoop() {
      @Override
      protected void handleError(Shell shell, Throwable t) {
        // Any error reaching the loop's handler ends the program through handleFatalError.
        handleFatalError(shell, t);
      }
    });
    eventLoop.run(shell);

    if (log.isTraceEnabled()) log.trace("exit from dispatch loop");

    // 全スレッドを殺す
    System.exit(0);
  }

  /**
   * エラー画面を表示する
   */
  protected static void handleFatalError(Shell shell, Throwable t) {
    // Needs AppConfig.server and a current terminal, because the error is recorded against the
    // terminal's id and the message says whether recording worked.
    StringBuilder buf = new StringBuilder();
    buf.append("エラーが発生しました。プログラムを終了します。\n");
    if (SystemError.recordError(AppConfig.server.getDb(), Terminal.getCurrent().f_id, t)) {
      buf.append("エラー内容はデータベースに記録されました。\n");
    } else {
      buf.append("エラー内容は記録されませんでした。ログを表示してください\n");
    }
    // Unwrapping happens after recording, so the database gets the throwable as thrown while the
    // user sees the inner message.
    t = ExceptionHelper.unwrap(t);
    if (t.getMessage() != null) {
      buf.append("※" + t.getMessage());
    }
    t.printStackTrace();
    showNotice(shell, buf.toString());
    System.exit(1);
  }

  /**
   * データベースをクローズする
   */
  private static void closeDatabase() {
    AppConfig.server.close();
  }

  /**
   * データベースバージョンをチェックする
   */
  private static void checkDatabaseVersion(Shell startupShell) {
    // The session is closed in finally whether the preference lookup returns or throws.
    Session hs = AppConfig.server.getDb().getSession();
    try {
      Version version = Preference.getPreference(hs, Version.class, true);
      // The client accepts only Version.CURRENT_DATABASE_VERSION and exits on any other value.
      if (version.databaseVersion != Version.CURRENT_DATABASE_VERSION) {
        // For example, server version 5 against client version 6 shows both numbers, and the
        // client then exits.
        showNotice(startupShell,
            /*@formatter:off*/
            "クライアント側とサーバ側のデータベースバージョンが一致しません。\n"
            + "（サーバ側："+version.databaseVersion+"　クライアント側："+Version.CURRENT_DATABASE_VERSION
                +")\n"
            + "このクライアントシステムを終了します。\n"
            + "\n"
            + "クライアントを再起動しても、このメッセージが出る場合は、\n"
            + "OSのアプリケーション管理に問題のある可能性があります。\n"
            + "\n"
            + "いったん「アプリケーションの削除」にて、"
                +"商品スタッフII"+"を削除してから、\n"
            + "もう一度起動してみてください。\n"
            /*@formatter:on*/
          );
        System.exit(1);
      }
    } finally {
      hs.close();
    }
  }

  /**
   * 端末を選択する
   */
  private static void selectTerminal(Shell startupShell) {
    Terminal terminal;
    // Loops until the chosen terminal connects. A cancelled dialog exits with 1, an exception from
    // connectTerminal prints its trace and exits with 1, and false shows the dialog again.
    while (true) {
      Session hs = AppConfig.server.getDb().getSession();
      try {
        // The session is open only for the dialog and is closed before connectTerminal.
        terminal = new TerminalSelectPanel.Dialog(startupShell).select(hs);
        if (terminal == null)
          System.exit(1);
      } finally {
        hs.close();
      }

      // 接続可能な端末かどうかチェックする。
      // 接続可能なら端末が確定する
      boolean connected = false;
      try {
        connected = AppConfig.server.connectTerminal(terminal.f_id);
      } catch (Exception e) {
        e.printStackTrace();
        System.exit(1);
      }
      if (connected) {
        break;
      }
    }
    // 端末が合意されたので、現端末に確定
    Terminal.registerCurrent(terminal);
  }

  /**
   * 端末を設定する（登録済みならその端末を使い、未登録なら端末を選択する）
   */
  private static void setupTerminal(Shell startupShell) {

    // 登録された端末を記録するファイル
    Terminal.setPrefFile(new File(AppConfig.dataDir, "teminal.properties"));

    Terminal terminal = null;

    Session hs = AppConfig.server.getDb().getSession();
    try {
      // On an error the message is shown and terminal stays null, which sends the loop below to
      // selection.
      terminal = Terminal.getRegistered(hs);
    } catch (Exception e) {
      showNotice(startupShell, e.getMessage());
    } finally {
      hs.close();
    }

    // 端末IDの登録
    while (true) {
      // A null terminal means one must be chosen and registered. That takes an optional overwrite
      // confirmation, a new ident key saved locally, then the key written to the record and
      // committed.
      if (terminal == null) {
        hs = AppConfig.server.getDb().getSession();
        try {

          // 未登録なら選択する
          terminal = new TerminalSelectPanel.Dialog(startupShell).select(hs);
          if (terminal == null)
            System.exit(1);

          // すでに登録されていれば、ここに登録してよいか確認する
          if (terminal.trm_ident_key != 0) {
            boolean doOverwrite = askRetry(startupShell, "「" + terminal.trm_name + "」は登録済みですが、ここに登録してもよろしいですね？");
            if (doOverwrite == false) {
              terminal = null;
              // continue passes through finally, so this pass's session is closed before the next
              // pass opens another.
              continue;
            }
          }

          // IDを生成してみる。登録する
          long id = Terminal.generateIdentKey();
          // The local save comes before the database write, so a save error leaves the record
          // unchanged and restarts selection.
          String err = Terminal.saveTerminalId(terminal.f_id, id);
          if (err != null) {
            showNotice(startupShell, err);
            terminal = null;
            continue;
          }

          // 識別キーをデータベースに書き込む
          terminal.trm_ident_key = id;
          terminal.write(null);
          hs.commit();
        } finally {
          hs.close();
        }

      }

      // 端末の登録を試みる。
      boolean connected = false;
      // An exception is treated the same as false and leads to the retry question.
      try {
        connected = AppConfig.server.connectTerminal(terminal.f_id);
      } catch (Exception e) {
        // 接続できなければ下で登録のやり直しを問い合わせる
      }
      if (connected) {
        hs = AppConfig.server.getDb().getSession();
        try {
          // The record is reread by id in a fresh session before its last-connect time is stamped.
          // A DbException here is ignored and the terminal still counts as connected.
          terminal = (Terminal) hs.findRecord(terminal.f_id);
          terminal.trm_last_con = new ETimestamp();
          terminal.write(null);
          hs.commit();
        } catch (DbException e) {
        } finally {
          hs.close();
        }
        break;
      }

      StringBuilder warn = new StringBuilder();
      warn.append("端末登録レコードがロックできません。原因は以下のいずれかです。\n\n" + "1)当システムを二重起動している(二重起動はできません)。\n" + "2)他端末で全く同一の登録が行われている。\n\n"
          + "2)の場合は、この端末の登録をやり直してください\n" + "\n" + "この端末の登録をやり直しますか？（「いいえ」を押すとこのまま終了します）");

      // A nonzero lease adds a hint to wait that many seconds, for example 60 gives "60
      // 秒後にもう一度起動してみてください。".
      if (AppConfig.timeoutSeconds != 0) {
        warn.append("\n\n");
        warn.append("※なお、端末を強制終了した場合は、いったん「いいえ」を選択し、 \n");
        warn.append(AppConfig.timeoutSeconds + " 秒後にもう一度起動してみてください。");
      }

      // 今の登録を忘れて、すべてをリセットするか問い合わせる
      if (!askRetry(startupShell, warn.toString())) {
        System.exit(1);
      }
      // Agreeing deletes the preference file and clears terminal, so the next pass goes to
      // selection.
      Terminal.deletePrefFile();
      terminal = null;
    }

    // 現端末を確定させる
    Terminal.registerCurrent(terminal);
  }

}
