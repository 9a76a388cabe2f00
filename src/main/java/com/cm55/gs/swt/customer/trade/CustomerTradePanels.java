/*
 * Groups the small SWT panels that each show one side of a customer trade: delivery, collection,
 * customer and person in charge, amount totals, payment allocations, and return trades with their
 * goods. Each constructor builds a ControllerItem layout whose item names match the @FieldMarker
 * widget fields, and whose button or grid event names match @MethodAnnotation handlers such as
 * edit and tradeSelection. The trade-bound panels keep the trade given to setCustTrade and repaint
 * from it in reset(), which clears every label first. Their edit handlers ask
 * custTrade.checkEditable, show a dialog, write the trade, then call reset again. Grid panels
 * create their stores from the session in init(), so their filter methods work only after init has
 * run.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.customer.ReturnGoods;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.b.Column;
import com.cm55.gs.orm.b.ColumnBase;
import com.cm55.gs.orm.b.GridModel;
import com.cm55.gs.orm.b.RecordAccess;
import com.cm55.gs.swt.list.TableDataGrid;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.AmountLabel;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

/**
 * 顧客取引用の部分パネル群。
 */
public class CustomerTradePanels {

  /**
   * Used only for trace output in DeliveryInfoPanel, and guarded by isTraceEnabled so the message
   * strings are built only when tracing is on.
   */
  private static final Logger log = LogFactory2.getLogger(CustomerTradePanels.class);


  /**
   * 納品情報表示・設定用パネル。
   */
  public static class DeliveryInfoPanel extends TradePanelBase {

    /**
     * Trade being shown; when null, reset leaves every label empty and the edit button disabled.
     */
    protected CustomerTrade custTrade;

    @FieldMarker
    public Label dateLabel;

    @FieldMarker
    public Label timeLabel;

    @FieldMarker
    public Label remarksLabel;

    @FieldMarker
    public Button editButton;

    // 編集可能か
    private boolean editable = true;

    /**
     * Three caption and value label pairs sit above a right-aligned button whose "edit" name
     * routes clicks to edit().
     */
    public DeliveryInfoPanel() {
      Item2 labels = new PairedGroup(
          new LabelItem(null, "配送日："), new LabelItem("dateLabel", ""),
          new LabelItem(null, "時間帯："), new LabelItem("timeLabel", ""),
          new LabelItem(null, "備考："), new LabelItem("remarksLabel", ""));
      panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(null, labels,
          new AlignedItem.RightAligned(new UDButton("editButton", "編集", "edit"))));
    }

    protected void init() {}

    @Override
    public DeliveryInfoPanel setEditable(boolean value) {
      if (log.isTraceEnabled()) log.trace("DeliveryInfoPanel.setEditable " + value);
      // Skipping an unchanged value avoids a needless repaint; because editable starts as true, a
      // first call with true does nothing at all.
      if (editable == value) return this;
      this.editable = value;
      reset();
      return this;
    }

    /**
     * 取引を設定する。
     */
    public void setCustTrade(CustomerTrade custTrade) {
      if (log.isTraceEnabled()) log.trace("DeliveryInfoPanel.setCustTrade " + custTrade);
      this.custTrade = custTrade;
      reset();
    }

    /**
     * Clearing everything first means a new trade whose delivery fields are null never shows the
     * previous trade's values; the button stays disabled unless a trade is present.
     */
    protected void reset() {
      dateLabel.setText("");
      timeLabel.setText("");
      remarksLabel.setText("");
      editButton.setEnabled(false);
      if (custTrade == null) return;

      CustomerTrade.DeliveryInfo info = custTrade.getDeliveryInfo();
      if (info.getDate() != null) dateLabel.setText(info.getDate().toString());
      if (info.getTimeSlot() != null) timeLabel.setText(info.getTimeSlot().tsl_name);
      if (info.getRemarks() != null) remarksLabel.setText(info.getRemarks());
      editButton.setEnabled(editable); // editableの場合のみ変更可能
    }


    @MethodAnnotation
    public void edit(SelectionEvent e) {

      // checkEditable returns null when editing is allowed, otherwise a message that is shown as a
      // notice, and nothing changes.
      Object message = custTrade.checkEditable(this);
      if (message != null) {
        SwtUtils.showNotice(getShell(), "" + message);
        return;
      }

      CustomerTrade.DeliveryInfo info = custTrade.getDeliveryInfo();
      // The dialog starts from the current delivery info and returns null on cancel, in which case
      // the trade is neither changed nor written.
      info = new DeliveryEditPanel.DeliveryEditDialog(getShell()).showDialog(session, info);
      if (info == null) return;
      custTrade.setDeliveryInfo(info);
      // Persists the new delivery info before reset repaints the labels from the same trade.
      custTrade.write(this);
      reset();
    }
  }

  /**
   * 回収情報表示・設定用パネル。
   *
   */
  public static class CollectionInfoPanel extends TradePanelBase {

    protected CustomerTrade custTrade;

    @FieldMarker
    public Label methodLabel;

    @FieldMarker
    public Label dateLabel;

    @FieldMarker
    public Label remarksLabel;

    @FieldMarker
    public Button editButton;

    public CollectionInfoPanel() {
      Item2 labels = new PairedGroup(
          new LabelItem(null, "回収方法："), new LabelItem("methodLabel", ""),
          new LabelItem(null, "回収日："), new LabelItem("dateLabel", ""),
          new LabelItem(null, "備考："), new LabelItem("remarksLabel", ""));
      panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(null, labels,
          new AlignedItem.RightAligned(new UDButton("editButton", "編集", "edit"))));
    }

    protected void init() {}

    /**
     * Unlike DeliveryInfoPanel this toggles the button directly, and reset never touches it, so
     * the enabled state carries over when a different trade is set.
     */
    @Override
    public CollectionInfoPanel setEditable(boolean value) {
      editButton.setEnabled(value); // editableの場合のみ変更可能
      return this;
    }

    /**
     * 取引を設定する。
     */
    public void setCustTrade(CustomerTrade custTrade) {
      this.custTrade = custTrade;
      reset();
    }

    protected void reset() {
      methodLabel.setText("");
      dateLabel.setText("");
      remarksLabel.setText("");
      // A trade without a recovery method id counts as having no recovery info, so all three
      // labels stay empty.
      if (custTrade == null || custTrade.ctd_recovery_method_id == null) return;

      CustomerTrade.RecoveryInfo info = custTrade.getRecoveryInfo();
      if (info.getRecoveryMethod() != null) methodLabel.setText(info.getRecoveryMethod().rmd_name);
      if (info.getDate() != null) dateLabel.setText(info.getDate().toString());
      if (info.getRemarks() != null) remarksLabel.setText(info.getRemarks());
    }

    @MethodAnnotation
    public void edit(SelectionEvent e) {
      // Clicking with no trade set is ignored.
      if (custTrade == null) return;

      Object message = custTrade.checkEditable(this);
      if (message != null) {
        SwtUtils.showNotice(getShell(), "" + message);
        return;
      }


      CustomerTrade.RecoveryInfo info = custTrade.getRecoveryInfo();
      info = new RecoveryEditPanel.RecoveryEditDialog(getShell()).showDialog(session, info);
      if (info == null) return;
      // A dialog result that isEmpty is rejected with a notice, so an empty recovery schedule is
      // never written to the trade.
      if (info.isEmpty()) {
        SwtUtils.showNotice(getShell(), "回収予定の指定が必要です");
        return;
      }

      custTrade.setRecoveryInfo(info);
      // Stores the recovery info and persists the trade, then repaints the labels.
      custTrade.write(null);
      reset();
    }

  }



  /**
   * カスタマー情報表示・設定パネル。
   *
   */
  public static class CustomerInfoPanel extends TradePanelBase {

    /** 表示対象となっている取引 */
    private CustomerTrade custTrade;

    /**
     * Single line holding customer code, name, description and, when shown, the person in charge.
     */
    @FieldMarker
    public Label2 label;

    @FieldMarker
    public Button button;

    public CustomerInfoPanel() {
      panelItem = new ControllerItem(this, new BorderAttachments.HorizontalAttachments(null,
          new NamedLabel("label",""),
          new UDButton("button", "変更", "edit")));
    }

    protected void init() {}

    /**
     * Enables or disables the change button only; the label text is unaffected.
     */
    @Override
    public CustomerInfoPanel setEditable(boolean value) {
      button.setEnabled(value);
      return this;
    }

    public void setCustTrade(CustomerTrade custTrade) {
      this.custTrade = custTrade;
      reset();
    }

    protected void reset() {
      label.setText("");
      if (custTrade == null) return;

      Customer customer = custTrade.getCustomer();
      if (customer == null) return;

      // Fetches the display info by the customer's f_id through the panel session.
      CustomerInfo info = CustomerInfo.find(session, customer.f_id);

      StringBuilder s = new StringBuilder();
      s.append(info.code + "：" + info.name + "　　" + info.getDescription());
      if (customer.getGroup() != null) {
        Person inCharge = custTrade.getInCharge();
        if (inCharge != null) {
          s.append("　　担当者：" + inCharge.psn_name);
        }
      }
      label.setText(s.toString());
    }


    @MethodAnnotation
    public void edit(SelectionEvent e) {
      // An edit refused by checkEditable shows its message as a notice and opens no dialog.
      Object message = custTrade.checkEditable(this);
      if (message != null) {
        SwtUtils.showNotice(getShell(), "" + message);
        return;
      }


      CustomerTradeDialog.CustomerTradeDialogHost host = new CustomerTradeDialog.CustomerTradeDialogHost(getShell());
      // The dialog returns the chosen customer and person in charge, or null on cancel.
      CustomerTradeDialog.TradeParties result = host.showDialog(session, custTrade);

      // キャンセルならば何もしない
      if (result == null) return;



      // 同じカスタマーの場合の処理
      if (result.customer == custTrade.getCustomer()) {

        // 担当者を変更する場合の処理
        if (custTrade.getInCharge() != result.inCharge) {
          // Reached only when the returned customer is the same object as the current one and the
          // person in charge differs by reference; otherwise nothing is written.
          custTrade.setInCharge(result.inCharge);
          custTrade.write(this);
          reset();
        }

        // カスタマーがかわる場合
      } else {
        try {
          // A different customer goes through changeOwners, which also receives the person in
          // charge; a DbException shows a notice and the label is not repainted.
          custTrade.changeOwners(result.customer, result.inCharge);
          reset();
        } catch (DbException e1) {
          SwtUtils.showNotice(getShell(), "変更できません");
        }
      }
    }
  }

  /**
   * 取引パネルの基底クラス。
   */
  public abstract static class TradePanelBase extends BasePanel {
    /**
     * Default does nothing and returns this; subclasses override it with their own return type so
     * calls can be chained.
     */
    public TradePanelBase setEditable(boolean value) {
      return this;
    }
  }

  /**
   * 請求概要表示パネル。
   *
   */
  public static class AmountSummaryPanel extends TradePanelBase {
    @FieldMarker
    public AmountLabel totalAmountLabel;

    @FieldMarker
    public AmountLabel receivedAmountLabel;

    @FieldMarker
    public AmountLabel returnedLabel;

    @FieldMarker
    public AmountLabel effectiveLabel;

    @FieldMarker
    public AmountLabel receivableLabel;


    /**
     * Two label groups are placed together; the first has a blank pair so both groups have three
     * rows.
     */
    public AmountSummaryPanel() {
      Item2 summary1Item = new PairedGroup(
          new LabelItem(null, "　合計金額："), new Bind("totalAmountLabel", AmountLabel.class),
          new LabelItem(null, "　返品済額："), new Bind("returnedLabel", AmountLabel.class),
          new LabelItem(null, ""), new LabelItem(null, "            "));
      Item2 summary2Item = new PairedGroup(
          new LabelItem(null, "　実効取引額："), new Bind("effectiveLabel", AmountLabel.class),
          new LabelItem(null, "　入金済金額："), new Bind("receivedAmountLabel", AmountLabel.class),
          new LabelItem(null, "　売掛残額："), new Bind("receivableLabel", AmountLabel.class));
      panelItem = new ControllerItem(this, new ItemGroup(summary1Item, summary2Item));
    }

    @Override
    protected void init() {
    }

    /**
     * A null model blanks all five amounts; otherwise every value comes from the model's trade,
     * with sales price, received amount and receivable converted by toPrice while returned and net
     * amounts are passed as they are.
     */
    public void setTradeModel(SaleModel tradeModel) {
      if (tradeModel == null) {
        totalAmountLabel.clear();
        receivedAmountLabel.clear();
        returnedLabel.clear();
        effectiveLabel.clear();
        receivableLabel.clear();
        return;
      }
      CustomerTrade custTrade = tradeModel.getTrade();
      totalAmountLabel.setAmount(custTrade.ctd_sales_price.toPrice());
      receivedAmountLabel.setAmount(custTrade.ctd_received_amount.toPrice());
      returnedLabel.setAmount(custTrade.ctd_returned_amount);
      effectiveLabel.setAmount(custTrade.getNetSalesPrice());
      receivableLabel.setAmount(custTrade.getReceivableMoney().toPrice());
    }
  }


  /**
   * 入金割当表示パネル。
   */
  public static class PaymentAllocationPanel extends TradePanelBase {

    @FieldMarker
    public TableDataGrid payAllocGrid;

    protected PayAllocation.PayAllocationSchema allocStore;

    /**
     * The grid item is bound to payAllocGrid; its data is attached later in init, once the session
     * is available.
     */
    public PaymentAllocationPanel() {
      panelItem = new ControllerItem(this, new Bind("payAllocGrid", TableDataGrid.class));
    }

    @Override
    protected void init() {
      initGrid();
    }

    /**
     * Columns are payment date, payment method name from the receiving-deposit relation, allocated
     * amount, and paying customer; the string array gives each column a sample text for its width.
     */
    private void initGrid() {
      allocStore = new PayAllocation.PayAllocationSchema(session);
      payAllocGrid.setData(new GridModel(allocStore, new com.cm55.gs.orm.table.TableColumn[] {
        new PaymentDateColumn(this, "入金日", allocStore.records),
        new ColumnBase.TextColumn("方法", allocStore.receivingDepositRelation, "cpm_name"),
        new ColumnBase.AmountColumn("金額", allocStore.records, "cpa_amount"),
        new PaymentCustomerColumn(this, allocStore.customerRelationSet, "入金顧客")
      }), new String[] {"1111/11/11**", "＊＊＊＊＊＊", "01234567890"});
    }

    /**
     * Passes the trade id straight to the allocation schema, so it needs init to have created
     * allocStore.
     */
    public void filterByTradeId(Long id) {
      allocStore.deleteByTradeIdWithReturns(id);
    }
  }


  /**
   * 返品取引・返品商品表示パネル。
   *
   */
  public static class TradeAndGoodsPanel extends TradePanelBase {

    @FieldMarker
    public TableDataGrid tradeGrid;

    protected CustomerTrade.ReturnTradeQuery tradeStore;

    @FieldMarker
    public TableDataGrid goodsGrid;

    protected ReturnGoods.ReturnGoodsStoreSet goodsStore;

    /**
     * The trade grid and goods grid share the space with equal 50/50 weights.
     */
    public TradeAndGoodsPanel() {
      panelItem = new ControllerItem(this, new WeightedColumnGroup(null,
          new Item2[] {new Bind("tradeGrid", TableDataGrid.class),new Bind("goodsGrid", TableDataGrid.class)},
          new int[] {50, 50}));
    }

    @Override
    protected void init() {
      // Both stores are created from the session here, before buildGrids binds them to the grids.
      tradeStore = new CustomerTrade.ReturnTradeQuery(session);
      goodsStore = new ReturnGoods.ReturnGoodsStoreSet(session);
      buildGrids();
    }

    private void buildGrids() {
      tradeGrid.setData(
          new GridModel(tradeStore, new ColumnBase[] {
            new ColumnBase.DateColumn("日付", tradeStore.traceJoin, "trc_date"),
            new ColumnBase.TimeColumn("時刻", tradeStore.traceJoin, "trc_time"),
            new ColumnBase.TextColumn("スタッフ", tradeStore.personJoin, "psn_name"),
            new ColumnBase.TextColumn("端末", tradeStore.serverJoin, "trm_name"),
            new ColumnBase.NumericColumn("取引額", tradeStore.records, "ctd_sales_price"),
            new ColumnBase.NumericColumn("返金額", tradeStore.records) {
              // Looks up the receiving whose crc_trace_id equals the trade's trace id and shows
              // the first match's amount, or 0 when none exists; the query runs each time a row's
              // value is requested.
              @Override
              protected Object getObject(int row) {
                CustomerTrade trade = (CustomerTrade) getRecord(row);
                CustomerReceiving.Store recStore = session.getStore(CustomerReceiving.class);
                CustomerReceiving[] recs = recStore.getRecordsWhere(null, "crc_trace_id=" + trade.ctd_trace_id);
                if (recs.length == 0) return 0;
                return recs[0].crc_amount.getValue();
              }
            }
          }),
          new String[] {
              "1111/11/11/", "11:11:11:", "＊＊＊＊＊＊＊", "＊＊＊＊＊＊＊",
              "123456789012","123456789012"});

      // Selecting a row in the trade grid calls tradeSelection, which narrows the goods grid to
      // that trade.
      tradeGrid.addChildListener(GridEvents.GridSelectionEvent.class, this, "tradeSelection");

      goodsGrid.setData(
          new GridModel(goodsStore, new ColumnBase[] {
            new ColumnBase.CodeColumn("ｺｰﾄﾞ", goodsStore.goodsStore, "gds_code"),
            new ColumnBase.TextColumn("商品", goodsStore.records, "gds_name") {
              // The product name comes from the record's getGoodsName rather than the gds_name
              // column.
              @Override
              public String getText(int row) {
                ReturnGoods rec = (ReturnGoods) getRecord(row);
                return rec.getGoodsName();
              }
            },
            new ColumnBase.QuantityColumn("返品数量", goodsStore.records, "crg_quantity"),
            new ColumnBase.QuantityColumn("(ｷｬﾝｾﾙ)", goodsStore.records, "crg_canceled"),
          }),
          new String[] {
            "123456789", null, "返品数量 ", "(ｷｬﾝｾﾙ) "
          });
    }

    @MethodAnnotation
    protected void tradeSelection() {
      // A negative row means nothing is selected, so the goods list is cleared.
      int row = tradeGrid.getSelectedRow();
      if (row < 0) {
        goodsStore.clear();
        return;
      }
      CustomerTrade trade = tradeStore.records.getRecordAt(row);
      goodsStore.filterByTradeId(trade.f_id);
    }

    /**
     * Sets the return trade id on the trade query and passes null to the goods filter; goods are
     * narrowed to one trade only later, in tradeSelection.
     */
    public void filterByTradeId(Long id) {
      tradeStore.setReturnTradeId(id);
      goodsStore.filterByTradeId(null);
    }
  }
}
