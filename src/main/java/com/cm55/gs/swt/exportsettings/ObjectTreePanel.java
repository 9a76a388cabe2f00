/*
 * Shows an ObjectTreeNode tree in a multi-select JFace TreeViewer and lets the selection be
 * dragged out. The content and label providers consult the RootNodeHolder set by setTreeHandler:
 * leaves the holder does not accept are hidden, and labels come from the holder. A drag stores the
 * selected nodes in SourceDataHolder at start, sends only a text placeholder through the SWT
 * transfer, and clears the holder when the drag ends, so a drop target must read SourceDataHolder
 * during the drag.
 */
package com.cm55.gs.swt.exportsettings;

import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.gs.db.RootNodeHolder;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.transfer.SourceDataHolder;
import com.cm55.ui.Binder;
import com.cm55.ui.ControlBuilder2;
import com.cm55.ui.ControllerItem;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 選べる項目のツリー。ノードを他のパネル（{@link ListTablePanel}）へドラッグできる。
 * ドラッグするデータは選択したノードの配列で、{@link SourceDataHolder}で渡す。
 */
public class ObjectTreePanel extends BasePanel {

  private TreeViewer treeViewer;

  private RootNodeHolder holder;

  public ObjectTreePanel() {
    // The tree is created through a builder callback, so treeViewer stays null until the panel is
    // laid out, and setTreeHandler must come after that.
    panelItem = new ControllerItem(this, new ControlBuilder2() {
      @Override
      public Control createControl(Binder binder, Composite parent, Object controller) {
        return createTree(parent);
      }
    });
  }

  private Control createTree(Composite parent) {
    treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.BORDER);
    treeViewer.setContentProvider(new ITreeContentProvider() {
      // Top-level elements are the children of the input root, so the root itself is not shown.
      @Override public Object[] getElements(Object input) { return getChildren(input); }
      @Override public Object[] getChildren(Object parentElement) {
        List<ObjectTreeNode> list = new ArrayList<>();
        for (ObjectTreeNode child : ((ObjectTreeNode) parentElement).children()) {
          // Nodes with children are always kept even if their object would be rejected; only
          // leaves are filtered, and with no holder nothing is.
          if (holder == null || child.getChildCount() > 0 || holder.accept(child.getObject())) list.add(child);
        }
        return list.toArray();
      }
      @Override public Object getParent(Object element) { return ((ObjectTreeNode) element).getParent(); }
      @Override public boolean hasChildren(Object element) { return ((ObjectTreeNode) element).getChildCount() > 0; }
    });
    treeViewer.setLabelProvider(new LabelProvider() {
      @Override public String getText(Object element) {
        Object object = ((ObjectTreeNode) element).getObject();
        // Without a holder the label is the object's string form, which reads null for a null
        // object.
        return holder == null ? String.valueOf(object) : holder.label(object);
      }
    });
    // Only move drops are offered, and text is the single transfer type.
    DragSource source = new DragSource(treeViewer.getTree(), DND.DROP_MOVE);
    source.setTransfer(new Transfer[] { TextTransfer.getInstance() });
    source.addDragListener(new DragSourceAdapter() {
      @Override public void dragStart(DragSourceEvent e) {
        Object[] nodes = ((IStructuredSelection) treeViewer.getSelection()).toArray();
        // An empty selection cancels the drag.
        e.doit = nodes.length > 0;
        if (e.doit) SourceDataHolder.setSourceAndData(ObjectTreePanel.this, nodes);
      }
      @Override public void dragSetData(DragSourceEvent e) {
        // 実際のデータはSourceDataHolderで渡す
        e.data = "nodes";
      }
      @Override public void dragFinished(DragSourceEvent e) {
        // Clearing on finish, whether or not the drop succeeded, keeps stale nodes from reaching a
        // later drop.
        SourceDataHolder.clear();
      }
    });
    return treeViewer.getTree();
  }

  /** 表示するツリーを設定する */
  public void setTreeHandler(RootNodeHolder holder) {
    this.holder = holder;
    treeViewer.setInput(holder.getRoot());
    // Expands the tree two levels deep once the input is set.
    treeViewer.expandToLevel(2);
  }
}
