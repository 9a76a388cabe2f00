/*
 * A modal dialog that lists strings in a SelectList and returns the chosen index. The inner Window
 * is the bound dialog, and its OK and cancel buttons forward to the outer ok and cancel. The
 * underlying SWT List is also wired so that double-click or Enter acts as OK. open resets result,
 * blocks until the window closes and returns the index ok recorded, or -1.
 */
package com.cm55.gs.swt.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;

import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.DialogBase;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.SelectList;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

/**
 * 文字列の並びから一つを選ばせるモーダルダイアログ。{@link #open()}は選ばれた位置を返し、キャンセルや閉じた時は
 * -1 を返す。ダブルクリックでも決まる。
 */
public class ListSelectDialog {

  /** ダイアログ本体 */
  protected class Window extends DialogBase {
    @FieldMarker
    public SelectList selectList;

    Window(Control owner, String title) {
      super(owner, title, ModalType.APPLICATION_MODAL, true);
    }

    @MethodAnnotation
    public void ok(SelectionEvent e) {
      ListSelectDialog.this.ok();
    }

    @MethodAnnotation
    public void cancel(SelectionEvent e) {
      ListSelectDialog.this.cancel();
    }

    /**
     * Blocks until the window is closed.
     */
    void waitClosed() {
      showAndWait();
    }
  }

  protected final Window window;

  protected List list;

  /**
   * -1 means nothing was chosen; open resets it every time.
   */
  protected int result = -1;

  public ListSelectDialog(Control owner, String title, String[] labels) {
    this(owner, title, null, null, labels);
  }

  /** groupTitle は並びを囲む枠の見出し、message は上に出す説明。どちらもnullなら出さない */
  public ListSelectDialog(Control owner, String title, String groupTitle, String message, String[] labels) {
    window = new Window(owner, title);
    // a NamedItem's composite is an embedded one (for AWT), in which an SWT list is neither drawn nor clicked
    Item2 listItem = new Bind("selectList", SelectList.class);
    // A group title wraps the list in a titled item.
    if (groupTitle != null) listItem = new TextItem(null, groupTitle, listItem);
    new Binder().bind(window.getShell(), window, new MarginItem(new BorderAttachments.VerticalAttachments(
      message == null? null:new LabelItem(null, message),
      listItem,
      new AlignedItem(null, new ItemGroup(new Item2[] {
        new UDButton(null, "ＯＫ", "ok"),
        new UDButton(null, "キャンセル", "cancel")
      })))));
    // The bound SelectList's control is used directly as an SWT List for items and selection.
    list = (List)window.selectList.getControl();
    // DefaultSelection is the SWT event a list sends on double-click or Enter.
    list.addListener(SWT.DefaultSelection, e -> ok());
    setLabels(labels);
    window.getShell().setSize(300, 400);
  }

  /** 並べる文字列 */
  protected void setLabels(String[] labels) {
    list.removeAll();
    if (labels == null) return;
    for (String label : labels) list.add(label == null? "":label);
    // The first entry is preselected so OK right away returns 0; an empty array leaves nothing
    // selected.
    if (labels.length > 0) list.select(0);
  }

  /** 開いて閉じるまで待ち、選ばれた位置を返す。選ばれなければ-1 */
  public int open() {
    result = -1;
    window.waitClosed();
    return result;
  }

  public org.eclipse.swt.widgets.Shell getShell() {
    return window.getShell();
  }

  protected void ok() {
    result = list.getSelectionIndex();
    // With nothing selected, OK does nothing and the dialog stays open.
    if (result < 0) return;
    window.close();
  }

  protected void cancel() {
    // Set explicitly because ok may already have stored an index before cancel was pressed.
    result = -1;
    window.close();
  }
}
