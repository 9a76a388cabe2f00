/*
 * Shows one return trade: its customer through an embedded CustomerInfoPanel, a line with trace,
 * serial and gross profit, the return reason, a grid of returned goods, and a button that opens
 * the original trade. init takes the trade and reason stores from the session, creates the goods
 * store and builds the grid. setRecord then fills the labels and filters the goods by the trade
 * id. It expects ctd_return_trade_id to be set, meaning the trade points back to its original.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.ui.TextItem;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerReturnReason;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.ReturnGoods;
import com.cm55.gs.orm.b.ColumnBase;
import com.cm55.gs.orm.b.GridModel;
import com.cm55.gs.orm.b.RecordAccess;
import com.cm55.gs.swt.list.TableDataGrid;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Label;

/**
 * 返品情報表示パネル。
 *
 */
public class ReturnTradePanel extends RecordPanel<CustomerTrade> {

  /** 取引検索用ストア */
  protected CustomerTrade.TradeStore tradeFinder;

  /** カスタマー返品理由ストア */
  protected CustomerReturnReason.CustomerReturnReasonStore reasonStore;

  /** このパネルが表示しているレコード */
  protected CustomerTrade custTrade;

  /** 顧客情報表示・変更用パネル */
  protected CustomerTradePanels.CustomerInfoPanel customerPanel;

  @FieldMarker
  public Label traceLabel;

  @FieldMarker
  public Label reasonLabel;

  @FieldMarker
  public TableDataGrid goodsGrid;

  protected ReturnGoods.ReturnGoodsStoreSet goodsStore;


  public ReturnTradePanel() {
    super(CustomerTrade.class, false);
    // The customer panel is added as a child panel, and its item is placed under the customer-info
    // heading of this layout.
    addChildPanel(customerPanel = new CustomerTradePanels.CustomerInfoPanel());
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
      new TextItem(null, "顧客情報", customerPanel.getItem()),
      new TextItem(null, "返品明細", new BorderAttachments.VerticalAttachments(
          new ItemList (new LabelItem("traceLabel", ""), new LabelItem("reasonLabel", "")),
          new Bind("goodsGrid", TableDataGrid.class), null)),
      new AlignedItem.RightAligned(new UDButton(null, "元取引表示", "showOriginal"))));
  }

  /**
   * Returns this without changing anything; the panel offers no editing of its own.
   */
  public ReturnTradePanel setEditable(boolean value) {
    return this;
  }


  @Override
  protected void init() {
    tradeFinder = (CustomerTrade.TradeStore)session.getStore(CustomerTrade.class);
    reasonStore = (CustomerReturnReason.CustomerReturnReasonStore)session.getStore(CustomerReturnReason.class);
    goodsStore = new ReturnGoods.ReturnGoodsStoreSet(session);
    refreshView();
  }

  @Override
  protected void refreshView() {
    // The goods grid takes code and name from the goods store and quantity from the return
    // records; null leaves the product column without a sample width.
    goodsGrid.setData(
      new GridModel(goodsStore, new ColumnBase[]{
          new ColumnBase.CodeColumn("コード", goodsStore.goodsStore, "gds_code"),
          new ColumnBase.TextColumn("商品", goodsStore.goodsStore, "gds_name"),
          new ColumnBase.QuantityColumn("数量", goodsStore.records, "crg_quantity"),
      }), new String[]{"1234567890", null, "123456789012"});
  }




  @Override
  public boolean setRecordById(Long id) {
    // Loads the trade by id and shows it through setRecord.
    return setRecord(tradeFinder.findRecord(id));
  }

  @Override
  public boolean setRecord(CustomerTrade custTrade) {
    assert custTrade.ctd_return_trade_id != null;
    this.custTrade = custTrade;
    customerPanel.setCustTrade(custTrade);
    Trace trace = custTrade.getTrace();
    // For example, a gross profit rate of 23.6 is rounded by Math.round to 24 and shown as
    // "粗利率：24%".
    traceLabel.setText(trace.describe() + "No." + custTrade.ctd_serial + "  " +
      "粗利額：" + custTrade.ctd_gross_profit + "円　" +
      "粗利率：" + Math.round(custTrade.ctd_gross_profit_rate) + "%　");
    reasonLabel.setText("返品理由：" + reasonStore.getReasonText(custTrade.ctd_return_reason_id));
    // Narrows the goods grid to items returned in this trade.
    goodsStore.filterByTradeId(custTrade.f_id);
    // Always reports success once the labels and filter are set.
    return true;
  }

  /**
   * 元取引の表示。
   */
  @MethodAnnotation
  public void showOriginal(SelectionEvent e) {
    // The dialog is parented on the goods grid control and opens the trade named by
    // ctd_return_trade_id, which is the original trade.
    CustomerTradeViewPanel.CustomerTradeViewDialog dialog = new CustomerTradeViewPanel.CustomerTradeViewDialog(goodsGrid.getControl());
    dialog.open(session, custTrade.ctd_return_trade_id);
  }
}
