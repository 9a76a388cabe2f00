/*
 * Builds the popup menu for a node tree panel and the actions in it. getMenu creates an ActionMenu
 * once, holding only view actions, or edit actions as well when the panel is editable. Each
 * NodeAction records the node under the mouse on mouse-down, enables itself in updateState from
 * that node, and in run calls back into the NodePanel reached through its owner. getPanel reads
 * owner, which is assigned by ActionMenu.setDelegate, so that must have run before an action is
 * used.
 */
package com.cm55.gs.swt.tree;

import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.orm.Session;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.swt.popup.MenuAction;
import com.cm55.gs.swt.report.ReportDialog;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 項目パネル用のアクションメニュー。
 *
 */
public class NodeActions {

  protected NodePanel nodePanel;

  protected ActionMenu menu;

  protected void open() {}

  protected void close() {
    
  }
  
  /**
   * Returns null for every element; the method is public and non-final, so a subclass can supply
   * icons.
   */
  public Image getImage(Object element) {

    return null;
  }

  /**
   * The menu is built on the first call and cached, so editable is read only then; the edit
   * actions come from overridable factory methods, letting a subclass substitute its own.
   */
  public ActionMenu getMenu() {
    if (menu == null) {
      if (nodePanel.editable) {
        menu = new ActionMenu(new Object[] {
          new ExpandAllAction(), new CollapseAllAction(), new PrintTreeAction(),
          new Separator(), newItemAction(), renameAction(), deleteItemAction()
        });
      } else {
        menu = new ActionMenu(new Object[] {new ExpandAllAction(), new CollapseAllAction(), new PrintTreeAction()});  
      }      
    }
    return menu;
  }
  
  public static class NodeAction extends MenuAction {

    protected NodeActions owner;
    protected Node selectedNode; 
    
    public NodeAction(String title) {
      super(title);
    }
    
    @Override
    protected void onMouseDown(MouseEvent e) {
      // control must be a Tree; the hit test at the click point finds the row under the mouse, if
      // any.
      Tree t = (Tree)control;
      TreeItem item = t.getItem(new Point(e.x, e.y));
      // A click on empty space clears the node, and onSelectionChanged still runs so subclasses
      // see the change.
      if (item == null) {
        selectedNode = null;
        onSelectionChanged();
        return;
      }
      // The item's data is cast to Node, so every row of the tree must carry a Node.
      selectedNode = (Node)item.getData();
      onSelectionChanged();
    }
    
    protected void onSelectionChanged() {}
    
    protected NodePanel getPanel() {
      return owner.nodePanel;
    }
    
    protected Shell getShell() {
      return getPanel().getShell();
    }
    
    protected Session getSession() {
      return getPanel().getSession();
    }
    
  }
  
  public static class ExpandAllAction extends NodeAction {
    public ExpandAllAction() {
      super("すべて開く");
    }
    
    public void run() {
      getPanel().expandAll();
    }
    
  }
  
  public static class CollapseAllAction extends NodeAction {
    public CollapseAllAction() {
      super("すべて閉じる");
    }
    
    public void run() {
      getPanel().collapseAll();
    }
    
  }
  
  public static class PrintTreeAction extends NodeAction {
    public PrintTreeAction() {
      super("木構造を印刷");
    }
    
    @Override
    protected void updateState() {
      // run reads selectedNode without a check, so the action is enabled only over a node.
      setEnabled(selectedNode != null);
    }
    
    public void run() {
      
      final ExcelTable table = new ExcelTable();
      table.setTitle(selectedNode.getTree().getName() + " 木構造");
      table.setColumns(new ExcelColumn[] {
        new ExcelColumn(selectedNode.getPathString("＞") + " 以下", -100, 0)        
      });
      
      new Object() {
        
        // 子ノードを字下げしながら再帰的に行として追加する
        void addRows(String indent, Node node) {
          Node[] children = node.createArray();
          for (Node n: children) {
            ExcelRow row = table.addRow();
            row.addCell().setValue(indent + n.getLevel() + "." + n.getName());
            addRows(indent + "\u3000\u3000", n);
          }
        }
        
      }.addRows("", selectedNode);
      ReportDialog.show(getPanel().getShell(), "", new ExcelTable[] {table});
    }
    
  }
  

  protected Object newItemAction() {
    return new NewItemAction();
  }
  
  public static class NewItemAction extends NodeAction {
    public NewItemAction () {
      super("新規項目");
    }
    
    @Override
    protected void updateState() {
      setEnabled(selectedNode != null);
    }
    
    public void run() {
      getPanel().createItem(selectedNode);
    }
    
  }

  protected Object renameAction() {
    return new RenameAction();
  }
  
  public static class RenameAction extends NodeAction {
    public RenameAction () {
      super("名称変更");
    }
    
    @Override
    protected void updateState() {
      // Besides enabling, the label switches to renaming the classification for a root node, or
      // the item otherwise.
      Node n = selectedNode;
      setEnabled(n != null);
      if (n == null) return;
      if (n.isRoot()) {
        setText("分類名称変更");
      } else {
        setText("項目名称変更");
      }
      return;
    }
    
    public void run() {
      getPanel().renameItem(selectedNode);
    }
    
  }

  protected Object deleteItemAction() {
    return new DeleteItemAction();
  }
  
  public static class DeleteItemAction extends NodeAction {
    public DeleteItemAction() {
      super("項目削除");
    }
    
    /**
     * Lets a subclass reuse these enabling rules under another label.
     */
    protected DeleteItemAction(String name) {
      super(name);
    }
    
    @Override
    protected void updateState() {
      // Needs a node under the mouse, then looks at the panel's whole selection: none disables, a
      // single root node disables, and two or more nodes enable even when a root is among them.
      if (selectedNode == null) {        
        setEnabled(false);
        return;
      }
      Node[] nodes = getPanel().getSelectedNodes();
      switch(nodes.length) {
        case 0:
          setEnabled(false);
          return;
        case 1:
          setEnabled(!nodes[0].isRoot());
          return;
        default:
          setEnabled(true);
          return;
      }
    }
    
    public void run() {
      getPanel().deleteSelected();
    }
    
  }
}
