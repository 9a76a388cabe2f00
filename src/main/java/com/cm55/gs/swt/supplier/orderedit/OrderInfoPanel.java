/*
 * Builds an order view from three child panels: a header record panel inside a titled group, a
 * goods grid panel, and a history panel aligned right. `setOrder` pushes one `SupplierOrder`,
 * optionally with an `OrderGroup` that belongs to it, into all three, and retitles the group for
 * return requests. `OrderDialog` hosts the panel. Each open attaches the panel to the session and
 * shell before setting the order, and closing clears the panel with a null order.
 */
package com.cm55.gs.swt.supplier.orderedit;

import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.supplier.order.OrderHistoryPanel;
import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * 発注書パネルコンテナ
 */
public class OrderInfoPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(OrderInfoPanel.class);
  
  /** タイトル。返品・発注によって変化 */ 
  @FieldMarker
  public Group orderTitleGroup;

  private SuppOrderPanel infoPanel;
  private SerialGridPanel goodsPanel;
  private OrderHistoryPanel historyPanel;

  protected SupplierOrder order;
  protected OrderGroup orderGroup;

  @Override
  protected HelpPage getHelp() { return new HelpPage("window/common/SuppOrder.html"); }

  public OrderInfoPanel() {
    addChild(infoPanel = new SuppOrderPanel());
    addChild(goodsPanel = new SerialGridPanel());
    addChild(historyPanel = new OrderHistoryPanel());
    // This `TextItem` is bound to the `orderTitleGroup` field, whose caption `setOrder` changes.
    Item2 infoItem = new TextItem("orderTitleGroup", "発注情報", infoPanel.getPanelItem());
    panelItem = new ControllerItem<>(this, new VerticalAttachments(
        infoItem,
        goodsPanel.getPanelItem(),
        new TextItem(null, "",new RightAligned(historyPanel.getPanelItem()))
    ));
  }

  /** 編集可能か否かを指定する */
  public void setEditable(boolean value) {
    // Only the goods grid panel is affected; the header and history panels are left as they are.
    goodsPanel.setEditable(value);
  }

  @Override
  protected void initControls() {}

  /**
   * 発注書を表示させる
   */
  public void setOrder(SupplierOrder rec) {
    setOrder(rec, null);
  }

  public void setOrder(SupplierOrder rec, OrderGroup orderGroup) {
    // A supplied group must belong to this exact order instance.
    assert (orderGroup == null || orderGroup.getSuppOrder() == rec);
    order = rec;
    this.orderGroup = orderGroup;

    // 返品申請
    if (order != null && order.sor_return_reason_id != null) {
      // A non-null return reason id marks a return request; a null order falls to the ordinary
      // title.
      orderTitleGroup.setText("返品申請情報");
      
    // 発注
    } else {
      orderTitleGroup.setText("発注情報");
    }
    // A null order is passed on to the children, which is how `clear` empties them.
    infoPanel.setRecord(order);
    goodsPanel.setOrderAndGroup(order,this.orderGroup);
    
    // 履歴パネルを表示させる
    historyPanel.showHistory(rec);
  }

  protected void clear() {
    // The cast selects the single-argument overload, which passes a null group.
    setOrder((SupplierOrder)null);
  }

  /**
   * {@link OrderInfoPanel}のホルダーとなるダイアログ
   */
  public static class OrderDialog extends PanelFactory<OrderInfoPanel> {

    public OrderDialog(Control control) {
      super(control, "発注書", new OrderInfoPanel());
    }

    /** 編集可能かを設定する */
    public OrderDialog setEditable(boolean editable) {
      panel.setEditable(editable);
      return this;
    }

    /**
     * 発注書を表示させる
     */
    public void open(Session session, OrderGroup order) {
      // Attaches before `setOrder`, so the child panels have the session when the order arrives.
      panel.attach(session, getShell());
      panel.setOrder(order.getSuppOrder(), order);
      super.openDialog();
    }

    public void open(Session session, SupplierOrder order) {
      panel.attach(session, getShell());
      panel.setOrder(order);
      super.openDialog();
    }
    
    @Override
    protected void onClosed() {
      panel.clear();
    }
  }
}
