/*
 * Looks up readings for an array of names by handing them to an external reading tool through
 * FuriganaProcess, then reading one result back per input. The constructor fills a
 * ReadingDictionary once, and each call wraps it in a new filter. assignFurigana registers the
 * names and takes the executable path from the terminal's stored Preference, asking with a file
 * dialog when none is stored. It then starts the tool against a temporary CSV and polls for
 * completion only after the user confirms. Cancelling, declining to wait or a polling error
 * returns null instead of a partial array.
 */
package com.cm55.gs.swt.supplier.excelmaker;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Session;
import com.cm55.ui.SwtUtils;
import com.cm55.util.Bean;
import com.cm55.util.text.furigana.DictionaryConverter;
import com.cm55.util.text.furigana.FuriganaProcess;
import com.cm55.util.text.furigana.ReadingDictionary;
import com.cm55.util.text.furigana.ReadingFilter;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;

/**
 * 外部ツール「フリガナ＠ふりふり」を使って読みを付ける
 */
public class FuriganaAssigner {

  private static final Log log = LogFactory.getLog(FuriganaAssigner.class);

  protected Session session;

  /**
   * Filled only in the constructor and shared by every assignFurigana call through a fresh
   * DictionaryConverter.
   */
  private ReadingDictionary dictionary = new ReadingDictionary();

  /**
   * The session is kept only to load the current Terminal and its stored Preference.
   */
  public FuriganaAssigner(Session session) {
    this.session = session;
    // 単位などの表記と読みの組を辞書に登録する
    dictionary.addPairs(new String[] { "\u5165", "\u3044\u308a", "\u5165\uff98", "\u3044\u308a", "\uff7a\u5165",
        "\u3053\u3044\u308a", "\uff7a\u5165\uff98", "\u3053\u3044\u308a", "\u500b", "\u3053", "\u500b\u5165",
        "\u3053\u3044\u308a", "\u500b\u5165\uff98", "\u3053\u3044\u308a", "\u679a", "\u307e\u3044",
        "\u679a\u5165", "\u307e\u3044\u3044\u308a", "\u679a\u5165\uff98", "\u307e\u3044\u3044\u308a", "\u7c92",
        "\u3064\u3076", "\u7c92\u5165", "\u3064\u3076\u3044\u308a", "\u7c92\u5165\uff98",
        "\u3064\u3076\u3044\u308a", "\u888b", "\u3075\u304f\u308d", "\u888b\u5165",
        "\u3075\u304f\u308d\u3044\u308a", "\u888b\u5165\uff98", "\u3075\u304f\u308d\u3044\u308a", "\u672c",
        "\u307b\u3093", "\u6642\u9593", "\u3058\u304b\u3093", "\u65e5", "\u306b\u3061", "\u9320",
        "\u3058\u3087\u3046", "\u5186", "\u3048\u3093", "\u5305", "\u307b\u3046", "\uff90\uff98",
        "\u307f\u308a", "\u53f7", "\u3054\u3046", "\u5dfb", "\u304b\u3093", "m\u5dfb", "\uff4d\u307e\u304d",
        "\u679a\u7d44", "\u307e\u3044\u3050\u307f", "\u679a\u7d44\uff90", "\u307e\u3044\u3050\u307f",
        "\u672c\u7d44", "\u307b\u3093\u3050\u307f", "\u672c\u7d44\uff90", "\u307b\u3093\u3050\u307f",
        "\u672c\u5165", "\u307b\u3093\u3044\u308a", "\u672c\u5165\uff98", "\u307b\u3093\u3044\u308a", "\u500d",
        "\u3070\u3044" });

  }

  /**
   * On success the result has the same length and order as input, so output[i] is the reading for
   * input[i]; every failure or cancel path returns null.
   */
  public String[] assignFurigana(Control parentControl, String[] input) {

    if (log.isTraceEnabled()) {
      log.trace("execute...");
      for (String aInput:input) log.trace("  "+aInput);
    }

    // 読み付けの準備
    FuriganaProcess furigana = new FuriganaProcess();
    // The filter is rebuilt per call, but it always consults the same dictionary instance.
    furigana.setFilter(new ReadingFilter(new DictionaryConverter(dictionary)));

    // 対象の名前を登録
    for (String name:input) {
      // All names are registered before start is called further down, so they are in place when
      // the tool is launched.
      furigana.register(name);
    }

    // 一時ファイル
    File userDir = new File(System.getProperty("user.dir"));
    // The path is fixed, so every run uses the same file name in the process working directory.
    File tempFile = new File(userDir, "furigana_temp.csv");

    Terminal terminal = Terminal.loadCurrent(session);

    // 実行ファイルの場所は設定に保存する
    Preference pref = terminal.getPref(Preference.class);
    // Null here means no executable has been saved yet; the catch below also sets it back to null
    // to force a new choice.
    File fListFile = pref.fListFile;
    // Retries until the tool starts; the loop is left only by the break after the wait loop or by
    // returning null.
    while (true) {
      if (fListFile == null) {
        FileDialog openDialog = new FileDialog(parentControl.getShell(), SWT.OPEN);
        openDialog.setText("\u30d5\u30ea\u30ac\u30ca\uff20\u3075\u308a\u3075\u308a\u5b9f\u884c\u5f62\u5f0f\u300cfList.exe\u300d\u3092\u6307\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044");
        openDialog.setFilterExtensions(new String[] { "*.exe"});
        String openName = openDialog.open();
        // Closing the dialog without choosing a file ends the whole call with null.
        if (openName == null) return null;
        fListFile = new File(openName);
      }
      
      try {
        // 外部ツールを起動する
        furigana.start(fListFile, tempFile);
        // The path is stored and written only after start returns, so an executable that fails to
        // start is never saved; an exception while saving also lands in the catch.
        pref.fListFile = fListFile;
        terminal.setPref(pref);
        terminal.write(null);
      } catch (Exception ex) {
        ex.printStackTrace();
        SwtUtils.showNotice(parentControl, "\u5b9f\u884c\u3067\u304d\u307e\u305b\u3093\uff1a"+ex.getMessage());
        // 実行ファイルを指定し直す
        fListFile = null;
        // With fListFile cleared, the next pass shows the file dialog again.
        continue;
      }
  
      // Each poll waits for the user to acknowledge the alert, so isFinished is checked only after
      // the user says the tool has ended.
      while (true) {
        SwtUtils.showAlert(parentControl,
            "\u300c\u30d5\u30ea\u30ac\u30ca\uff20\u3075\u308a\u3075\u308a\u300d\u3092\u8d77\u52d5\u3057\u307e\u3057\u305f\u3002\n"+
            "\u300c\u30d5\u30ea\u30ac\u30ca\uff20\u3075\u308a\u3075\u308a\u300d\u306e\u5b9f\u884c\u304c\u7d42\u4e86\u3057\u305f\u3089\uff2f\uff2b\u3092\u62bc\u3057\u3066\u304f\u3060\u3055\u3044");
  
        try {
          // This break leaves only the wait loop; the break after it then leaves the retry loop.
          if (furigana.isFinished()) break;
        } catch (Exception ex) {
          SwtUtils.showNotice(parentControl, "\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\uff1a"+ex.getMessage());
          return null;
        }
  
        boolean yes = SwtUtils.askRetry(parentControl,
            "\u300c\u30d5\u30ea\u30ac\u30ca\uff20\u3075\u308a\u3075\u308a\u300d\u306e\u5b9f\u884c\u304c\u7d42\u4e86\u3057\u3066\u3044\u307e\u305b\u3093\n"+
            "\u5b9f\u884c\u7d42\u4e86\u307e\u3067\u5f85\u3061\u307e\u3059\u304b\uff1f\uff08\u3044\u3044\u3048\u3092\u62bc\u3059\u3068\u51e6\u7406\u3092\u7d42\u4e86\u3057\u307e\u3059\uff09");
        // Yes repeats the alert and check; no abandons the run with null.
        if (!yes) return null;
      }
      break;
    }

    // 結果の読みを取得する
    String[] output = new String[input.length];
    for (int i = 0; i < input.length; i++) {
      // Readings are fetched by the original string, so duplicate inputs receive the same reading.
      output[i] = furigana.getReading(input[i]);
    }
    return output;
  }

  /**
   * Per-terminal setting read with getPref and saved with setPref plus write.
   */
  @Bean
  public static class Preference implements Serializable {
    private static final long serialVersionUID = 1L;
    public File fListFile;
  }

}
