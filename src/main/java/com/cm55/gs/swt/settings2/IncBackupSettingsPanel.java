/*
 * Edits the incremental backup settings held in an IncBackupConfig preference: an on/off switch,
 * an interval in minutes, an nbackup path and a list of destination directories. initControls
 * copies the preference into the widgets, and each button handler ends in refreshControls so
 * enablement follows the check box and the selected row. The check buttons ask the server service
 * about the path or directory. save writes the widgets back into the same config object and stores
 * it, and the nested Dialog calls save for its result.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.server.IncBackupConfig;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.AlignedItem.TopAligned;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MethodItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SelectList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextInput;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.TextUtil;
import com.cm55.gs.config.AppConfig;
import com.cm55.gs.service.FileInfo;
import com.cm55.gs.help.HelpPage;

import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class IncBackupSettingsPanel extends BasePanel {

  /**
   * Wraps the panel in a dialog whose input value is ignored and whose output is whatever save
   * returns, which is always true.
   */
  public static class Dialog extends BasePanel.DialogBase<IncBackupSettingsPanel, Boolean> {
    public Dialog(Control parentControl) {
      super(parentControl, "差分バックアップ設定", new IncBackupSettingsPanel());
    }
    @Override
    protected void setInput(Boolean value) {
    }
    @Override
    protected Boolean getOutput() {
      return panel.save();
    }
  }
  
  private static final Logger log = LogFactory2.getLogger(IncBackupSettingsPanel.class);

  @FieldMarker
  public Button enabledCheck;
  
  @FieldMarker
  public TextInput nbackupPathEdit;
  
  @FieldMarker
  public Spinner intervalSpinner;

  @FieldMarker
  public SelectList dirList;

  @FieldMarker
  public Button newButton;

  @FieldMarker
  public Button editButton;
    
  @FieldMarker
  public Button deleteButton;
  
  @FieldMarker
  public Button checkButton;
  
  /**
   * Loaded in initControls and written back by save, so save needs initControls to have run first.
   */
  private IncBackupConfig backupConfig;

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/server/IncBackupConfig.html");
  }

  public IncBackupSettingsPanel() {
    
    // The string names given to Bind, MethodItem and UDButton match the public fields and handler
    // methods below, such as "checkNBackup"; keep both sides in step when renaming.
    Item2 controls = new TextItem(null, "基本設定", new VerticalAttachments(null, new PairedGroup(new Item2[] {
      new NamedLabel(null, "差分バックアップ間隔（分）"), new MethodItem("intervalSpinner", null),
      new NamedLabel(null, "nbackupパス"), new Bind("nbackupPathEdit", TextInput.class)
      }),
      new RightAligned(new UDButton(null, "nbackupﾁｪｯｸ", "checkNBackup"))
    ));
    Item2 destDirItem = new TextItem(null, "バックアップ先", new HorizontalAttachments(null, new Bind("dirList", SelectList.class),
      new TopAligned(new ItemList(new Item2[] {
        new UDButton("newButton", "新規", "newDir"),
        new UDButton("editButton", "編集", "editDir"),
        new UDButton("deleteButton", "削除", "deleteDir"),
        new LabelItem(null, ""),
        new UDButton("checkButton", "チェック", "checkDir")
      }))
    ));
    Item2 controlGroup = new VerticalAttachments(controls, destDirItem, null);
    
    panelItem = new ControllerItem(this, new VerticalAttachments(
      new CommandButton("enabledCheck", "差分バックアップを有効にする", "enabledChanged"), controlGroup, null
    ));
  }

  @Override
  protected void initControls() {
    // The range is set before the stored interval is applied because SWT clamps setSelection to
    // it: a stored 0 shows, and later saves, as 1, and 500 as 300.
    intervalSpinner.setMinimum(1);
    intervalSpinner.setMaximum(300);

    backupConfig = Preference.getPreference(session, IncBackupConfig.class, true);

    enabledCheck.setSelection(backupConfig.enabled);
    nbackupPathEdit.setText(backupConfig.nbackupPath);
    dirList.setItems(backupConfig.getDestDirs().toArray(new String[0]));
    intervalSpinner.setSelection(backupConfig.backupInterval);
    
    // Selection changes in the directory list go to dirSelection by name, so the row-dependent
    // buttons follow the selection.
    dirList.addListener(SelectList.SelectionInfo.class, this, "dirSelection");
    
    refreshControls();
  }
  
  @MethodAnnotation
  public void enabledChanged(SelectionEvent e) {
    refreshControls();
  }
  
  /**
   * New needs only the check box on; edit, delete and check also need a selected row, because each
   * of those handlers acts on getSelectionIndex. The directory list itself is never disabled.
   */
  private void refreshControls() {
    boolean enabled = enabledCheck.getSelection();
    int row = dirList.getSelectionIndex();

    intervalSpinner.setEnabled(enabled);
    nbackupPathEdit.setEnabled(enabled);
    newButton.setEnabled(enabled);
    editButton.setEnabled(enabled && row>=0);
    deleteButton.setEnabled(enabled && row>=0);
    checkButton.setEnabled(enabled && row >= 0);   
  }
  
  @MethodAnnotation
  public void dirSelection(SelectList.SelectionInfo e) {
    refreshControls();
  }
  
  @MethodAnnotation
  public void newDir(SelectionEvent e) {
    String dir = InputDialog.promptTextWithoutIme(getShell(), "バックアップ先", "バックアップ先ディレクトリ追加", null);
    // null means the prompt was cancelled; any other text, even blank, is appended.
    if (dir == null) return;
    dirList.addItem(dir);
    // Selecting the new last row lets edit, delete and check act on it straight away.
    dirList.select(dirList.count()-1);
    refreshControls();
  }

  @MethodAnnotation
  public void editDir(SelectionEvent e) {
    int row = dirList.getSelectionIndex();
    if (row < 0) return;
    String dir =
      InputDialog.promptTextWithoutIme(getShell(), "バックアップ先", "バックアップ先ディレクトリ編集",  dirList.getItem(row));
    if (dir == null) return;
    dirList.setItem(row, dir);
    refreshControls();
  }

  @MethodAnnotation
  public void deleteDir(SelectionEvent e) {
    int row = dirList.getSelectionIndex();
    if (row < 0) return;
    // askRetry serves as the yes/no confirmation; anything but yes leaves the list unchanged.
    boolean yes = SwtUtils.askRetry(getShell(), "このバックアップ先登録を削除しますか？");
    if (!yes) return;
    dirList.removeItem(row);
    // Keeps the selection at the same index, stepping back when the last row was removed: with 3
    // rows, deleting row 2 leaves 2 rows and selects row 1; deleting the only row gives -1.
    if (row >= dirList.count()) row = row - 1;
    dirList.select(row);
    refreshControls();
  }
  
  @MethodAnnotation
  public void checkDir(SelectionEvent e) {
    
    int row = dirList.getSelectionIndex();
    if (row < 0) return;
    // Blank entries, which newDir can add, become null and are reported here instead of being sent
    // to the server.
    String backupFolder = TextUtil.nullIfBlank(dirList.getItem(row));
    
    if (backupFolder == null) {
      SwtUtils.showNotice(getShell(), "ディレクトリを指定してください");
      return;
    }

    try {
      FileInfo[] files = AppConfig.server.getService().getEntries(backupFolder);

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
        // At most ten files are listed: with 13 files, rows 0 to 9 are shown, then a line counting
        // the remaining 3.
        for (int i = 0; i < files.length && i < 10; i++) {
          buf.append(files[i].name + "  " + files[i].size + "バイト\n");
        }
        if (files.length > 10) buf.append("そのほか " + (files.length - 10) + "個のファイル");
      }
      SwtUtils.showAlert((Control) getShell(), buf.toString());
    } catch (Exception ex) {
      SwtUtils.showNotice(getShell(), "サーバ側に接続できません");
    }
    
  }
  
  @MethodAnnotation
  public void checkNBackup(SelectionEvent e) {
    
    // Only a path that exists and is not a directory gets the positive message; blank text, a
    // missing entry and a directory each stop with a notice.
    String nbackupPath = TextUtil.nullIfBlank(nbackupPathEdit.getText());
    if (nbackupPath == null) {
      SwtUtils.showNotice(getShell(), "nbackupのパスを指定してください");
      return;
    }
    FileInfo file = AppConfig.server.getService().getEntry(nbackupPath);
    if (file == null) {
      SwtUtils.showNotice(getShell(), nbackupPath + " は存在しません");
      return;
    }
    if (file.directory) {
      SwtUtils.showNotice(getShell(), nbackupPath + " はディレクトリです");
      return;
    }
    SwtUtils.showAlert((Control) getShell(), nbackupPath + " は存在します");
  }

  public Boolean save() {
    backupConfig.enabled = enabledCheck.getSelection();
    backupConfig.nbackupPath = nbackupPathEdit.getText();
    backupConfig.setDestDirs(Arrays.asList(dirList.getItems()));    
    backupConfig.backupInterval = intervalSpinner.getSelection();

    Preference.setPreference(session, backupConfig);
    return true;
  }
}
