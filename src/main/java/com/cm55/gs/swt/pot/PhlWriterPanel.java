/*
 * Lets the user pick one output folder for each of two handheld models and stores both choices in
 * the current terminal's preferences. On request it writes the program and device files into both
 * folders and passes the program files to a Downloader. loadSettings must run before any button
 * handler, because it sets dbServer and preference, which write16, write26, pcRemote and
 * saveSettings all dereference. Each folder button chooses, saves and shows its folder; pcRemote
 * then clears, writes and downloads using both saved folders.
 */
package com.cm55.gs.swt.pot;

import com.cm55.ui.BorderAttachments;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.resource.program.ProgramData;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.pot.download.DownloadFile;
import com.cm55.gs.swt.pot.download.Downloader;
import com.cm55.third.phl.PhlDevice;
import com.cm55.third.phl.files.DeviceFile;
import com.cm55.third.phl.files.HtcFile;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.Bean;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;

public class PhlWriterPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(PhlWriterPanel.class);
  
  public static final String EXE_NAME = "HUDUTYM.EXE";
  
  /**
   * Where the maker's transfer tool is installed on Windows. The handheld and its link are not part of this
   * project, so pcRemote hands the written program files to the Downloader stand-in instead of launching it.
   */
  public static final String EXE_PATH = "c:\\Program Files\\HHT\uff71\uff6f\uff8c\uff9f\uff80\uff9e\uff73\uff9d\uff9b\uff70\uff84\uff9e2.0\\HUDUTYM.EXE";
    
  @FieldMarker
  public Label place16;
  @FieldMarker
  public Label place26;
  
  /**
   * Holds the current terminal record loaded in loadSettings; saveSettings writes the preference
   * back through it.
   */
  private Terminal dbServer;
  
  @Bean
  public static class Preference implements Serializable {
    private static final long serialVersionUID = 1L;
    public File folder16;
    public File folder26;
  }
  private Preference preference;
  
  @Override
  protected HelpPage createHelp() {
    return new HelpPage("device/handy/phl/PHLProgram.html");
  }
  
  public PhlWriterPanel() {
    panelItem = new ControllerItem(this,
        new ItemList(new Item2[] {
            new TextItem(null,"現在のバージョン番号", new LabelItem(null, "PHLApp 1.21")),
            new TextItem(null,"1600用",new BorderAttachments.Horizontal(null,
                new LabelItem("place16", ""),
                new UDButton(null,"選択","write16")
                )),
            new TextItem(null,"2600用",new BorderAttachments.Horizontal(null,
                new LabelItem("place26",""),
                new UDButton(null,"選択","write26")
                )),
            new TextItem(null,"書込とPCリモート",new BorderAttachments.Horizontal(null,
                new NamedLabel(null,"0,ENTを押しながらPW。\uff9b\uff70\uff83\uff9e\uff68\uff9d\uff78\uff9e/PC\uff98\uff93\uff70\uff84"),
                new UDButton(null,"実行","pcRemote")
                    ))
            })
        );
  }
  
  @Override
  protected void loadSettings() {
    dbServer = Terminal.loadCurrent(session);
    preference = dbServer.getPref(Preference.class);
    // A folder that was never chosen leaves its label empty.
    if (preference.folder16 != null) place16.setText(preference.folder16.toString());
    if (preference.folder26 != null) place26.setText(preference.folder26.toString());
  }
  
  @MethodAnnotation
  public void write16(SelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("write16");
    // The dialog opens at the saved folder. Cancelling returns null, which leaves both the
    // preference and the label untouched.
    File dir = chooseFolder(preference.folder16);
    if (dir == null) return;
    preference.folder16 = dir;
    // The choice is saved before the label changes, and write26 follows the same steps for the
    // other model.
    saveSettings();
    place16.setText(dir.toString());
  }
  
  @MethodAnnotation
  public void write26(SelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("write26");
    File dir = chooseFolder(preference.folder26);
    if (dir == null) return;
    preference.folder26 = dir;
    saveSettings();
    place26.setText(dir.toString());
  }
  
  @MethodAnnotation
  public void pcRemote(SelectionEvent e) {
    // Both folders are required because the download step always reads one program file from each.
    if (preference.folder16 == null || preference.folder26 == null) {
      SwtUtils.showNotice(getShell(), "プログラムの書込み先が指定されていません。\n1600用・2600用の双方を指定してください");
      return;
    }
    
    // The confirmation names both folders, and declining returns before anything is deleted.
    boolean yes = SwtUtils.askRetry(getShell(), "書き込み前に以下のフォルダの中身を消去します。\n "+preference.folder16+"\n "+preference.folder26+"\nよろしいですか？");
    if (!yes) return;
    
    // Clearing comes first, so if a write below fails, no older program file of the same name is
    // left for the download step to pick up.
    clearFolder(preference.folder16);
    clearFolder(preference.folder26);
    
    // Each model is written in its own try, so a failure for the 1600 folder is reported and the
    // 2600 folder is still written.
    try {
    File out = preference.folder16;
    
    // This htc file name must match the one that downloadFile reads back further down.
    new HtcFile("phl1600.htc", ProgramData.load(PhlDevice.Program.PHL1600_12)).write(out);
    new DeviceFile(PhlDevice.Model.PHL1600).write(out);
    } catch (IOException ex) {
      SwtUtils.showNotice(getShell(), "書き込めません："+ex.getMessage());
    }
    
    try {
    File out = preference.folder26;
    
    new HtcFile("phl2600.htc", ProgramData.load(PhlDevice.Program.PHL2600_16)).write(out);
    new DeviceFile(PhlDevice.Model.PHL2600).write(out);
    } catch (IOException ex) {
      SwtUtils.showNotice(getShell(), "書き込めません："+ex.getMessage());
    }
    
    try {
      // Runs even when a write above failed; a program file that is missing is then reported here.
      Downloader downloader = new Downloader(new DownloadFile[] {
          downloadFile(preference.folder16, "phl1600.htc"), downloadFile(preference.folder26, "phl2600.htc")
      }, false);
      // downloader.end() runs only after showAlert returns, that is, once the user has answered
      // this message.
      SwtUtils.showAlert((Control) getShell(), "ダウンロードが終了したら「ＯＫ」を押してください");
      downloader.end();
    } catch (IOException ex) {
      SwtUtils.showNotice(getShell(), "起動できません："+ex.getMessage());
    }
  }
  
  private final void noop() {}

  /** フォルダに書いたプログラムファイルを端末に送るファイルにする */
  private static DownloadFile downloadFile(File folder, String name) throws IOException {
    // Reads the whole file into memory. A missing file makes Files.readAllBytes throw
    // NoSuchFileException, which is an IOException.
    return new DownloadFile(name, Files.readAllBytes(new File(folder, name).toPath()));
  }
  
  /** フォルダ直下のファイルを削除する。サブフォルダは残す */
  protected void clearFolder(File folder) {
    // A null folder is skipped without a notice, and so is one that listFiles cannot read, since
    // listFiles returns null for a non-directory or on an I/O error.
    if (folder == null) return;
    File [] files = folder.listFiles();
    if (files == null) return;
    for (File file: files) {
      if (file.isDirectory()) continue;
      file.delete();
    }
  }
  
  protected File chooseFolder(File def) {
    DirectoryDialog dlg = new DirectoryDialog(getShell());
    dlg.setMessage("書き込み先フォルダを選択してください");
    // Without a saved folder, the dialog opens at its own default location.
    if (def != null) dlg.setFilterPath(def.toString());
    String dir = dlg.open();
    // DirectoryDialog.open returns null when cancelled, and that null is passed on to the caller.
    if (dir == null) return null;
    return new File(dir);
  }
  
  protected void saveSettings() {
    try {
      // The whole Preference object, holding both folders, is handed over before the terminal's
      // write is called.
      dbServer.setPref(preference);
      dbServer.write(null);
    } catch (Exception e) {
    }
  }
  
  public static class PhlWriterPanelCreator extends BasePanel.PanelFactory<PhlWriterPanel> {
    public PhlWriterPanelCreator(Control control) {
      super(control, "PHL用プログラム作成", new PhlWriterPanel());
      // Packing after setting autoPack makes the shell shrink to the panel's natural size.
      autoPack = true;
      getShell().pack();
    }
  }
}
