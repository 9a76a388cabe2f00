/*
 * Shows the order chains of one supplier order as a grid of customer code and name, and opens the
 * customer trade behind a selected row. setOrder flattens the chains of every ordered goods line
 * into one array and hands it to setChains, which stores it as chains and sizes the grid to match.
 * The column renderers and both handlers index that same array by grid row, so it should only be
 * replaced through setChains. Selecting a row notifies the customer store and fires a ChainEntry
 * event, and the trade button is enabled only when the selection handler sees a non-negative row.
 */
package com.cm55.gs.swt.supplier.orderedit;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.swt.customer.CustomerInfoGroup;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 注文に対応する取引一覧。
 */
public class SupplierChainPanel extends BasePanel {

	private static final Log log = LogFactory.getLog(SupplierChainPanel.class);

	@FieldMarker
	public GridControl2 chainGrid;

	@FieldMarker
	public Button showCustTradeButton;

	protected CustomerInfoGroup customerPanel;

	/** 表示中の予約一覧 */
	protected OrderChain[] chains;

	public SupplierChainPanel() {
		// The customer panel is created first because its item is placed inside the body layout
		// built below.
		addChild(customerPanel = new CustomerInfoGroup());

		Item2 buttonsItem = new ItemGroup(new Item2[] { 
				new UDButton("showCustTradeButton", "取引表示", "showCustTrade") });

		Item2 bodyItem = new VerticalAttachments(null, new Bind("chainGrid", GridControl2.class),
				new HorizontalAttachments(customerPanel.getItem(), null, buttonsItem));

		panelItem = new ControllerItem(this, 
				new TextItem(null, "予約中顧客", bodyItem));
	}

	@Override
	protected void initialize() {
		// Both columns reach the customer through chain, trade goods and trade, reading chains by
		// row. The row count set in setChains keeps row inside the array.
		chainGrid.setColumns(new Column[] { 
				new NumberColumn("ｺｰﾄﾞ", "1234567890") {
					@Override
					protected Number getNumber(int row) {
						return chains[row].getCustTradeGoods().getCustomerTrade()
								.getCustomer().cst_code;
					}
				},
				new Column("顧客名", null) {
					@Override
					protected String getCellText(int row) {
						return chains[row].getCustTradeGoods().getCustomerTrade()
								.getCustomer().getName();
					}
				}
			});
		chainGrid.setMultiSelect(true);
		// The handler is found by this string, so it must match the customerSelection method name.
		chainGrid.addListener(GridSelectionEvent.class, this, "customerSelection");

		/*
		 * 取引表示ボタンは初期状態でdisabled
		 */
		showCustTradeButton.setEnabled(false);
	}

	private final void doNothing() {
	}

	/**
	 * 顧客選択時に顧客ストアへ通知し、選択された予約のイベントを発行する
	 * @param e
	 */
	@MethodAnnotation
	public void customerSelection(GridSelectionEvent e) {		
		// A negative row means nothing is selected, so the trade button is disabled and no event
		// is fired.
		showCustTradeButton.setEnabled(e.row >= 0);
		if (e.row < 0)
			return;

		Customer customer = chains[e.row].getCustTradeGoods().getCustomerTrade().getCustomer();
		// The store is notified only when a customer is present, but the ChainEntry event below is
		// fired either way.
		if (customer != null) {
			CustomerStore store=session.getStore(Customer.class);
			store.notifySelected(null,customer);
		}		
		fireEvent(new ChainEntry(chains[e.row]));
	}
	
	/**
	 * Event payload carrying the selected chain. Its private constructor means only this panel
	 * creates it.
	 */
	public class ChainEntry {
		public final OrderChain chain;
		
		private ChainEntry(OrderChain chain) {
			this.chain = chain;
		}
	}
	
	/**
	 * 取引表示ボタンのイベント
	 * @param e
	 */
	@MethodAnnotation
	public void showCustTrade(SelectionEvent e) {
		int row = chainGrid.getSelectedRow();
		if (row < 0)
			return;
		new TradeDetailPanel.TradeDetailDialog(getShell())
			.showTrade(session, chains[row].getCustTradeGoods().getCustomerTrade().f_id);
	}

	/**
	 * 発注を設定
	 * @param suppOrder
	 */
	public void setOrder(SupplierOrder suppOrder) {
		// A null order clears the grid by setting an empty array rather than leaving the old rows.
		if (suppOrder == null) {
			setChains(new OrderChain[0]);
			return;
		}

		// SuppOrderGoodsからchainを取得する
		List<OrderChain> list = new ArrayList<>();
		// Chains are appended in goods order. For example, two goods lines with 2 and 1 chains
		// give three rows, with the first line's two chains first.
		for (SuppOrderGoods orderGoods: suppOrder.getOrderGoods()) {
			list.addAll(Arrays.asList(orderGoods.getChains()));
		}
		setChains(list.toArray(new OrderChain[0]));
	}

	/**
	 * 予約一覧を設定
	 * @param chainArray
	 */
	public void setChains(OrderChain[] chainArray) {
		this.chains = chainArray;
		chainGrid.setRowCount(chainArray.length);
		// Clears the selection so an old row index cannot point into the new array.
		chainGrid.setSelection(-1, -1);
	}

	
}
