/*
 * Lets the user pick a terminal data file and returns its path with its bytes read fully into
 * memory.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.swt.pot.file.PotFile;
import com.cm55.ui.FileChooser;
import com.cm55.ui.SwtUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Shell;

/**
 * POT（ハンディ端末）から転送されたデータファイルを選んで読み込む。
 */
public class PotFileDialog {

  /**
   * データファイルを選んで読み込む。キャンセルか読み込めない場合はnull。
   * @param title 業務名
   * @param fileName 端末が書き出すファイル名（既定の選択）
   */
  public static PotFile select(Shell shell, String title, String fileName) {
    File file = FileChooser.chooseFile(shell, title + "データファイル", "dat", new File(fileName), false);
    if (file == null) return null;
    try {
      return new PotFile(file, Files.readAllBytes(file.toPath()));
    } catch (IOException ex) {
      // Read failures are shown to the user and then return null, so callers cannot tell them
      // apart from a cancel.
      SwtUtils.showNotice(shell, "ファイルを読み込めません：" + ex.getMessage());
      return null;
    }
  }
}
