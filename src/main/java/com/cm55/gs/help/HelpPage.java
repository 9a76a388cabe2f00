/*
 * Resolves a help path against the help folder and shows the page. getHelpDir chooses the folder:
 * the gs.helpDir property if set, else help under the working directory if it exists, else pages
 * copied out of the classpath. getUrl turns the path into a file URI and keeps the #fragment. show
 * tries the system browser first, then a plain-text window. It tells the user only when the page
 * file is missing.
 */
package com.cm55.gs.help;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.cm55.gs.AppPaths;

import com.cm55.ui.SwtUtils;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * ヘルプページ。ヘルプフォルダ（起動フォルダの help、システムプロパティ gs.helpDir で別の場所を指定できる）
 * の下のHTMLファイルを「window/goods/GoodsList.html#edit」のような相対パスで指す。
 * ページはプログラムに入っていて（このパッケージの index.html と、そこから指すページ）、起動フォルダに help が
 * 無ければデータフォルダの help に書き出して使う。ページはブラウザで開き、ブラウザが無ければページの文を窓に出す。
 */
public class HelpPage {

  private static final Logger log = LogFactory2.getLogger(HelpPage.class);

  /** ヘルプフォルダからの相対パス。#以降はページ内の位置 */
  public final String path;

  public HelpPage(String path) {
    this.path = path;
  }

  /** プログラムのページを書き出したか */
  private static boolean extracted;

  /** ヘルプフォルダ */
  public static File getHelpDir() {
    String s = System.getProperty("gs.helpDir");
    File dir = s != null? new File(s):new File(System.getProperty("user.dir"), "help");
    // When gs.helpDir is set it is used even if it does not exist; only the default folder falls
    // back to extraction.
    return s != null || dir.isDirectory()? dir:extractPages();
  }

  /** プログラムに入っているページを、目次から辿ってデータフォルダの help に書き出す */
  private static synchronized File extractPages() {
    File dir = new File(AppPaths.dataDir(), "help");
    // The method is synchronized, and the flag is set only after every page is copied. A failed
    // extraction is retried on the next call, while a successful one is not repeated.
    if (extracted) return dir;
    try {
      String index = new String(HelpPage.class.getResourceAsStream("index.html").readAllBytes(), StandardCharsets.UTF_8);
      // Only index.html and the pages it links to with href are copied, in link order; links
      // inside those other pages are not followed.
      Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(index);
      // The loop starts with index.html, and each find() yields the next href until none remain.
      for (String name = "index.html"; name != null; name = m.find()? m.group(1):null) {
        File file = new File(dir, name);
        // Creates the subfolders for nested paths such as window/goods/GoodsList.html.
        file.getParentFile().mkdirs();
        // A href with no matching resource gives a null stream. Files.copy then throws, and the
        // catch below stops the extraction.
        try (InputStream in = HelpPage.class.getResourceAsStream(name)) {
          Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
      extracted = true;
    } catch (IOException | RuntimeException e) {
      // Failures are only logged. The folder is still returned and may hold only some of the
      // pages.
      log.warn("help pages not extracted: " + e);
    }
    return dir;
  }

  /** ページのファイル。#以降は除く */
  public File getFile() {
    String file = path;
    int hash = file.indexOf('#');
    // For example, window/goods/GoodsList.html#edit maps to the file window/goods/GoodsList.html.
    if (hash >= 0) file = file.substring(0, hash);
    return new File(getHelpDir(), file);
  }

  /** ページを開くURL。ファイルが無ければnull */
  public String getUrl() {
    File file = getFile();
    if (!file.isFile()) return null;
    String url = file.toURI().toString();
    int hash = path.indexOf('#');
    // The fragment is added back after the file check, so the URL ends in GoodsList.html#edit.
    if (hash >= 0) url += path.substring(hash);
    return url;
  }

  /** ページを表示する。開けたらtrue */
  public boolean show() {
    String url = getUrl();
    if (log.isTraceEnabled()) log.trace("show " + path + " " + url);
    // Program.launch returns false when no program handles the URL, and the code then falls
    // through to the text window.
    if (url != null && Program.launch(url)) return true;
    Display display = Display.getCurrent();
    // With no Display for the current thread, no window can be opened.
    if (display == null) return false;
    // The file exists at this point, so the text window stands in for a missing browser.
    if (url != null) return showText(display);
    Shell shell = display.getActiveShell();
    if (shell != null) SwtUtils.showNotice(shell, "ヘルプページがありません\n" + path);
    return false;
  }

  /** ブラウザが無い時、ページの文をタグを除いて窓に出す */
  protected boolean showText(Display display) {
    String html;
    try {
      html = Files.readString(getFile().toPath());
    } catch (IOException e) {
      return false;
    }
    Shell window = new Shell(display);
    window.setLayout(new FillLayout());
    Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
    // The window title comes from the page's title element when it has one, otherwise from the
    // help path.
    window.setText(title.find()? title.group(1):path);
    Text text = new Text(window, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
    // Removes the head block, then every remaining tag, leaving the body text; character entities
    // are left as written.
    text.setText(html.replaceAll("(?s)<head>.*?</head>|<[^>]*>", "").trim());
    window.setSize(480, 360);
    window.open();
    return true;
  }

  @Override
  public String toString() {
    return "HelpPage " + path;
  }
}
