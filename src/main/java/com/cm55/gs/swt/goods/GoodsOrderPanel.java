/*
 * Lists the undone supplier orders for one Goods record and the quantities still awaited. An
 * UndoneOrderList created in initControls is the single data source. reset hands it the current
 * record, fills the two count labels, sizes the grid and selects its last row. Each grid column
 * then reads its cell from orderService.getItem(row) on demand. The spinner changes the list's
 * limit and re-runs reset, and the detail button opens a read-only order dialog for the selected
 * row. Controls named in the Bind, MethodItem and UDButton entries share their names with the
 * @FieldMarker fields and handler methods below.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.biz.supplier.UndoneOrderList;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.swt.SizedDialog.ValueConsumer;
import com.cm55.gs.swt.goods.select.GoodsRecordPanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.supplier.orderedit.OrderInfoPanel;
import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MethodItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.RightLabel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * 商品発注履歴パネル
 */
public class GoodsOrderPanel extends RecordPanel<Goods> {
  private static final Logger log = LogFactory2.getLogger(GoodsOrderPanel.class);

  public GoodsOrderPanel() {
    super(Goods.class, false);
    
    // Two right-aligned labels for the stock and direct-to-customer outstanding quantities; reset
    // fills them.
    Item2 labelsItem = new TextItem(null, "未納数",
      new PairedGroup(
        new LabelItem(null, "自社未入荷数"), new Bind("selfCountLabel", RightLabel.class),
        new LabelItem(null, "直送顧客未入荷数"), new Bind("customerCountLabel", RightLabel.class)
      )
    );
    
    Item2 maxItem = new ItemGroup(
      new NamedLabel(null, "最大表示数："),
      new MethodItem("maxSpinner", "maxChanged")
    );
    
    // Below the grid, one row holds the detail button and the max-count spinner, whose handlers
    // showDetail and maxChanged are named on this panel.
    Item2 gridItem = new TextItem(null, "発注履歴",
      new VerticalAttachments(null, 
        new Bind("orderGrid", GridControl2.class),
        new HorizontalAttachments(
          new RightAligned(
            new UDButton("showButton", "詳細表示", "showDetail")
          ),
          null,
          maxItem
        )
      )
    );
    
    panelItem = new ControllerItem(this, 
      new VerticalAttachments(
        labelsItem,
        gridItem,
        null
      )
    );
  }

  @FieldMarker
  public RightLabel selfCountLabel;
  @FieldMarker
  public RightLabel customerCountLabel;
  @FieldMarker
  public GridControl2 orderGrid;
  @FieldMarker
  public Button showButton;
  @FieldMarker
  public Spinner maxSpinner;
  
  private UndoneOrderList orderService;

  
  @Override
  protected void initControls() {
    // The list is created here rather than in the constructor because it needs the session.
    orderService = new UndoneOrderList(session);
    
    orderGrid.setColumns(
        
      new Column("発注日", "1111/11/11*") { @Override protected String getCellText(int row) {
        // Every column looks up the same row index in orderService, so the grid's row count must
        // match orderService.size(), which reset keeps true.
        return orderService.getItem(row).getTrace().trc_date.toString();
      }},
        
      new Column("仕入先", null) { @Override protected String getCellText(int row) {
        return orderService.getItem(row).getSuppOrder().getSupplier().getName();
      }},
      
      new NumberColumn("発注番号", "1234567890") { @Override protected Number getNumber(int row) {
        return orderService.getItem(row).getOrderGroup().sgr_serial;
      }},

      new RightAlignedColumn("(修正)単価", "1234567890123") {
        @Override
        protected String getCellText(int row) {
          SuppOrderGoods orderGoods = orderService.getItem(row).getOrderGoods();
          return orderGoods.sog_adjust_price.toString();
      }},

      new RightAlignedColumn("(修正)発注数", "1234567890123") {
        @Override
        protected String getCellText(int row) {
          SuppOrderGoods orderGoods = orderService.getItem(row).getOrderGoods();
          // The quantity is formatted with the goods' own fraction setting, so goods sold in
          // fractions show their decimals.
          return orderGoods.sog_adjust_qty.toString(orderGoods.getGoods().gds_frac_quantity);
      }},

      new RightAlignedColumn("未入荷数", "1234567890123") {
        @Override
        protected String getCellText(int row) {
        SuppOrderGoods orderGoods = orderService.getItem(row).getOrderGoods();
        // The outstanding count is the adjusted order quantity minus what is done; for example, 10
        // ordered with 4 received shows 6.
        return orderGoods.sog_adjust_qty.subtract(orderGoods.sog_done).formatWithFraction(
          orderGoods.getGoods().gds_frac_quantity
        ); }}
      
    );
    
    // Several rows can be selected, but showDetail acts only on the row returned by
    // getSelectedRow.
    orderGrid.setMultiSelect(true);
    orderGrid.addListener(GridSelectionEvent.class, this, "orderSelection");
    
    maxSpinner.setMaximum(100);
    maxSpinner.setMinimum(1);
    // The spinner range is 1 to 100 and starts at the list's current limit, so spinner and grid
    // agree before the first change.
    maxSpinner.setSelection(orderService.getLimit());
  }
 
  @Override
  protected void refreshView() {
    // refreshView can run after the grid has been disposed; the check skips reset in that case.
    if (orderGrid.isDisposed()) return;
    reset();
  }
  
  protected void reset() {
    // setGoods must come first, because the labels and row count below read from the list after it
    // has been given this record.
    orderService.setGoods(record);
    selfCountLabel.setText(orderService.getStockQty().toDisplayValue());    
    customerCountLabel.setText(orderService.getDirectQty().toDisplayValue());    
    orderGrid.setRowCount(orderService.size());
    // Selects the last row; for example, five orders select row 4, and an empty list passes -1.
    orderGrid.setSelection(orderService.size() -1, 0);
  }
  
  @MethodAnnotation
  public void orderSelection(GridSelectionEvent e) {
    // A negative row means nothing is selected, which disables the detail button.
    showButton.setEnabled(e.row >= 0);
  }
  
  @MethodAnnotation
  public void showDetail(SelectionEvent e) {
    int row = orderGrid.getSelectedRow();
    // -1 means no selection, so no dialog opens.
    if (row < 0) return;
    OrderGroup suppOrder = orderService.getItem(row).getOrderGroup();
    
    // The dialog is opened read-only, for the order group of the selected row.
    new OrderInfoPanel.OrderDialog(this.getShell()).setEditable(false).open(session, suppOrder);
  }
  
  @MethodAnnotation
  public void maxChanged(SelectionEvent e) {
    // Changing the limit alone does not redraw anything; reset reapplies the record and resizes
    // the grid.
    orderService.setLimit(maxSpinner.getSelection());
    reset();
  }
  
  public static class GoodsOrderWindow
  extends GoodsRecordPanel
    implements ValueConsumer {
    public GoodsOrderWindow(Control parentControl) {
      super(parentControl, "発注情報", new GoodsOrderPanel());
    }  
  }
}
