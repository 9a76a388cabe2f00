/*
 * A top-level shell hosting one panel, whose controls are built and packed in the constructor.
 * show opens a session from the server when none is held, binds it to the panel, and restores
 * saved bounds or packs and centers. It then opens the shell and registers it with ExitGuard.
 * Closing runs onClosing, which unregisters, saves the bounds, posts a FrameEvent, disposes the
 * panel, and commits and closes the session. The session lives from show until close.
 */
package com.cm55.gs.swt.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;

import com.cm55.gs.orm.Session;
import com.cm55.gs.service.ServerContext;
import com.cm55.gs.swt.WindowBounds;
import com.cm55.gs.swt.dialog.frame.FrameEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.DialogBase;
import com.cm55.util.EventBus2;

/**
 * パネルを一つ置いた独立したフレーム。開く時にサーバ（{@link FrameEvent#install}）から自分のセッションを得て
 * パネルに与え、閉じる時に{@link FrameEvent}を送ってからセッションを閉じる。位置と寸法は保存・復元する。
 */
public class ServerWindowBase<P extends BasePanel> extends EventBus2 {

  protected final Shell shell;

  protected final P panel;

  /** 常に前に出すか */
  protected final boolean onTop;

  /** 作った時にpackした大きさ。開く時に変わっていなければ、パネルが内容を入れた後にpackし直す */
  private final Point packedSize;

  /** フレームのセッション。開いている間だけ */
  protected Session session;

  public ServerWindowBase(String title, P panel, boolean onTop, Image icon) {
    this.panel = panel;
    this.onTop = onTop;
    // onTop adds SWT.ON_TOP to the normal trim.
    shell = new Shell(FrameEvent.getDisplay(), SWT.SHELL_TRIM | (onTop? SWT.ON_TOP:0));
    if (title != null) shell.setText(title);
    if (icon != null) shell.setImage(icon);
    shell.setLayout(new FillLayout());
    // A panel without an item leaves the shell empty.
    if (panel.getPanelItem() != null) {
      new com.cm55.ui.Binder().createControl(shell, panel, new ControllerItem(panel, panel.getPanelItem()));
    }
    shell.pack();
    // Recorded so show can tell whether the size was changed before opening.
    packedSize = shell.getSize();
    shell.addShellListener(new ShellAdapter() {
      @Override
      public void shellClosed(ShellEvent e) {
        // Shell.close and a user close both arrive here, and since the event is not vetoed the
        // shell is then disposed.
        onClosing();
      }
    });
  }

  public P getPanel() {
    return panel;
  }

  public Shell getShell() {
    return shell;
  }

  public boolean isDisposed() {
    return shell.isDisposed();
  }

  public Session getSession() {
    return session;
  }

  /** 開く。開いていれば前に出す */
  public void show() {
    if (shell.isDisposed()) return;
    // A frame already visible is restored and raised rather than bound again.
    if (shell.isVisible()) {
      shell.setMinimized(false);
      shell.forceActive();
      return;
    }
    if (session == null) {
      ServerContext server = FrameEvent.getServer();
      // Without a server the session stays null and the panel is bound with null.
      if (server != null) session = server.getPersistence().openSession();
    }
    panel.bindSession(session, shell);
    org.eclipse.swt.graphics.Rectangle rect = WindowBounds.getBounds(getClass().getName());
    if (rect != null) {
      // 作った時のpackの大きさは、パネルが内容（ボタンの文字など）を入れる前のもの。保存した寸法で開く時も内容の大きさで並べ直す
      shell.setBounds(rect);
      shell.layout(true, true);
    } else {
      // Repacks only when the size is unchanged since construction, so a size set by the caller is
      // kept; centering happens either way.
      if (shell.getSize().equals(packedSize)) BasePanel.PanelFactory.pack(shell);
      DialogBase.center(shell);
    }
    shell.open();
    // Registered only after opening, so ExitGuard counts open frames.
    ExitGuard.opened(this);
  }

  /** 閉じる */
  public void close() {
    if (!shell.isDisposed()) shell.close();
  }

  /** 閉じようとしている。知らせてから、パネルを放し、セッションの変更を確定して閉じる */
  protected void onClosing() {
    ExitGuard.closed(this);
    // Saved under the class name, so windows of the same class share one set of bounds.
    WindowBounds.saveBounds(getClass().getName(), shell.getBounds());
    // Posted before the panel is disposed and the session closed, so listeners can still use both.
    post(new FrameEvent(this));
    panel.dispose();
    if (session != null) {
      // Changes are committed on close, not rolled back.
      session.commit();
      session.close();
      session = null;
    }
  }

  public void addListener(Class eventType, Object target, String method) {
    addNamedListener(eventType, target, method);
  }

  /** 画面上の位置 */
  public Point getLocation() {
    return shell.getLocation();
  }
}
