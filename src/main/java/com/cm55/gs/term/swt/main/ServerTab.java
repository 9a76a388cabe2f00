/*
 * Builds the server tab of the main menu. Static actions cover the server settings (nightly
 * processing, full and incremental backup, mailer), terminal list editing, an immediate backup and
 * the sent-mail log, and the constructor places them in settings, terminal and operation groups.
 * The four settings actions call showDialog on a nested Dialog class, while the terminal list and
 * mail log call open. All six run inside runWithSession with true and get their Session through a
 * DbAction. Only the immediate backup runs without a session, and every action here is declared
 * with Permission.ROOT.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.db.main.MenuAction;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.mail.MailLogPanel.MailLogDialog;
import com.cm55.gs.swt.settings2.BackupConfigPanel;
import com.cm55.gs.swt.settings2.MailerConfigPanel;
import com.cm55.gs.swt.settings2.NightlyProcPanel;
import com.cm55.gs.swt.settings2.SystemBackup;
import com.cm55.gs.swt.settings2.TerminalListEditPanel;
import com.cm55.gs.swt.settings2.IncBackupSettingsPanel;
import com.cm55.gs.term.swt.DbAction;

public class ServerTab extends MainTab {

  /**
   * Each configuration dialog is a nested Dialog of its panel class and is shown with showDialog,
   * which takes the session directly instead of a separate open call.
   */
  public static MenuAction nightlyProcConfigItem = new NamedFunc("serverNightlyProcConfig", "サーバ夜間処理設定", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new NightlyProcPanel.Dialog(mainWindow.shell).showDialog(session);
        }
      });
    }
  };

  public static MenuAction fullBackupConfigItem = new NamedFunc("serverFullBackupConfig", "サーバフルバックアップ設定", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new BackupConfigPanel.Dialog(mainWindow.shell).showDialog(session);
        }
      });
    }
  };

  public static MenuAction incBackupConfigItem = new NamedFunc("serverIncBackupConfig", "サーバ差分バックアップ設定", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new IncBackupSettingsPanel.Dialog(mainWindow.shell).showDialog(session);
        }
      });
    }
  };

  public static MenuAction mailerConfigItem = new NamedFunc("serverMailerConfig", "サーバメーラ設定", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new MailerConfigPanel.Dialog(mainWindow.shell).showDialog(session);
        }
      });
    }
  };

  /**
   * The terminal list uses an EditWindow opened with open, so it follows the window pattern of the
   * other tabs rather than the showDialog pattern of the settings above.
   */
  public static MenuAction terminalListItem = new NamedFunc("terminalList", "端末リスト", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new TerminalListEditPanel.EditWindow(mainWindow.shell).open(session);
        }
      });
    }
  };

  /**
   * Calls SystemBackup.backupSystem directly with the shell and AppConfig.server. No DbAction or
   * Session is created, so this action does not go through runWithSession.
   */
  public static MenuAction immediateBackupItem = new NamedFunc("serverImmediateBackup", "サーバ即時バックアップ", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      SystemBackup.backupSystem(mainWindow.shell, AppConfig.server);
    }
  };


  public static MenuAction mailLogItem = new NamedFunc("serverMailLog", "サーバメールログ", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new DbAction() {
        public void perform(Session session) {
          new MailLogDialog(mainWindow.shell).open(session);
        }
      });
    }
  };

  /**
   * Static fields are set when the class loads, so all seven actions referenced below already
   * exist when the groups are built. Separators in the settings group set the two backup settings
   * apart from nightly processing and the mailer.
   */
  ServerTab() {
    title = " サーバ";
    setGroups(new FuncGroup[] {
        new FuncGroup("設定",
          new FuncHolder("夜間処理設定", nightlyProcConfigItem),
          new FuncHolder("フルBU設定", fullBackupConfigItem),
          new FuncSeparator(),
          new FuncHolder("差分BU設定", incBackupConfigItem),
          new FuncSeparator(),
          new FuncHolder("メーラ設定", mailerConfigItem)
        ),
        new FuncGroup("端末",
            new FuncHolder("端末リスト", terminalListItem)
        ),
        new FuncGroup("操作",
            new FuncHolder("即時ﾊﾞｯｸｱｯﾌﾟ", immediateBackupItem),
          new FuncSeparator(),
          new FuncHolder("送信ﾒｰﾙﾛｸﾞ", mailLogItem)
        )
    });
  }


}
