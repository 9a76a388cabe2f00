/*
 * A tree selection panel over the tree from TreeObtainers.createUniqueTreeObtainer. Node actions
 * are chosen by the type of handler behind each node's base tree.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.bl.maker.tree.MakerTreeBase;
import com.cm55.gs.bl.pricing.TreeObtainers;
import com.cm55.gs.bl.supplier.tree.SupplierGroupTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeHandler;
import com.cm55.gs.db.server.Depot.DepotTreeHandler;
import com.cm55.gs.swt.goods.GoodsNodeActions;
import com.cm55.gs.swt.inventory.DepotNodeActions;
import com.cm55.gs.swt.tree.NodeActions;
import com.cm55.gs.swt.tree.TreeNodeSelectPanel;
import com.cm55.gs.swt.lock.tree.action.NodeActionsFactory;
import com.cm55.gs.swt.maker.MakerTreePanel;
import com.cm55.gs.swt.supplier.SupplierTreeLabelProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HandlerGoodsPanel extends TreeNodeSelectPanel {

  private static final Log log = LogFactory.getLog(HandlerGoodsPanel.class);

  /**
   * コンストラクタ。
   */
  public HandlerGoodsPanel() {
    super(TreeObtainers.createUniqueTreeObtainer(false));
  }

  @Override
  protected void setupSubclass() {
    /*  メニュー動作生成 */
    nodeTreePanel.setNodeManager(new NodeActionsFactory() {
      @Override
      public NodeActions createNodeActions(ClassTree baseTree) {
        // The instanceof checks run in order and the first match wins. GoodsTargetHandler and any
        // handler not listed below both get GoodsNodeActions; for example, a handler that is a
        // MakerTreeBase gets MakerTreePanel even if it also matches a later type.
        ClassTreeHandler handler = baseTree.getHandler();

        if (handler instanceof MakerTreeBase) return new MakerTreePanel();
        if (handler instanceof SupplierGroupTree) return new SupplierTreeLabelProvider();
        if (handler instanceof DepotTreeHandler) return new DepotNodeActions();
        if (handler instanceof Goods.GoodsTargetHandler) return new GoodsNodeActions();
        return new GoodsNodeActions();
      }
    });
  }

}
