/*
 * Edits an export Destination, a type plus an optional file or folder, on a copy, leaving the
 * object passed to setDestination untouched. After each change, reset redraws the combo, label and
 * button from that copy: choosing another type drops a file picked for the old type, and the
 * browse button opens a folder chooser for folder types or a save dialog for the others, adding
 * the matching extension. checkError lets the owner refuse a destination that still lacks a file.
 */
package com.cm55.gs.swt.exportsettings;

import com.cm55.gs.db.export.Exporter.Destination;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.ChoiceVar;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;

/**
 * エクスポートの出力先（印刷、Excel/CSVのファイル・ZIP・フォルダ）を設定するパネル。
 */
public class DestinationPanel extends BasePanel {

  /** 出力形式の表示名。{@link Destination.Type}の順 */
  private static final String[] TYPE_NAMES = {
    "印刷", "Excelファイル", "Excel(ZIP)", "Excel(フォルダ)", "CSVファイル", "CSV(ZIP)", "CSV(フォルダ)"
  };

  @FieldMarker public Combo typeCombo;
  @FieldMarker public Label2 fileLabel;
  @FieldMarker public Button fileButton;

  /**
   * Until setDestination runs, the controls show no selection, because initialize does not call
   * reset.
   */
  private Destination destination = new Destination();

  public DestinationPanel() {
    panelItem = new ControllerItem(this,
        new HorizontalAttachments(
            new ChoiceVar("typeCombo", TYPE_NAMES, "selectType"),
            new NamedLabel("fileLabel", ""),
            new UDButton("fileButton", "参照", "selectFile")));
  }

  @Override
  protected void initialize() {
  }

  /** 出力先を設定する。複製を編集する */
  public void setDestination(Destination value) {
    // A missing destination starts empty and an unset type defaults to Excel file, so reset can
    // rely on a non-null type.
    destination = value == null ? new Destination() : value.clone();
    if (destination.type == null) destination.type = Destination.Type.EXCEL_FILE;
    reset();
  }

  public Destination getDestination() {
    return destination;
  }

  private void reset() {
    // The combo index equals the type's ordinal, which is why TYPE_NAMES must follow the enum
    // order.
    typeCombo.select(destination.type.ordinal());
    fileLabel.setText(destination.file == null ? "" : destination.file.getPath());
    // 印刷ではファイルを選ばない
    fileButton.setEnabled(destination.type != Destination.Type.PRINT);
  }

  @MethodAnnotation
  public void selectType(SelectionEvent e) {
    int index = typeCombo.getSelectionIndex();
    if (index < 0) return;
    // Index 2, for example, maps back to the third Type constant, the one listed as Excel(ZIP).
    Destination.Type type = Destination.Type.values()[index];
    // 形式が変わればファイルの種類も変わるので、選んだファイルは捨てる
    if (type != destination.type) destination.file = null;
    destination.type = type;
    reset();
  }

  @MethodAnnotation
  public void selectFile(SelectionEvent e) {
    File file = null;
    switch (destination.type) {
    case PRINT:
      return;
    case EXCEL_FOLDER:
    case CSV_FOLDER: {
      DirectoryDialog dialog = new DirectoryDialog(getShell());
      dialog.setText("出力フォルダ");
      // The previous folder, if any, opens as the starting location.
      if (destination.file != null) dialog.setFilterPath(destination.file.getPath());
      String path = dialog.open();
      if (path != null) file = new File(path);
      break;
    }
    default: {
      FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
      dialog.setText("出力ファイル");
      String ext = getExtension(destination.type);
      dialog.setFilterExtensions(new String[] { "*." + ext });
      if (destination.file != null) {
        // A previous file is split into its folder and name so the dialog reopens on it.
        dialog.setFilterPath(destination.file.getParent());
        dialog.setFileName(destination.file.getName());
      }
      String path = dialog.open();
      if (path == null) break;
      // The extension is added when missing, compared case-insensitively: entering report for CSV
      // file gives report.csv, while REPORT.CSV is kept as is.
      if (!path.toLowerCase().endsWith("." + ext)) path = path + "." + ext;
      file = new File(path);
      break;
    }
    }
    // Cancelling either dialog leaves the previous file in place.
    if (file == null) return;
    destination.file = file;
    reset();
  }

  private static String getExtension(Destination.Type type) {
    switch (type) {
    case EXCEL_FILE: return "xls";
    case CSV_FILE: return "csv";
    // Every type not named here gets zip; print and the folder types are handled in selectFile
    // before this is called.
    default: return "zip";
    }
  }

  /** 印刷以外でファイルが選ばれていなければ知らせてfalseを返す */
  public boolean checkError() {
    if (destination.type != Destination.Type.PRINT && destination.file == null) {
      SwtUtils.showNotice(getShell(), "出力先を指定してください");
      return false;
    }
    return true;
  }
}
