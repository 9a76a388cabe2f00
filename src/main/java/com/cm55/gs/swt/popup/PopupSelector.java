/*
 * Shows a tool-style shell holding a single-selection list next to a control and reports the
 * picked item. setItems fills the objects list and the list widget together, so a widget index
 * maps directly to its item. show and its aliases compute a position and call showAt, which sizes,
 * clamps and opens the shell. A mouse release or default selection calls decide, which hides the
 * shell and later delivers the item to the stored callback and as a PopupSelectedEvent on the
 * inherited event bus. Escape, deactivation and close only hide the shell, so it can be reopened
 * until dispose.
 */
package com.cm55.gs.swt.popup;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.util.EventBus2;

/**
 * 項目のリストをコントロールの脇にポップアップし、一つ選ばせる。選ばれるとコールバックを呼び、
 * {@link PopupSelectedEvent}を送って閉じる。選ばずに閉じた時は何もしない。
 * セッションを与えて作ると仕入先を名前順に並べる。
 */
public class PopupSelector<T> extends EventBus2 {

  /**
   * 選ばれた項目を受け取るコールバック。画面はどれか一つの名前を上書きする。
   */
  public static abstract class Callback<T> {
    /**
     * Every hook is a no-op, so a subclass overrides whichever name it prefers; fireObject calls
     * all six in this fixed order.
     */
    public void selected(T object) {}
    public void onSelect(T object) {}
    public void onSelected(T object) {}
    public void accept(T object) {}
    public void onIndex(T object) {}
    public void indexSelected(T object) {}

    /** 選ばれた項目を渡す */
    public final void fireObject(T object) {
      selected(object);
      onSelect(object);
      onSelected(object);
      accept(object);
      onIndex(object);
      indexSelected(object);
    }
  }

  public static abstract class IndexCallback<T> extends Callback<T> {}

  public static abstract class SelectCallback<T> extends Callback<T> {}

  /** メニューで選ばれた位置を受け取る（{@link com.cm55.gs.swt.menu.PopupMenu.IndexCallback}と同じもの） */
  public static abstract class SelectionCallback extends com.cm55.gs.swt.menu.PopupMenu.IndexCallback<Object> {}

  protected final Shell parentShell;

  protected Shell shell;

  protected org.eclipse.swt.widgets.List list;

  /**
   * Items in the same order as the list widget's entries; decide looks up the selection index
   * here.
   */
  protected final List<T> objects = new ArrayList<>();

  protected Callback<T> callback;

  public PopupSelector(Shell parentShell) {
    this.parentShell = parentShell;
    shell = new Shell(parentShell, SWT.ON_TOP | SWT.TOOL | SWT.RESIZE);
    shell.setLayout(new FillLayout());
    list = new org.eclipse.swt.widgets.List(shell, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
    // 選ぶのはクリックかEnter。選択の移動（フォーカスを得た時や矢印キー）では選ばない
    list.addListener(SWT.MouseUp, e -> decide(list.getSelectionIndex()));
    list.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        decide(list.getSelectionIndex());
      }
    });
    list.addListener(SWT.Traverse, e -> {
      if (e.detail == SWT.TRAVERSE_ESCAPE) {
        // Setting doit to false stops the default Escape traversal, so only hide runs.
        e.doit = false;
        hide();
      }
    });
    // 他をクリックしたら閉じる
    shell.addShellListener(new ShellAdapter() {
      @Override
      public void shellDeactivated(ShellEvent e) {
        hide();
      }
      @Override
      public void shellClosed(ShellEvent e) {
        // Cancelling the close keeps the shell and list from being disposed, so the same popup can
        // be shown again.
        e.doit = false;
        hide();
      }
    });
    shell.addListener(SWT.Dispose, e -> onDispose());
  }

  /** 項目と表示文字列を与えて作る */
  public PopupSelector(Shell parentShell, T[] items, String[] labels) {
    this(parentShell);
    setItems(list, items, labels);
  }

  /** 仕入先を名前順に選ばせる */
  @SuppressWarnings("unchecked")
  public PopupSelector(Shell parentShell, Session session) {
    this(parentShell);
    Supplier.SupplierStore store = session.getStore(Supplier.class);
    Supplier[] suppliers = store.findAllSorted();
    String[] names = new String[suppliers.length];
    for (int i = 0; i < suppliers.length; i++) names[i] = suppliers[i].getName();
    setItems(list, (T[])suppliers, names);
  }

  /**
   * getListControl, getList, getTable and getContent all return the same widget.
   */
  public org.eclipse.swt.widgets.List getListControl() {
    return list;
  }

  public org.eclipse.swt.widgets.List getList() {
    return list;
  }

  public org.eclipse.swt.widgets.List getTable() {
    return list;
  }

  public org.eclipse.swt.widgets.List getContent() {
    return list;
  }

  /**
   * initList, initItems and setChoices simply delegate to setItems.
   */
  public void initList(org.eclipse.swt.widgets.List listControl, T[] items, String[] labels) {
    setItems(listControl, items, labels);
  }

  /** 項目と表示文字列を設定する */
  public void setItems(org.eclipse.swt.widgets.List listControl, T[] items, String[] labels) {
    // Both are cleared first, so each call replaces the content; labels must have at least as many
    // entries as items, and null labels show as empty text.
    objects.clear();
    listControl.removeAll();
    for (int i = 0; i < items.length; i++) {
      objects.add(items[i]);
      listControl.add(labels[i] == null? "":labels[i]);
    }
  }

  public void initItems(org.eclipse.swt.widgets.List listControl, T[] items, String[] labels) {
    setItems(listControl, items, labels);
  }

  public void setChoices(org.eclipse.swt.widgets.List listControl, T[] items, String[] labels) {
    setItems(listControl, items, labels);
  }

  /** 並びの根。{@link #addElements(Object, Object[])}に与える */
  public Object getRoot() {
    return list;
  }

  /** 根の下の項目を置き換える。表示は toString */
  public void addElements(Object parent, T[] items) {
    String[] labels = new String[items.length];
    for (int i = 0; i < items.length; i++) labels[i] = String.valueOf(items[i]);
    setItems(list, items, labels);
  }

  public int getItemCount() {
    return objects.size();
  }

  // ------------------------------------------------------------------------------------------
  // 表示
  // ------------------------------------------------------------------------------------------

  /**
   * コントロールの脇に開く。SWT.RIGHT なら右に、それ以外は下に開く。
   */
  public void show(Control control, int style, Callback<T> callback) {
    Rectangle b = control.getBounds();
    // Offsets are in the control's own coordinates: for an 80×24 control, RIGHT gives (80, 0), the
    // top-right corner, and any other style gives (0, 24), just below the left edge.
    Point loc = (style & SWT.RIGHT) != 0? new Point(b.width, 0):new Point(0, b.height);
    showAt(control, loc, callback);
  }

  public void show(Control control, int style) {
    show(control, style, null);
  }

  public void select(Control control, int style, Callback<T> callback) {
    show(control, style, callback);
  }

  public void showMenu(Control control, int style, Callback<T> callback) {
    show(control, style, callback);
  }

  public void popup(Control control, int style, Callback<T> callback) {
    show(control, style, callback);
  }

  public void open(Control control, int style) {
    show(control, style, null);
  }

  public void open(Control control, int style, Callback<T> callback) {
    show(control, style, callback);
  }

  public void openAligned(Control control, int style, Callback<T> callback) {
    show(control, style, callback);
  }

  public void showAligned(Control control, int style, Callback<T> callback) {
    show(control, style, callback);
  }

  /** コントロール上の位置に開く */
  public void showAt(Control control, Point location, Callback<T> callback) {
    this.callback = callback;
    Point p = control.toDisplay(location);
    // Clearing the old selection avoids showing the previous pick when the popup reopens.
    list.deselectAll();
    // pack sizes the shell to the list's preferred size; height is then capped at 400 pixels and
    // width raised to at least 120.
    shell.pack();
    Point size = shell.getSize();
    int height = Math.min(size.y, 400);
    int width = Math.max(size.x, 120);
    Rectangle area = control.getDisplay().getClientArea();
    // If the popup would run past the bottom of the display's client area it is moved up, but not
    // above its top; e.g. area height 768, y 700 and height 200 give y 568. The same rule applies
    // horizontally.
    if (p.y + height > area.y + area.height) p.y = Math.max(area.y, area.y + area.height - height);
    if (p.x + width > area.x + area.width) p.x = Math.max(area.x, area.x + area.width - width);
    shell.setBounds(p.x, p.y, width, height);
    shell.open();
    list.setFocus();
  }

  public void openAt(Control control, Point location, Callback<T> callback) {
    showAt(control, location, callback);
  }

  public void popupAt(Control control, Point location, Callback<T> callback) {
    showAt(control, location, callback);
  }

  /** 閉じる。捨てずに再び開ける */
  public void hide() {
    // Only hides the shell; the isDisposed check makes calls after dispose do nothing.
    if (!shell.isDisposed()) shell.setVisible(false);
  }

  /** 捨てる */
  public void dispose() {
    if (!shell.isDisposed()) shell.dispose();
  }

  /** 捨てられた時 */
  protected void onDispose() {
  }

  public Shell getShell() {
    return shell;
  }

  protected void decide(int index) {
    // Indexes outside objects, such as -1 when nothing is selected, are ignored.
    if (index < 0 || index >= objects.size()) return;
    // The item is fetched before hiding and captured for the deferred task, which needs the UI
    // thread because Display.getCurrent is null elsewhere.
    T object = objects.get(index);
    hide();
    // 閉じてから知らせる。コールバックが別のダイアログを開くことがある
    Display.getCurrent().asyncExec(() -> {
      if (callback != null) callback.fireObject(object);
      post(new PopupSelectedEvent(index, object));
    });
  }
}
