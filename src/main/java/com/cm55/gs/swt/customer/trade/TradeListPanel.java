/*
 * Shows trades, optionally limited to one customer, in a table with a detail panel below it.
 * setupView builds a TableModel over CustomerTrade.TradeQuery. Its columns read the trade itself
 * and the joined trace, staff and terminal records. reset rebuilds the query's SQL from customer,
 * fixedOnly and creditOnly and then selects the last row. Selecting a row passes that trade to the
 * TradeDetailPanel child. TradeListDialog sets the three filters and shows the panel.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.AbstractColumn;
import com.cm55.gs.orm.table.RecordSource;
import com.cm55.gs.orm.table.TableColumn;
import com.cm55.gs.orm.table.TableModel;
import com.cm55.gs.orm.table.columns.DateColumn;
import com.cm55.gs.orm.table.columns.EnumColumn;
import com.cm55.gs.orm.table.columns.IntColumn;
import com.cm55.gs.orm.table.columns.MoneyColumn;
import com.cm55.gs.orm.table.columns.StringColumn;
import com.cm55.gs.orm.table.columns.TimeColumn;
import com.cm55.gs.swt.list.TableDataGrid;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.TextItem;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

public class TradeListPanel extends BasePanel {
  private static final Logger log = LogFactory2.getLogger(TradeListPanel.class);

  @FieldMarker public Group listGroup;
  @FieldMarker
  public TableDataGrid tradeListGrid;

  private CustomerTrade.TradeQuery tradeDataSource;

  private TradeDetailPanel detailDialog;

  protected Customer customer;



  public TradeListPanel() {
    // The detail panel is a child whose item sits under the list in the layout; the weights 20 and
    // 80 split the space between the two.
    addChild(detailDialog=new TradeDetailPanel());
    panelItem =
      new ControllerItem(this,
        new BorderAttachments.Vertical(
          null,
          new WeightedRowGroup(
            null,
            new Item2[] {
              new TextItem("listGroup", "取引リスト", new Bind("tradeListGrid", TableDataGrid.class)),
              detailDialog.getItem()
            },
            new int[]{20,80}
          ),
          null
        )
      )
    ;
  }

  @Override
  protected void setupView() {

    //取引
    tradeDataSource = new CustomerTrade.TradeQuery(session);
    // Columns read either the trade record or one of the query's joins. The computed columns cast
    // recordAt(row) to CustomerTrade.
    TableModel model = new TableModel(
      tradeDataSource,
      new TableColumn[] {
        new EnumColumn("状態", tradeDataSource, "ctd_trade_state", CustomerTrade.TradeState.class),
        new DateColumn("日付", tradeDataSource.traceJoin, "trc_date"),
        new TimeColumn("時刻", tradeDataSource.traceJoin, "trc_time"),
        new StringColumn("スタッフ", tradeDataSource.personJoin, "psn_name"),
        new StringColumn("端末", tradeDataSource.serverJoin, "trm_name"),
        new IntColumn("No.", tradeDataSource, "ctd_serial"),
        tradeDataSource.joins.new CustomerInfoNameColumn("顧客"),
        new AbstractColumn("種別", tradeDataSource, 1) {
          @Override
          public String getText(int row) {
            CustomerTrade rec = (CustomerTrade)recordAt(row);
            return rec.getPaymentType().desc;
          }
        },
        new MoneyColumn("合計金額", tradeDataSource, "ctd_sales_price"),
        new AbstractColumn("売掛残額", tradeDataSource, 2) {
          @Override
          public String getText(int row) {
            CustomerTrade rec = (CustomerTrade)recordAt(row);
            return rec.getReceivableMoney().format();
          }
        },
        new AbstractColumn("締", tradeDataSource, 1) {
          @Override
          public String getText(int row) {
            CustomerTrade rec = (CustomerTrade)recordAt(row);
            // Shows ○ when the trade has a nonzero close number.
            return rec.ctd_close_number != 0 ? "○" : "";
          }
        }
      }
    );
    // One sample string per column, in the same order as the eleven columns above; the customer
    // name column gets null.
    tradeListGrid.setData(model, new String[] {
      "状態＊＊",
      "1111/11/11**",
      "20:20:20**",
      "＊＊＊＊＊＊＊＊",
      "＊＊＊＊＊＊＊＊",
      "12345678",
      null,
      "＊＊＊",
      "0123456789012",
      "0123456789012",
      "***"
    });
    // Row selection events go to tradeSelection.
    tradeListGrid.addListener(GridEvents.GridSelectionEvent.class, this, "tradeSelection");

    afterInit();
  }


  private final void afterInit() {

  }

  /**
   * 表示するのは未完了(未締または信用)のみか？
   */
  protected boolean fixedOnly = true;

  /**
   * 表示するのは信用取引のみか？
   */
  protected boolean creditOnly = false;

  /**
   * Each setter stores its value and calls reset at once, so tradeDataSource and tradeListGrid
   * must already exist from setupView.
   */
  public void setCustomer(Customer customer) {
    this.customer = customer;
    reset();
  }

  public void setFixedOnly(boolean fixedOnly) {
    this.fixedOnly = fixedOnly;
    reset();
  }

  public void setCreditOnly(boolean creditOnly) {
    this.creditOnly = creditOnly;
    reset();
  }

  /**
   * Builds the where clause piece by piece: an optional customer condition ending in "and", then
   * the state or validity condition, then an optional credit condition.
   */
  protected void reset() {

    StringBuilder where = new StringBuilder();
    if (customer != null) {
      where.append("where ctd_customer_id="+customer.f_id+" and");
    } else {
      where.append("where");
    }

    // Example: a customer with f_id 5, fixedOnly true and creditOnly false gives "where
    // ctd_customer_id=5 and ctd_trade_state=" followed by FIXED's ordinal. With fixedOnly false,
    // the condition is ctd_valid=1 instead.
    if (fixedOnly) {
      where.append(" ctd_trade_state="+CustomerTrade.TradeState.FIXED.ordinal());
    } else {
      where.append(" ctd_valid=1");
    }

    // Credit trades are taken to be those with a non-null recovery method id.
    if (creditOnly) {
      where.append(" and ctd_recovery_method_id is not null");
    }

    if (log.isTraceEnabled()) {
      log.trace("resetTradeList "+where.toString());
    }

    // Rows are ordered by trace date and time; the left outer join keeps trades that have no
    // matching trace row.
    tradeDataSource.setSql(
      "select C.f_id from gs_cust_trade C "
      + " left outer join gs_trace T on T.f_id=C.ctd_trace_id "
      +where.toString() + " order by T.trc_date,T.trc_time"
    );

    // With rows, the last one is selected, which is the latest by the order above; with none, the
    // selection and the detail panel are cleared.
    int rc = tradeListGrid.getRowCount();
    if (rc <= 0) {
      tradeListGrid.setSelection(-1,-1);
      detailDialog.setRecord(null);
    } else {
      tradeListGrid.setSelection(rc-1, 0);
    }
  }



  @MethodAnnotation
  protected void tradeSelection(GridEvents.GridSelectionEvent e) {
    if (log.isTraceEnabled()) {
      log.trace("tradeSelection "+e.row);
    }
    // A negative row means no selection, and the detail panel keeps its current record.
    if (e.row < 0) return;
    CustomerTrade trade = tradeDataSource.getRecord(e.row);
    SaleModel saleModel = new SaleModel(session, trade.f_id);
    detailDialog.setRecord(trade);
  }

  public static class TradeListDialog extends PanelFactory<TradeListPanel> {

    public TradeListDialog(Control parentControl, String title) {
      super(parentControl, title, new TradeListPanel());
      // The group around the list takes the dialog title.
      panel.listGroup.setText(title);
    }

    /**
     * uncompleted maps to fixedOnly and credit to creditOnly. Each setter resets, and the final
     * reset runs with all three values in place.
     */
    public void show(Session session, Customer customer, boolean uncompleted, boolean credit) {
      panel.initialize(session, getShell());
      panel.setCustomer(customer);
      panel.setFixedOnly(uncompleted);
      panel.setCreditOnly(credit);
      panel.reset();
      applyValue(session);
    }


  }

}
