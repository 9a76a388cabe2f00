package com.cm55.gs.help;

import java.io.File;

import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.cm55.ui.SwtUtils;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * ヘルプページ。ヘルプフォルダ（起動フォルダの help、システムプロパティ gs.helpDir で別の場所を指定できる）
 * の下のHTMLファイルを「window/goods/GoodsList.html#edit」のような相対パスで指す。
 * ページのファイルがあればブラウザで開き、無ければその旨を知らせる。
 */
public class HelpPage {

  private static final Logger log = LogFactory2.getLogger(HelpPage.class);

  /** ヘルプフォルダからの相対パス。#以降はページ内の位置 */
  public final String path;

  public HelpPage(String path) {
    this.path = path;
  }

  /** ヘルプフォルダ */
  public static File getHelpDir() {
    String s = System.getProperty("gs.helpDir");
    return s != null? new File(s):new File(System.getProperty("user.dir"), "help");
  }

  /** ページのファイル。#以降は除く */
  public File getFile() {
    String file = path;
    int hash = file.indexOf('#');
    if (hash >= 0) file = file.substring(0, hash);
    return new File(getHelpDir(), file);
  }

  /** ページを開くURL。ファイルが無ければnull */
  public String getUrl() {
    File file = getFile();
    if (!file.isFile()) return null;
    String url = file.toURI().toString();
    int hash = path.indexOf('#');
    if (hash >= 0) url += path.substring(hash);
    return url;
  }

  /** ページを表示する。開けたらtrue */
  public boolean show() {
    String url = getUrl();
    if (log.isTraceEnabled()) log.trace("show " + path + " " + url);
    if (url != null && Program.launch(url)) return true;
    Display display = Display.getCurrent();
    Shell shell = display == null? null:display.getActiveShell();
    if (shell != null) SwtUtils.showNotice(shell, "ヘルプページがありません\n" + path);
    return false;
  }

  @Override
  public String toString() {
    return "HelpPage " + path;
  }
}
