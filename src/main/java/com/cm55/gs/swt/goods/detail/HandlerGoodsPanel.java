package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.bl.maker.tree.MakerTreeHandler;
import com.cm55.gs.bl.pricing.GoodsTreeHandler;
import com.cm55.gs.bl.pricing.GoodsTreeProvider;
import com.cm55.gs.bl.supplier.tree.SupplierTreeHandler;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeHandler;
import com.cm55.gs.db.server.DepotTreeHandler;
import com.cm55.gs.swt.goods.GoodsClassPanel;
import com.cm55.gs.swt.goods.GoodsTreePanel;
import com.cm55.gs.swt.inventory.DepotTreePanel;
import com.cm55.gs.swt.tree.NodeActions;
import com.cm55.gs.swt.tree.TreeNodeSelectPanel;
import com.cm55.gs.swt.lock.tree.action.NodeActionsFactory;
import com.cm55.gs.swt.maker.MakerTreePanel;
import com.cm55.gs.swt.supplier.SupplierTreePanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Goods selection tree whose node menu depends on the handler type of each node's base tree.
 */
public class HandlerGoodsPanel extends TreeNodeSelectPanel {

  private static final Log log = LogFactory.getLog(HandlerGoodsPanel.class);

  /**
   * コンストラクタ。
   */
  public HandlerGoodsPanel() {
    super(GoodsTreeProvider.createObtainer(false));
  }

  @Override
  protected void setupSubclass() {
    /*  メニュー動作生成 */
    nodeTreePanel.setActionsFactory(new NodeActionsFactory() {
      @Override
      protected NodeActions createPanel(ClassTree baseTree) {
        ClassTreeHandler handler = baseTree.getHandler();

        // Checked in this order and the first match wins, so a handler that is a subtype of more
        // than one of these gets the earliest panel.
        if (handler instanceof MakerTreeHandler) return new MakerTreePanel();
        if (handler instanceof SupplierTreeHandler) return new SupplierTreePanel();
        if (handler instanceof DepotTreeHandler) return new DepotTreePanel();
        if (handler instanceof GoodsTreeHandler) return new GoodsTreePanel();
        // Any handler not matched above falls back to the goods class panel.
        return new GoodsClassPanel();
      }
    });
  }

}
