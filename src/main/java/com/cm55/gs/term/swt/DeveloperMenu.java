/*
 * Builds the developer menu as five titled groups of buttons whose strings name handler methods of
 * this class, and implements those handlers. Most handlers pass a DbAction to runInSession, so the
 * dialog, index rebuild or printer call they start is given the menu's shell and a Session. The
 * log features pair TraceSettingDialog edits, for this terminal, another terminal or the server,
 * with log windows built by FrameFactory objects. Each of those factories subscribes to log events
 * when it creates a window and unsubscribes or cancels when that window closes. One checkbox field
 * carries the print-preview choice into GlobalFlag.
 */
package com.cm55.gs.term.swt;

import com.cm55.ui.CommandButton;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.UDButton;
import com.cm55.process.Descriptor;
import com.cm55.gs.Version;
import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.log.ClientLog4jSetting;
import com.cm55.gs.log.ClientLogEventAppender;
import com.cm55.gs.log.Log4jSetting;
import com.cm55.gs.log.LogConfigurator;
import com.cm55.gs.log.LogListener;
import com.cm55.gs.log.LogSetting;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.AsyncResult;
import com.cm55.gs.swt.settings2.ServerStatsPanel;
import com.cm55.gs.swt.settings2.TerminalListPanel.TerminalSelector;
import com.cm55.gs.swt.bug.BugListWindow;
import com.cm55.gs.swt.bug.BugSettings;
import com.cm55.gs.swt.dialog.frame.FrameEvent;
import com.cm55.gs.swt.dialog.frame.FrameFactory;
import com.cm55.gs.swt.panels.GlobalFlag;
import com.cm55.gs.swt.panels.PrinterHelper;
import com.cm55.gs.swt.dev.SqlTestPanel;
import com.cm55.gs.swt.panels.TraceSettingPanel;
import com.cm55.gs.swt.panels.TraceSettingPanel.TraceSettingDialog;
import com.cm55.gs.swt.panels.TraceSettingPanel.TraceSettingInput;
import com.cm55.gs.swt.maintenance.DbInfoPanel;
import com.cm55.gs.swt.maintenance.IndexRebuilder;
import com.cm55.gs.swt.log.LogPanel;
import com.cm55.gs.swt.log.LogWindow;
import com.cm55.gs.swt.supplier.excelmaker.SupplierGoodsImportPanel.GoodsListWindow;
import com.cm55.util.JavaClassTree;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.FieldMarker;

import java.io.File;
import java.lang.reflect.Method;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

/**
 * 開発用メニュー
 */
public class DeveloperMenu extends TermMenu {
  /**
   * Checkbox in the test group. The CommandButton there is given this field's name, and
   * printPreview reads its selection, so a rename must change both the field and that string.
   */
  @FieldMarker public Button printPreviewCheck;

  DeveloperMenu() {

    // The third argument of each UDButton equals the name of a public method below that takes a
    // SelectionEvent, so a handler and its string must be renamed together. Empty LabelItem
    // entries sit between buttons inside a group.
    super("開発用",  new Item2[]{

        new TextItem(null, "ｲﾝﾃﾞｯｸｽ再構築", new ItemList(
            new UDButton(null, "DB-IDX", "recreateDBIndexes"),
            new LabelItem(null, ""),
            new UDButton(null, "商品名IDX","recreateGoodsIndexes"),
            new UDButton(null, "個人名IDX","recreatePersonIndexes"),
            new UDButton(null, "ｸﾞﾙｰﾌﾟ名IDX", "recreateGroupIndexes"),
            new UDButton(null, "電話番号IDX","recreatePhoneIndexes"),
            new UDButton(null, "メールIDX", "recreateMailIndexes"),
            new LabelItem(null, ""),
            new UDButton(null, "DBサニティ", "dbSanityCheck")
        )),
        
        new TextItem(null, "端末ログ", new ItemList(
            new UDButton(null, "自端末ログ設定", "selfLogSetting"),
            new UDButton(null, "自端末ログ表示", "selfLogFrame"),
            new LabelItem(null, ""),
            new UDButton(null, "他端末ログ設定", "otherLogSetting")
        )),

        new TextItem(null, "サーバログ・監視", new ItemList(
            new UDButton(null, "サーバログ設定", "serverLogSetting"),
            new UDButton(null, "サーバログ表示", "serverLogFrame"),
            new LabelItem(null, ""),
            new UDButton(null, "ソケット統計情報", "serverSocketStatistics")
        )),
        
        new TextItem(null, "テスト用", new ItemList(
            new CommandButton("printPreviewCheck", "プレビューのみ", "printPreview"),            
            new UDButton(null, "SQLテスト", "sqlTest"),
            new UDButton(null, "テスト1","developerTest1"),
            new UDButton(null, "テスト2","developerTest2"),
            new UDButton(null, "テスト3","developerTest3"),
            new LabelItem(null, ""),
            new UDButton(null, "ツール", "developerTool")
        )),
        new TextItem(null, "バグ・要望", new ItemList(
            new UDButton(null, "DB設定", "bugConfig"),
            new UDButton(null, "一覧", "bugList"),
            new LabelItem(null, ""),            
            new UDButton(null, "旧Excel読込", "excelMaint")
        ))
    });

  }

  // *************************************************************************
  // インデックス再構築
  // *************************************************************************

  @MethodAnnotation
  public void recreateDBIndexes(SelectionEvent ev) {
    // Rebuilds the whole database's indexes, whereas the buttons below each rebuild one index with
    // the same shell and session.
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      IndexRebuilder.rebuildDatabaseIndexes(shell, session);
    }});
  }

  @MethodAnnotation
  public void recreateGoodsIndexes(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      // The goods, person and group rebuilds first obtain a task from a factory method and then
      // run it, while phone and mail call a rebuild method directly.
      IndexRebuilder.createGoodsNameIndexTask().run(shell, session);
    }});
  }

  @MethodAnnotation
  public void recreatePersonIndexes(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      IndexRebuilder.createPersonNameIndexTask().run(shell, session);
    }});
  }

  @MethodAnnotation
  public void recreateGroupIndexes(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      IndexRebuilder.createGroupNameIndexTask().run(shell, session);
    }});
  }

  @MethodAnnotation
  public void recreatePhoneIndexes(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      IndexRebuilder.rebuildPhoneIndex(shell, session);
    }});
  }

  @MethodAnnotation
  public void recreateMailIndexes(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      IndexRebuilder.rebuildMailAddressIndex(shell, session);
    }});
  }

  @MethodAnnotation
  public void dbSanityCheck(SelectionEvent e) {
    // This is the only runInSession call in this class that passes false; every other handler here
    // passes true.
    runInSession(false, new DbAction() { @Override public void perform(Session session) {
      (new DbInfoPanel.Item(shell)).open(session);
    }});
  }

  
  //*************************************************************************
  // テスト
  //*************************************************************************

  @MethodAnnotation
  public void developerTest1(SelectionEvent ev) {
    // The three test buttons split one PrinterHelper sequence: prepare the dialog, print a test
    // receipt, then close the dialog. Each step is a separate runInSession call.
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      PrinterHelper.prepareDialog(shell, session);
    }});
  }
  @MethodAnnotation
  public void developerTest2(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      PrinterHelper.printTestReceipt(shell, session);
    }});
  }
  @MethodAnnotation
  public void developerTest3(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      PrinterHelper.closeDialog(shell, session);
    }});
  }

  @MethodAnnotation
  public void developerTool(SelectionEvent ev) {

    // Tools is looked up by name at run time, so this class has no compile-time dependency on it.
    // If the class or its show(Shell) method cannot be found, the stack trace is printed and
    // nothing opens.
    Method method = null;

    try {
      Class<?> toolsClass = Class.forName("com.cm55.gs.tools.Tools");
      method = toolsClass.getMethod("show", Shell.class);
      if (method == null) return;
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    }

    // The variable method is assigned twice, so it is copied into a final local that the anonymous
    // DbAction can capture.
    final Method targetMethod = method;

    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      try {
        // The null receiver works only because show is static. Any exception that show throws
        // arrives wrapped in InvocationTargetException and is only printed.
        targetMethod.invoke(null,shell);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }});
  }

  @MethodAnnotation
  public void rebootTest(SelectionEvent e) {
    // Outside secure mode the restart is refused with a notice and no session is used.
    if (!AppConfig.secureMode) {      
      SwtUtils.showNotice(shell, "クライアント・サーバ版では動作しません");
      return;
    } 
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      // Describes the new process: its work directory is logDir/reboot, its command line carries
      // the user name and password, and its delay is 5.
      Descriptor d = new Descriptor();
      d.setWorkDir(new File(AppConfig.logDir, "reboot"));
      d.setCommandLine("-ea -cp c:/devel/ework/gs/bin com.cm55.gs.alone.AloneStart "+ AppConfig.userName + " " + AppConfig.userPassword+ (AppConfig.traceEnabled?"":"-developer"));
      d.setDelay(5);
      try {
        d.prepare();
      } catch (Exception ex) {
        ex.printStackTrace();
        return;
      }
      // prepare must succeed before execute is tried. A failure at either step prints the trace
      // and returns, and this process keeps running.
      try {
        d.execute();
      } catch (Exception ex) {
        ex.printStackTrace();
        return;
      }
      // Reached only after both prepare and execute returned normally; this JVM then ends with
      // status 0.
      System.exit(0);
    }});
  }

  //*************************************************************************
  // スクリプトテスト
  //*************************************************************************
  
  @MethodAnnotation
  public void scriptTest(SelectionEvent ev) {

    runInSession(true, new DbAction() { @Override public void perform(Session session) {
    }});
    
  }

  @MethodAnnotation
  public void printPreview(SelectionEvent ev) {
    // Copies the checkbox's current selection into GlobalFlag on each click, so the flag always
    // follows the box.
    GlobalFlag.setValue(printPreviewCheck.getSelection());
  }


  @MethodAnnotation
  public void selfLogSetting(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      ClientLog4jSetting setting;
      // Loads this terminal's stored ClientLog4jSetting. The same object is handed to the dialog
      // and, on a non-null result, is what gets saved and applied.
      setting = TerminalPreference.getForCurrentTerminal(session,
          ClientLog4jSetting.class);
      TraceSettingPanel panel = new TraceSettingPanel("", true);
      JavaClassTree classTree;
      // In secure mode the class tree is built locally from
      // JavaClassTree.getInstance(Version.class); otherwise it is fetched through the server's
      // remote interface.
      if (AppConfig.secureMode) classTree = JavaClassTree.getInstance(Version.class);
      else classTree =  AppConfig.server.getRemote().getClassTree();
      Boolean result = (new TraceSettingDialog(shell, "自端末ログ設定", panel)).edit(
          session, new TraceSettingInput(classTree, setting));
      // A non-null result saves the setting for this terminal, copies its sendLogToServer flag
      // into AppConfig and reconfigures logging from the setting's string form. A null result
      // changes nothing.
      if (result != null) {
        TerminalPreference.setForCurrentTerminal(session, setting);
        AppConfig.sendLogToServer = setting.sendLogToServer;
        LogConfigurator.config(setting.toString());
      }
    }});
  }

  /**
   * This factory is static, so one factory and its window state are shared by every DeveloperMenu
   * instance. It can be static because, unlike bugFrame, it never reads shell.
   */
  private static FrameFactory<LogWindow> clientLogFrame =
      new FrameFactory<LogWindow>() {
    // Replaced on each createFrame, so logAccept always appends to the panel of the most recently
    // created window.
    LogPanel logPanel;
    @Override protected LogWindow createFrame() {
      var logFrame = new LogWindow("自端末ログ");
      logPanel = logFrame.getPanel();
      // Registers this factory under the method name "logAccept", which must match the method
      // below. frameClosing removes the registration before the base class closes the window.
      ClientLogEventAppender.addListener(this, "logAccept");
      return logFrame;
    }
    @MethodAnnotation
    @Override protected void frameClosing(FrameEvent e) {
      ClientLogEventAppender.removeListener(this);
      super.frameClosing(e);
    }
    @MethodAnnotation
    public void logAccept(LogListener e) {
      logPanel.appendLogEntry(e);
    }
  };

  @MethodAnnotation
  public void selfLogFrame(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      // The session passed in is not used; only the shared factory's show is called.
      clientLogFrame.show();
    }});
  }

  @MethodAnnotation
  public void otherLogSetting(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      Long terminalId = new TerminalSelector(shell).openForResult(session);
      // A null id from the selector ends the handler with no change.
      if (terminalId == null) return;
      // The current terminal is rejected with a notice, because selfLogSetting is the handler that
      // edits it.
      if (terminalId.equals(Terminal.getCurrent().f_id)) {
        SwtUtils.showNotice(shell, "ここでは自端末は指定できません"); return;
      }
      // The Terminal is looked up only to put its trm_name into the dialog title.
      Terminal terminal = (Terminal)session.find(terminalId);

      ClientLog4jSetting setting = TerminalPreference.
          getForTerminal(session, terminalId, ClientLog4jSetting.class);
      TraceSettingPanel panel = new TraceSettingPanel("", true);
      Boolean result = (new TraceSettingDialog(shell, "「"+terminal.trm_name+"」ログ設定", panel)).edit(
          session,
          new TraceSettingInput(AppConfig.server.getRemote().getClassTree(), setting));
      if (result != null) {
        // Only stores the setting for the chosen terminal; logging in this process is not
        // reconfigured.
        TerminalPreference.setForTerminal(session, terminalId, setting);
      }
    }});
  }

  @MethodAnnotation
  public void serverLogSetting(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      // Reads the server's LogSetting and hands only its Log4jSetting to the dialog. On a non-null
      // result, the logSetting object itself is sent back with setLogSetting.
      LogSetting logSetting = AppConfig.server.getRemote().getLogSetting(null);
      Log4jSetting setting = logSetting.getLog4jSetting();
      // The panel carries a warning that careless settings can drive the server into a crash
      // state.
      TraceSettingPanel panel = new TraceSettingPanel(
          "※注意※　やみくもに設定するとサーバがクラッシュ状態になることがあります", false);
      Boolean result = (new TraceSettingDialog(shell, "サーバログ設定", panel)).edit(session,
          new TraceSettingInput(AppConfig.server.getRemote().getClassTree(), setting));
      if (result != null) {
        AppConfig.server.getRemote().setLogSetting(null, logSetting);
      }
    }});
  }

  private static FrameFactory<LogWindow> serverLogWindow =
      new FrameFactory<LogWindow>() {
    // Set in createFrame and cancelled in frameClosing, so a window must have been created before
    // a close can cancel it.
    AsyncResult<Object> asyncResult;
    @Override protected LogWindow createFrame() {
      asyncResult = AppConfig.server.getRemote().getDefaultSession();
      LogWindow logFrame = new LogWindow("サーバログ");
      final LogPanel logPanel = logFrame.getPanel();
      // Log events arriving on the server's default session are appended to this window's panel
      // through the annotated processEvent.
      asyncResult.addListener(LogListener.class, new Object() {
        @MethodAnnotation public void processEvent(LogListener e) {
          logPanel.appendLogEntry(e);
        }
      });
      return logFrame;
    }
    @Override
    @MethodAnnotation
    protected void frameClosing(FrameEvent e) {
      // Cancels the async result to stop the event stream before the base class closes the window.
      asyncResult.cancel();
      super.frameClosing(e);
    }
  };

  @MethodAnnotation
  public void serverLogFrame(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      serverLogWindow.show();
    }});
  }

  @MethodAnnotation
  public void serverSocketStatistics(SelectionEvent e) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      (new ServerStatsPanel.Dialog(shell)).open(session);
    }});
  }

  //*************************************************************************
  // SQLテスト
  //*************************************************************************
  @MethodAnnotation
  public void sqlTest(SelectionEvent e) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      (new SqlTestPanel.Dialog(shell)).open(session);
    }});
  }
  
  //*************************************************************************
  // Excel一括読込/メンテナンス
  //*************************************************************************
    
  @MethodAnnotation
  public void excelMaint(SelectionEvent e) {
    runInSession(true, new DbAction() { @Override public void perform(Session conn) {
      (new GoodsListWindow(shell)).open(conn);
    }});
  }
  
  public void doNothing(SelectionEvent e) {
  }
  
  @MethodAnnotation
  public void bugConfig(SelectionEvent ev) {
    runInSession(true,  new DbAction() { @Override public void perform(Session session) {
      BugSettings.configure(shell, session);
    }});
  }

  /**
   * An instance field rather than a static one, because createFrame reads this menu's shell.
   */
  protected FrameFactory bugFrame = new FrameFactory<BugListWindow>() {
    @Override
    protected BugListWindow createFrame() {
      return BugSettings.createListWindow(shell, AppConfig.server);
    }    
  };
  
  @MethodAnnotation
  public void bugList(SelectionEvent e) {
    // No session is involved here; the bug list window is built from the shell and
    // AppConfig.server.
    bugFrame.show();
  }
  
}
