/*
 * Shows one customer trade as a set of sub-panels: trade details, amounts, payment and refund
 * history, delivery and collection schedules, returns and customer information. setRecordById
 * loads the trade by id and passes it to setRecord, which builds a header line and gives each
 * sub-panel the trade, its SaleModel or its id, or clears all of them on null. setEditable
 * switches the sub-panels together. CustomerTradeViewDialog wraps the panel with a close button,
 * and its open must call setup with the session before loading, since loading reads from the
 * session's store.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeStore;
import com.cm55.gs.db.permission.Permission;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.customer.CustTradePanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui2.DialogShell;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 顧客取引を閲覧するためのパネル。
 */
public class CustomerTradeViewPanel extends RecordPanel<CustomerTrade> {
  private static final Logger logger = LogFactory2.getLogger(CustomerTradeViewPanel.class);

  protected CustomerTrade trade;
  protected SaleModel tradeModel;
  public @FieldMarker Label traceLabel;
  
  private CustTradePanel                            traceSection;
  private CustomerTradePanels.AmountSummaryPanel    priceSection;
  private CustomerTradePanels.PaymentAllocationPanel payAllocSection;
  private CustomerTradePanels.DeliveryInfoPanel     deliverySection;
  private CustomerTradePanels.CollectionInfoPanel   recoverySection;
  private CustomerTradePanels.TradeAndGoodsPanel    returnSection;
  private CustomerTradePanels.CustomerInfoPanel     customerSection;

  public CustomerTradeViewPanel() {
    super(CustomerTrade.class, false);
    // Each sub-panel is registered with addPanel and kept in a field so setRecord and setEditable
    // can reach it; the layout below is built from their getItem results.
    addPanel(traceSection = new CustTradePanel());
    addPanel(deliverySection = new CustomerTradePanels.DeliveryInfoPanel());
    addPanel(recoverySection = new CustomerTradePanels.CollectionInfoPanel());
    addPanel(payAllocSection = new CustomerTradePanels.PaymentAllocationPanel());
    addPanel(priceSection = new CustomerTradePanels.AmountSummaryPanel());
    addPanel(returnSection = new CustomerTradePanels.TradeAndGoodsPanel());
    addPanel(customerSection = new CustomerTradePanels.CustomerInfoPanel());

    Item2 listItem = new TextItem(null, "取引明細", new VerticalAttachments(new LabelItem("traceLabel", ""), traceSection.getItem(), null));
    Item2 priceItem = new TextItem(null, "金額", priceSection.getItem());
    Item2 payAllocItem = new TextItem(null, "入金・返金履歴", payAllocSection.getItem());
    Item2 customerItem = new TextItem(null, "顧客情報", customerSection.getItem());
    Item2 deliveryItem = new TextItem(null, "配送予定", deliverySection.getItem());
    Item2 recoveryItem = new TextItem(null, "回収予定", recoverySection.getItem());
    // The four summary columns share width by weights 20:20:20:40, so the payment history column
    // gets 40 percent, twice each other column.
    Item2 summary = new WeightedColumnGroup(new Item2[] {priceItem, deliveryItem, recoveryItem, payAllocItem}, new int[] {20, 20, 20, 40});
    Item2 returnItem = new TextItem(null, "返品履歴", returnSection.getItem());

    // Nests the customer information and trade detail group, followed by a list holding the
    // summary row and the return history.
    panelItem = new ControllerItem(this,
        new VerticalAttachments(null, new VerticalAttachments(customerItem, listItem, null), new ItemList(new Item2[] {summary, returnItem})


        ));

  }

  /**
   * Returns this so calls can chain. The trade detail section is not switched, and the return
   * section uses setEnabled rather than setEditable.
   */
  public CustomerTradeViewPanel setEditable(boolean editable) {
    if (logger.isTraceEnabled()) logger.trace("setEditable " + editable);
    priceSection.setEditable(editable);
    payAllocSection.setEditable(editable);
    deliverySection.setEditable(editable);
    recoverySection.setEditable(editable);
    returnSection.setEnabled(editable);
    customerSection.setEditable(editable);
    return this;
  }

  @Override
  protected void init() {
    refreshView();
  }

  @Override
  protected void refreshView() {}
  
  @Override
  public boolean setRecordById(Long trd_id) {
    // A null id clears the panel through setRecord(null) without touching the store.
    if (trd_id == null) return setRecord(null);
    TradeStore store = session.getStore(CustomerTrade.class);
    CustomerTrade trade = store.findById(trd_id);
    return setRecord(trade);
  }

  @Override
  public boolean setRecord(CustomerTrade trade) {

    this.trade = trade;
    // Null clears the header label and every section; the tradeModel field keeps its earlier
    // value.
    if (trade == null) {
      traceLabel.setText("");
      traceSection.setTradeModel(null);
      priceSection.setTradeModel(null);
      deliverySection.setCustTrade(null);
      recoverySection.setCustTrade(null);
      payAllocSection.filterByTradeId(null);
      returnSection.filterByTradeId(null);
      customerSection.setCustTrade(null);
      
    } else {
      
      Trace trace = trade.getTrace();
      StringBuilder s = new StringBuilder();
      // The header holds the trace description and trade serial, plus, only with gross-profit
      // permission, the profit amount and the rounded rate; a rate of 23.6 shows as 24%.
      s.append(trace.describe() + "  " + "No." + trade.ctd_serial + "  ");
      if (Permission.hasPermission(Permission.GROSS_PROFIT)) {
        s.append("粗利額：" + trade.ctd_gross_profit + "円　" + "粗利率：" + Math.round(trade.ctd_gross_profit_rate) + "%　");
      }
      traceLabel.setText(s.toString());
      // A new SaleModel is built for each trade shown and shared by the detail and amount
      // sections; the other sections get the trade itself or its id.
      tradeModel = new SaleModel(session, trade.f_id);

      traceSection.setTradeModel(tradeModel);
      priceSection.setTradeModel(tradeModel);
      deliverySection.setCustTrade(trade);
      recoverySection.setCustTrade(trade);
      
      payAllocSection.filterByTradeId(trade.f_id);
      returnSection.filterByTradeId(trade.f_id);

      customerSection.setCustTrade(trade);

    }
    // Always reports success, including for a null trade.
    return true;
  }


  /**
   * 顧客取引の表示ダイアログ。
   */
  public static class CustomerTradeViewDialog extends SizedDialog {
    protected CustomerTradeViewPanel panel;

    public CustomerTradeViewDialog(Control parentControl) {
      super(parentControl, "顧客取引表示", DialogShell.ModalType.PRIMARY_MODAL, true);

      this.panel = new CustomerTradeViewPanel();
      
      // The close button's action name matches the close handler below.
      new Binder().bind(content, this, new MarginItem(
          new VerticalAttachments(
              null, panel.getItem(), 
          new AlignedItem.RightAligned(new UDButton(null, "閉じる", "close")))));
    }

    /**
     * Order matters: setup gives the panel its session and shell before setRecordById uses that
     * session to load the trade, and applyValue then runs with the same session.
     */
    public void open(Session session, Long trade_id) {
      panel.setup(session, getShell());
      panel.setRecordById(trade_id);
      applyValue(session);
    }

    @MethodAnnotation
    public void close(SelectionEvent e) {
      close();
    }
  }
}
