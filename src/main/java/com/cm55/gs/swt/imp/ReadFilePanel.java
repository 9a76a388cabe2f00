/*
 * Lets the user pick an Excel, CSV, text or HTML file, parses it by extension into a String table,
 * and loads that into the ImportDataModel. The outcome is published as a ReadState, whose
 * hasDataSet is true only after a non-empty load, so other panels can react. setDataModel must be
 * called before the read button is used. The folder of the last file chosen is stored in a
 * per-terminal Preference and reused as the dialog's starting folder.
 */
package com.cm55.gs.swt.imp;

import com.cm55.gs.bl.tableio.TableFileParser;
import com.cm55.gs.db.imp.ImportDataModel;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.third.excel.ExcelReader;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.WaitCursor;
import com.cm55.util.Bean;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.io.File;
import java.io.Serializable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;

/**
 * ファイル読み込みパネル。
 * <p>
 * 幾つかのファイル形式を読み込み、ImportDataModelへ設定し、読込状態をReadStateで通知する。
 */
public class ReadFilePanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(ReadFilePanel.class);

  private Class<? extends ImportDataModel> dataModelClass;

  @FieldMarker
  public Button readButton;

  @FieldMarker
  public Label2 pathLabel;

  /**
   * Set by setDataModel; readFile writes the parsed data into it.
   */
  private ImportDataModel dataModel;

  /**
   * コンストラクタ。
   * @param dataModelClass ImportDataModelのクラス
   */
  public ReadFilePanel(Class<? extends ImportDataModel> dataModelClass) {

    this.dataModelClass = dataModelClass;

    panelItem = new ControllerItem(this,
      new BorderAttachments.HorizontalAttachments(
        new UDButton("readButton", "読込", "readFile"),
        new NamedLabel("pathLabel", ""),
        null
      ));

  }

  /**
   * 子Widgetの初期化
   */
  @Override
  protected void initWidgets() {

  }

  /**
   * ImportDataModelの設定。
   * 本メソッド呼び出しが必須。
   * @param dataModel dataModel
   */
  public void setDataModel(ImportDataModel dataModel) {
    this.dataModel = dataModel;
  }

  /**
   * データ読込
   */
  @MethodAnnotation
  public void readFile(SelectionEvent event) {

    if (log.isTraceEnabled()) log.trace("readFile...");

    // The preference is stored on the current terminal, so the remembered folder persists between
    // uses.
    Terminal terminal = Terminal.loadCurrent(session);
    Preference pref = terminal.getPref(Preference.class);

    FileDialog openDialog = new FileDialog(readButton.getShell(), SWT.OPEN);
    // On first use readDir is null and the dialog opens in its default folder.
    if (pref.readDir != null) {
      openDialog.setFilterPath(pref.readDir.toString());
    }
    openDialog.setFilterExtensions(new String[] { "*.xls", "*.csv", "*.txt",
      "*.html", "*.htm" });

    String openName = openDialog.open();
    // The dialog returns null when cancelled; nothing is read and no state is published.
    if (openName == null) {
      return;
    }

    if (log.isTraceEnabled()) log.trace("openName [" + openName +"]");

    File openFile = new File(openName);

    // 前回ファイルと同じディレクトリにしておく
    pref.readDir = openFile.getParentFile();
    terminal.setPref(pref);
    terminal.write(null);

    // Disposed in finally, so the wait cursor is cleared on every path, including the early return
    // for zero rows.
    WaitCursor cursor = new WaitCursor(readButton);
    try {

      String[][] data;
      // 読込
      publish(new ReadState(false));
      String extension = "";
      String filename = openFile.toString().toLowerCase();
      // The extension is taken after the last dot of the lowercased path, so "Data.Backup.CSV"
      // gives "csv"; a name without a dot gives an empty extension, which falls into the
      // unsupported branch.
      int dotIndex = filename.lastIndexOf('.');
      if (dotIndex >= 0) {
        extension = filename.substring(dotIndex+1);
      }

      // XLSファイルなら
      if (extension.equals("xls")) {
        data = ExcelReader.readFile(openFile);
      }
      // CSVなどテキストファイルなら
      else if (extension.equals("csv") || extension.equals("txt")) {
        data = TableFileParser.readCsv(openFile);
      }
      // HTMLなら
      else if (extension.equals("html") || extension.equals("htm")) {
        data = TableFileParser.parseHtmlTables(openFile);
      }
      else {
        // An unsupported extension is caught below and reported in the same notice as a parse
        // error.
        throw new RuntimeException("NOT SUPPORTED");
      }
      dataModel.setData(data);
      dataModel.load(session);
      dataModel.setFile(openFile);

      // 行数が0であれば
      if (dataModel.getRowCount() == 0) {

        publish(new ReadState(false));
        SwtUtils.showNotice(readButton, "行数が０です");

        return;
      }

      // データセットできたら、それを通知
      pathLabel.setText(openFile.getName());
      publish(new ReadState(true));
    }

    // エラーだったら
    catch (Exception ex) {
      // なんらかのエラーが発生
      publish(new ReadState(false));
      ex.printStackTrace();
      SwtUtils.showNotice(readButton,
          "読み込めません：" + ex.getMessage());
      return;
    }

    finally {
      cursor.dispose();
    }

  }

  /**
   * 本パネルの設定。
   */
  @Bean
  public static class Preference implements Serializable {
    private static final long serialVersionUID = 1L;
    public File readDir;
  }

  /**
   * Inner class with a private constructor, so only this panel creates instances.
   */
  public class ReadState {

    public final boolean hasDataSet;
    private ReadState(boolean hasDataSet) {
      this.hasDataSet = hasDataSet;
    }

  }

}
