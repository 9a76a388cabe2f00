/*
 * Defines the terminal's server menu: three groups of buttons for settings, terminals and
 * operations, each leading to a handler in this class. Most handlers pass a DbAction to
 * runChecked, whose perform receives a Session and opens a dialog on the menu's shell bound to it
 * with openSession or initSession. Immediate backup instead calls SystemBackup directly, with no
 * session. The constructor passes only the title to super and then assigns the inherited items
 * field itself.
 */
package com.cm55.gs.term.swt;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.mail.MailLogPanel;
import com.cm55.gs.swt.settings2.BackupConfigPanel;
import com.cm55.gs.swt.settings2.IncBackupSettingsPanel;
import com.cm55.gs.swt.settings2.MailerConfigPanel;
import com.cm55.gs.swt.settings2.NightlyProcPanel;
import com.cm55.gs.swt.settings2.SystemBackup;
import com.cm55.gs.swt.settings2.TerminalListEditPanel;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;

/**
 * サーバメニュー
 *
 */
public class ServerMenu extends TermMenu {
  
  ServerMenu() {
    super("サーバ");
    // The string argument of each UDButton matches the name of an annotated handler method below,
    // so renaming a handler means changing its string too; empty LabelItems sit between some of
    // the buttons.
    items = new Item2[] {
        
        new TextItem(null, "設定", //
            new ItemList(new Item2[] {
            
            new UDButton(null, "夜間処理設定", "nightlyProcConfig"), //
            new UDButton(null, "フルBU設定", "fullBackupConfig"), //
            new LabelItem(null, ""), //
            new UDButton(null, "差分BU設定", "incBackupConfig"), //
            
            new LabelItem(null, ""), //
            new UDButton(null, "メーラ設定", "mailerConfig") //
            })), //
            
        new TextItem(null, "端末", //
            new ItemList(new Item2[] {
            new UDButton(null, "端末リスト", new Object() {
              // The terminal-list button gets an anonymous object instead of a method name; its
              // annotated processEvent follows the same runChecked pattern and opens the terminal
              // list editor on the supplied session.
              @MethodAnnotation
              public void processEvent() {
                runChecked(true, new DbAction() {
                  public void perform(Session session) {
                    TerminalListEditPanel.EditWindow dialog = new TerminalListEditPanel.EditWindow(shell);
                    dialog.initSession(session);
                  }
                });
              }
            })//
            })),
        
        new TextItem(null, "操作", //
            new ItemList(new Item2[] {
                
      	    new UDButton(null, "*即時ﾊﾞｯｸｱｯﾌﾟ", "immediateBackup"),
      	    new LabelItem(null, ""),
            new UDButton(null, "送信ﾒｰﾙﾛｸﾞ", "mailLog") //
           
            }))//
    };
  }
  
  /**
   * The four settings handlers share one shape: runChecked with true, then a settings dialog
   * created on the menu's shell and opened with openSession on the supplied session.
   */
  @MethodAnnotation
  public void nightlyProcConfig(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        NightlyProcPanel.Dialog dialog = new NightlyProcPanel.Dialog(shell);
        dialog.openSession(conn);
      }
    });
  }
  
  @MethodAnnotation
  public void fullBackupConfig(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        BackupConfigPanel.Dialog dialog = new BackupConfigPanel.Dialog(shell);
        dialog.openSession(conn);
      }
    });
  }

  @MethodAnnotation
  public void incBackupConfig(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        IncBackupSettingsPanel.Dialog dialog = new IncBackupSettingsPanel.Dialog(shell);
        dialog.openSession(conn);
      }
    });
  }
  
  @MethodAnnotation
  public void mailerConfig(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        MailerConfigPanel.Dialog dialog = new MailerConfigPanel.Dialog(shell);
        dialog.openSession(conn);
      }
    });
    
  }
  
  /**
   * 即時バックアップ
   */
  @MethodAnnotation
  public void immediateBackup(SelectionEvent e) {
    // Runs outside runChecked, so no Session is opened here; the server setting from AppConfig is
    // read at the moment of the click and passed in.
    SystemBackup.backupSystem(shell, AppConfig.server);
  }
  
  /**
   * 送信メールログ
   */
  @MethodAnnotation
  public void mailLog(SelectionEvent e) {
    // Opens the sent-mail log dialog, binding it with initSession rather than the openSession used
    // by the settings dialogs.
    runChecked(true, new DbAction() {
      @Override
      public void perform(Session conn) {
        MailLogPanel.MailLogDialog dialog = new MailLogPanel.MailLogDialog(shell);
        dialog.initSession(conn);
      }
    });
  }
  
  
}
