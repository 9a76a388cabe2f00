/*
 * Starts the standalone desktop application. It configures logging and the global AppConfig
 * fields, parses command-line options, and makes sure a local Firebird database file exists,
 * restoring it from a backup or creating it when missing. It then migrates the schema, seeds
 * required rows, runs daily processing and hands control to the SWT main window's event loop.
 * Every setup helper works through AppConfig.server, a LocalServer whose Database runs
 * long-running work on background threads, so it must be assigned before ensureDatabase and the
 * later helpers run. Most failures show a notice on the hidden startup shell and end the process
 * with System.exit.
 */
package com.cm55.gs.alone;

import com.cm55.gs.AppPaths;
import com.cm55.gs.SysConfig;
import com.cm55.gs.bl.daily.DailyWorker;
import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.GsdbConnector;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.TableRegistry;
import com.cm55.gs.db.backup.FirebirdBackup;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.SystemError;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.schema.SchemaUpdater;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Server;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.setup.DatabaseCreator;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.log.ClientLog4jSetting;
import com.cm55.gs.log.LogBootstrap;
import com.cm55.gs.log.LogConfigurator;
import com.cm55.gs.log.LogSetting;
import com.cm55.gs.orm.AsyncResult;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.DbConnection;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Db;
import com.cm55.gs.orm.IoErrorException;
import com.cm55.gs.orm.LoginFailedException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.service.FileInfo;
import com.cm55.gs.service.LogEvent;
import com.cm55.gs.service.LogService;
import com.cm55.gs.service.ServerContext;
import com.cm55.gs.service.StorageFile;
import com.cm55.gs.service.TaskCallbackHub;
import com.cm55.gs.swt.EventLoop;
import com.cm55.gs.swt.dialog.frame.FrameEvent;
import com.cm55.gs.task.BackgroundTask;
import com.cm55.gs.task.LongRunning;
import com.cm55.gs.term.swt.MainForm;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.FileChooser;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.Task;
import com.cm55.util.EDate;
import com.cm55.util.ETimestamp;
import com.cm55.util.TypeMarker;
import com.cm55.util.ExceptionHelper;
import com.cm55.util.JavaClassTree;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Alone用メインエントリポイント。
 */
@TypeMarker
public class AloneMain {

  static {
    // Static initializers run in textual order, so LogBootstrap is initialized before the logger
    // field below is obtained from LogFactory2.
    LogBootstrap.init();
  }
  
  private static final Logger log = LogFactory2.getLogger(AloneMain.class);
  
	public static void main(String[] args) {
	  // Applies the default logging setup first thing in main; client log output is only started
	  // later by ClientLog4jSetting.start, once the database is ready.
	  LogConfigurator.config(LogConfigurator.createDefaultSetting());
		
		// セキュアモードを設定
	  AppConfig.secureMode = true;
	  
	  // これは当面、user.dirと同一
	  AppConfig.logDir = new File(System.getProperty("user.dir"));

	  System.setSecurityManager(null);
	  
	  // テーブルレジストリを初期化
		TableRegistry.initialize();

	  // 表示を初期化
		Display display = new Display(); SwtUtils.initDisplay(display);
		// This undecorated shell is never opened; it only parents the notices and progress dialogs
		// shown during startup, and it is disposed before the main form is created.
		Shell startupShell = new Shell(display, SWT.NONE);
		startupShell.setText("商品スタッフII");
		
		// 表示に使用する色を初期化
		ColorDefs.initColors(display);

		/////////////////////////////////////////////////////////////////////////
		//  コマンド行引数
		/////////////////////////////////////////////////////////////////////////
		String dbUser = "sysdba"; String dbPass = "masterkey";
		// The flags -developer and -testrun stand alone, while -dbUser and -dbPass take the next
		// argument. Any token without a leading dash, any unknown option, or a value option given
		// last exits with status 1. For example, "-dbUser admin -testrun" sets dbUser to admin and
		// turns on debugEnabled; the credentials otherwise keep their built-in defaults.
		for (int i = 0; i < args.length; i++) {
			String spec = args[i];
			if (!spec.startsWith("-")) {
				System.err.println("Invalid Argument:" + spec);
				System.exit(1);
			}
			if (spec.equals("-developer")) {
				AppConfig.traceEnabled = true;
				continue;
			} else if (spec.equals("-testrun")) {
				AppConfig.debugEnabled = true;
				continue;
			}
			// Moves to the option's value; the loop's own increment then steps past it.
			i++;
			if (i >= args.length) {
				System.err.println("Invalid Argument or String required after " + spec);
				System.exit(1);
			}
			if (spec.equals("-dbUser")) {
				dbUser = args[i];
			} else if (spec.equals("-dbPass")) {
				dbPass = args[i];
			} else {
				System.err.println("Invalid Argument:" + spec);
				System.exit(1);
			}
		}

		//////////////////////////////////////////////////////////
		// システム設定初期化
		//////////////////////////////////////////////////////////

		// ユーザー名、パスワード
		AppConfig.userName = dbUser;
		AppConfig.userPassword = dbPass;

		/////////////////////////////////////////////////////////////
		// ローカルデータベースフォルダがなければ作成
		//////////////////////////////////////////////////////////////
		AppConfig.dataDir = new File(System.getProperty("user.home"));
		// Local data lives in a ".gs" folder under the user's home directory, and mkdirs also
		// creates any missing parents.
		AppConfig.dataDir = new File(AppConfig.dataDir, ".gs");
		if (!AppConfig.dataDir.exists()) AppConfig.dataDir.mkdirs();
		
		//////////////////////////////////////////////////////////////
		//  DBが存在しないが、バックアップファイルがあれば即時リストア
		//////////////////////////////////////////////////////////////
		boolean justRestored = restoreDatabaseIfMissing(startupShell, dbUser, dbPass);

		// The server wraps a connection to the database file through localhost. The file may not
		// exist yet; ensureDatabase next tries a session through this server to decide whether the
		// file must be created.
		AppConfig.server = new LocalServer(
		    GsdbConnector.openConnection("localhost", AppPaths.getDatabaseFile().toString(), dbUser, dbPass)
		);
		
		// The creator is only used if the trial session in ensureDatabase fails, the file is
		// absent and the user agrees to create it.
		DatabaseCreator checker = new DatabaseCreator(AppPaths.getDatabaseFile().toString(), dbUser, dbPass);

		// DBファイルなければ作成、パスワードなど他に問題あるばあいは終了
		if (!ensureDatabase(startupShell, checker)) System.exit(1);

		//////////////////////////////////////////////////////////////
		// データベース更新作業
		//////////////////////////////////////////////////////////////
		updateDatabase(startupShell, justRestored);

		// shutdown hook
		Runtime.getRuntime().addShutdownHook( new Thread() {
			@Override
			public void run() {
				// Runs on any JVM shutdown, including the many System.exit calls made after this
				// point.
				closeDatabase();
			}
		} );

		//////////////////////////////////////////////
		// システム設定を初期化
		//////////////////////////////////////////////
		SysConfig.load();

		//////////////////////////////////////////////
		// 倉庫が存在しない場合には作成
		//////////////////////////////////////////////
		Long depotId = ensureDepot();

		//////////////////////////////////////////////
		// 端末が存在しない場合には作成
		////////////////////////////////////////////// 
		ensureTerminal(depotId);

		//////////////////////////////////////////////
		// スタッフがいない場合、デフォルトを作成
		//////////////////////////////////////////////
		ensureStaff();

		//////////////////////////////////////////////
		// マスターデータの初期化
		//////////////////////////////////////////////
		initMasterData();

		//////////////////////////////////////////////
		// クライアントログ出力を開始する
		//////////////////////////////////////////////
		ClientLog4jSetting.start();

		// Installed only after the database, terminal and master data are set up, with the same
		// server the rest of the program uses.
		FrameEvent.install(display, AppConfig.server);

		//////////////////////////////////////////////
		// 集計日を取得し、その前日を求める
		//////////////////////////////////////////////
		Session session = AppConfig.server.getPersistence().getSession();
		CountingDay countingDay;
		try {
		  // The session is closed in finally even if the preference lookup throws, so the
		  // connection is not left open before the dialogs below.
		  countingDay = Preference.getPreference(session, CountingDay.class, true);
		} finally {
		  session.close();
		}
		// Daily work targets the day before the stored counting day: a stored day N gives N-1 to
		// both DailyWorker and DailyCounter.
		EDate countingDate = countingDay.getDate().addDays(-1);
		
		// 日次作業ワーカー
		new com.cm55.gs.swt.dialog.ProgressDialog(startupShell, "").run(new Task<Object>() {
			public Object execute(ProgressTracker info) {
				// The worker is created inside the progress dialog's task with the dialog's
				// tracker; the instance is not kept and the task returns null.
				new DailyWorker(info, AppConfig.server.getPersistence(), countingDate);
				return null;
			}
		});

		// DailyCountingの作業を開始する
		new DailyCounter(AppConfig.server.getPersistence(), countingDate);
		
		// System.gc()を定期的に呼び出すスレッド
		new Thread() {
		  @Override
		    public void run() {
		    // Loops forever, calling System.gc once a minute; the thread is not marked daemon, but
		    // the explicit System.exit calls end it along with the process.
		    while (true) {
		      try { Thread.sleep(60000); } catch (Exception e) {}
		      System.gc();
		    }
		  }
		}.start();

		//////////////////////////////////////////////
		// メインウィンドウ表示
		//////////////////////////////////////////////
		startupShell.dispose();

		// The main form shares the same Display that the startup shell used.
		MainForm form = new MainForm(display);

		Shell shell = form.shell;

		shell.open();
		
		// Registers the loop as the shared instance so any error it reports goes to
		// showFatalError, which always ends the process with status 1.
		EventLoop.setInstance(new EventLoop() {
		  @Override protected void handleError(Shell shell, Throwable th) {
		    showFatalError(shell, th);
		  }
		}).run(shell);
		
		if (log.isTraceEnabled()) log.trace("exit from dispatch loop");
		
		// Exits explicitly once the event loop returns, which also stops the endless gc thread and
		// triggers the shutdown hook.
		System.exit(0);
	}

  /**
   * Tries to record the error under the current terminal's id, which relies on ensureTerminal
   * having registered a current terminal. The notice says whether recording worked, then the
   * unwrapped exception's message, if any, is appended and its stack trace printed. The process
   * always exits afterwards.
   */
  protected static void showFatalError(Shell shell, Throwable th) {
    StringBuilder buf = new StringBuilder();
    buf.append("エラーが発生しました。プログラムを終了します。\n");
    
    // エラーをDBに記録する
    if (SystemError.recordError(AppConfig.server.getPersistence(), Terminal.getCurrent().f_id, th)) {
        buf.append("エラー内容はデータベースに記録されました。\n");
    } else {
     buf.append("エラー内容は記録されませんでした。ログを表示してください。\n");  
    }
    // Unwrapping shows the innermost cause's message instead of the message of a wrapping
    // exception.
    th = ExceptionHelper.unwrap(th);
    if (th.getMessage() != null) buf.append("※" + th.getMessage());
    th.printStackTrace();
    SwtUtils.showNotice(shell, buf.toString());
    System.exit(1);
  }
	
	/**
	 * Called only from the shutdown hook.
	 */
	private static void closeDatabase() {
		AppConfig.server.close();
	}

	//////////////////////////////////////////////////////////////////////////
	// データベースの作成
	//////////////////////////////////////////////////////////////////////////

	/**
	 * データベースへの接続を確認し、接続できなければ作成する。
	 */
	private static boolean ensureDatabase(Shell shell, final DatabaseCreator checker) {

	  // データベースにセッション接続
    Database2 database = AppConfig.server.getPersistence();
	  
		// Opening and immediately closing a session is just an access test. Success returns true,
		// a bad user or password exits with status 1, and an IoErrorException or any other
		// exception falls through to the creation steps below.
		Session session = null;
		try {
			
		  // セッションを開くことでデータベースのアクセスを試行
			session = database.getSession();
			session.close();
			
			// 正常にデータベースにアクセス可能
			return true;
			
		} catch (LoginFailedException e) {
			SwtUtils.showNotice(shell, "DBユーザ名あるいはパスワードが間違っています。");
			System.exit(1);
 			
		} catch (IoErrorException e) {
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// DBファイルを作成
		File databaseFile = AppPaths.getDatabaseFile();
		
		// An existing file that cannot be opened is not recreated; the user sees a list of likely
		// causes and the process exits with status 1. When the file is absent, declining creation
		// exits with status 0.
		if (databaseFile.exists()) {
			// 既にDBファイルは存在しているが、開くことができない場合、メッセージを表示して終了
			SwtUtils.showNotice(shell, "データベースファイルが存在しますが、接続できません\n" +
					"考えられる原因は以下の通りです。\n" +
					"\n" +
					"1.データベースが他のソフトで使用中か、コピー中である。\n" +
					"2.データベースのファイルフォーマットが違う（fdbとfbkの違いにご注意ください）。\n" +
					"3.Firebirdデータベースサーバがまだ起動中（数秒～１０数秒待ってください）。\n" +
					"4.Firebirdの上位バージョンで作成したデータベースを下位バージョンで使用。\n" +
					"5.DHCP設定にも関わらずDHCPサーバに物理的に接続していない。\n" );
			System.exit(1);
		} else {
			// 作成するかどうかを問い合わせ
			boolean yes = SwtUtils.askRetry(shell, 
					"データベースファイルに接続できません\n" +
					"データベースファイルを作成しますか？\n" +
					"\n" +
					"(" + AppPaths.getDatabaseFile().toString() + ")");
			
			// 作成しない場合、終了
			if (!yes) System.exit(0); 
		}

		try {

			// Creation runs inside a progress dialog. A false result from create is turned into a
			// RuntimeException, and checked exceptions and Errors are wrapped the same way, so
			// every failure reaches the catch below as a RuntimeException.
			new com.cm55.gs.swt.dialog.ProgressDialog(shell, "データベースファイル作成中").run(new Task<Object>() {
				public Object execute(ProgressTracker info) {
					try {
						boolean done = checker.create(info);
						if (!done) throw new RuntimeException();						
						return null;
					} catch (RuntimeException e) {
						throw e; 
					} catch (Exception e) {
						throw new RuntimeException(e);
					} catch (Error e) {
						throw new RuntimeException(e);
					}					
				}
			});
		} catch (RuntimeException e) {
			e.printStackTrace();
			SwtUtils.showNotice(shell, 
					"データベースファイルを作成できません\n" +
					"(" + AppPaths.getDatabaseFile().toString() + ")\n" + 
					"\n" +
					"Firebirdのインストールやユーザ名・パスワードを確認してください。\n" +
					"また、既に同じ名称の別のファイルが存在するかもしれません。\n" );
			System.exit(1);
		}

		// Reached only after the file has been created; every other failure path has already
		// exited.
		return true;
	}


	//////////////////////////////////////////////////
	// バックアップファイルからリストア
	//////////////////////////////////////////////////
	
	/**
	 * データベースファイルが存在せず、バックアップファイルが存在する場合にはリストアする。
	 * 
	 * @return データベースをリストアしたかどうか
	 */
	private static boolean restoreDatabaseIfMissing(Shell startupShell, final String dbUser, final String dbPass) {
		// Only acts when the database file is absent; an existing file returns false at once and
		// is never touched.
		final File databaseFile = AppPaths.getDatabaseFile();
		final File backupFile = AppPaths.getBackupFile();

		// データベースファイルが存在する場合は処理は不要
		if (databaseFile.exists()) return false;

		// バックアップファイルが存在しない場合
		if (! backupFile.exists()) {

			// Lists files in the backup file's folder whose names end in ".fbk", ignoring case.
			File dir = backupFile.getParentFile();
			String names[] = dir.list( new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().endsWith(".fbk");
				}	      
			});

			// If other .fbk files exist, they are listed with a hint to rename one. Answering yes
			// exits with status 1 so the user can rename it; answering no returns false, leaving
			// ensureDatabase to offer creating an empty database.
			if (names.length > 0) {
				StringBuilder s = new StringBuilder();
				s.append("データベースファイルもバックアップファイルもありませんが、\n");
				s.append("以下のfbkファイルがあります。\n");
				s.append("\n");
				for (String name: names) {
					s.append("　" + name + "\n");
				}
				s.append("\n");
				s.append("この中の一つをリストアして使用するには「gsdb.fbk」に名称変更してください。\n");
				s.append("\n");
				s.append("いったん実行を終了して、名称変更しますか？");
				if (SwtUtils.askRetry(startupShell, s.toString())) {
					System.exit(1);
				}
			}

			return false;
		}

		// 即時リストアの問い合わせ
		boolean yes = SwtUtils.askRetry(startupShell, "データベースファイルが無く、バックアップファイルがあります。\n"
		+ "（" + backupFile.toString() + "）\n" + "\n" + "リストアしてデータベースファイルを作成しますか？");

		// リストアしない場合、終了
		if (!yes)
			System.exit(1);

		// 即時リストア
		final String fDbUser = dbUser;
		// The restore uses the same user and password that main took from the command line.
		final String fDbPass = dbPass;
		try {
			new com.cm55.gs.swt.dialog.ProgressDialog(startupShell, "リストア中（進捗表示不可）").run(new Task<Object>() {

				public Object execute(ProgressTracker info) {
					try {
						// info.done is called after the restore returns, so the dialog only marks
						// completion; the dialog title says progress cannot be shown.
						new FirebirdBackup().setUserName(fDbUser).setPassword(fDbPass).restore(backupFile, databaseFile);
						info.done();
						return null;
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
		} catch (RuntimeException e) {
			e.printStackTrace();
			SwtUtils.showNotice(startupShell, "リストアが異常終了しました：" + e.getMessage());
			System.exit(1);
		}
		// A true result tells updateDatabase that the data came from a restore, which changes how
		// it asks about a backup.
		return true;
	}

	//////////////////////////////////////////////////////////////////////////
	// データーベースファイルの更新について
	//////////////////////////////////////////////////////////////////////////

	private static void updateDatabase(Shell startupShell, boolean justRestored) {
		// データベースにセッション接続
	  Database2 database = AppConfig.server.getPersistence();

		// The updater is final and assigned in try, so the return after System.exit in the catch
		// is needed for definite assignment, even though exit does not return normally.
		final SchemaUpdater updater;
		try {

			updater = new SchemaUpdater(database);

		} catch (DbException dbEx) {

			SwtUtils.showNotice(startupShell,
					"データベースファイルが異常か、あるいはアップデートに失敗しました。");
			System.exit(1);
			return;
		}

		// Zero means the versions match and nothing is done. A negative result means the database
		// version is higher than the one the program supports, so the process exits with status 1.
		// Only a positive result goes on to migration.
		if (updater.compareVersions() == 0)
			return;

		if (updater.compareVersions() < 0) {
			SwtUtils
					.showNotice(startupShell, "このデータベースのバージョン（"
							+ updater.getDbVersion()
							+ "）は"
							+ "プログラムのサポートするバージョン（"
							+ updater.getAppVersion()
							+ "）より"
							+ "大きいです。最新のプログラムをお使いください。"
					);
			System.exit(1);
		}

		//////////////////////////////////////////////////////////

		if (justRestored) {
			// After a fresh restore, the user is only told that an update will run; no backup is
			// offered.
			SwtUtils
					.showAlert((Control) startupShell, "データベースの更新作業を行います"
							+ "（DBバージョン " + updater.getDbVersion()
							+ " から " + updater.getAppVersion() + " へ）");
		} else {
			// Otherwise a backup is offered first. If it fails or is cancelled, the user must
			// confirm updating without one, and declining exits with status 1.
			boolean yes = SwtUtils.askRetry(startupShell, 
				"データベースの更新作業が必要です"
			+ "（DBバージョン " + updater.getDbVersion() + " から "
			+ updater.getAppVersion()
			+ " へ）\n"
			+ "万が一のために、更新の前にバックアップしますか？\n"
			);

			if (yes) {
				if (!backupDatabase(startupShell)) {
					yes = SwtUtils.askRetry(startupShell,
							"バックアップせずにデータベース更新を行っていいですか？\n"
							+ "「いいえ」でプログラム終了します。");
					if (!yes) {
						System.exit(1);
					}
				}
			}
		}

		// 更新前にデータベース接続をリフレッシュする
		database.refresh();

		try {

			final SchemaUpdater finalUpdater = updater;
			// Migration runs in a progress dialog with the refreshed connection; a DbException
			// from it shows a notice and exits with status 1.
			new com.cm55.gs.swt.dialog.ProgressDialog(startupShell, "データベース更新中").run(new Task<Object>() {

				public Object execute(ProgressTracker info) {
					finalUpdater.migrate(info);
					return null;
				}
			});
		} catch (DbException dbEx) {

			SwtUtils.showNotice(startupShell,
					"データベースファイルが異常か、あるいはアップデートに失敗しました。");
			System.exit(1);
		}
	}

	/**
	 * Loops until one backup succeeds (true), the user cancels the file chooser (false), or the
	 * user declines a retry after a failure (false). The user name, password and source database
	 * path all come from the persistence layer's error classifier.
	 */
	private static final boolean backupDatabase(Shell shell) {

		Database2 db = AppConfig.server.getPersistence();
		while (true) {

			File file = FileChooser.chooseFile(shell, "バックアップ", "fbk", null, true);
			if (file == null)
				return false;

			final FirebirdBackup backup = new FirebirdBackup();
			backup.setUserName(db.getErrorClassifier().getUserName());
			backup.setPassword(db.getErrorClassifier().getPassword());
			final File fFile = file;
			try {
				new com.cm55.gs.swt.dialog.ProgressDialog(shell, "バックアップ中（進捗表示不可）").run(new Task<Object>() {
					public Object execute(ProgressTracker prog_info) {
						try {
						  // The source path is read inside the task, from the same classifier that
						  // supplied the credentials.
						  File databasePath = new File(db.getErrorClassifier().getDatabasePath());
							backup.backup(databasePath, fFile);
							return null;
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				});
				return true;
			} catch (RuntimeException e) {
				// The wrapped exception's message is shown, and answering yes opens the file
				// chooser again.
				boolean yes = SwtUtils.askRetry(shell, "バックアップできません："
						+ e.getMessage() + "\n" + "再度バックアップを試しますか？");
				if (!yes)
					return false;
			}
		}
	}

	
	/** スタンドアロン用のサーバーコンテキスト */
	private static class LocalServer implements ServerContext {
	  /**
	   * Set once in the constructor and returned by getPersistence; setPersistence refuses to
	   * replace it.
	   */
	  private Database database;
	  
    LocalServer(Db databaseImpl) {
      
      // The anonymous subclass runs each long-running job on a BackgroundTask started here and
      // returns that task itself as the AsyncResult.
      database = new Database(databaseImpl) {        
        @Override
        public <T> AsyncResult<T> startLongRunning(DbConnection sessionImpl, LongRunning<T> longRunning) {
          // 長時間処理を専用スレッドで実行する
          BackgroundTask<T> longRunner = new BackgroundTask<>(sessionImpl, longRunning);
          longRunner.start();
          return longRunner;
        }
      };
    }
	  
    /**
     * Without a server process, most members return null, empty values or nothing, or throw
     * UnsupportedOperationException; only getPersistence, getClassTree, hasObject and
     * connectTerminal return meaningful values.
     */
    @Override
    public LogService getSettings() {
      return null;
    }
    @Override
    public Object getObject(Long terminalId) {
      return null;
    }
    @Override
    public void removeObject(Long terminalId) {
    }
    @Override
    public void flush() {
    }
    @Override
    public void setPersistence(Database2 queue) {
      // Throws on any call, so the database given to the constructor stays the only one.
      throw new RuntimeException();
    }
    @Override
    public Database2 getPersistence() {
      return database;
    }
    @Override
    public Set<Long> getIds() {
      // Always empty, since no other terminals are tracked.
      return java.util.Collections.emptySet();
    }
    @Override
    public boolean isTerminalOnline(Long targetId) {
      throw new UnsupportedOperationException();
    }
    @Override
    public boolean isTerminalBusy(Long targetId) {
      throw new UnsupportedOperationException();
    }
    @Override
    public LogSetting getLogSetting(Long targetId) {
      throw new UnsupportedOperationException();
    }
    @Override
    public void setLogSetting(Long targetId, LogSetting logSetting) {
      throw new UnsupportedOperationException();
    }
    @Override
    public StorageFile getTempTable() {
      throw new UnsupportedOperationException();
    }
    @Override
    public AsyncResult openLongRunner(StorageFile temp) {
      throw new UnsupportedOperationException();
    }
    @Override
    public FileInfo[] listFiles(String dir) {
      throw new UnsupportedOperationException();
    }
    @Override
    public boolean hasObject(Long terminalId) {
      // Returns true for any id; ensureTerminal calls it and ignores the result.
      return true;
    }
    @Override
    public void log(ETimestamp dateTime, String message, String[] terminalName) {
    }
    /**
     * The warning events of the server. Standalone there is no server sending any, so the
     * subscription never receives an event and cancelling it has nothing to drop.
     */
    public AsyncResult<LogEvent> listenEvents() {
      return new AsyncResult<LogEvent>() {
        @Override
        public LogEvent getResult() {
          return null;
        }
        @Override
        public void cancel() {
        }
      };
    }
    public boolean connectTerminal(Long terminalId) {
      return true;
    }
    @Override
    public AsyncResult<Object> getDefaultSession() {
      throw new UnsupportedOperationException();
    }
    @Override
    public JavaClassTree getClassTree() {
      // The class tree is built from the class holding the program version.
      return JavaClassTree.getInstance(com.cm55.gs.Version.class);
    }
    @Override
    public TaskCallbackHub getTaskCallbacks() {
      throw new UnsupportedOperationException();
    }
    @Override
    public void close() {
    }
	}

	
	
	/** 倉庫が存在しない場合には作成し、最初の倉庫IDを返す。*/
	private static Long ensureDepot() {

    // Depot ids are read in ascending order. With no rows, depot number 1 is created, linked to
    // the center server that findOrCreateCenter returns, committed, and its id returned. Otherwise
    // the smallest existing id is returned.
    if (log.isTraceEnabled()) log.trace("ensureDepot");
    
		// finally closes the session on both return paths and on any exception.
		Session session = AppConfig.server.getPersistence().getSession();
		try {
		  
		  // データベースからdepotを取得してみる
			Long depotIds[] = session.queryArray(Long.class, 
			    "select f_id from gs_depot order by f_id");
			
			// depotが1つも存在しない場合
			if (depotIds.length == 0)	{
        
				// 最初の倉庫を作成する
				
        // 倉庫ストアを取得して新しい倉庫を作成
				Depot.DepotStore store = session.getStore(Depot.class);
				Depot depot = store.newRecord();
				
				// 中央サーバーのIDをセット
				Server.ServerFactory serverStore = session.getStore(Server.class);
				depot.dpt_server_id = serverStore.findOrCreateCenter().f_id;
				depot.dpt_number = 1;
				depot.dpt_name = "デフォルト";
				depot.dpt_display = true;
				
				depot.write(null);
				session.commit();
				
				return depot.f_id;
			}
			
			// 存在する場合には、その最初の倉庫IDを返す。
			return depotIds[0];

		} finally {
			session.close();
		}
	}


	/** 最初の端末を作成。これが存在する必要がある。*/
	private static void ensureTerminal(Long depotId) {
    if (log.isTraceEnabled()) log.trace("ensureTerminal");

    Session session = AppConfig.server.getPersistence().getSession();
		// Either the first terminal is created under the given depot, or the lowest existing
		// terminal id is reused. In both cases the last-connection time is set to now and
		// committed before the terminal is registered as current.
		Long terminalId;
		try {
			Long termIds[] = session.queryArray(Long.class, 
			    "select f_id from gs_terminal order by f_id");
			if (termIds.length == 0)	{
				// 最初の端末を作成する
				Terminal.TerminalFactory termStore = session.getStore(Terminal.class);
				Terminal term = termStore.newRecord();
				// The id is taken from the new record before write and later used with getRecord,
				// so newRecord must already have assigned it.
				terminalId = term.f_id;
				Server.ServerFactory serverStore = session.getStore(Server.class);
				term.trm_server_id = serverStore.findOrCreateCenter().f_id;
				term.trm_name = "デフォルト";
				term.trm_depot_id = depotId;
				term.trm_last_con = new ETimestamp();
				term.write(null);
				session.commit();
			} else {
				// 存在する端末をとる
				terminalId = termIds[0];
				
				// 最終接続時刻を記録する
				Terminal terminal = (Terminal) session.getRecord(terminalId);
				// Refreshes the last-connection timestamp on every start, not only when the
				// terminal is first created.
				terminal.trm_last_con = new ETimestamp();
				terminal.write(null);
				session.commit();
			}
			
			// 存在する端末を「現在の端末」として登録する
			Terminal.registerCurrent((Terminal)session.getRecord(terminalId));
		} finally {
			session.close();
		}

		// Called after the session is closed; on LocalServer it always returns true and the result
		// is unused.
		AppConfig.server.hasObject(terminalId);
	}

	private static void ensureStaff() {
    if (log.isTraceEnabled()) log.trace("ensureStaff");
    
		Session session = AppConfig.server.getPersistence().getSession();

		try {

			// スタッフが１つもいない場合には、デフォルトスタッフを作成する
			int count = (Integer)session.queryObject("select count(f_id) from gs_staff");
			if (count > 0) return;

			// Creates a location, household, person and staff in that order. Each record is
			// written before the next so its f_id can be stored as the next record's link, and one
			// commit at the end saves all four.
			Location.LocationStore locStore = session.getStore(Location.class);
			Location loc = locStore.newRecord();
			loc.write(null);

			Household.HouseholdStore houseStore = session.getStore(Household.class);
			Household house = houseStore.newRecord();
			house.hsh_location_id = loc.f_id;
			house.write(null);

			Person.PersonStore personStore = session.getStore(Person.class);
			Person person = personStore.newRecord();
			person.psn_name = "デフォルト　太郎";
			person.setYomi("でふぉると　たろう");
			person.psn_household_id = house.f_id;
			person.write(null);

			Staff.StaffStore staffStore = session.getStore(Staff.class);
			Staff staff = staffStore.newRecord();
			staff.stf_active = true;
			staff.stf_person_id = person.f_id;
			staff.write(null);

			session.commit();
		} finally {
			session.close();
		}
	}

	/** 顧客の支払い方法やシステムの商品などのマスター情報を初期化する */
	private static void initMasterData()  {
		// The three master-data initializers share one session and one commit. RecoveryMethod is
		// initialized afterwards against the persistence layer, outside that session.
		Session session = AppConfig.server.getPersistence().getSession();
		try {
			SalesCategory.initDefaults(session);
			CustomerPayMethod.ensureAllSystems(session);
			Goods.ensureAllSystemGoods(session);
			session.commit();
		} finally {
			session.close();
		}
		RecoveryMethod.initialize(AppConfig.server.getPersistence());
	}
	
  /**
   * Creates a child tracker of 10 steps and advances it every 500 ms, about five seconds in total.
   */
  private static void simulateProgress(ProgressTracker progRoot) {
    ProgressTracker progArray = progRoot.createChild(null, 10);
    for (int i = 0; i < 10; i++) {
      try { Thread.sleep(500); } catch (Exception e) {}
      progArray.inc();
    }
  }
	
}
