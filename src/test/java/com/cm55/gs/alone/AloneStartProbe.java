package com.cm55.gs.alone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * {@link AloneMainStartTest}が別プロセスで起動する。このプロセスで{@link AloneMain#main}をそのまま実行し、
 * 利用者の代わりにメッセージボックスに肯定（最後のボタン、GTKでは「はい」「OK」）で答える。
 * メインウィンドウが表示されたら、そのタブの名前を「TABS:」に続けて出力し、プロセスを終える。
 */
public class AloneStartProbe {

  public static final String TABS = "TABS:";

  /** 答えたダイアログ。答えた後も閉じるまでは見えているので、二度は押さない */
  private static final Set<Long> answered = new HashSet<>();

  public static void main(String[] args) {
    Thread mainThread = Thread.currentThread();
    Thread watcher = new Thread(() -> {
      while (true) {
        try { Thread.sleep(300); } catch (InterruptedException e) { return; }
        Display display = Display.findDisplay(mainThread);
        if (display == null || display.isDisposed()) continue;
        try {
          display.asyncExec(() -> step(display));
        } catch (RuntimeException e) {
          // the display may be found while it is still being constructed
        }
      }
    }, "start-probe");
    watcher.setDaemon(true);
    watcher.start();
    AloneMain.main(args);
  }

  /** UIスレッドで、メインウィンドウを探し、無ければ開いているメッセージボックスに答える */
  private static void step(Display display) {
    for (Shell shell : display.getShells()) {
      if (!shell.isVisible()) continue;
      TabFolder folder = findTabFolder(shell);
      if (folder == null || folder.getItemCount() == 0) continue;
      List<String> names = new ArrayList<>();
      for (TabItem item : folder.getItems()) names.add(item.getText());
      System.out.println(TABS + String.join(",", names));
      System.out.flush();
      System.exit(0);
    }
    answerMessageBoxes();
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

  /** SWTのMessageBoxはGTKのネイティブダイアログなので、GTKのウィンドウから探してボタンを押す */
  private static void answerMessageBoxes() {
    Set<Long> open = new HashSet<>();
    long list = GTK.gtk_window_list_toplevels();
    int count = OS.g_list_length(list);
    for (int i = 0; i < count; i++) {
      long window = OS.g_list_nth_data(list, i);
      if (!GTK.gtk_widget_get_visible(window) || !"GtkMessageDialog".equals(typeName(window))) continue;
      open.add(window);
      if (!answered.add(window)) continue;
      List<Long> buttons = new ArrayList<>();
      StringBuilder text = new StringBuilder();
      collect(window, buttons, text);
      if (buttons.isEmpty()) continue;
      System.out.println("probe: answering " + text);
      GTK.gtk_widget_activate(buttons.get(buttons.size() - 1));
    }
    OS.g_list_free(list);
    // a closed dialog's address may be used again by a later one
    answered.retainAll(open);
  }

  /** ダイアログのボタンと、ボタン以外のラベルの文（出力用）を集める */
  private static void collect(long widget, List<Long> buttons, StringBuilder text) {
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
    if (p == 0) return "";
    byte[] bytes = new byte[C.strlen(p)];
    C.memmove(bytes, p, bytes.length);
    return new String(bytes, StandardCharsets.UTF_8).replace('\n', ' ');
  }
}
