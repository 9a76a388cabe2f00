/*
 * Shows the rows of an order model in a grid, lets the user toggle rows, override unit prices and
 * edit quantities, and writes supplier orders from the result. OrderCondPanel supplies the model
 * and order kind through setOrderModel; until then the grid has no rows. Each edit changes the row
 * object in place, redraws that row and recomputes the total label from the model. doOrder writes
 * the orders inside a transaction, opens the order sheet dialog and then calls the
 * onOrderCompleted hook, which subclasses override.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.ui.Task;
import com.cm55.gs.biz.supplier.OrderBuilder;
import com.cm55.gs.biz.supplier.UnderOrderPointList;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.OrderKind;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.SortMenuPanel;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.dialog.ValueInputDialog;
import com.cm55.gs.swt.goods.GoodsEditPanel;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.sales.QuantityCellEditor;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl.CellEditor;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Label;

/**
 * 発注商品、発注数入力
 *
 */
public class OrderGoodsPanel extends BasePanel {

  static private final Logger logger = LogFactory2.getLogger(OrderGoodsPanel.class);

  @FieldMarker
  public GridControl2 goodsGrid;

  /**
   * The info and sort panels are registered as children; the bottom bar puts goods info and edit
   * on the left, the underflow note and sort menu in the middle, and the order button on the
   * right.
   */
  public OrderGoodsPanel() {
    addChild(infoButton = new GoodsInfoPanel());
    addChild(sortPanel = new OrderSortPanel());

    Item2 buttonsItem = new HorizontalAttachments(
      new ItemGroup(infoButton.getItem(), new UDButton(null, "商品編集", "editGoods")),
      new HorizontalAttachments(null,
        new NamedLabel(null, "※UF=＊:出庫アンダーフロー発生"),
        sortPanel.getItem()),
      new ItemGroup(new UDButton(null, "発注実行", "doOrder"))
    );

    panelItem = new ControllerItem(this, new VerticalAttachments(null,
      new Bind("goodsGrid", GridControl2.class),
      new ItemList(
        new TextItem(null, "合計", new LabelItem("totalLabel", "")),
        new TextItem(null, "操作", buttonsItem)
      )));
  }

  @Override
  protected void initControls() {
    // Every column reads its cells from orderModel; the grid only asks for rows once setOrderModel
    // has set a row count.
    goodsGrid.setColumns(
      new OrderToggleColumn(),
      new CodeColumn(),
      new GoodsNameColumn(),
      new TaxColumn(),
      new SetColumn(),
      new MakerColumn(),
      new JanColumn(),
      new SupplierColumn(),
      new SupplierCodeColumn(),
      new OrderPriceColumn(),
      new CurrentPriceColumn(),
      new SuggestedColumn(),
      new QuantityColumn(),
      new TotalColumn(),
      new TextColumn("UF", "＊＊") {
        @Override
        protected String getCellText(int row) {
          // An asterisk marks rows whose isStockGoods is true, matching the ＊ note in the button
          // bar.
          return orderModel.getRow(row).isStockGoods() ? "＊" : "";
        }
      });

    goodsGrid.addNamedListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    // The goods store is fetched once here and reused by gridSelection.
    goodsSelector = session.getStore(Goods.class);
    // Sort choices arrive as SortResult events and are handled by sortGoods.
    sortPanel.addNamedListener(SortMenuPanel.SortResult.class, this, "sortGoods");
  }

  /**
   * Rows are read and edited in place through this model; it is null until setOrderModel is
   * called.
   */
  public OrderBuilder orderModel;

  @FieldMarker
  protected OrderKind orderKind;

  protected Goods.GoodsStore goodsSelector;

  @FieldMarker
  public Label totalLabel;

  protected GoodsInfoPanel infoButton;


  protected OrderSortPanel sortPanel;
  private static final String sampleText = "123456789012";

  /**
   * Needs orderModel to be set; the label text comes entirely from buildSummary.
   */
  protected void updateTotal() {
    totalLabel.setText(orderModel.buildSummary());
  }

  @MethodAnnotation
  public void gridSelection() {
    // With no selection the row is negative and nothing is passed on.
    int row = goodsGrid.getSelectedRow();
    if (row < 0) return;
    // The selected row's goods is handed to the goods store's fireChangedRecord, with null as the
    // first argument.
    Goods goods = orderModel.getRow(row).getGoods();
    goodsSelector.fireChangedRecord(null, goods);
  }

  protected Goods getGoodsAt(int row) {
    return getSlotAt(row).getGoods();
  }

  protected OrderBuilder.PriceRow getSlotAt(int row) {
    return orderModel.getRow(row);
  }

  /**
   * Clicking a cell flips the row's valid flag, redraws that row and recomputes the total; the
   * cell reads する only for valid rows.
   */
  protected class OrderToggleColumn extends TextColumn {

    protected OrderToggleColumn() {
      super("発注", "する****");
    }

    @Override
    protected String getCellText(int row) {
      OrderBuilder.PriceRow slot = getSlotAt(row);
      return slot.isValid() ? "する" : "";
    }

    @Override
    protected boolean isEditableCell(int row) {
      return true;
    }

    @Override
    protected void onRowClicked(int row) {
      OrderBuilder.PriceRow slot = getSlotAt(row);
      slot.setValid(!slot.isValid());
      this.getGrid().redrawRow(row);
      updateTotal();
    }
  }


  protected class CodeColumn extends GridControl.NumberColumn {
    protected CodeColumn() {
      super("コード", "1234567890");
    }
    @Override
    protected Number getNumber(int row) {
      return getSlotAt(row).getGoods().gds_code;
    }
  }

  protected class MakerColumn extends GridControl.Column {
    protected MakerColumn() {
      super("メーカー", "メーカーメーカー");
    }

    @Override
    protected String getCellText(int row) {
      return getSlotAt(row).getGoods().getMakerName();
    }
  }

  protected class SetColumn extends TextColumn {
    protected SetColumn() {
      super("セット", "セット**");
    }

    @Override
    protected String getCellText(int row) {
      return getSlotAt(row).getGoodsMark();
    }
  }

  protected class GoodsNameColumn extends GridControl.Column {
    protected GoodsNameColumn() {
      super("商品名・規格", null);
    }
    @Override
    protected String getCellText(int row) {
      Goods goods = getGoodsAt(row);
      return goods.gds_name + " " + goods.gds_spec;
    }
  }

  protected class TaxColumn extends TextColumn {
    protected TaxColumn() {
      super("税", "税 ");
    }

    @Override
    protected String getCellText(int row) {
      Goods goods = getGoodsAt(row);
      return goods.gds_nontaxable ? "非" : "";
    }
  }

  protected class JanColumn extends GridControl.Column {
    protected JanColumn() {
      super("JAN", "123456789012345");
    }
    @Override
    protected String getCellText(int row) {
      return getGoodsAt(row).getJanString();
    }
  }

  protected class SupplierColumn extends GridControl.Column {
    protected SupplierColumn() {
      super("仕入先", "1234567890123456");
    }
    @Override
    protected String getCellText(int row) {
      OrderBuilder.PriceRow slot = getSlotAt(row);
      // A null row gives an empty cell rather than a supplier name.
      if (slot == null) return "";
      return slot.getSupplierName();
    }
  }

  protected class SupplierCodeColumn extends RightAlignedColumn {
    protected SupplierCodeColumn() {
      super("仕品番", "123456789012");
    }
    @Override
    protected String getCellText(int row) {
      return getSlotAt(row).getSupplierGoodsCode();
    }
  }

  protected class OrderPriceColumn extends RightAlignedColumn {
    protected OrderPriceColumn() {
      super("仕入単価", "123456789012");
    }
    @Override
    protected String getCellText(int row) {
      return getSlotAt(row).getStdPrice().toString();
    }
  }

  protected class CurrentPriceColumn extends RightAlignedColumn {
    protected CurrentPriceColumn() {
      super("今回単価", "123456789012");
    }

    @Override
    protected String getCellText(int row) {
      // Rows without a custom price show a blank cell, while the standard price column always
      // prints its value.
      GsPrice price = getSlotAt(row).getCustomPrice();
      return price == null ? "" : price.toString();
    }

    @Override
    protected void onRowClicked(int row) {
      // allowNull lets the dialog return null; null, from cancel or empty input, leaves the row's
      // current custom price unchanged.
      GsPrice value = new ValueInputDialog<GsPrice>(getShell(),
        "今回単価", GsPrice.class).allowNull(true).showAndGet();
      if (value == null)
        return;
      // 負のものを指定したならば編集中止
      if (value.isNegative())
        return;
      // 行に値をセット
      getSlotAt(row).setCustomPrice(value);
      // Only this row and the total can have changed, so the rest of the grid is not redrawn.
      redrawRow(row);
      updateTotal();
      return;
    }

    @Override
    protected boolean isEditableCell(int row) {
      return true;
    }
  }

  protected class SuggestedColumn extends RightAlignedColumn {
    protected SuggestedColumn() {
      super("推奨", "12345678");
    }

    @Override
    protected String getCellText(int row) {
      // The suggestion is the row's original quantity, kept apart from the edited one; an empty
      // suggestion shows as blank.
      GsQuantity suggested = getSlotAt(row).getOriginalQuantity();
      if (suggested.isEmpty())
        return "";
      return suggested.toString();
    }
  }

  protected class QuantityColumn extends RightAlignedColumn {

    protected QuantityColumn() {
      super("数量", "12345678");
    }

    @Override
    protected String getCellText(int row) {
      GsQuantity quantity = getSlotAt(row).getQuantity();
      // Zero shows as a blank cell, so a zero quantity and an untouched one look the same.
      if (quantity.isZero())
        return "";
      return quantity.toString();
    }

    @Override
    protected CellEditor createEditor(int row) {
      // The editor reads the current quantity from the row and, on commit, writes the value
      // straight into it, redraws the row and updates the total; returning true accepts every
      // value it is given.
      QuantityCellEditor editor =
        new QuantityCellEditor() {
          @Override
          protected GsQuantity quantityAt(int row) {
            return getSlotAt(row).getQuantity();
          }

          @Override
          protected boolean validateQuantity(int row, GsQuantity value) {
            getSlotAt(row).setQuantity(value);
            grid.redrawRow(row);
            updateTotal();
            return true;
          }
        };
      // Only goods flagged gds_frac_quantity switch the editor to editable; other goods keep the
      // editor's default setting.
      if (getSlotAt(row).getGoods().gds_frac_quantity) {
        editor.setEditable(true);
      }
      return editor;
    }

    @Override
    protected boolean isEditableCell(int row) {
      return true;
    }

    @Override
    protected boolean isEditable() {
      return true;
    }
  }

  protected class TotalColumn extends RightAlignedColumn {
    protected TotalColumn() {
      super("合計", "123456789012");
    }

    @Override
    protected String getCellText(int row) {
      return getSlotAt(row).getTotal().toString();
    }
  }

  @MethodAnnotation
  public void editGoods(SelectionEvent e) {
    // Without a selected row the button does nothing; otherwise the selected goods opens in the
    // goods edit window by its f_id.
    int row = goodsGrid.getSelectedRow();
    if (row < 0)
      return;
    Goods goods = orderModel.getRow(row).getGoods();
    new GoodsEditPanel.GoodsEditWindow(getShell()).edit(session, goods.f_id);
  }

  @MethodAnnotation
  public void doOrder(SelectionEvent e) {
    // Nothing happens before a model has been set.
    if (orderModel == null)
      return;
    // 発注書種類が無ければ何も書かない（単品発注と同じ）
    if (orderKind == null) {
      SwtUtils.showNotice(getShell(), "発注書種類の指定がありません");
      return;
    }
    boolean yes = SwtUtils.askRetry(getShell(), "発注書を作成します");
    if (!yes)
      return;

    SupplierOrder[] orders;
    // Order creation runs inside this transaction; the finally block calls rollback on every path,
    // so an exception from getting the trace or creating orders leaves it rolled back before it
    // propagates, and the sheet dialog is never reached.
    Transaction savePt = session.beginTransaction();

    try {
      // The terminal trace is obtained before the progress task starts and is captured by it.
      Trace trace = TerminalTraceFactory.getTerminalTrace(getShell(), session);
      orders = new ProgressDialog(getShell(), "発注データ書込")
        .run(new Task<SupplierOrder[]>() {
          @Override
          public SupplierOrder[] execute(ProgressTracker info) {
            return orderModel.createOrders(info, trace, orderKind);
          }
        });
      savePt.commit();

    } finally {
      savePt.rollback();
    }

    // The sheet dialog receives the orders returned by createOrders.
    new OrderSheetPanel.OrderSheetDialog(getShell(), "発注書").open(session, orders);

    // Called after the sheet dialog is opened; OrderCondPanel's override leads on to closing its
    // window.
    onOrderCompleted();
  }

  protected void onOrderCompleted() {
  };

  /**
   * Replaces model and kind, sizes the grid to the model's row count and refreshes the total; a
   * null model fails the assertion when assertions are enabled, and the method returns true in
   * every case.
   */
  public boolean setOrderModel(OrderBuilder orderModel, OrderKind orderKind) {
    assert orderModel != null;
    this.orderModel = orderModel;
    this.orderKind = orderKind;
    goodsGrid.setRowCount(orderModel.rowCount());
    updateTotal();
    return true;
  }

  @MethodAnnotation
  public void sortGoods(SortMenuPanel.SortResult e) {
    if (logger.isTraceEnabled()) logger.trace("sortGoods " + e);
    // The comparator gets this panel's session before sorting; the comparators in OrderSortPanel
    // read stores through a session.
    e.comparator.setSession(session);
    orderModel.sortRows(e.comparator);
    // Sorting reorders rows without changing their count, so a redraw is enough.
    goodsGrid.redraw();
  }
}
