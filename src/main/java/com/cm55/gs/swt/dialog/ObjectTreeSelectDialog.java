/*
 * A small tool shell holding a single-selection tree, shown beside a control to let the user pick
 * one node of an ObjectTreeNode tree. setTreeRoot or setTreeChildren fill the tree and store each
 * node as its item's data. show records the callback and places the shell. A double-click or Enter
 * calls decide, which checks isSelectable, hides the shell and passes the node's object to the
 * callback later through the display's async queue. Losing focus or closing only hides the shell,
 * so it can be shown again; dispose frees it.
 */
package com.cm55.gs.swt.dialog;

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
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.gs.swt.popup.PopupSelector;

/**
 * {@link ObjectTreeNode}の木をコントロールの脇にポップアップし、ノードを一つ選ばせる。ノードが持つオブジェクトを
 * コールバックに渡して閉じる。フィルタが偽のもの、selectParent でなければ子のあるものは選べない。
 * 表示は{@link #getLabel(Object)}（既定は toString）。
 */
public class ObjectTreeSelectDialog<T> {

  protected final Shell shell;

  protected final Tree tree;

  protected ObjectTreeNode.NodeFilter filter;

  protected boolean selectParent = true;

  protected PopupSelector.Callback<T> callback;

  public ObjectTreeSelectDialog(Shell parentShell) {
    // ON_TOP and TOOL keep the popup above its parent with a small title bar; RESIZE lets the user
    // size it.
    shell = new Shell(parentShell, SWT.ON_TOP | SWT.TOOL | SWT.RESIZE);
    shell.setLayout(new FillLayout());
    tree = new Tree(shell, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
    tree.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        // widgetDefaultSelected is sent on double-click or Enter, not on a plain click.
        decide((TreeItem)e.item);
      }
    });
    shell.addShellListener(new ShellAdapter() {
      @Override
      public void shellDeactivated(ShellEvent e) {
        hide();
      }
      @Override
      public void shellClosed(ShellEvent e) {
        // Vetoes the close so the shell and its tree survive for the next show.
        e.doit = false;
        hide();
      }
    });
    shell.addListener(SWT.Dispose, e -> onDispose());
  }

  /** 表示する木を与える。根も表示する。nullなら空 */
  public void setTreeRoot(ObjectTreeNode root, ObjectTreeNode.NodeFilter filter, boolean selectParent) {
    this.filter = filter;
    // Only setTreeRoot changes selectParent; setTreeChildren keeps the previous value.
    this.selectParent = selectParent;
    tree.removeAll();
    // The root is added with expand true, so every level opens.
    if (root != null) addNode(null, root, true);
  }

  /** 根の子から表示する */
  protected void setTreeChildren(ObjectTreeNode root, ObjectTreeNode.NodeFilter filter, boolean expand) {
    this.filter = filter;
    tree.removeAll();
    for (ObjectTreeNode child : root.children()) addNode(null, child, expand);
  }

  private void addNode(TreeItem parent, ObjectTreeNode node, boolean expand) {
    TreeItem item = parent == null? new TreeItem(tree, SWT.NONE):new TreeItem(parent, SWT.NONE);
    String label = getLabel(node.getObject());
    item.setText(label == null? "":label);
    // Stored so decide can get the node back from the chosen item.
    item.setData(node);
    for (ObjectTreeNode child : node.children()) addNode(item, child, expand);
    // Expanded after its children are added below it.
    if (expand) item.setExpanded(true);
  }

  /** ノードの表示 */
  protected String getLabel(Object object) {
    return String.valueOf(object);
  }

  /** このノードを選べるか */
  protected boolean isSelectable(ObjectTreeNode node) {
    // With selectParent false only leaves qualify; after that, the filter decides.
    if (!selectParent && node.getChildCount() > 0) return false;
    return filter == null || filter.accept(node.getObject());
  }

  /** コントロールの脇（SWT.RIGHT なら右、それ以外は下）に開く */
  public void show(Control control, int style, PopupSelector.Callback<T> callback) {
    this.callback = callback;
    Rectangle b = control.getBounds();
    // SWT.RIGHT puts the popup's corner at the control's top-right, otherwise at its bottom-left,
    // and toDisplay turns that into screen coordinates.
    Point p = control.toDisplay((style & SWT.RIGHT) != 0? new Point(b.width, 0):new Point(0, b.height));
    shell.pack();
    Point size = shell.getSize();
    // Width is at least 200 and height is kept between 100 and 400, e.g. a packed 150 by 600
    // becomes 200 by 400.
    shell.setBounds(p.x, p.y, Math.max(size.x, 200), Math.min(Math.max(size.y, 100), 400));
    shell.open();
    tree.setFocus();
  }

  public void hide() {
    if (!shell.isDisposed()) shell.setVisible(false);
  }

  public void dispose() {
    if (!shell.isDisposed()) shell.dispose();
  }

  /** 捨てられた時 */
  protected void onDispose() {
  }

  @SuppressWarnings("unchecked")
  protected void decide(TreeItem item) {
    if (item == null) return;
    ObjectTreeNode node = (ObjectTreeNode)item.getData();
    if (!isSelectable(node)) return;
    // Hidden before the callback runs.
    hide();
    Object object = node.getObject();
    // The callback runs after the current event finishes, using whatever callback is set at that
    // moment.
    Display.getCurrent().asyncExec(() -> {
      if (callback != null) callback.fireObject((T)object);
    });
  }
}
