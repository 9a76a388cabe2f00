/*
 * Displays a class tree in an SWT Tree, rebuilding every tree item from the root when the tree is
 * set or reports a change, and storing each item's Node as the item's data. A TreeNodeManager
 * supplies per-tree node actions that provide the images and the context menu. Node selection is
 * broadcast as NodeSelectEvent. When the panel is editable, the Tree accepts drops from an
 * ItemPanel and reads the dragged items through ItemPanel's static dragged field. The panel also
 * creates, renames and deletes nodes; rename and delete finish by notifying the tree's handler and
 * calling fireChanged.
 */
package com.cm55.gs.swt.browse.tree;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.tree.node.TreeNodeManager;
import com.cm55.gs.swt.tree.ActionMenu;
import com.cm55.gs.swt.tree.NodeActions;
import com.cm55.ui.Binder;
import com.cm55.ui.ControlBuilder2;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.InputDialog;
import com.cm55.ui.SwtUtils;
import com.cm55.util.MethodAnnotation;

/**
 * 分類ツリー（{@link ClassTree}）のノードをSWTのTreeに表示するパネル。
 * ノードのメニュー動作と画像は、ツリーごとに{@link TreeNodeManager}が作る{@link NodeActions}による。
 * ノードの選択が変わると{@link NodeSelectEvent}を発行する。
 */
public class TreePanel extends BasePanel {

  private static final Log log = LogFactory.getLog(TreePanel.class);

  /** 編集可能か。NodeActionsのメニューはこれを見て編集動作を加える */
  public boolean editable;

  protected ClassTree classTree;
  protected TreeNodeManager nodeManager;
  protected NodeActions nodeActions;

  /** 表示するTree。コントロール作成後に設定される */
  public Tree tree;

  public TreePanel() {
    this(false);
  }

  public TreePanel(boolean editable) {
    this.editable = editable;
    panelItem = new ControllerItem<TreePanel>(this, new ControlBuilder2() {
      @Override
      public Control createControl(Binder binder, Composite parent, Object value) {
        return createTree(parent);
      }
    });
  }

  protected Tree createTree(Composite parent) {
    // MULTI lets several nodes be selected, which getSelectedNodes and deleteSelected rely on.
    tree = new Tree(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
    tree.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        fireEvent(new NodeSelectEvent(TreePanel.this, getSelectedNodes()));
      }
    });
    if (editable) {
      DropTarget target = new DropTarget(tree, DND.DROP_MOVE | DND.DROP_COPY);
      target.setTransfer(new Transfer[] { TextTransfer.getInstance() });
      target.addDropListener(new DropTargetAdapter() {
        @Override
        public void dragOver(DropTargetEvent e) {
          // Select, scroll and expand feedback let the user reach a collapsed or off-screen node
          // while dragging.
          e.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
        }
        @Override
        public void drop(DropTargetEvent e) {
          // A drop on empty space (no item) is ignored; the target is the Node that fill stored as
          // the item's data, and a copy is requested when the operation is DROP_COPY.
          if (e.item != null) dropItems(ItemPanel.dragged, (Node) e.item.getData(), e.detail == DND.DROP_COPY);
        }
      });
    }
    // The menu can only be attached once the Tree exists, so a tree that was set before the
    // control was created gets its actions here; setClassTree handles the opposite order.
    if (classTree != null) setupActions();
    rebuild();
    return tree;
  }

  public boolean isEditable() {
    return editable;
  }

  /** 表示しているTree。ダイアログの親などに使う */
  public Tree getTree() {
    return tree;
  }

  /** ツリーごとのNodeActionsを作成するマネージャを設定する */
  public void setNodeManager(TreeNodeManager manager) {
    this.nodeManager = manager;
  }

  /** 表示する分類ツリーを設定する。nullは表示の消去 */
  public void setClassTree(ClassTree newTree) {
    // The previous tree's listener is removed first so that a replaced tree no longer rebuilds
    // this panel.
    if (classTree != null) classTree.removeListener(ClassTree.ChangeEvent.class, this);
    classTree = newTree;
    // Actions belong to one tree, so they are cleared here and recreated only if the Tree control
    // already exists; otherwise createTree builds them later.
    nodeActions = null;
    if (classTree != null) {
      classTree.addListener(ClassTree.ChangeEvent.class, this, "classTreeChanged");
      if (tree != null) setupActions();
    }
    rebuild();
    // rebuild leaves nothing selected, so listeners receive an empty node array here.
    fireEvent(new NodeSelectEvent(this, getSelectedNodes()));
  }

  public ClassTree getClassTree() {
    return classTree;
  }

  /** 現在のツリーのNodeActionsを作成し、Treeのコンテキストメニューとする */
  protected void setupActions() {
    // Falls back to a plain NodeActions when there is no manager or it returns null, so
    // nodeActions is never null after this method.
    nodeActions = nodeManager != null ? nodeManager.createNodeActions(classTree) : null;
    if (nodeActions == null) nodeActions = new NodeActions();
    bindActions(nodeActions);
    // The old menu is disposed before the new one is attached, so switching trees does not stack
    // menus.
    if (tree.getMenu() != null) tree.getMenu().dispose();
    ActionMenu menu = nodeActions.getMenu();
    menu.setDelegate(nodeActions);
    menu.attach(tree);
  }

  /** NodeActionsにこのパネルを結びつける。NodeActionsと同じパッケージのサブクラスが行う */
  protected void bindActions(NodeActions actions) {
  }

  /** outer向けのNode編集I/F */
  public NodeActions getNodeEditor() {
    return nodeActions;
  }

  @MethodAnnotation
  public void classTreeChanged(ClassTree.ChangeEvent e) {
    if (tree == null || tree.isDisposed()) return;
    // Only the first selected node is restored after the rebuild, so a multiple selection shrinks
    // to one. Nodes are matched by identity, and a node that is now a different object is not
    // found, which clears the selection.
    Node[] selected = getSelectedNodes();
    rebuild();
    if (selected.length > 0) selectNode(selected[0]);
  }

  /** Treeをツリーの内容で作り直す */
  protected void rebuild() {
    if (tree == null || tree.isDisposed()) return;
    // Redraw is suspended during the rebuild and restored in finally, which also covers the early
    // returns for a missing tree or root.
    tree.setRedraw(false);
    try {
      tree.removeAll();
      if (classTree == null) return;
      Node root = classTree.getRoot();
      if (root == null) return;
      // The root gets its own tree item and is expanded so its children are visible after every
      // rebuild.
      TreeItem rootItem = new TreeItem(tree, SWT.NONE);
      fill(rootItem, root);
      rootItem.setExpanded(true);
    } finally {
      tree.setRedraw(true);
    }
  }

  private void fill(TreeItem treeItem, Node node) {
    treeItem.setData(node);
    treeItem.setText(node.getName() == null ? "" : node.getName());
    // Images come from the actions, so a rebuild that runs before setupActions shows nodes without
    // images.
    if (nodeActions != null) treeItem.setImage(nodeActions.getImage(node));
    for (Node child : node.getChildren()) fill(new TreeItem(treeItem, SWT.NONE), child);
  }

  /** 選択されたノード。選択が無ければ空の配列 */
  public Node[] getSelectedNodes() {
    if (tree == null || tree.isDisposed()) return new Node[0];
    TreeItem[] items = tree.getSelection();
    Node[] nodes = new Node[items.length];
    for (int i = 0; i < items.length; i++) nodes[i] = (Node) items[i].getData();
    return nodes;
  }

  /** ただ一つ選択されたノード。そうでなければnull */
  public Node getSelectedNode() {
    Node[] nodes = getSelectedNodes();
    return nodes.length == 1 ? nodes[0] : null;
  }

  /** ノードを選択し、選択イベントを発行する */
  public void selectNode(Node node) {
    if (tree == null || tree.isDisposed()) return;
    TreeItem item = findItem(tree.getItems(), node);
    if (item == null) tree.deselectAll();
    else {
      tree.setSelection(item);
      tree.showItem(item);
    }
    fireEvent(new NodeSelectEvent(this, getSelectedNodes()));
  }

  private TreeItem findItem(TreeItem[] items, Node node) {
    for (TreeItem item : items) {
      // Depth-first search that compares nodes by identity, not by equals.
      if (item.getData() == node) return item;
      TreeItem found = findItem(item.getItems(), node);
      if (found != null) return found;
    }
    return null;
  }

  /** 指定レベルまで展開する。ルートが0 */
  public void expandToLevel(int level) {
    if (tree == null) return;
    expand(tree.getItems(), 0, level);
  }

  private void expand(TreeItem[] items, int depth, int level) {
    for (TreeItem item : items) {
      // Example: level 1 expands only the root's items at depth 0 and collapses depth 1 and below;
      // level 0 collapses everything, which is how collapseAll works.
      item.setExpanded(depth < level);
      expand(item.getItems(), depth + 1, level);
    }
  }

  public void expandAll() {
    expandToLevel(Integer.MAX_VALUE);
  }

  public void collapseAll() {
    expandToLevel(0);
  }

  /**
   * アイテムパネルで選択されたアイテムをノードに置く。同じツリーからは移動（重複可能なツリーでコピー指定ならコピー）、
   * 同じ対象の他のツリーからは追加。受け付けるかはツリーのハンドラによる
   */
  public void dropItems(ItemPanel source, Node node, boolean copy) {
    ClassTree from = source == null ? null : source.getClassTree();
    // Nothing happens without a dragged source panel, a tree on both sides, or a handler that
    // accepts drops; trees whose target classes differ, compared by identity, are rejected.
    if (from == null || classTree == null || !classTree.getHandler().acceptsDrop()) return;
    if (from.getTargetClass() != classTree.getTargetClass()) return;
    Long[] ids = source.getSelectedIds();
    // Within the same tree the items are moved from the source node unless a copy was requested
    // and the tree allows duplicates, so in a non-duplicatable tree even a copy gesture moves the
    // items.
    if (from == classTree && !(copy && classTree.ctr_duplicatable)) {
      classTree.moveItems(source.getSelectedNode(), ids, node, -1);
      return;
    }
    // Otherwise new items carrying the selected ids are added to the target node; this covers
    // copies within a duplicatable tree and drops from another tree with the same target class.
    ClassTree.Item[] items = new ClassTree.Item[ids.length];
    for (int i = 0; i < ids.length; i++) {
      items[i] = classTree.createItem();
      items[i].id = ids[i];
    }
    classTree.addItems(items, node, -1, true);
  }

  /** 親ノードの下に新しいノードを作成する */
  public void createItem(Node parent) {
    if (parent == null || classTree == null) return;
    // A cancelled dialog (null) or a blank name aborts; the name is trimmed before it is used.
    String name = InputDialog.promptTextWithDefaultIme(tree, "新規分類", "分類名を入力してください", "");
    if (name == null || name.trim().length() == 0) return;
    Node node = new Node(classTree);
    node.setName(name.trim());
    classTree.addChild(parent, node);
    selectNode(node);
  }

  /** ノードの名称を変更する */
  public void renameItem(Node node) {
    if (node == null || classTree == null) return;
    String name = InputDialog.promptTextWithDefaultIme(tree, "名称変更", "分類名を入力してください", node.getName());
    if (name == null || name.trim().length() == 0) return;
    node.setName(name.trim());
    // The handler is told about the change starting from the root before listeners are notified.
    classTree.getHandler().nodesChanged(classTree.getRoot());
    classTree.fireChanged();
  }

  /** 選択ノードを削除する。ルートは削除しない */
  public void deleteSelected() {
    if (classTree == null) return;
    List<Node> targets = new ArrayList<>();
    // The root is filtered out, so a selection holding only the root returns without asking the
    // user.
    for (Node node : getSelectedNodes()) if (node != classTree.getRoot()) targets.add(node);
    if (targets.isEmpty()) return;
    if (!SwtUtils.askRetry(tree, targets.size() + "個の分類を削除します")) return;
    if (log.isTraceEnabled()) log.trace("deleteSelected " + targets);
    for (Node node : targets) node.delete();
    classTree.getHandler().nodesChanged(classTree.getRoot());
    classTree.fireChanged();
  }

  /** ノード選択の変化。{@link com.cm55.gs.swt.lock.tree.node.NodeSelectEvent}として受けることもできる */
  public static class NodeSelectEvent extends com.cm55.gs.swt.lock.tree.node.NodeSelectEvent {
    public NodeSelectEvent(Object sender, Node[] nodes) {
      super(sender, nodes);
    }
  }
}
