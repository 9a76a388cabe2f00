/*
 * Shows the purchase history and sales history of the goods record held by the panel, plus a
 * summary of the most recent purchase and sale. The constructor lays out items whose names match
 * the marked fields, and initControls then sets up the radios, spinner and grids. refreshView, the
 * date-kind radios and the count spinner all call reset. reset reloads both record arrays from the
 * session's stores, refills the summary labels and resizes the grids. The grid columns read those
 * arrays by row index, and selecting a row enables the matching button, which opens a detail
 * dialog for that row.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.biz.supplier.BuyingGroupBase.PlainBuyingGroup;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGoods.CustomerTradeGoodsStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGoods.BuyingGoodsStore;
import com.cm55.gs.db.supplier.BuyingGroup.BuyingType;
import com.cm55.gs.db.supplier.DateKind;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel.TradeDetailDialog;
import com.cm55.gs.swt.goods.select.GoodsRecordPanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.supplier.buying.detail.BuyingDetailDialog;
import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MethodItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.ControllerItem;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * 商品の履歴について
 */
public class GoodsHistoryPanel extends RecordPanel<Goods> {

  @FieldMarker public Label buyingDateLabel;

  @FieldMarker public Label buyingSupplierLabel;

  @FieldMarker public Label buyingPriceLabel;

  @FieldMarker public Label tradeDateLabel;

  @FieldMarker public GridControl2 buyingGrid;

  @FieldMarker public GridControl2 tradeGrid;

  @FieldMarker public Button buyingDetailButton;

  @FieldMarker public Button tradeDetailButton;

  @FieldMarker public RowPanel dateTypeRadios;

  @FieldMarker public Spinner countSpinner;

  public GoodsHistoryPanel() {
    super(Goods.class, false);

    final var lastItem = new TextItem(null, "最終情報", new PairedGroup(new Item2[] {
        new LabelItem(null, "最終仕入日付"), new LabelItem("buyingDateLabel", ""),
        new LabelItem(null, "最終仕入先"), new LabelItem("buyingSupplierLabel", ""),
        new LabelItem(null, "最終仕入単価"), new LabelItem("buyingPriceLabel", ""),
        new LabelItem(null, "最終売上日付"), new LabelItem("tradeDateLabel", "")}));

    final var buyingItem = new TextItem(null, "仕入履歴",
        new BorderAttachments.VerticalAttachments(null, new Bind("buyingGrid", GridControl2.class),
            new RightAligned(new UDButton("buyingDetailButton", "伝票表示", "showBuyingDetail"))));
    final var tradeItem = new TextItem(null, "売上履歴",
        new BorderAttachments.VerticalAttachments(null, new Bind("tradeGrid", GridControl2.class),
            new RightAligned(new UDButton("tradeDetailButton", "伝票表示", "showTradeDetail"))));

    final var controlItem = new TextItem(null, "仕入日付タイプ・最大表示数",
        new BorderAttachments.HorizontalAttachments(null,
            new RadioItem("dateTypeRadios", DateKind.descriptions, "dateTypeChanged"),
            new MethodItem("countSpinner", "countChanged")));

    // The summary sits on top, the two history grids share the middle height equally by weight
    // 50/50, and the date-kind radios and count spinner sit at the bottom.
    panelItem = new ControllerItem(this,
        new BorderAttachments.VerticalAttachments(lastItem,
            new WeightedRowGroup(new Item2[] {buyingItem, tradeItem}, new int[] {50, 50}),
            controlItem));

  }

  @Override
  protected void initControls() {
    // The radio index is taken as a DateKind ordinal here and in getDateType, so this relies on
    // DateKind.descriptions being in the same order as DateKind.values().
    final var defaultType = DateKind.DELIVERY_DATE;

    dateTypeRadios.select(defaultType.ordinal());
    // The count runs from 1 to 1000 and starts at 100. reset passes it as the maximum number of
    // records fetched from each store.
    countSpinner.setMaximum(1000);
    countSpinner.setSelection(100);
    countSpinner.setMinimum(1);

    buyingGrid.setColumns(new Column[] {buyingDateColumn, buyingQuantityColumn, buyingSupplierColumn,
        buyingPriceColumn});
    buyingGrid.setMultiSelect(true);
    // The listener is named by method, so renaming buyingSelection or tradeSelection breaks this
    // registration.
    buyingGrid.addListener(GridSelectionEvent.class, this, "buyingSelection");
    tradeGrid.setColumns(new Column[] {tradeDateColumn, tradeQuantityColumn, tradeCustomerColumn,
        tradePriceColumn});
    tradeGrid.setMultiSelect(true);
    tradeGrid.addListener(GridSelectionEvent.class, this, "tradeSelection");

  }

  /**
   * These are filled by reset and indexed directly by the column renderers and detail handlers.
   * reset treats element 0 as the latest record.
   */
  protected BuyingGoods[] buyingRecords;
  protected CustomerTradeGoods[] tradeRecords;

  @Override
  protected void refreshView() {
    reset();
  }

  protected void reset() {
    BuyingGoods lastBuying = null;
    CustomerTradeGoods lastTrade = null;

    // Both arrays start empty so that with no record loaded, both grids get zero rows and no
    // renderer reads data left from an earlier goods.
    buyingRecords = new BuyingGoods[] {};
    tradeRecords = new CustomerTradeGoods[] {};

    if (record != null) {
      final var dateType = getDateType();

      {
        final var buyingStore = (BuyingGoodsStore) session.getRecordStore(BuyingGoods.class);
        // Only the purchase search takes the chosen date kind. The sales search below takes just
        // the goods id and the count.
        buyingRecords = buyingStore.findRecentBuyingGoods(record.f_id, countSpinner.getSelection(), dateType);
        if (buyingRecords.length > 0) {
          lastBuying = buyingRecords[0];
        }
      }

      {
        final var tradeStore = (CustomerTradeGoodsStore) session.getRecordStore(CustomerTradeGoods.class);
        tradeRecords = tradeStore.findRecentByGoods(record.f_id, countSpinner.getSelection());
        if (tradeRecords.length > 0) {
          lastTrade = tradeRecords[0];
        }
      }
    }

    // The summary shows "----" when there is no record or no purchase was found.
    if (lastBuying == null) {
      buyingDateLabel.setText("----");
      buyingSupplierLabel.setText("----");
      buyingPriceLabel.setText("----");
    } else {
      final var buyingGroup = lastBuying.getBuyingGroup();

      String dateStr = null;
      // The date is picked the same way as in buyingDateColumn, so the summary and the grid's
      // first row show the same kind of date.
      switch (getDateType()) {
      case DELIVERY_DATE:
        dateStr = buyingGroup.sbp_delivery_date.toString();
        break;
      case PROCESS_DATE:
        dateStr = buyingGroup.getTrace().trc_date.toString();
        break;
      case CHARGED_DATE:
        dateStr = buyingGroup.sbp_charged_date.toString();
        break;
      default:
        break;
      }
      buyingDateLabel.setText(dateStr);
      buyingSupplierLabel.setText(buyingGroup.getSupplier().getName());
      buyingPriceLabel.setText(lastBuying.sbg_unit_price.toString());
    }

    if (lastTrade == null) {
      tradeDateLabel.setText("----");
    } else {
      tradeDateLabel.setText(lastTrade.getCustomerTrade().getTrace().trc_date.toString());
    }

    // Setting the row count and redrawing makes each grid ask the columns for text from the new
    // arrays. The selection is then cleared and the detail buttons disabled, because old row
    // indexes may no longer point at the same record.
    buyingGrid.setRowCount(buyingRecords.length);
    buyingGrid.redraw();
    buyingGrid.setSelection(-1, -1);
    buyingDetailButton.setEnabled(false);
    tradeGrid.setRowCount(tradeRecords.length);
    tradeGrid.redraw();
    tradeGrid.setSelection(-1, -1);
    tradeDetailButton.setEnabled(false);
  }

  public void dateTypeChanged(SelectionEvent e) {
    reset();
  }

  public void countChanged(SelectionEvent e) {
    reset();
  }

  protected void buyingSelection(GridSelectionEvent e) {
    // A negative row means nothing is selected, so the button stays disabled until a row is
    // picked.
    buyingDetailButton.setEnabled(e.row >= 0);
  }

  protected void tradeSelection(GridSelectionEvent e) {
    tradeDetailButton.setEnabled(e.row >= 0);
  }

  // 日付種別
  protected DateKind getDateType() {
    // The selected radio index maps back to a DateKind. For example, if index 0 is selected,
    // values()[0] is returned.
    return DateKind.values()[dateTypeRadios.getSelectionIndex()];
  }

  /**
   * The cell date follows the current radio choice, so changing the date kind (which calls reset)
   * changes what this column shows.
   */
  private Column buyingDateColumn = new Column("日付", "1111/11/11**") {
    @Override
    public String getCellText(int row) {
      final var group = buyingRecords[row].getBuyingGroup();

      switch (getDateType()) {
      case DELIVERY_DATE:
        return group.sbp_delivery_date.toString();
      case PROCESS_DATE:
        return group.getTrace().trc_date.toString();
      case CHARGED_DATE:
        return group.sbp_charged_date.toString();
      default:
        assert false;
        return null;
      }
    }
  };

  private Column buyingQuantityColumn = new Column("数量", "0123456") {
    @Override
    public int getAlignment(int row) {
      return 2;
    }

    @Override
    public String getCellText(int row) {
      final var buyingGoods = buyingRecords[row];
      final var buyingGroup = buyingGoods.getBuyingGroup();

      // Quantities on return groups are shown negated. For example, a return line with quantity 5
      // shows as -5, while normal purchase lines show unchanged.
      var quantity = buyingGoods.sbg_quantity;
      if (buyingGroup.getBuyingType() == BuyingType.RETURN) {
        quantity = quantity.negate();
      }
      return "" + quantity;
    }
  };

  private Column buyingSupplierColumn = new Column("仕入先", null) {
    @Override
    public String getCellText(int row) {
      return buyingRecords[row].getBuyingGroup().getSupplier().getName();
    }
  };

  private Column buyingPriceColumn = new Column("価格(別)", "01234567890123") {
    @Override
    public int getAlignment(int row) {
      return 2;
    }

    @Override
    public String getCellText(int row) {
      return buyingRecords[row].sbg_unit_price.toString();
    }
  };

  private Column tradeDateColumn = new Column("日付", "1111/11/11**") {
    @Override
    public String getCellText(int row) {
      return tradeRecords[row].getCustomerTrade().getTrace().trc_date.toString();
    }
  };

  private Column tradeQuantityColumn = new Column("数量", "0123456") {
    @Override
    public int getAlignment(int row) {
      return 2;
    }

    @Override
    public String getCellText(int row) {
      // Sales quantities are shown as stored, with no sign change by group type.
      return "" + tradeRecords[row].ctg_quantity;
    }
  };

  private Column tradeCustomerColumn = new Column("顧客", null) {
    @Override
    public String getCellText(int row) {
      final var customer = tradeRecords[row].getCustomerTrade().getCustomer();
      // A trade with no customer shows "(不明)" instead of failing on getName.
      if (customer == null) {
        return "(不明)";
      }
      return customer.getName();
    }
  };

  private Column tradePriceColumn = new Column("実態価格(込)", "01234567890123") {
    @Override
    public int getAlignment(int row) {
      return 2;
    }

    @Override
    public String getCellText(int row) {
      return tradeRecords[row].ctg_real_price.toString();
    }
  };

  public void showBuyingDetail(SelectionEvent e) {

    // The button is enabled only while a row is selected. The row is still checked here in case
    // the selection was cleared.
    final var row = buyingGrid.getSelectedRow();
    if (row < 0) {
      return;
    }
    final var buyingGroup = buyingRecords[row].getBuyingGroup();
    // The raw group is wrapped in PlainBuyingGroup before being handed to the dialog, which reads
    // it through the session.
    new BuyingDetailDialog(getShell()).showBuyingGroup(session, new PlainBuyingGroup(buyingGroup));
  }

  public void showTradeDetail(SelectionEvent e) {
    final var row = tradeGrid.getSelectedRow();
    if (row < 0) {
      return;
    }
    final var custTrade = tradeRecords[row].getCustomerTrade();
    // The trade dialog gets only the customer trade id and loads the trade itself through the
    // session.
    new TradeDetailDialog(getShell()).showTrade(session, custTrade.f_id);
  }

  /**
   * Builds a window for showing history by giving the goods record panel base the title "履歴情報" and
   * a new history panel.
   */
  public static class HistoryWindow extends GoodsRecordPanel {
    public HistoryWindow(Control parentControl) {
      super(parentControl, "履歴情報", new GoodsHistoryPanel());
    }
  }

}
