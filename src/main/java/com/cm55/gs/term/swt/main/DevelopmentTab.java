/*
 * Builds the developer tab of root-permission menu actions, split into a terminal-log group and a
 * developer-test group. Each action passes its work to runDbAction as a DbAction whose perform
 * receives a Session, then opens a dialog, frame or console output owned by ShellHolder.shell. The
 * log-setting actions load a ClientLog4jSetting preference, hand it to a TraceSettingDialog, and
 * store it only when the dialog returns non-null. The log window comes from one shared
 * FrameFactory that listens for client log events between createFrame and frameClosing.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.Version;
import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.db.main.MenuAction;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.log.ClientLog4jSetting;
import com.cm55.gs.log.ClientLogEventAppender;
import com.cm55.gs.log.LogConfig;
import com.cm55.gs.log.LogListener;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.frame.FrameEvent;
import com.cm55.gs.swt.dialog.frame.FrameFactory;
import com.cm55.gs.swt.log.LogPanel;
import com.cm55.gs.swt.log.LogWindow;
import com.cm55.gs.swt.panels.PrinterHelper;
import com.cm55.gs.swt.panels.TraceSettingPanel;
import com.cm55.gs.swt.dev.SqlTestPanel;
import com.cm55.gs.swt.settings2.TerminalListPanel;
import com.cm55.gs.term.swt.DbAction;
import com.cm55.ui.SwtUtils;
import com.cm55.util.JavaClassTree;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.TextUtil;

import java.lang.reflect.Method;

import org.eclipse.swt.widgets.Shell;

/**
 * 開発関連
 */
public class DevelopmentTab extends MainTab {

  private static final Logger logger = LogFactory2.getLogger(DevelopmentTab.class);

  public static MenuAction selfLogSettingFunc = new NamedFunc("selfLogSetting", "自端末ログ設定", MenuAction.Permission.ROOT) {

    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        @Override
        public void perform(Session dc) {
          // Loaded for the current terminal; this same object goes into the dialog input and, on
          // confirmation, is stored and applied, so the dialog's result is read from it rather
          // than from the Boolean.
          ClientLog4jSetting empty = TerminalPreference.getForCurrentTerminal(dc, ClientLog4jSetting.class);

          TraceSettingPanel tp = new TraceSettingPanel("", true);
          JavaClassTree classTree = null;
          // In secure mode the class tree is built locally from Version's class instead of being
          // fetched through AppConfig.server.
          if (AppConfig.secureMode) {
            classTree = JavaClassTree.getInstance(Version.class);
          } else {
            classTree = AppConfig.server.getClassTree();
          }

          Boolean ok = new TraceSettingPanel.TraceSettingDialog(ShellHolder.shell, "自端末ログ設定", tp).show(dc,
              new TraceSettingPanel.TraceSettingInput(classTree, empty));
          // A null result means the dialog was not confirmed, so nothing is stored or applied.
          if (ok != null) {
            TerminalPreference.setForCurrentTerminal(dc, empty);
            // Besides storing the preference, the setting takes effect in the running process: the
            // send-to-server flag is copied into AppConfig and LogConfig is reconfigured from the
            // setting's string form.
            AppConfig.sendLogToServer = empty.sendLogToServer;
            LogConfig.config(empty.toString());
          }
        }
      });
    }
  };

  /**
   * Static, so every use of the log-frame action goes through this one factory; logPanel holds the
   * panel of the most recently created frame and is where logAccept writes entries.
   */
  private static FrameFactory<LogWindow> logFrameHolder = new FrameFactory<LogWindow>() {

    LogPanel logPanel;

    @Override
    protected LogWindow createFrame() {
      LogWindow frame = new LogWindow("自端末ログ");
      logPanel = frame.getPanel();
      // ログイベントを名前で指定したメソッドで受け取る
      ClientLogEventAppender.addListener(this, "logAccept");
      return frame;
    }

    @Override
    @MethodAnnotation
    protected void frameClosing(FrameEvent cfe) {
      // Removes the listener added in createFrame before the normal closing steps run, so entries
      // stop reaching this frame's panel.
      ClientLogEventAppender.removeListener(this);
      super.frameClosing(cfe);
    }

    @MethodAnnotation
    public void logAccept(LogListener logEventWrapper) {
      logPanel.appendLogEntry(logEventWrapper);
    }
  };

  public static MenuAction selfLogFrameFunc = new NamedFunc("selfLogframe", "自端末ログフレーム", MenuAction.Permission.ROOT) {

    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        @Override
        public void perform(Session dc) {
          logFrameHolder.showFrame();
        }
      });
    }
  };

  public static MenuAction otherLogSettingFunc = new NamedFunc("otherLogSetting", "他端末ログ設定", MenuAction.Permission.ROOT) {

    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        @Override
        public void perform(Session dc) {
          Long terminalId = new TerminalListPanel.TerminalSelector(ShellHolder.shell).select(dc);
          // A null id means no terminal was chosen.
          if (terminalId == null) {
            return;
          }
          // The current terminal is rejected here because selfLogSettingFunc handles it and also
          // applies the change to this process; this action only stores the preference for another
          // terminal.
          if (terminalId.equals(Terminal.getCurrent().f_id)) {
            SwtUtils.showNotice(ShellHolder.shell, "ここでは自端末は指定できません");
            return;
          }
          final Terminal terminal = (Terminal) dc.findById(terminalId);
          ClientLog4jSetting empty = TerminalPreference.getForTerminal(dc, terminalId, ClientLog4jSetting.class);
          TraceSettingPanel tp = new TraceSettingPanel("", true);

          // Unlike the self setting, this always takes the class tree from the server, whatever
          // the secure-mode flag says.
          Boolean ok = new TraceSettingPanel.TraceSettingDialog(ShellHolder.shell, "「" + terminal.trm_name + "」ログ設定", tp).show(dc,
              new TraceSettingPanel.TraceSettingInput(AppConfig.server.getClassTree(), empty));
          if (ok != null) {
            TerminalPreference.setForTerminal(dc, terminalId, empty);
          }
        }
      });
    }
  };

  // SQLテスター
  public static MenuAction sqlTestFunc = new NamedFunc("sqlTest", "SQLテスト", MenuAction.Permission.ROOT) {

    @Override
    public void execute() {
      runDbAction(false, new DbAction() {
        @Override
        public void perform(Session dc) {
          new SqlTestPanel.Dialog(ShellHolder.shell).open(dc);
        }
      });
    }
  };

  // テスト1
  public static MenuAction developerTest1Func = new NamedFunc("developerTest1", "テスト1", MenuAction.Permission.ROOT) {

    @Override
    public void execute() {
      runDbAction(false, new DbAction() {
        @Override
        public void perform(Session dc) {
          // Tests 1 to 3 call PrinterHelper's prepareDialog, printTestReceipt and closeDialog
          // respectively, each in its own runDbAction.
          PrinterHelper.prepareDialog(ShellHolder.shell, dc);
        }
      });
    }
  };

  // テスト2
  public static MenuAction developerTest2Func = new NamedFunc("developerTest2", "テスト2", MenuAction.Permission.ROOT) {

    @Override
    public void execute() {
      runDbAction(false, new DbAction() {
        @Override
        public void perform(Session dc) {
          PrinterHelper.printTestReceipt(ShellHolder.shell, dc);
        }
      });
    }
  };

  public static MenuAction developerTest3Func = new NamedFunc("developerTest3", "テスト3", MenuAction.Permission.ROOT) {

    @Override
    public void execute() {
      runDbAction(false, new DbAction() {
        @Override
        public void perform(Session dc) {
          PrinterHelper.closeDialog(ShellHolder.shell, dc);
        }
      });
    }
  };

  // ツール
  public static MenuAction developerToolFunc = new NamedFunc("developerTool", "ツール", MenuAction.Permission.ROOT) {

    @Override
    public void execute() {
      runDbAction(false, new DbAction() {
        @Override
        public void perform(Session dc) {
          Method method;
          try {
            // The tools class is looked up by name at run time; if it or its static show(Shell)
            // method cannot be found, the exception's stack trace is printed and nothing is shown.
            Class<?> toolsClass = Class.forName("com.cm55.gs.tools.Tools");
            method = toolsClass.getMethod("show", Shell.class);
            if (method == null) {
              return;
            }
          } catch (Exception ex) {
            ex.printStackTrace();
            return;
          }
          // Copied into a local that is never reassigned so the nested anonymous DbAction can use
          // it.
          Method m = method;
          runDbAction(false, new DbAction() {
            @Override
            public void perform(Session dc) {
              try {
                // Invoked as a static method, with a null receiver and the shell as its only
                // argument; failures inside show are printed, not rethrown.
                m.invoke(null, ShellHolder.shell);
              } catch (Exception ex) {
                ex.printStackTrace();
              }
            }
          });
        }
      });
    }
  };

  // XMLを文字列リテラルの形にして標準出力に出す。
  public static MenuAction xmlToStringFunc = new NamedFunc("xmlToString", "XML変換", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(false, new DbAction() {
        @Override
        public void perform(Session dc) {
          String xml = new TextInputDialog.TextInputPanel(ShellHolder.shell, "XML->文字列変換").show(dc, null);
          if (xml == null) {
            return;
          }
          // Each input line becomes a Java string literal fragment ending in " +", with only
          // double quotes escaped; for example the line <a x="1"/> prints "<a x=\"1\"/>" + and the
          // last line also gets the trailing plus.
          for (String s : TextUtil.splitLines(xml, false)) {
            System.out.print("\"");

            for (char c : s.toCharArray()) {
              if (c == '"') {
                System.out.print("\\\"");
              } else {
                System.out.print(c);
              }
            }
            System.out.println("\" +");
          }
        }
      });
    }
  };

  /*
   * タブ本体
   */

  DevelopmentTab() {
    // Both groups hold their actions in the order given here; g1 has the three log actions, g2 the
    // SQL tester, the three printer tests, the tool launcher and the XML converter.
    this.title = "開発";

    FuncGroup g1 = new FuncGroup("端末ログ", new FuncHolder(null, selfLogSettingFunc),
        new FuncHolder(null, selfLogFrameFunc), new FuncHolder(null, otherLogSettingFunc));

    FuncGroup g2 = new FuncGroup("開発者テスト", new FuncHolder(null, sqlTestFunc),
        new FuncHolder(null, developerTest1Func), new FuncHolder(null, developerTest2Func),
        new FuncHolder(null, developerTest3Func), new FuncHolder(null, developerToolFunc),
        new FuncHolder(null, xmlToStringFunc));

    setGroups(new FuncGroup[] { g1, g2 });
  }
}
