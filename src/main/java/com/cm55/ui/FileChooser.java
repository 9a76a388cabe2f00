package com.cm55.ui;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;

/**
 * ファイル選択ダイアログ。
 * SWT's FileDialog, filtered by file extension. Each method returns the chosen file, or null when
 * the user cancels.
 */
public class FileChooser {

  private FileChooser() {}

  /**
   * ファイルを選択する。
   *
   * @param parent      ダイアログの親
   * @param title       ダイアログのタイトル
   * @param extension   拡張子（"xls"等、ドット無し）。nullならすべてのファイル
   * @param defaultFile 初期選択のファイルまたはフォルダ。null可
   * @param save        書き込み先の選択なら true（既存ファイルは上書き確認）、読み込みなら false
   */
  public static File chooseFile(Control parent, String title, String extension, File defaultFile, boolean save) {
    FileDialog dialog = new FileDialog(parent.getShell(), save ? SWT.SAVE : SWT.OPEN);
    if (title != null) dialog.setText(title);
    if (extension != null) {
      // "*.*" comes second so the user can still switch to all files.
      dialog.setFilterExtensions(new String[] { "*." + extension, "*.*" });
    }
    if (defaultFile != null) {
      if (defaultFile.isDirectory()) {
        dialog.setFilterPath(defaultFile.getPath());
      } else {
        // A bare name has no parent, so only its name is preset.
        if (defaultFile.getParentFile() != null) dialog.setFilterPath(defaultFile.getParent());
        dialog.setFileName(defaultFile.getName());
      }
    }
    dialog.setOverwrite(save);
    String path = dialog.open();
    if (path == null) return null;
    // A name typed without the extension gets it, so "list" is saved as "list.xls".
    if (save && extension != null && !path.toLowerCase().endsWith("." + extension.toLowerCase())
        && new File(path).getName().indexOf('.') < 0) {
      path = path + "." + extension;
      // The dialog's overwrite check saw the name without the extension, so the longer name is
      // asked about here; a false from askRetry returns null, as a cancel does.
      if (new File(path).exists() && !SwtUtils.askRetry(parent, new File(path).getName() + " は既に存在します。上書きしますか？")) return null;
    }
    return new File(path);
  }

  /**
   * 読み込むファイルを選択する。いずれかの拡張子のファイルを表示する。
   */
  public static File open(Control parent, String... extensions) {
    FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
    // Null or no extensions means no filter, so every file is shown.
    if (extensions != null && extensions.length > 0) {
      StringBuilder filter = new StringBuilder();
      for (String ext : extensions) {
        // One filter holds all extensions, e.g. "*.xls;*.csv".
        if (filter.length() > 0) filter.append(';');
        filter.append("*.").append(ext);
      }
      dialog.setFilterExtensions(new String[] { filter.toString(), "*.*" });
    }
    String path = dialog.open();
    return path == null ? null : new File(path);
  }
}
