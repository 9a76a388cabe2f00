package com.cm55.gs.swt.popup;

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
import com.cm55.gs.db.RootNodeHolder;

/**
 * 木構造をコントロールの脇にポップアップし、一つ選ばせる。根の下のノードを、ホルダーの label で表示し、
 * accept が真のものだけを選べる。選ばれたノードの持つオブジェクトをコールバックに渡して閉じる。
 */
public class TreeDialog<T> {

  protected final Shell shell;

  protected final Tree tree;

  protected final RootNodeHolder holder;

  protected PopupSelector.Callback<T> callback;

  public TreeDialog(Shell parentShell, RootNodeHolder holder, boolean expandAll) {
    this.holder = holder;
    shell = new Shell(parentShell, SWT.ON_TOP | SWT.TOOL | SWT.RESIZE);
    shell.setLayout(new FillLayout());
    tree = new Tree(shell, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
    for (ObjectTreeNode child : holder.getRoot().children()) addNode(null, child, expandAll);
    tree.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        decide((TreeItem)e.item);
      }
      @Override
      public void widgetSelected(SelectionEvent e) {
        TreeItem item = (TreeItem)e.item;
        // 選べるノードは一度のクリックで決める
        if (item != null && holder.accept(((ObjectTreeNode)item.getData()).getObject())) decide(item);
      }
    });
    shell.addShellListener(new ShellAdapter() {
      @Override
      public void shellDeactivated(ShellEvent e) {
        hide();
      }
      @Override
      public void shellClosed(ShellEvent e) {
        e.doit = false;
        hide();
      }
    });
  }

  private void addNode(TreeItem parent, ObjectTreeNode node, boolean expand) {
    TreeItem item = parent == null? new TreeItem(tree, SWT.NONE):new TreeItem(parent, SWT.NONE);
    String label = holder.label(node.getObject());
    item.setText(label == null? "":label);
    item.setData(node);
    for (ObjectTreeNode child : node.children()) addNode(item, child, expand);
    if (expand) item.setExpanded(true);
  }

  /** コントロールの脇（SWT.RIGHT なら右、それ以外は下）に開く */
  public void show(Control control, int style, PopupSelector.Callback<T> callback) {
    this.callback = callback;
    Rectangle b = control.getBounds();
    Point p = control.toDisplay((style & SWT.RIGHT) != 0? new Point(b.width, 0):new Point(0, b.height));
    shell.pack();
    Point size = shell.getSize();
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

  @SuppressWarnings("unchecked")
  protected void decide(TreeItem item) {
    if (item == null) return;
    Object object = ((ObjectTreeNode)item.getData()).getObject();
    if (!holder.accept(object)) return;
    hide();
    Display.getCurrent().asyncExec(() -> {
      if (callback != null) callback.fireObject((T)object);
    });
  }
}
