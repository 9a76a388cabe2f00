/*
 * Combines the order-policy editor and the replenish settings into one dialog for a set of goods
 * ids. setGoods loads the goods into the policy editor, and loads replenish input only when
 * exactly one displayed depot exists. Otherwise the replenish part is disabled. save returns null
 * on the first error and true when both parts pass.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.supplier.order.OrderPolicyEditor;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;

import org.eclipse.swt.widgets.Control;

/**
 * 発注・補充設定。商品の発注ポリシー（発注点・適正在庫・発注単位）と、陳列対象デポの補充点・補充数量を
 * まとめて設定する。陳列対象デポが一つでなければ補充の設定は行わない。
 */
public class OrderReplenishSettings extends BasePanel {

  /**
   * Takes goods ids as input and returns the save result as output.
   */
  public static class SettingDialog extends BasePanel.InputResultDialog<OrderReplenishSettings, Long[], Boolean> {

    public SettingDialog(Control parent) {
      super(parent, "発注・補充設定", new OrderReplenishSettings());
      // Sets a fixed size for the two stacked editors.
      getShell().setSize(900, 650);
    }

    @Override
    protected void setInput(Long[] goodsIds) {
      panel.setGoods(goodsIds);
    }

    @Override
    protected Boolean getOutput() {
      // Null means an error was shown, and true means success.
      return panel.save();
    }
  }

  protected OrderPolicyEditor policyEditor;

  protected ReplenishSettings replenishSettings;

  /** 補充設定の対象デポ。無ければnull */
  protected Depot depot;

  public OrderReplenishSettings() {
    addChild(policyEditor = new OrderPolicyEditor());
    addChild(replenishSettings = new ReplenishSettings());
    panelItem = new ControllerItem(this, new VerticalAttachments(policyEditor.getPanelItem(), replenishSettings.getPanelItem(), null));
  }

  /** 対象商品を設定する */
  public void setGoods(Long[] goodsIds) {
    policyEditor.loadGoods(goodsIds);
    Depot.DepotStore depotStore = session.getStore(Depot.class);
    // Yields null unless exactly one depot is displayed.
    depot = depotStore.findSoleDisplayed();
    if (depot != null) replenishSettings.setInput(new ReplenishSettings.ReplenishInput(depot, goodsIds));
    else replenishSettings.setEnabled(false);
  }

  /** 両方を保存する。エラーがあればその表示の後nullを返す */
  public Boolean save() {
    // The policy editor is checked first; on null the replenish settings are never saved.
    if (policyEditor.validate() == null) return null;
    if (depot != null && replenishSettings.save() == null) return null;
    return true;
  }
}
