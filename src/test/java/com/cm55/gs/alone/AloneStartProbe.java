/*
 * Runs the standalone application in a child test process and drives its UI without a user. The
 * main thread runs AloneMain.main and so becomes the display thread. A daemon watcher posts step
 * to it every 300 ms. step answers message boxes positively until the main window's tab folder
 * appears. It then prints the tab names and either exits or, when probe.from is set, starts a
 * presser thread. The presser fetches buttons and presses them through syncExec and asyncExec,
 * then polls closeWindows to close what opened. The shared pressing flag, answered set and closing
 * map are only touched on the display thread.
 */
package com.cm55.gs.alone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;

import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * {@link AloneMainStartTest}が別プロセスで起動する。このプロセスで{@link AloneMain#main}をそのまま実行し、
 * 利用者の代わりにメッセージボックスに肯定（最後のボタン、GTKでは「はい」「OK」）で答える。
 * メインウィンドウが表示されたら、そのタブの名前を「TABS:」に続けて出力し、プロセスを終える。
 * -Dprobe.from=N の時は、カスタム以外のタブのボタンをN番目から順に押し（機能の実行）、開いたウィンドウを閉じ、
 * メッセージボックスには否定（最初のボタン）で答えて、押した機能と開いたものを「FUNC:」「OPENED:」で出力する。
 */
public class AloneStartProbe {

  public static final String TABS = "TABS:", FUNC = "FUNC:", OPENED = "OPENED:", DONE = "DONE";

  /**
   * Null when the system property is absent, and then the probe only reports the tabs.
   */
  private static final Integer from = Integer.getInteger("probe.from");

  /**
   * Set once the presser starts. After that, step returns as soon as it sees the main window, so
   * it neither prints again nor answers dialogs positively while the presser answers them
   * negatively.
   */
  private static boolean pressing;

  /** 答えたダイアログ。答えた後も閉じるまでは見えているので、二度は押さない */
  private static final Set<String> answered = new HashSet<>();

  public static void main(String[] args) {
    Thread mainThread = Thread.currentThread();
    Thread watcher = new Thread(() -> {
      while (true) {
        try { Thread.sleep(300); } catch (InterruptedException e) { return; }
        Display display = Display.findDisplay(mainThread);
        // The display does not exist until AloneMain creates it on the main thread, so the watcher
        // keeps polling.
        if (display == null || display.isDisposed()) continue;
        try {
          display.asyncExec(() -> step(display));
        } catch (RuntimeException e) {
          // the display may be found while it is still being constructed
        }
      }
    }, "start-probe");
    // A daemon thread does not keep the JVM alive after the application ends.
    watcher.setDaemon(true);
    watcher.start();
    AloneMain.main(args);
  }

  /** UIスレッドで、メインウィンドウを探し、無ければ開いているメッセージボックスに答える */
  private static void step(Display display) {
    for (Shell shell : display.getShells()) {
      if (!shell.isVisible()) continue;
      TabFolder folder = findTabFolder(shell);
      // Only a visible shell holding a non-empty tab folder counts as the main window.
      if (folder == null || folder.getItemCount() == 0) continue;
      if (pressing) return;
      List<String> names = new ArrayList<>();
      for (TabItem item : folder.getItems()) names.add(item.getText());
      System.out.println(TABS + String.join(",", names));
      System.out.flush();
      // Without probe.from the run ends here, with exit code 0, after the tab names are flushed.
      if (from == null) System.exit(0);
      pressing = true;
      // Pressing runs off the display thread, because it sleeps between polls while the display
      // thread must keep handling events and dialogs.
      Thread presser = new Thread(() -> pressAll(display, shell, folder), "press-probe");
      presser.setDaemon(true);
      presser.start();
      return;
    }
    // No main window is showing yet, so any startup message box is answered with its last button.
    answerMessageBoxes(true);
  }

  /** 各機能のボタンを押し、開いたものを閉じて出力する。押した処理が戻り、何も開いていなくなれば次へ */
  private static void pressAll(Display display, Shell main, TabFolder folder) {
    List<Button> buttons = new ArrayList<>();
    List<String> names = new ArrayList<>();
    display.syncExec(() -> {
      for (TabItem item : folder.getItems()) {
        // The first tab is skipped.
        if (item == folder.getItem(0)) continue;
        for (Button button : buttons(item.getControl(), new ArrayList<>())) {
          buttons.add(button);
          names.add(item.getText() + "/" + button.getText());
        }
      }
    });
    for (int i = from; i < buttons.size(); i++) {
      System.out.println(FUNC + i + " " + names.get(i));
      Button button = buttons.get(i);
      AtomicBoolean returned = new AtomicBoolean();
      // Pressing through asyncExec keeps the presser free when the listener opens a modal dialog
      // and blocks. returned becomes true only once the listener has come back.
      display.asyncExec(() -> {
        button.notifyListeners(SWT.Selection, new Event());
        returned.set(true);
      });
      List<String> opened = new ArrayList<>();
      // Each function gets at most 600 polls of 100 ms, about 60 s. It moves on once the listener
      // has returned, nothing is open, and either something was opened or more than 15 polls have
      // passed.
      for (int wait = 0; wait < 600; wait++) {
        try { Thread.sleep(100); } catch (InterruptedException e) { return; }
        AtomicBoolean open = new AtomicBoolean();
        display.syncExec(() -> open.set(closeWindows(display, main, opened)));
        if (returned.get() && !open.get() && (!opened.isEmpty() || wait > 15)) break;
      }
      System.out.println(OPENED + i + " " + opened);
      System.out.flush();
    }
    System.out.println(DONE);
    System.out.flush();
    System.exit(0);
  }

  private static List<Button> buttons(Control control, List<Button> list) {
    if (control instanceof Button) list.add((Button)control);
    if (control instanceof Composite) for (Control child : ((Composite)control).getChildren()) buttons(child, list);
    return list;
  }

  /** 閉じようとしているウィンドウと、見た回数 */
  private static final Map<Shell, Integer> closing = new HashMap<>();

  /**
   * メインウィンドウ以外の見えているウィンドウを後で閉じ（閉じなければ捨て）、メッセージボックスに否定で答える。
   * 閉じる時の問い合わせに答えられるよう、閉じるのはこの後。新しく見たものの名前を加え、何か開いていればtrue
   */
  private static boolean closeWindows(Display display, Shell main, List<String> opened) {
    boolean open = false;
    for (Shell shell : display.getShells()) {
      if (shell == main || shell.isDisposed() || !shell.isVisible()) continue;
      open = true;
      // Each shell is counted once per poll. On the first sighting its title is recorded and a
      // close is posted for later, so a close confirmation can be answered on the next polls.
      // After 30 sightings, about 3 s, it is disposed.
      int seen = closing.merge(shell, 1, Integer::sum);
      if (seen == 1) opened.add(shell.getText());
      if (seen == 1) display.asyncExec(() -> { if (!shell.isDisposed()) shell.close(); });
      if (seen == 30) shell.dispose();
    }
    List<String> answered = answerMessageBoxes(false);
    opened.addAll(answered);
    // A message box answered in this poll also counts as open, which keeps the presser waiting for
    // its effects.
    return open || !answered.isEmpty();
  }

  private static TabFolder findTabFolder(Control control) {
    if (control instanceof TabFolder) return (TabFolder)control;
    if (!(control instanceof Composite)) return null;
    for (Control child : ((Composite)control).getChildren()) {
      TabFolder found = findTabFolder(child);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * SWTのMessageBoxはGTKのネイティブダイアログなので、GTKのウィンドウから探してボタン（肯定なら最後、否定なら最初）を
   * 押す。ファイル選択ダイアログは取り消す。答えたものの文を返す
   */
  public static List<String> answerMessageBoxes(boolean yes) {
    List<String> texts = new ArrayList<>();
    Set<String> open = new HashSet<>();
    // The toplevel list is a GList and is freed after the loop. Visibility and the GTK type name
    // decide which windows are handled.
    long list = GTK.gtk_window_list_toplevels();
    int count = OS.g_list_length(list);
    for (int i = 0; i < count; i++) {
      long window = OS.g_list_nth_data(list, i);
      if (!GTK.gtk_widget_get_visible(window)) continue;
      boolean chooser = "GtkFileChooserDialog".equals(typeName(window));
      if (!chooser && !"GtkMessageDialog".equals(typeName(window))) continue;
      List<Long> buttons = new ArrayList<>();
      StringBuilder text = new StringBuilder();
      collect(window, buttons, text);
      // a dialog is known by its address and its text: a later dialog may take a closed one's address
      String known = window + ":" + text;
      open.add(known);
      // A dialog already answered is still visible until it closes, so its key is skipped.
      if (!answered.add(known)) continue;
      if (chooser) {
        texts.add("file chooser");
        for (long button : buttons) {
          StringBuilder label = new StringBuilder();
          collect(GTK3.gtk_bin_get_child(button), new ArrayList<>(), label);
          // Every button whose label reads as cancel is activated. Other buttons are left alone.
          if (label.toString().matches(".*(Cancel|キャンセル|取り消し).*")) GTK.gtk_widget_activate(button);
        }
        continue;
      }
      if (buttons.isEmpty()) continue;
      System.out.println("probe: answering " + text);
      texts.add(text.toString());
      // yes picks the last button and no picks the first one.
      GTK.gtk_widget_activate(buttons.get(yes? buttons.size() - 1:0));
    }
    OS.g_list_free(list);
    // Keys of dialogs no longer showing are dropped, so the set stays small and a key seen again
    // later is treated as a new dialog.
    answered.retainAll(open);
    return texts;
  }

  /** これから開くメッセージボックスを、count 個答えるまで肯定で答え続ける。答えたものの文が入るリストを返す */
  public static List<String> answerMessageBoxesLater(Display display, int count) {
    List<String> answered = new ArrayList<>();
    // The task reschedules itself every 300 ms on the display thread until at least count texts
    // are collected. The caller reads the returned list as it fills.
    display.timerExec(300, new Runnable() {
      public void run() {
        answered.addAll(answerMessageBoxes(true));
        if (answered.size() < count) display.timerExec(300, this);
      }
    });
    return answered;
  }

  /** ダイアログのボタンと、ボタン以外のラベルの文（出力用）を集める */
  private static void collect(long widget, List<Long> buttons, StringBuilder text) {
    // Buttons are collected without looking at their children. Label texts are bracketed, and
    // other containers are searched recursively.
    if (GTK.GTK_IS_BUTTON(widget)) {
      buttons.add(widget);
      return;
    }
    if (GTK.GTK_IS_LABEL(widget)) {
      text.append("[").append(string(OS.pango_layout_get_text(GTK.gtk_label_get_layout(widget)))).append("]");
      return;
    }
    if (!GTK.GTK_IS_CONTAINER(widget)) return;
    long children = GTK3.gtk_container_get_children(widget);
    int count = OS.g_list_length(children);
    for (int i = 0; i < count; i++) collect(OS.g_list_nth_data(children, i), buttons, text);
    OS.g_list_free(children);
  }

  private static String typeName(long object) {
    return string(OS.G_OBJECT_TYPE_NAME(object));
  }

  private static String string(long p) {
    // A zero pointer gives an empty string. Otherwise strlen bytes are copied and decoded as
    // UTF-8, and newlines become spaces so each printed line stays whole.
    if (p == 0) return "";
    byte[] bytes = new byte[C.strlen(p)];
    C.memmove(bytes, p, bytes.length);
    return new String(bytes, StandardCharsets.UTF_8).replace('\n', ' ');
  }
}
