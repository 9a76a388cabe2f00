/*
 * Edits the automatic full-backup settings in a dialog. initControls loads a FullBackupConfig
 * through the session into a checkbox, a directory text field and a 0–100 spinner. The dialog's
 * getOutput calls saveConfig, which copies the widget values back into the same object and saves
 * it. The checkbox controls whether the directory and count fields can be edited, through
 * changeEnabled and updateControlsEnabled. checkDirectory asks the remote server to list the typed
 * directory and reports whether it is usable, naming up to ten files. backupConfig is assigned
 * only in initControls, so saveConfig depends on that having run first.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.ui.SwtUtils;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.server.FullBackupConfig;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.service.FileInfo;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.MethodItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.TextInput;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.RightAligned;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.TextUtil;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * フルバックアップ設定ダイアログ
 */
public class BackupConfigPanel extends BasePanel {
  /**
   * Ignores its input. Its Boolean output is saveConfig's result, which is true whenever the save
   * returns normally.
   */
  public static class Dialog extends DialogBase<BackupConfigPanel, Boolean> {
    public Dialog(Control parentControl) {
      super(parentControl, "フルバックアップ設定", new BackupConfigPanel());
    }
    
    @Override
    protected void setInput(Boolean v) {
    }

    @Override
    protected Boolean getOutput() {
      // Saving happens while the output is produced, so whatever calls getOutput also writes the
      // configuration.
      return panel.saveConfig();
    }
  }


  @SuppressWarnings("unused")
  private static final Logger log = LogFactory2.getLogger(BackupConfigPanel.class);

  // UI
  @FieldMarker
  public Button enabledCheck;
  @FieldMarker
  public TextInput backupDirEdit;
  @FieldMarker
  public Spinner maxFilesSpinner;

  /**
   * The loaded record that saveConfig mutates and writes back; it is null until initControls has
   * run.
   */
  private FullBackupConfig backupConfig;
  
  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/server/FullBackupConfig.html");
  }

  public BackupConfigPanel() {
    
    // Labels and controls are laid out in pairs, and the string names match the public fields
    // backupDirEdit and maxFilesSpinner.
    var controls = new PairedGroup(
      new NamedLabel(null, "バックアップ先ディレクトリ"), new Bind("backupDirEdit", TextInput.class),
      new NamedLabel(null, "最大ファイル数"), new MethodItem("maxFilesSpinner", null)
      );
    
    var controlGroup = new TextItem(null, "設定", new BorderAttachments.VerticalAttachments(
      null,
      controls,
      new RightAligned(new UDButton(null, "ﾃﾞｨﾚｸﾄﾘﾁｪｯｸ", "checkDirectory"))
     ));
    
    // The enable checkbox sits above the settings group. Its name and its handler name
    // changeEnabled match a field and a method of this class.
    panelItem = new ControllerItem(
      this,
      new BorderAttachments.VerticalAttachments(
        new CommandButton("enabledCheck", "自動フルバックアップを有効にする", "changeEnabled"),
        controlGroup,
        null
      )      
    );
  }

  @Override
  protected void initControls() {
    backupConfig = FullBackupConfig.load(session);
    enabledCheck.setSelection(backupConfig.enabled);
    backupDirEdit.setText(backupConfig.backupDir);
    // The range is set before the stored value is applied. An SWT Spinner moves out-of-range
    // selections into its range, so a stored 150 would show as 100.
    maxFilesSpinner.setMinimum(0);
    maxFilesSpinner.setMaximum(100);
    maxFilesSpinner.setSelection(backupConfig.maxFiles);    
    // Applies the loaded enabled flag to the fields, because setSelection on the checkbox does not
    // fire a selection event.
    updateControlsEnabled();
  }
  
  /**
   * Both the directory field and the spinner follow the checkbox. The directory-check button is
   * not changed.
   */
  private void updateControlsEnabled() {
    boolean enabled = enabledCheck.getSelection();
    backupDirEdit.setEnabled(enabled);
    maxFilesSpinner.setEnabled(enabled);
  }
  
  @MethodAnnotation
  public void changeEnabled(SelectionEvent ee) {
    updateControlsEnabled();
  }
  
  /**
   * ディレクトリの存在、パーミッションチェックを行う。
   */
  @MethodAnnotation
  public void checkDirectory(SelectionEvent ee) {
    String backupFolder = TextUtil.nullIfBlank(backupDirEdit.getText());
    // A null result from nullIfBlank stops the check before the server is contacted.
    if (backupFolder == null) {
      SwtUtils.showNotice(getShell(), "ディレクトリを指定してください");
      return;
    }
    
    try {
      // The server performs the listing, so the directory is checked from the server's side. A
      // null result is the only signal that the directory is missing or unusable.
      FileInfo[] files = AppConfig.server.getRemote().listFiles(backupFolder);
      if (files == null) {
        SwtUtils.showNotice(getShell(), "指定されたディレクトリは存在しないか、あるいは読み書きできません");
        return;
      }
      StringBuffer buf = new StringBuffer();
      buf.append("指定されたディレクトリは存在し、読み書きが可能です。\n");
      if (files.length == 0) {
        buf.append("このディレクトリの中に現在ファイルはありません。\n");
      } else {
        buf.append("このディレクトリの中には以下のファイルがあります。\n");
        // At most ten entries are listed. For example, with 13 files the first ten are shown and
        // the last line reports 3 more.
        for (int i = 0; i < files.length && i < 10; i++) {
          FileInfo rec = files[i];
          buf.append(rec.name + "  " + rec.size + "バイト\n");
        }
        if (files.length > 10) {
          buf.append("そのほか " + (files.length-10) + "個のファイル");
        }
      }
      SwtUtils.showAlert((Control) getShell(), buf.toString());
    } catch (Exception ex) {
      // Any exception from the remote call is reported as a connection failure.
      SwtUtils.showNotice(getShell(), "サーバ側に接続できません");
    }
  }
  

  /**
   * The directory text is stored exactly as typed, without the blank-to-null step that
   * checkDirectory applies.
   */
  public Boolean saveConfig() {
    backupConfig.enabled = enabledCheck.getSelection();
    backupConfig.backupDir = backupDirEdit.getText();
    backupConfig.maxFiles = maxFilesSpinner.getSelection();
    FullBackupConfig.save(session, backupConfig);
    return true;
  }

}
