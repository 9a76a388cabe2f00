/*
 * Lets the user pick a goods item and/or a supplier and lists the matching order lines in a grid,
 * alongside a "no order" check button. Picking goods or a supplier calls resetCandidates, which
 * queries findOrders with whichever ids are set and clears the grid selection. It then either
 * selects the single candidate or falls back to the no-order state and fires an event. Selecting a
 * grid row adopts that order's goods and supplier, unchecks no-order and fires. Each event carries
 * the current supplier, goods and order, the order being null in the no-order state, and the grid
 * columns read candidateOrders by row index.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.Bind;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.swt.goods.GoodsSearchPanel.GoodsSearchDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.ui.CommandButton;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.util.FieldMarker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class SupplierOrderPanel extends BasePanel {
  private static final Log log = LogFactory.getLog(SupplierOrderPanel.class);
  
  @FieldMarker public Button goodsButton;
  @FieldMarker public Button suppButton;
  @FieldMarker public Label2 suppLabel;
  protected PopupSelector<Supplier> supplierPicker;
  @FieldMarker public Button noOrderCheck;
  @FieldMarker public GridControl2 orderGrid;
  
  /**
   * Set by selectGoods and applySupplier, and overwritten by gridSelection with the chosen order's
   * goods and supplier.
   */
  @FieldMarker public Goods goodsSelected;
  @FieldMarker public Supplier supplierSelected;
  /**
   * Result of the last resetCandidates; the grid row count is set to its length, and every column
   * reads it by row.
   */
  protected SuppOrderGoods [] candidateOrders;  
  /**
   * Null means the no-order state; otherwise it is the candidate at the selected grid row.
   */
  protected SuppOrderGoods selectedOrder;
    
  public SupplierOrderPanel() {
    Item2 goodsItem = new TextItem(null, "商品",
        new ItemList(new Item2[] { new CommandButton("goodsButton", "", "selectGoods") }));
    Item2 suppItem = new TextItem(null, "仕入先",
        new BorderAttachments.Horizontal(new CommandButton("suppButton", "選択", "selectSupplier"),
            new LabelItem("suppLabel", ""), null));
    Item2 gridItem = new TextItem(null, "発注レコード",
        new BorderAttachments.Vertical(new CommandButton("noOrderCheck", "未発注商品", "noOrderSelect"),
            new Bind("orderGrid", GridControl2.class), null));
    this.panelItem = 
      new ControllerItem(this,
        new BorderAttachments.Vertical(new ItemList(new Item2[] { goodsItem, suppItem }), gridItem, null));
  }
  
  /**
   * Starts in the no-order state, and creates the supplier picker from suppButton's shell, which
   * is only available once the bound widgets exist.
   */
  @Override
  protected void init() {
    // 未発注商品は初期値true
    noOrderCheck.setSelection(true);
    
    // 仕入先選択を作成
    supplierPicker = new PopupSelector<Supplier>(suppButton.getShell(), database);
    
    // グリッド
    orderGrid.setColumns(new Column[] {
      orderDateColumn, supplierColumn, goodsColumn, quantityColumn, doneQuantityColumn
    });
    // Multi-select is enabled, but gridSelection only reads getSelectedRow.
    orderGrid.setMultiSelect(true);

    // 選択イベント
    orderGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
    
    ensureInitialized();
  }
  
  private final void ensureInitialized() {

  }

  /**
   * If the search dialog returns null, the previous goods, button text and candidates stay as they
   * were.
   */
  public void selectGoods(SelectionEvent se) {
    if (log.isTraceEnabled()) log.trace("selectGoods");

    // 検索して商品を選ぶ
    Goods goods = new GoodsSearchDialog(goodsButton).select(database);
    if (goods == null) return;
    
    goodsButton.setText(goods.getFullNameWithMaker());
    goodsSelected = goods;
    resetCandidates();
  }
  
  public void selectSupplier(SelectionEvent se) {
    // The picker's callback passes the chosen supplier to applySupplier.
    supplierPicker.open(suppButton, SWT.DOWN, new PopupSelector.Callback<Supplier>() {
      @Override public void selected(Supplier supp) {applySupplier(supp);}
    });
  }
  
  public void applySupplier(Supplier supp) {
    // A null supplier only clears the label; supplierSelected and the candidate list keep their
    // previous values.
    if (supp == null) {
      suppLabel.setText("");
      return;
    }
    suppLabel.setText(supp.getName());
    supplierSelected = supp;
    resetCandidates();
  }
  
  /**
   * Forces the check back on when a click toggled it off, so the button only ever enters the
   * no-order state; it then clears the grid selection and fires with a null order.
   */
  public void noOrderSelect(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("noOrderSelect");
    if (!noOrderCheck.getSelection()) {
      noOrderCheck.setSelection(true);
    }
    orderGrid.setSelection(-1, -1);
    selectedOrder = null;
    
    fireSelection();
  }

  /**
   * 商品と仕入先から、該当候補の発注を列挙する
   */
  protected void resetCandidates() {
    if (log.isTraceEnabled()) log.trace("resetCandidates");
    // With neither filter set, the grid is emptied without a query and no event is fired.
    if (goodsSelected == null && supplierSelected == null) {
      orderGrid.setRowCount(0);
      return;
    }
        
    // 商品と仕入先で絞られたリスト
    SuppOrderGoods.Store store = database.getStore(SuppOrderGoods.class);
    // An unset filter is passed as a null id, so picking only a supplier lists that supplier's
    // orders for any goods.
    candidateOrders = store.findOrders(
      supplierSelected != null ? supplierSelected.f_id : null,
      goodsSelected != null ? goodsSelected.f_id : null, 
      false);
    
    // レコード個数をセット、再描画
    orderGrid.setRowCount(candidateOrders.length);
    orderGrid.redraw();

    // 選択解除
    orderGrid.setSelection(-1, -1);
    selectedOrder = null;
    
    // 候補が一件だけだったら、それを選択
    if (candidateOrders.length == 1) {
      orderGrid.setSelection(0,0);
      return;
    }
    
    // そうでなければ未発注を選択
    noOrderCheck.setSelection(true);
    fireSelection();
  }
  
  private void fireSelection() {
    if (log.isTraceEnabled()) log.trace("fireSelection");
    fireEvent(new OrderSelectionEvent(supplierSelected, goodsSelected, selectedOrder));
  }
  
  /**
   * The constructor is private, so only this panel creates these events; fireSelection builds each
   * one from the panel's current fields.
   */
  public static class OrderSelectionEvent {
    public Supplier supplier;
    public Goods goods;
    public SuppOrderGoods order;
    
    private OrderSelectionEvent(Supplier supplier, Goods goods, SuppOrderGoods order) {
      this.supplier = supplier;
      this.goods = goods;
      this.order = order;
    }
    
    @Override public String toString() {
      return "supplier:" + supplier + ", goods:" + goods + ", order:" + order;
    }
  }
  
  public void gridSelection(final GridSelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("gridSelection");
    int row = orderGrid.getSelectedRow();
    // A negative row leaves the current selection state and fires nothing.
    if (row < 0) return;

    // The row indexes candidateOrders directly, which holds because the grid row count was set
    // from that array's length.
    selectedOrder = candidateOrders[row];    // 選択状態の発注レコードをセット

    // 未発注商品を選択解除
    noOrderCheck.setSelection(false);
    // 発注対象となる商品と仕入先をセット
    goodsSelected  = selectedOrder.getGoods();
    supplierSelected = selectedOrder.getSuppOrder().getSupplier();
    // 商品名や仕入先名を表示
    goodsButton.setText(goodsSelected.getFullName());
    suppLabel.setText(supplierSelected.getName());
    
    fireSelection();
  }

  /**
   * Each column builds its text with ""+ from candidateOrders[row], so a null value prints as the
   * text "null".
   */
  private Column orderDateColumn = new Column("発注日", "1111/11/11**") {
    @Override public String getCellText(int row) {
      return ""+candidateOrders[row].getSuppOrder().getTrace().trc_date;
    }
  };

  private Column supplierColumn = new Column("仕入先", "仕入先仕入先仕入先") {
    @Override public String getCellText(int row) {
      return ""+candidateOrders[row].getSuppOrder().getSupplier().getName();
    }
  };

  private Column goodsColumn = new Column("商品", null) {
    @Override public String getCellText(int row) {
      return ""+candidateOrders[row].getGoods().getFullName();
    }
  };

  private Column quantityColumn = new Column("数量", "1234567890") {
    @Override public int getAlignment(int row) { return 2; }
    @Override public String getCellText(int row) {
      return ""+candidateOrders[row].sog_quantity;
    }
  };

  private Column doneQuantityColumn = new Column("済数", "123456789") {
    @Override public int getAlignment(int row) { return 2; }
    @Override public String getCellText(int row) {
      return ""+candidateOrders[row].sog_done;
    }
  };
  
}
