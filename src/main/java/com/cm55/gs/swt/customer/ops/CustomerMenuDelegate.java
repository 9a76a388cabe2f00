/*
 * Tree menu for the customer tree. Editable panels get expand, collapse, print, item editing and
 * clipboard fetch, and read-only panels get only expand, collapse and print. The clipboard fetch
 * reads the selected clipboard customers and adds one new tree item per customer under the
 * selected node.
 */
package com.cm55.gs.swt.customer.ops;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.tree.ActionMenu;
import com.cm55.gs.swt.tree.NodeActions;
import com.cm55.gs.swt.clip.CustomerClipboard;
import com.cm55.ui.SwtUtils;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * 顧客ツリーの他の処理を扱う
 */
public class CustomerMenuDelegate extends NodeActions {

  //得意先メニュー
  @Override
  public ActionMenu getMenu() {
    // The menu is built once and cached, so nodePanel.editable is only read on the first call.
    if (menu != null) return menu;
    if (nodePanel.editable) {
      menu = new ActionMenu(
        new Object[] {
          new ExpandAllAction(),
          new CollapseAllAction(),
          new PrintTreeAction(),
          new Separator(),
          
          new NewItemAction(),
          renameAction(),
          new DeleteItemAction(),
          new Separator(),
          
          new GetClipboardAction(),
        }
      );
    } else {
      menu = new ActionMenu(
        new Object[] {
          new ExpandAllAction(),
          new CollapseAllAction(),
          new PrintTreeAction(),
        }
      );
    }
    return menu;
  }
  
  public static class GetClipboardAction extends NodeAction {
    public GetClipboardAction() {
      super("クリップ取得");
    }

    @Override
    protected void updateState() {
      // The action is enabled only while a tree node is selected, because run adds the items under
      // selectedNode.
      setEnabled(selectedNode != null);
    }

    public void run() {
      Session session = getPanel().getSession();
      Shell shell = getPanel().getShell();
      ClassTree classTree = getPanel().getClassTree();
      //顧客クリップを取得する
      Customer[] selectingCustomer = CustomerClipboard.getSelectedCustomers(session);
      
      //クリップの顧客がない場合
      if (selectingCustomer.length == 0) return;
      //ツリーが重複可能でない場合は移動の確認を行う
      if (!classTree.ctr_duplicatable) {
        // When the tree does not allow duplicates, the user must confirm first, because the
        // customers are moved rather than copied. Declining leaves the tree unchanged.
        boolean yes = SwtUtils.askRetry(shell, 
                                 "クリップの選択中商品 "+selectingCustomer.length+" 件をこの項目に移動します");
        //移動を非選択した場合は、何もしない。
        if (!yes) return;
      }
      // Each new item is created by the tree and carries one clipboard customer's f_id. For
      // example, three clipped customers give three items.
      ClassTree.Item items[] = new ClassTree.Item[selectingCustomer.length];
      for (int i = 0; i < items.length; i++) {
        items[i] = classTree.createItem();
        items[i].id = selectingCustomer[i].f_id;
      }
      classTree.addItems(items, selectedNode, -1, true);
    }
  }
  
  @Override
  public Image getImage(Object element) {
    return Icons.arrboxIcon;
  }
}
