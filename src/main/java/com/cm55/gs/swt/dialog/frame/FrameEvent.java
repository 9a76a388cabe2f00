/*
 * Carries the frame that is about to close, and keeps in static fields the display and server
 * context that install hands over once, for any code in the process to read.
 */
package com.cm55.gs.swt.dialog.frame;

import org.eclipse.swt.widgets.Display;

import com.cm55.gs.service.ServerContext;

/**
 * フレーム（{@link com.cm55.gs.swt.dialog.ServerWindowBase}）が閉じようとする時に送られるイベント。
 * フレームを置くディスプレイと、フレームがセッションを得るサーバは、起動時に{@link #install}で与える。
 */
public class FrameEvent {

  private static Display display;

  private static ServerContext server;

  /** フレームを置くディスプレイとセッションを得るサーバを与える */
  public static void install(Display display, ServerContext server) {
    FrameEvent.display = display;
    FrameEvent.server = server;
  }

  /** フレームを置くディスプレイ。与えられていなければ今のディスプレイ */
  public static Display getDisplay() {
    // A display that was never installed or has since been disposed falls back to the default
    // display, so a disposed display is not returned.
    if (display == null || display.isDisposed()) return Display.getDefault();
    return display;
  }

  /** フレームがセッションを得るサーバ。与えられていなければnull */
  public static ServerContext getServer() {
    return server;
  }

  /** 閉じようとしているフレーム */
  public final Object frame;

  public FrameEvent(Object frame) {
    this.frame = frame;
  }
}
