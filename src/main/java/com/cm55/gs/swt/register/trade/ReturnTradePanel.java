/*
 * Shows one return trade: a grid of the goods returned in it, a label with the date and time of
 * the original sales trade, and a status line with the refund, each payment method and the return
 * reason. loadData takes the trade store and builds the return goods store set, then refreshView
 * binds the grid columns to that set. setTarget filters the set to the trade and fills both
 * labels, so loadData must run before setRecordById or setTarget. showSalesDetail opens the
 * original trade from the trade kept by setTarget.
 */
package com.cm55.gs.swt.register.trade;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReturnReason;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.ReturnGoods;
import com.cm55.gs.orm.table.ColumnSource;
import com.cm55.gs.orm.table.TableColumn;
import com.cm55.gs.orm.table.TableModel;
import com.cm55.gs.swt.customer.trade.CustomerTradeViewPanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.list.TableDataGrid;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

/**
 * 返品取引を表す
 *
 *
 */
public class ReturnTradePanel extends RecordPanel<CustomerTrade> {

	/** 対応するDao */
	protected CustomerTrade.TradeStore tradeDao;

	/** 現在の返品取引 */
	protected CustomerTrade currentTrade;

	/** 元売上取引 */
	protected CustomerTrade salesTrade;

	@FieldMarker public TableDataGrid returnGrid;

	/**
	 * Store set behind the grid rows; setTarget narrows it to the goods of the current return
	 * trade.
	 */
	protected ReturnGoods.ReturnGoodsStoreSet returnDataSource;

	@FieldMarker public Label salesLabel;

	@FieldMarker public Label statusLabel;

	@FieldMarker public Button salesDetailButton;

	@SuppressWarnings("unchecked")
	public ReturnTradePanel() {
		super(CustomerTrade.class, false);
		// The names given to Bind, LabelItem and UDButton match the @FieldMarker fields and the
		// showSalesDetail method.
		panelItem = new ControllerItem(
			this, new BorderAttachments.Vertical(
				null,
				new Bind("returnGrid", TableDataGrid.class),
				new ItemList(new Item2[] {
					new BorderAttachments.Horizontal(
						null,
						new LabelItem("salesLabel", ""),
						new UDButton("salesDetailButton", "元取引詳細", "showSalesDetail")
					),
					new LabelItem("statusLabel", "")
				})
			)
		);
	}

	@Override
	protected void loadData() {
		tradeDao = (CustomerTrade.TradeStore) stores.getStore(CustomerTrade.class);
		returnDataSource = new ReturnGoods.ReturnGoodsStoreSet(stores);
		refreshView();
	}

	@Override
	protected void refreshView() {
		// The string array holds one entry per column, in column order.
		returnGrid.setData(new TableModel(
			returnDataSource,
			new TableColumn[] {
				new TableColumn.Text(
					"商品名",
					(ColumnSource) returnDataSource.getMainStore(),
					"crg_name"
				) {
						@Override
						public String getCellText(int row) {
							// The cell comes from the record's goods name, not straight from the
							// crg_name column.
							ReturnGoods rec = (ReturnGoods) recordAt(row);
							return rec.getGoodsName();
						}
					},
					new TableColumn.Money(
						"単価",
						returnDataSource.tradeGoodsStore,
						"ctg_real_price"
					),
					new TableColumn.Count(
						"返品数量",
						(ColumnSource) returnDataSource.getMainStore(),
						"crg_quantity"
					)
			}),
			new String[] {
				null,
				"1234567890",
				"返品数量 "
			}
		);
	}

	@Override
	public boolean setRecordById(Long id) {
		return setTarget(tradeDao.get(id));
	}

	@Override
	public boolean setTarget(CustomerTrade returnTrade) {

		// Kept so showSalesDetail can reach the original trade id later.
		currentTrade = returnTrade;

		// 現在の返品取引で作成された返品商品についてフィルタリングする
		returnDataSource.filterByTradeId(returnTrade.f_id);

		// 元の取引　
		assert returnTrade.ctd_return_trade_id != null;
		// The original sales trade is the record that ctd_return_trade_id points to.
		salesTrade = tradeDao.get(returnTrade.ctd_return_trade_id);

		// 元取引
		Trace salesTrace = salesTrade.getTrace();
		salesLabel.setText("元取引：" + salesTrace.trc_date.toString() + " " + salesTrace.trc_time.toString());

		StringBuilder buf = new StringBuilder();

		// 返金金額
		buf.append("返金金額：" + returnTrade.ctd_sales_price.negate().toString());

		// 支払方法一覧
		CustomerReceiving[] recs = returnTrade.getReceivings();
		buf.append("　（");
		for (int i = 0; i < recs.length; i++) {
			if (i > 0) buf.append("　");
			CustomerReceiving rec = recs[i];
			buf.append(rec.getMethod().cpm_name + "：" + rec.crc_amount.negate());
		}
		buf.append("）");

		buf.append("　　");
		
		// 返品理由
		CustomerReturnReason.CustomerReturnReasonStore reasonStore = stores.getStore(CustomerReturnReason.class);
		// The reason text is looked up by the reason id stored on the trade.
		buf.append("返品理由：" + reasonStore.getReasonText(returnTrade.ctd_return_reason_id));

		statusLabel.setText(buf.toString());

		return true;
	}

	/**
	 * Opens the detail dialog for the original sales trade, not for the return trade itself.
	 */
	@MethodAnnotation public void showSalesDetail(SelectionEvent e) {
		new CustomerTradeViewPanel.CustomerTradeViewDialog(returnGrid.getControl()).open(stores, currentTrade.ctd_return_trade_id);
	}
}
