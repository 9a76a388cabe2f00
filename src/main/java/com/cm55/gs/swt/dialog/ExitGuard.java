/*
 * Keeps a static, synchronized list of open frames: ServerWindowBase adds a frame when it opens
 * and removes it when it closes. canExit asks the user only when frames are open and an active
 * shell exists, and exitAll closes each registered frame.
 */
package com.cm55.gs.swt.dialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.cm55.ui.SwtUtils;

/**
 * プログラムの終了を見張る。独立したフレーム（{@link ServerWindowBase}）は開いている間ここに登録され、
 * 終了の時には、開いているものがあれば確認し、閉じてから終わる。
 */
public class ExitGuard {

  private static final List<ServerWindowBase<?>> openFrames = new ArrayList<>();

  static synchronized void opened(ServerWindowBase<?> frame) {
    // A frame shown again is not added twice.
    if (!openFrames.contains(frame)) openFrames.add(frame);
  }

  static synchronized void closed(ServerWindowBase<?> frame) {
    openFrames.remove(frame);
  }

  /** 開いているフレームの数 */
  public static synchronized int getOpenFrameCount() {
    return openFrames.size();
  }

  /** 終了してよいか。開いているフレームがあれば確認する */
  public static boolean canExit() {
    if (getOpenFrameCount() == 0) return true;
    Display display = Display.getCurrent();
    Shell shell = display == null? null:display.getActiveShell();
    // With no UI thread display or no active shell, exit is allowed without asking.
    if (shell == null) return true;
    return SwtUtils.askYesNo(shell, "開いているウィンドウを閉じて終了しますか？");
  }

  /** 開いているフレームをすべて閉じる。各フレームは閉じる時の処理（保存等）をする */
  public static void exitAll() {
    ServerWindowBase<?>[] frames;
    synchronized (ExitGuard.class) {
      // Copied under the lock because each close calls closed, which removes from the list during
      // the loop.
      frames = openFrames.toArray(new ServerWindowBase<?>[0]);
    }
    for (ServerWindowBase<?> frame : frames) frame.close();
  }
}
