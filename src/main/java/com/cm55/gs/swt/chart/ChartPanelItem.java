/*
 * A button that opens a window built from windowClass and keeps it in the window field until its
 * shell is disposed. open either brings the existing window forward, or builds a new modeless one
 * through createWindow, gives a PanelFactory's panel the session, runs the hooks and then opens
 * the window with the session. Subclasses override the empty hooks to fill the panel, and they
 * reach it through getPanel. The window is closed by close and when this item is disposed.
 */
package com.cm55.gs.swt.chart;

import java.lang.reflect.Constructor;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

/**
 * 押すとグラフ等のウィンドウを開くボタン。ウィンドウは、SizedDialog（PanelFactory を含む）のサブクラス（Control を取る
 * コンストラクタ。ボタンを親とし、セッションを与えて開く）か、パネルのクラス（引数無しのコンストラクタ）から作る。ウィンドウはモードレスで、開いている間は
 * {@link #getPanel()}でそのパネルを得て表示を変えられる。開いた時、また開いているものを再び押した時に
 * {@link #onOpen()}、{@link #onShown()}、{@link #onRefresh()}を呼ぶ。
 */
public class ChartPanelItem extends BasePanel {

  @FieldMarker
  public Button button;

  protected final String title;

  protected final Class<?> windowClass;

  /** 開いているウィンドウ。無ければnull */
  protected SizedDialog window;

  public ChartPanelItem(String title, Class<?> windowClass) {
    this.title = title;
    this.windowClass = windowClass;
    panelItem = new ControllerItem(this, new UDButton("button", title, "openWindow"));
  }

  public Item2 toItem() {
    return getItem();
  }

  public Item2 getChartItem() {
    return getItem();
  }

  /** 開いているウィンドウのパネル。開いていなければnull */
  public BasePanel getPanel() {
    // A SizedDialog that is not a PanelFactory gives null here, because only PanelFactory exposes
    // a panel.
    if (!isOpen() || !(window instanceof PanelFactory)) return null;
    return ((PanelFactory<?>)window).getPanel();
  }

  public BasePanel getChartPanel() {
    return getPanel();
  }

  public boolean isOpen() {
    // A window the user has closed stays in the field with a disposed shell; it counts as closed
    // here, so the next open builds a new one.
    return window != null && !window.getShell().isDisposed();
  }

  @MethodAnnotation
  public void openWindow(SelectionEvent e) {
    open();
  }

  /** ウィンドウを開くか前に出す */
  public void open() {
    // For a window that is already open, onOpen and chartOpened are skipped, and only onShown and
    // onRefresh run again.
    if (isOpen()) {
      window.activate();
      onShown();
      onRefresh();
      return;
    }
    // The button is passed as the owner control.
    window = createWindow(button);
    window.setModeless(true);
    // Only a PanelFactory gets the title, the fixed size and the session binding here. The panel
    // is bound before the hooks run, so onOpen can already use the panel's session.
    if (window instanceof PanelFactory) {
      window.setTitle(title);
      // グラフには内容の大きさが無い
      window.getShell().setSize(600, 450);
      ((PanelFactory<?>)window).getPanel().bindSession(session, window.getShell());
    }
    // The hooks run before window.open, so a subclass can fill the panel before the window
    // appears; chartOpened is a second empty hook called right after onOpen.
    onOpen();
    chartOpened();
    onShown();
    onRefresh();
    window.open(session);
  }

  /** ウィンドウを作る */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  protected SizedDialog createWindow(Control owner) {
    try {
      // A SizedDialog class needs a public constructor that takes a Control. Any other class must
      // be a BasePanel with a public no-argument constructor, and it is wrapped in a PanelFactory
      // titled with title. A missing constructor or a failed construction becomes an
      // IllegalStateException.
      if (SizedDialog.class.isAssignableFrom(windowClass)) {
        Constructor<?> c = windowClass.getConstructor(Control.class);
        return (SizedDialog)c.newInstance(owner);
      }
      BasePanel panel = (BasePanel)windowClass.getConstructor().newInstance();
      return new PanelFactory(owner, title, panel);
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException("cannot create window " + windowClass, ex);
    }
  }

  /** ウィンドウを閉じる */
  @Override
  public void close() {
    if (isOpen()) window.close();
  }

  /** ウィンドウを開いた時。パネルにはセッションが与えられている */
  protected void onOpen() {}
  protected void chartOpened() {}

  /** ウィンドウを開いたか前に出した時 */
  protected void onShown() {}

  /** ウィンドウの表示を新しくする時 */
  protected void onRefresh() {}

  @Override
  protected void onDispose() {
    close();
  }

  @Override
  protected void updateEnabled() {
    // Skipped while the button is not yet created or is already disposed.
    if (button != null && !button.isDisposed()) button.setEnabled(enabled);
  }
}
