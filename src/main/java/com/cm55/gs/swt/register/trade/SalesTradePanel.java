/*
 * Shows one sales trade for viewing: a grid of goods rows and group rows built by SaleModel, a
 * status line with the total, the item count summary and any unpaid amount, and a button that
 * opens a detail dialog. loadData takes the trade store. refreshView installs the column objects.
 * setTarget rebuilds tradeModel and sets the grid's row count. Each column works out its cell text
 * on demand from tradeModel by row number, so tradeModel and the row count must always change
 * together. Goods rows and group rows are told apart by the item's type.
 */
package com.cm55.gs.swt.register.trade;

import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.bl.billing.SaleModel.GoodsItem;
import com.cm55.gs.bl.billing.SaleModel.GroupItem;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGroup;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Record;
import com.cm55.gs.swt.customer.trade.CustomerTradeViewPanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 販売取引を表す
 *
 *
 */
public class SalesTradePanel extends RecordPanel<CustomerTrade> {

    private static final Logger log = LogFactory2.getLogger(SalesTradePanel.class);

    private CustomerTrade.TradeStore tradeDao;

    private CustomerTrade currentTrade;

    /**
     * Rebuilt on every setTarget and null while no trade is shown; every column reads its rows
     * from it.
     */
    private SaleModel tradeModel;

    @FieldMarker
    public GridEvents tradeGrid;

    @FieldMarker
    public Label2 statusLabel;

    @FieldMarker
    public Button detailButton;

    public SalesTradePanel() {
        super(CustomerTrade.class, false);
        Item2 gridItem = new Bind("tradeGrid", GridEvents.class);
        panelItem = new ControllerItem(this, new BorderAttachments.Vertical(
            null,
            gridItem,
            new BorderAttachments.Horizontal(
                null,
                new NamedLabel("statusLabel", ""),
                new UDButton("detailButton", "詳細表示", "showDetail")
            )
        ));
    }

    @Override
    protected void loadData() {
        tradeDao = (CustomerTrade.TradeStore) stores.getStore(CustomerTrade.class);


        refreshView();
    }

    @Override
    protected void refreshView() {

        // The order of this array is the left-to-right order of the grid columns.
        tradeGrid.setColumns(new Column[] {
            statusColumn,
            nameColumn,
            priceColumn,
            discountColumn,
            changePriceColumn,
            quantityColumn,
            amountColumn,
            bargainColumn
        });
        tradeGrid.setMultiSelect(true);
    }


    @Override
    public boolean setRecordById(Long id) {
        // A null id clears the panel without a store lookup.
        if (id == null) return setTarget(null);
        return setTarget(tradeDao.get(id));
    }

    /**
     * 指定したTradeを閲覧用に表示します。
     */
    @Override
    public boolean setTarget(CustomerTrade custTrade) {

        if (log.isTraceEnabled()) log.trace("setTarget " + custTrade);

        currentTrade = custTrade;

        // Clearing sets the row count to zero so no cell callback reads the null model. The button
        // is disabled because showDetail reads currentTrade.
        if (custTrade == null) {
            tradeModel = null;
            tradeGrid.setRowCount(0);
            statusLabel.setText("");
            detailButton.setEnabled(false);
            return true;
        }

        // モデルを構築する
        tradeModel = new SaleModel(stores, custTrade.f_id);

        // The row count equals the model's item count, covering goods, groups and subtotals.
        // redraw makes the grid fetch its cell text again.
        tradeGrid.setRowCount(tradeModel.getItemCount());
        tradeGrid.redraw();

        StringBuilder buf = new StringBuilder();
        buf.append("合計：" + custTrade.ctd_sales_price.toString() + "　");
        buf.append("（" + tradeModel.getSummary().getCountText() + "）");
        // Unpaid amount is the sales price minus the amount received at sale time. For example
        // 1000 - 600 gives "売掛：400". It is left out when the result is zero.
        GsMoney receivable = custTrade.ctd_sales_price.subtract(custTrade.ctd_on_sales_receiving);
        if (receivable.isNonZero()) buf.append("　売掛：" + receivable.toString());
        statusLabel.setText(buf.toString());

        detailButton.setEnabled(true);

        return true;
    }

    @MethodAnnotation
    public void showDetail(SelectionEvent e) {
        new CustomerTradeViewPanel.CustomerTradeViewDialog(tradeGrid.getControl()).open(stores, currentTrade.f_id);
        // After the dialog, a TradeDetailPage event is passed to the panel's listeners.
        fireEvent(new TradeDetailPage());
    }

    /**
     * Event type that carries no data; only its type matters.
     */
    public class TradeDetailPage {

    }

    /**
     * Returns null for a row that is not a goods item; the columns use this null to pick the
     * group-row branch.
     */
    private GoodsItem getGoodsItem(int row) {
        SaleModel.Item<?> item = tradeModel.getItem(row);
        if (item instanceof GoodsItem) return (GoodsItem)item;
        return null;
    }

    private GroupItem getGroupItem(int row) {
        SaleModel.Item<?> item = tradeModel.getItem(row);
        if (item instanceof GroupItem) return (GroupItem) item;
        return null;
    }

    /**
     * On group rows the cast throws, and the catch turns that into an empty cell; subtotal goods
     * rows are also blank.
     */
    private Column statusColumn = new Column("状態", "状態 ") {
        @Override
        protected String getCellText(int row) {
            try {
                GoodsItem goodsItem = (GoodsItem)tradeModel.getItem(row);
                if (goodsItem.isSubtotal()) return "";
                return goodsItem.getRecord().getState().desc;
            } catch (Exception e) {
                return "";
            }
        }
    };

    private Column nameColumn = new Column("商品名・規格", null) {

        @Override
        protected String getCellText(int row) {
            GoodsItem goodsItem = getGoodsItem(row);
            // Rows that are not goods are drawn as a subtotal divider, with a different alignment
            // value from goods rows.
            if (goodsItem == null) return "--------小計--------";
            return goodsItem.getRecord().getGoodsDisplayName();
        }

        @Override
        protected int getAlignment(int row) {
            if (getGoodsItem(row) != null) return 0;
            return 1;
        }
    };

    private Column priceColumn = new RightAlignedColumn("価格", "123456789") {
        @Override
        protected String getCellText(int row) {
            GoodsItem goodsItem = getGoodsItem(row);
            if (goodsItem != null) return goodsItem.getRecord().ctg_list_price.toString();
            // Group rows show the group's sales total in the price column.
            return getGroupItem(row).getRecord().ctp_sales_total.toString();
        }
    };

    /**
     * A fixed discount amount is shown before a rate. Goods with amount 100 and rate 10 show
     * "100円"; with amount zero and rate 10 they show "10％". For a group, the amount is taken from
     * its discounted money only when the group rate is zero.
     */
    private Column discountColumn = new RightAlignedColumn("引", "123456789") {
        @Override
        protected String getCellText(int row) {
            GsPrice discount_price = GsPrice.ZERO;
            int discount_rate = 0;
            SaleModel.Item<?> item = tradeModel.getItem(row);
            if (item.isSubtotal()) return "----";
            if (item instanceof GoodsItem) {
                CustomerTradeGoods tradeGoods = ((GoodsItem)item).getRecord();
                discount_rate = tradeGoods.ctg_discount_rate;
                discount_price = tradeGoods.ctg_discount_price;
            } else {
                CustomerTradeGroup tradeGroup = ((GroupItem)item).getRecord();
                discount_rate = tradeGroup.ctp_discount_rate;
                if (discount_rate == 0) {
                    discount_price = tradeGroup.getMoneyDiscounted().toPrice();
                }
            }
            if (discount_price.isNonZero()) return discount_price.toString() + "円";
            if (discount_rate > 0) return discount_rate + "％";
            return "";
        }
    };

    private Column changePriceColumn = new RightAlignedColumn("変更価", "123456789") {
        @Override
        protected String getCellText(int row) {
            GoodsItem goodsItem = getGoodsItem(row);

            if (goodsItem != null) {

                // Subtotal goods rows show dashes. Otherwise a changed price shows only when it
                // differs: list 1000 with sales 800 shows 800, and equal prices show blank.
                if (goodsItem.isSubtotal()) return "----";

                com.cm55.gs.db.customer.CustomerTradeGoods tradeGoods = goodsItem.getRecord();
                if (tradeGoods.ctg_list_price.isSame(tradeGoods.ctg_sales_price)) return "";
                return tradeGoods.ctg_sales_price.toString();
            }

            com.cm55.gs.db.customer.CustomerTradeGroup tradeGroup = getGroupItem(row).getRecord();
            // Group rows show the after-discount total only when it differs from the sales total.
            if (tradeGroup.ctp_sales_total.isSame(tradeGroup.getAfterDiscount()))  return "";
            return tradeGroup.getAfterDiscount().toString();
        }
    };


    private Column quantityColumn = new RightAlignedColumn("数量", "12345") {
        @Override
        protected String getCellText(int row) {
            // Only goods records carry a quantity, so group rows stay blank.
            Record rec = tradeModel.getItem(row).getRecord();
            if (rec instanceof CustomerTradeGoods) {
                return "" + ((CustomerTradeGoods)rec).ctg_quantity;
            }
            return "";
        }
    };

    private Column amountColumn = new RightAlignedColumn("金額", "1234567890") {
        @Override
        protected String getCellText(int row) {
            GoodsItem goodsItem = getGoodsItem(row);
            if (goodsItem != null) {
                com.cm55.gs.db.customer.CustomerTradeGoods tradeGoods = goodsItem.getRecord();
                // Goods rows show the total sales price; group rows show the total after discount.
                return tradeGoods.getSalesPriceTotal().toString();
            }
            return getGroupItem(row).getRecord().getAfterDiscount().toString();
        }
    };

    private Column bargainColumn = new TextColumn("特", "特*") {
        @Override
        protected String getCellText(int row) {
            GoodsItem goodsItem = getGoodsItem(row);
            if (goodsItem != null) {
                CustomerTradeGoods tradeGoods = goodsItem.getRecord();
                // A circle marks goods that have a bargain id; every other row is blank.
                if (tradeGoods.ctg_bargain_id != null) return "○";
            }
            return "";
        }
    };

}
