/*
 * Panel for building, storing, exporting and removing master data images kept as PotMaster
 * records. The constructor lays out a grid and buttons; each UDButton's last argument matches one
 * of the annotated handlers create, write, download and delete, and its first matches a Button
 * field. init binds the grid to a PotMasterTable, and reload queries every row by timestamp and
 * disables the row buttons until gridSelection reports a selected row. create asks
 * PhlMasterCreator for goods IDs and a title, renders them through MasterImageWriter into memory
 * under a progress dialog, and stores the bytes with their counts as a new record.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.pot.PotMaster;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.table.RecordSource;
import com.cm55.gs.orm.table.TableColumn;
import com.cm55.gs.orm.table.TableModel;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.list.TableDataGrid;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.pot.download.DownloadFile;
import com.cm55.gs.swt.pot.download.Downloader;
import com.cm55.gs.swt.pot.PhlMasterPanel.PhlMasterCreator;
import com.cm55.gs.swt.pot.PhlMasterPanel.PhlMasterOutput;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.Task;
import com.cm55.util.ETimestamp;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;

public class MasterDataPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(MasterDataPanel.class);

  /**
   * The button fields carry the names given as first UDButton argument in the constructor; reload
   * and gridSelection always switch all three together.
   */
  @FieldMarker public Button writeButton;
  @FieldMarker public Button downloadButton;
  @FieldMarker public Button deleteButton;
  @FieldMarker public TableDataGrid dataGrid;

  @FieldMarker
  public PotMaster.PotMasterTable masterTab;

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("device/handy/phl/MasterProc.html");
  }

  public MasterDataPanel() {
    Item2 dataItem =
        new TextItem(null, "マスタデータ", new BorderAttachments.Vertical(null,
            new Bind("dataGrid", TableDataGrid.class),
            new BorderAttachments.Horizontal(new UDButton(null, "マスタ作成", "create"), null,
                new ItemGroup(new Item2[] {new UDButton("writeButton", "ファイル書込", "write"), new UDButton("downloadButton", "ダウンロード", "download"), new UDButton("deleteButton", "削除", "delete")}))
            ));
    panelItem = new ControllerItem(this, new BorderAttachments.Vertical(null, dataItem, null));
  }

  @Override
  protected void init() {
    // The table is built against db before the grid model below refers to its records.
    masterTab = new PotMaster.PotMasterTable(db);

    // Columns show timestamp, goods count, byte count and the title kept in ptm_class_path; the
    // string array gives a sample text per column and none for the title.
    dataGrid.setData(new TableModel(masterTab, new TableColumn[] {
        new TableColumn.StringColumn("作成日時", (RecordSource) masterTab.records, "ptm_timestamp"),
        new TableColumn.NumberColumn(  "商品数", (RecordSource) masterTab.records, "ptm_goods_count"),
        new TableColumn.NumberColumn(  "ﾊﾞｲﾄ数", (RecordSource) masterTab.records, "ptm_bytes_count"),
    		new TableColumn.StringColumn("タイトル", (RecordSource) masterTab.records, "ptm_class_path")
    }), new String[] {"1111/11/11 11:11:11**", "123456789", "123456789", null});

    // The listener is named by method, so renaming gridSelection breaks selection handling.
    dataGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    reload();
    placeholder();
  }

  protected void reload() {
    // Setting the query refreshes the rows after create or delete; the buttons then stay off until
    // a new gridSelection event reports a row.
    masterTab.setSql("select f_id from gs_pot_master order by ptm_timestamp");
    writeButton.setEnabled(false);
    downloadButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }

  private final void placeholder() {}

  /**
   * マスター作成
   */
  @MethodAnnotation
  public void create(SelectionEvent e) {

    // A null result means no master was requested, so nothing is rendered or stored.
    PhlMasterOutput output = new PhlMasterCreator(getShell()).showDialog(db);
    if (output == null) return;

    // renderToBytes returns null after a cancel or failure, which it has already reported to the
    // user.
    ByteArrayOutputStream bout = renderToBytes(output.goodsIds);
    if (bout == null) return;
    byte[] bytes = bout.toByteArray();

    // 登録する
    PotMaster.PotMasterRecords masterStore = db.getStore(PotMaster.class);
    PotMaster rec = masterStore.newRecord();
    rec.ptm_timestamp = new ETimestamp();
    rec.ptm_class_path = output.title;
    rec.setDataBytes(bytes);
    // Counts come from the inputs, so 3 goods IDs rendered to 1200 bytes store 3 and 1200.
    rec.ptm_goods_count = output.goodsIds.size();
    rec.ptm_bytes_count = bytes.length;
    rec.write(null);
    reload();
  }

  /**
   * Runs MasterImageWriter inside a progress dialog, writing into a buffer the task shares with
   * this method, and returns it only when the task finished without an exception.
   */
  private ByteArrayOutputStream renderToBytes(Set<Long> idSet) {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    try {
      ProgressDialog progressDialog = new ProgressDialog(getShell(), "イメージ作成", true);

      progressDialog.run(new Task<Object>() {
        public Object execute(ProgressTracker info) {
          try {
            new MasterImageWriter(MasterDataPanel.this.db).write(info, idSet, bout);
          } catch (IOException e) {
            // execute declares no checked exception, so the IOException travels wrapped and the
            // catch below shows it through getCause.
            throw new RuntimeException(e);
          }
          return null;
        }
      });
    } catch (ProgressTracker.ProgressException e) {
      // A ProgressException from run is reported as an abort and yields null.
      SwtUtils.showAlert((Control) getShell(), "中止されました");
      return null;
    } catch (RuntimeException e) {
      e.printStackTrace();
      if (e.getCause() != null) e.getCause().printStackTrace();
      SwtUtils.showNotice(getShell(), "書き込めません：" + e.getCause());
      return null;
    }
    return bout;
  }

  @MethodAnnotation
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("gridSelection");
    // A row of -1 means nothing is selected, which disables all three buttons.
    writeButton.setEnabled(e.row >= 0);
    downloadButton.setEnabled(e.row >= 0);
    deleteButton.setEnabled(e.row >= 0);
  }

  @MethodAnnotation
  public void write(SelectionEvent e) {
    int row = dataGrid.getSelectedRow();
    // Without a selected row there is no record to export.
    if (row < 0) return;
    PotMaster rec = masterTab.records.getRecord(row);
    byte[] bytes = rec.getDataBytes();

    FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
    dlg.setFilterExtensions(new String[] {
      "*.dat"
    });
    // The SWT dialog returns null when closed without a file name.
    String name = dlg.open();
    if (name == null) return;

    File file = new File(name);
    // askRetry serves as the overwrite confirmation; declining leaves the existing file untouched.
    if (file.exists()) {
      boolean yes = SwtUtils.askRetry(getShell(), file + " を上書きしますか？");
      if (!yes) return;
    }
    try {
      // Opening the stream replaces an existing file's content; the finally closes it even if
      // write fails, and an IOException from open, write or close is shown to the user.
      FileOutputStream fout = new FileOutputStream(file);
      try {
        fout.write(bytes);
      } finally {
        fout.close();
      }
    } catch (IOException ex) {
      SwtUtils.showNotice(getShell(), "書込みできませんでした\n" + ex.getMessage());
    }
  }

  @MethodAnnotation
  public void download(SelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("download");
    int row = dataGrid.getSelectedRow();
    if (row < 0) return;
    PotMaster rec = masterTab.records.getRecord(row);
    byte[] bytes = rec.getDataBytes();
    Downloader downloader;
    try {
      // The record's bytes are offered under the name master.dat; a failure to set up the
      // Downloader ends the action before the alert.
      downloader = new Downloader(new DownloadFile[] {
          new DownloadFile("master.dat", bytes)
      }, false);
    } catch (IOException e1) {
      SwtUtils.showNotice(getShell(), "ダウンロードできません");
      return;
    }
    SwtUtils.showAlert((Control) getShell(), "ダウンロードが終了したら「ＯＫ」を押してください");
    try {
      // end is called only after the alert returns, that is after the user confirms the download
      // finished.
      downloader.end();
    } catch (IOException e1) {
      SwtUtils.showNotice(getShell(), "ダウンロードに失敗しました");
    }
  }

  @MethodAnnotation
  public void delete(SelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("delete");
    int row = dataGrid.getSelectedRow();
    if (row < 0) return;
    PotMaster rec = masterTab.records.getRecord(row);
    // The confirmation names the record by timestamp and title before it is deleted.
    boolean yes = SwtUtils.askRetry(getShell(), rec.ptm_timestamp + " " + rec.ptm_class_path + "\n" + "を削除しますか？");
    if (!yes) return;
    rec.delete(null);
    reload();
  }

  public static class Dialog extends BasePanel.PanelFactory<MasterDataPanel> {
    public Dialog(Control control) {
      // Builds the dialog around a fresh panel and packs the shell to fit its layout.
      super(control, "PHL用マスタ作成", new MasterDataPanel());
        getShell().pack();
    }
    
    @Override
    protected void prepare() {
      super.prepare();
    }
  }
}
