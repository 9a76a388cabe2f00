/*
 * Builds the item-list subreport data for a sale. It walks the sale's items in order, turns each
 * goods item into a goods line and each item whose record is a trade group into a subtotal line,
 * and skips any other item. The lines become a bean array data source, so the report reads each
 * line through the LineBean getters. The copy flag reaches the report as the copyFlag parameter.
 */
package com.cm55.gs.swt.customer.slip;

import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGroup;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.report.ReportBase;
import com.cm55.util.RuntimeMarker;
import com.cm55.util.TypeMarker;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

/**
 * 品目リストのレポート。納品書のサブレポートとして、取引の各行（商品行と小計行）を明細に並べる。
 */
@RuntimeMarker
public class ItemListReport extends ReportBase {

	/** 控えかどうか */
	protected boolean copy;

	public ItemListReport(Session session, SaleModel tradeModel, boolean copy) throws Exception {
		super("itemList.jrxml", session);
		this.copy = copy;
		parameters.put("copyFlag", Boolean.valueOf(copy));

		List<LineBean> lines = new ArrayList<LineBean>();
		for (int row = 0; row < tradeModel.getItemCount(); row++) {
			SaleModel.Item<?> item = tradeModel.getItem(row);
			if (item instanceof SaleModel.GoodsItem) {
				// The index comes from lines.size(), so line numbers stay consecutive over the
				// lines actually added, and a skipped item leaves no gap.
				lines.add(new LineBean(lines.size(), ((SaleModel.GoodsItem)item).getTradeGoods()));
			} else if (item.getRecord() instanceof CustomerTradeGroup) {
				lines.add(new LineBean(lines.size(), (CustomerTradeGroup)item.getRecord()));
			}
		}
		dataSource = new JRBeanArrayDataSource(lines.toArray());
	}

	/** 明細の一行 */
	@TypeMarker
	public static class LineBean {

		/**
		 * Exactly one of tradeGoods and tradeGroup is non-null, set by the constructor used, and
		 * every getter below branches on tradeGoods being null.
		 */
		final int lineIndex;
		final CustomerTradeGoods tradeGoods;
		final CustomerTradeGroup tradeGroup;

		LineBean(int lineIndex, CustomerTradeGoods tradeGoods) {
			this.lineIndex = lineIndex;
			this.tradeGoods = tradeGoods;
			this.tradeGroup = null;
		}

		LineBean(int lineIndex, CustomerTradeGroup tradeGroup) {
			this.lineIndex = lineIndex;
			this.tradeGoods = null;
			this.tradeGroup = tradeGroup;
		}

		/**
		 * The zero-based index is shown from 1, so the first line prints as 1.
		 */
		public Integer getLineNo() {
			return lineIndex + 1;
		}

		/** 小計行か */
		public Boolean getSubtotal() {
			return tradeGroup != null;
		}

		public String getGoodsName() {
			if (tradeGoods == null) return "小計";
			return tradeGoods.getGoodsDisplayName();
		}

		public String getQuantity() {
			if (tradeGoods == null) return "";
			return tradeGoods.ctg_quantity.toString();
		}

		public String getUnitPrice() {
			if (tradeGoods == null) return "";
			return tradeGoods.ctg_real_price.toString();
		}

		/** 行の金額。商品行は実態単価×数量、小計行は小計 */
		public String getAmount() {
			if (tradeGoods == null) return tradeGroup.ctp_sales_total.toString();
			// For example, a real price of 120 and a quantity of 3 multiply to 360, which is
			// rounded and turned into a price before it is printed.
			return tradeGoods.ctg_real_price.multiply(tradeGoods.ctg_quantity).round().toPrice().toString();
		}
	}
}
