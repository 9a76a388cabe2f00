/*
 * A tree selection panel whose tree comes from CustomerPayProvider's obtainer. Every node gets
 * CustomerMenuDelegate actions, whatever its base tree is.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.bl.billing.CustomerPayProvider;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.customer.ops.CustomerMenuDelegate;
import com.cm55.gs.swt.tree.NodeActions;
import com.cm55.gs.swt.tree.TreeNodeSelectPanel;
import com.cm55.gs.swt.lock.tree.action.NodeActionsFactory;

/**
 * 顧客を選択する。
 *
 */
public class CustomerGoodsPanel extends TreeNodeSelectPanel {

  /**
   * コンストラクタ。
   */
  public CustomerGoodsPanel() {
    super(CustomerPayProvider.createObtainer());
  }

  @Override
  protected void setupSubclass() {
    /*  メニュー動作生成 */
    nodeTreePanel.setNodeManager(new NodeActionsFactory() {
      @Override
      public NodeActions createNodeActions(ClassTree baseTree) {
        // The base tree is not consulted, so all nodes share the customer menu actions.
        return new CustomerMenuDelegate();
      }
    });
  }

}
