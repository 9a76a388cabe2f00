/*
 * Chooses the menu and icons for a depot and location tree. The menu holds only expand, collapse
 * and two print actions, so users cannot edit the tree from it, and each node's icon depends on
 * its depth.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.goods.GoodsNodeActions;
import com.cm55.gs.swt.tree.ActionMenu;
import com.cm55.gs.swt.tree.NodeActions;

import org.eclipse.swt.graphics.Image;

/**
 * デポ・ロケーションのツリー。ツリーは倉庫の構成から作られるので編集はできない。
 */
public class DepotNodeActions extends NodeActions {

  @Override
  public ActionMenu getMenu() {
    return new ActionMenu(
        new ExpandAllAction(), new CollapseAllAction(), new PrintTreeAction(), new GoodsNodeActions.PrintGoodsAction());
  }

  /** 最上位はデポ、それより下はロケーション */
  @Override
  public Image getImage(Object element) {
    // Every element is cast to ClassTree.Node without a check, so the tree must hold only such
    // nodes. Depth 0 gets the depot icon and every deeper level gets the shelf icon.
    ClassTree.Node node = (ClassTree.Node) element;
    if (node.getLevel() == 0) return Icons.depotIcon;
    return Icons.shelfIcon;
  }
}
