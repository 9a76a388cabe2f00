/*
 * Supplies the context menu and the icons for nodes of the supplier group tree.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.gs.bl.supplier.tree.SupplierGroupTree;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.goods.GoodsNodeActions;
import com.cm55.gs.swt.tree.ActionMenu;
import com.cm55.gs.swt.tree.NodeActions;

import org.eclipse.swt.graphics.Image;

public class SupplierTreeLabelProvider extends NodeActions {

  /** 次のアクションを提供する。 */
  @Override
  public ActionMenu getMenu() {
    return new ActionMenu(
      new ExpandAllAction(),
      new CollapseAllAction(),
      new NodeActions.PrintTreeAction(),
      new GoodsNodeActions.PrintGoodsAction()
    );
  }

  @Override
  public Image getImage(Object element) {
    SupplierGroupTree.GroupNode node = (SupplierGroupTree.GroupNode)element;
    if (node.id == null) return Icons.arrboxIcon;
    return Icons.supplierIcon;
  }
}
