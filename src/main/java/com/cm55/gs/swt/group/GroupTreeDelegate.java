/*
 * Supplies the node actions for a ClassTree in which a node with a non-null id is a group whose id
 * is a Group2 f_id. A node with a null id is a plain item or the root. The class provides icons
 * and a menu that is built once. Its actions create groups through GroupEditor dialogs, sort
 * sibling groups by reading, rename items or edit groups, and delete after checking for blocking
 * references. revealGroup finds a node by group id and selects it. The actions read selectedNode
 * from the base class and call fireChanged after changing the tree so that the view redraws.
 */
package com.cm55.gs.swt.group;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.tree.ActionMenu;
import com.cm55.gs.swt.tree.NodeActions;
import com.cm55.ui.SwtUtils;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.graphics.Image;

/**
 * グループに対するノード操作を実装する。
 */
public class GroupTreeDelegate extends NodeActions {

  // ================================================================================
  //
  // 通常ロガー
  //
  // --------------------------------------------------------------------------------

  /** ロガー */
  private static final Logger log = LogFactory2.getLogger(GroupTreeDelegate.class);

  // ================================================================================
  //
  // コンストラクタ
  //
  // --------------------------------------------------------------------------------

  // Treeに設定するデリゲート
  public GroupTreeDelegate() {
    if (log.isTraceEnabled())
      log.trace("GroupNodeDelegate created");
  }

  // ================================================================================
  //
  // 画像
  //
  // --------------------------------------------------------------------------------

  /** ノードへの画像を取得する */
  @Override
  public Image getImage(Object el) {
    // A node with an id is a group and gets the building icon; the root and plain items get the
    // person-group icon.
    Node node = (Node) el;
    if (node.id != null) {
      return Icons.buildingIcon;
    }
    return Icons.personGroupIcon;
  }

  /**
   * メニューを取得する.
   */
  @Override
  public ActionMenu getMenu() {    
    // The menu is cached on first use, so editability at that moment decides its contents and
    // later changes do not rebuild it.
    if (menu == null) {
      if (nodePanel.isEditable()) {
        menu = new ActionMenu(new Object[] { 
          new ExpandAllAction(),
          new CollapseAllAction(), 
          new PrintTreeAction(), 
          new Separator(), 
          new NewItemAction(),
          new NewGroupAction(),
          new RenameAction(),
          new DeleteGroupAction(), 
          new Separator(), 
          new SortGroupsAction() 
        });
      } else {
        menu = new ActionMenu(new Object[] { 
          new ExpandAllAction(),
          new CollapseAllAction(), 
          new PrintTreeAction()
        });
      }
    }
    return menu;
  }

  // ================================================================================
  //
  // 固有のアクション
  //
  // --------------------------------------------------------------------------------

  protected class NewGroupAction extends NodeAction {
    public NewGroupAction() {
      super("新規グループ");
    }

    @Override
    protected void onSelectionChanged() {
      // A read-only panel clears selectedNode, which makes run return at once.
      if (!nodePanel.editable) {
        selectedNode = null;
        return;
      }
    }

    public void run() {
      if (selectedNode == null) {
        return;
      }
      // 対象ノードを選択する.
      Node parent = selectedNode;

      // グループを作成する。
      Long id = new GroupEditor.EditDialog(nodePanel.getTree()).open(nodePanel.getSession(), null);
      // A null id means the dialog was cancelled and no group was saved.
      if (id == null) {
        return;
      }

      // 当該IDのオブジェクトを取得する
      Group2.GroupStore groupStore = nodePanel.getSession().getStore(Group2.class);

      // The saved group is read back by id to get its name for the node label.
      Group2 newGroup = (Group2) groupStore.findById(id);

      // Nodeを作成する
      ClassTree rcd = nodePanel.getClassTree();
      Group2.GroupNodeFactory groupNodeHandler = (Group2.GroupNodeFactory) nodePanel.getClassTree().getNodeFactory();
      Node newNode = groupNodeHandler.createNode();
      // Copying the id is what makes the new node a group node, which governs its icon and how the
      // other actions treat it.
      newNode.id = newGroup.f_id; // IDは引継ぎ
      assert newNode.id != null;
      newNode.setName(newGroup.grp_name);
      // The new group becomes a child of the selected node, whether that node is an item, a group
      // or the root.
      rcd.addChild(parent, newNode);

      // ツリーを再表示させる
      nodePanel.getClassTree().fireChanged();
    }
  }

  
  protected class SortGroupsAction extends NodeAction {
    public SortGroupsAction() {
      super("５０音順にソート");
    }

    @Override
    protected void onSelectionChanged() {
      // The root has no parent whose children could be sorted.
      if (selectedNode == null || selectedNode.isRoot()) {
        setEnabled(false);
        return;
      }
      Node parent = selectedNode.getParent();
      int groupCount = 0;
      // Only group children count. For example, one group among three items leaves sorting
      // disabled.
      for (Node child: parent.children()) if (child.id != null) groupCount++;
      setEnabled(groupCount > 1);
    }

    public void run() {
      if (selectedNode.isRoot()) {
        return;
      }

      Node parent = selectedNode.getParent();
      ClassTree tree = parent.getClassTree();

      Set<Long> ids = new HashSet<Long>(parent.getChildCount());

      for (Node child: parent.children()) {
        if (child.id != null) ids.add(child.id);
      }
      
      Group2.GroupStore groupStore = tree.getSession().getStore(Group2.class);
      
      tree.sortChildren(parent, new Comparator<Node>() {
        public int compare(Node o1, Node o2) {
          
          // Items come before groups, and items are ordered by name. Groups are ordered by
          // grp_yomi, and a group whose record is missing sorts before the groups that are found.
          // For example, items "B" and "A" with groups read "か" and "あ" give A, B, あ, か.
          if (!(o1.id != null && o2.id != null)) {
            if (o1.id != null) return 1;
            if (o2.id != null) return -1;
            return o1.getName().compareTo(o2.getName());
          }
          Group2 g1 = (Group2) groupStore.findById(o1.id);
          Group2 g2 = (Group2) groupStore.findById(o2.id);          
          if (g1 == null && g2 == null) return 0;
          if (g1 == null) return -1;
          if (g2 == null) return 1;
          return g1.grp_yomi.compareTo(g2.grp_yomi);
        }
      });
    }
  }
  
  /** 固有の「名称変更」アクション */
  protected class RenameAction extends NodeAction {
    public RenameAction() {
      super("名称変更");
    }

    @Override
    protected void onSelectionChanged() {
      // The menu text follows the node kind: the root gets a classification rename, an item gets
      // an item rename and a group gets group editing.
      Node node = selectedNode;
      if (node == null) {
        return;
      }
      if (node.isRoot()) {
        setText("分類名称変更");
      } else if (node.id == null) {
        setText("項目名称変更");
      } else {
        setText("グループ編集");
      }
    }

    public void run() {
      Node node = selectedNode;
      if (node == null) {
        return;
      }

      // ノードがルートでなく、かつグループノードであればグループを変更する
      if (node.isRoot() || node.id == null) {
        // The root and plain items are renamed in the tree only, with no group record involved.
        nodePanel.renameItem(selectedNode);
        return;
      }

      // A null result means the edit was cancelled, so the label is left unchanged.
      Long groupId = new GroupEditor.EditDialog(nodePanel.getTree()).open(nodePanel.getSession(), node.id);
      if (groupId == null) {
        return;
      }

      // グループを取得し、名称を変更する
      Group2.GroupStore groupStore = nodePanel.getSession().getStore(Group2.class);
      // The group is read again so the node shows the name saved by the dialog.
      Group2 group = (Group2) groupStore.findById(node.id);
      node.setName(group.grp_name);
      nodePanel.getClassTree().fireChanged();
    }
  }

  /** 拡張された「項目削除」アクション */
  protected class DeleteGroupAction extends DeleteItemAction {
    public DeleteGroupAction() {
      super("項目・グループ削除");
    }

    @Override
    public void run() {
      // A group that other records still use is not deleted; its customer and members go with it.
      for (Node node : getPanel().getSelectedNodes()) {
        // Every selected node and all of its descendants are checked before the base delete runs;
        // the first error stops the whole action and nothing is deleted.
        String error = deleteError(node);
        if (error != null) {
          SwtUtils.showNotice(getShell(), "グループ「" + node.getName() + "」は削除できません\n" + error);
          return;
        }
      }
      super.run();
    }

    /**
     * The check is depth-first and returns the first non-null error. A group node is checked
     * through its customer's getDeleteError, and a group with no customer never blocks. Item nodes
     * are only checked through their children.
     */
    private String deleteError(Node node) {
      if (node.id != null) {
        Customer customer = ((Group2) getSession().findById(node.id)).getCustomer();
        String error = customer == null ? null : customer.getDeleteError();
        if (error != null) return error;
      }
      for (Node child : node.children()) {
        String error = deleteError(child);
        if (error != null) return error;
      }
      return null;
    }
  }

  /** 指定ＩＤのノードを表示する */
  public void revealGroup(final Long groupId) {
    if (log.isTraceEnabled())
      log.trace("showGroupNode " + groupId);
      
    final Node root = nodePanel.getClassTree().getRoot();

    // 再帰的にグループノードを検索する   
    new Object() {
      // A match returns only from that level, so sibling branches are still searched; if several
      // nodes carried the id, each one would be passed to selectNode in turn.
      public void search(Node node) {
        if (log.isTraceEnabled())
          log.trace("find " + node.getName());
        if (groupId.equals(node.id)) {
          nodePanel.selectNode(node);
          return;
        }
        for (Node child: node.children()) {
          search(child);
        }
      }
    }.search(root);
  }
}
