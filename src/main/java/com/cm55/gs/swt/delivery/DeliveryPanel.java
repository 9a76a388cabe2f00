/*
 * Builds the new-delivery screen: two trade-and-goods pairs, the upper one loaded with the
 * builder's allocated trades and the lower one with its pending trades, plus a remarks field. Each
 * pair links a trade table to a goods table that lists the goods of the selected trade. Dragging
 * rows between the pairs moves trades or goods. The drag side records its panel and selected row
 * indices in SourceDataHolder. The drop side reads them back, moves the data between the two
 * TradeLists and reloads the affected tables. createDelivery, reached through the dialog's output,
 * then writes the delivery inside a savepoint and prints it.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.DeliveryBuilder;
import com.cm55.gs.db.delivery.DeliveryBuilder.GoodsProxy;
import com.cm55.gs.db.delivery.DeliveryBuilder.TradeList;
import com.cm55.gs.db.delivery.DeliveryBuilder.TradeProxy;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.transfer.SourceDataHolder;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.gs.swt.widget.table.DataSelectionEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SizedBase;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.TextUtil;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * setup must run before createDelivery, because deliveryManager is only created there.
 */
public class DeliveryPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(DeliveryPanel.class); 

  /**
   * 新規配送作成ダイアログ。
   */
  public static class NewDeliveryDialog extends BasePanel.InputResultDialog<DeliveryPanel, Object, Boolean> {

    /**
     * The dialog wraps a freshly built DeliveryPanel, so each dialog works on its own builder and
     * trade lists.
     */
    public NewDeliveryDialog(Control control) {
      super(control, "新規配送作成", new DeliveryPanel());
    }

    @Override
    protected Boolean getOutput() {
      // Yields null when nothing is pending, the user declines or creation throws, and true once a
      // delivery has been written and printed.
      return panel.createDelivery();
    }
  }
  
  /**
   * 取引＋商品のペアを表示するパネル。
   * 取引表示テーブルと、商品表示テーブルから構成される。
   * 商品表示テーブルは、取引表示テーブル中の選択項目により商品内容が異なる。
   * 他のパネルとのドラッグ＆ドロップによる連携も可能とされる。
   */
  public static class TradeGoodsPairPanel extends BasePanel {

    private TradeTablePanel tradePanel;

    private GoodsTablePanel goodsPanel;
    
    public TradeGoodsPairPanel() {
     
      addChild(tradePanel = new TradeTablePanel());
      addChild(goodsPanel = new GoodsTablePanel());
      // Weights 80 and 20 split the space between the trade table and the goods table.
      panelItem =  new ControllerItem(this, 
        new WeightedColumnGroup(null, new Item2[] {
          tradePanel.asItem(), 
          goodsPanel.asItem()
        }, new int[] {80, 20})
      );
      
      // Each table holds its partner so that selecting a trade can refill the goods table and a
      // drop can reset the partner; both links must be set before any selection or drag happens.
      tradePanel.goodsPanel = goodsPanel;
      goodsPanel.tradePanel = tradePanel;
    }
    
    /*
     * 配送対象トレードをロードする。
     */
    public void loadGoods(TradeList goodsProxy) {
      // Only the trade table is filled here; the goods table stays empty until a trade row is
      // selected.
      tradePanel.setGoodsProxy(goodsProxy);
    }
    
  }

  /**
   * 取引のテーブルパネル。
   */
  public static class TradeTablePanel extends TablePanel<TradeProxy> {
    
    /**
     * The list this table shows and edits: drops merge into it, drags from this table remove from
     * it, and reset rereads it afterwards.
     */
    private TradeList goodsProxy;
    
    private GoodsTablePanel goodsPanel;

    private TradeTablePanel() {
    }
    
    @Override
    protected void setup() {
      super.setup();
      TableColumn col;
      
      // Column creation order here must match the case numbers in getColumnText.
      col = new TableColumn(table, SWT.CENTER);
      col.setText("完了");
      col.setWidth(50);
      
      col = new TableColumn(table, SWT.CENTER);
      col.setText("集金");
      col.setWidth(50);
      
      col = new TableColumn(table, SWT.LEFT);
      col.setText("地域");
      col.setWidth(100);
      
      col = new TableColumn(table, SWT.LEFT);
      col.setText("希望日");
      col.setWidth(80);
      
      col = new TableColumn(table, SWT.LEFT);
      col.setText("希望時間帯");
      col.setWidth(80);
      
      col = new TableColumn(table, SWT.LEFT);
      col.setText("備考");
      col.setWidth(150);
      
      col = new TableColumn(table, SWT.LEFT);
      col.setText("顧客名");
      col.setWidth(100);
      
      col = new TableColumn(table, SWT.LEFT);
      col.setText("電話番号");
      col.setWidth(80);
      
      col = new TableColumn(table, SWT.LEFT);
      col.setText("住所");
      col.setWidth(400);
    }
    
    /**
     * Needs setup to have run, because setItems writes into the table viewer.
     */
    private void setGoodsProxy(TradeList goodsProxy) {
      this.goodsProxy = goodsProxy;
      setItems(goodsProxy.toArray());
    }
    
    /**
     * Rereads the rows from the list after a move and empties the goods table, because its
     * selected trade may have been moved out.
     */
    private void reset() {
      setItems(goodsProxy.toArray());
      goodsPanel.setTrade(null);
    }
    
    @Override
    protected String getColumnText(TradeProxy customer, int col) {
      switch(col) {
      case 0:
        // Shows ○ when isStockAllocated is true and empty text otherwise; column 1 does the same
        // for isDefaultNumber.
        return (customer.isStockAllocated() ? "○" : "");
      case 1:
        return (customer.isDefaultNumber() ? "○" : "");
      case 2:
        return customer.getLocationName();
      case 3:
        return customer.getDate();
      case 4:
        return customer.getSectionName();
      case 5:
        return customer.getRemarks();
      case 6:
        return customer.getName();
      case 7:
        return customer.getPhone();
      case 8:
        return customer.getAddress();
      default:
        return "";
      }
    }

    @Override
    @MethodAnnotation protected void tableSelectionChanged() {
      if (log.isTraceEnabled()) log.trace("tableSelectionChanged on TradeTablePanel");
      // With zero rows or several rows selected, the goods list is cleared first.
      if (table.getSelectionCount() != 1) {
        goodsPanel.setItems(null);
      }
      // getSelectionIndex is -1 when nothing is selected, which leaves the goods table empty;
      // otherwise the row index is used directly on items, so the rows are read as being in array
      // order.
      int index = table.getSelectionIndex();
      if (index < 0) {
        goodsPanel.setTrade(null);
        return;
      }
      TradeProxy customer = items[index];
      goodsPanel.setTrade(customer);
    }

    /**
     * {@inheritDoc}
     * @return ドロップ対象が途上側のGoodsTable以外。同じ表の場合にドロップないと論理的に意味をなさない。
     * 
     */
    @Override protected boolean canDrop() {
      // Rejecting these two sources means only the other pair's tables can drop here; a drop from
      // either of them would take data from this same TradeList and put it back.
      Object source = SourceDataHolder.source();
      if (source == this) return false;     // 同じ表の場合
      if (source == goodsPanel) return false; // 途上の表の場合
      return true; 
    }
    
    /**
     * {@inheritDoc}
     * ドロップをおこなう。
     */
    @Override protected void performDrop() {
      Object source = SourceDataHolder.source();
      // dragStart of the source table recorded these indices; the transfer data itself is never
      // read.
      int[] draggedIndices = (int[])SourceDataHolder.getData();
      if (log.isTraceEnabled()) {
        log.trace("TradeTablePanel.performDrop " + draggedIndices.length);
        for (int index: draggedIndices) {
          log.trace("  index:" + index);;
        }
      }
      if (source instanceof TradeTablePanel) {
        // Example: dragging rows 0 and 2 from the reserved trade table onto the shipping one
        // passes {0, 2} to removeTrades on the reserved list and merges the result into this list.
        // Both trade tables are then reloaded and both goods tables emptied.
        TradeTablePanel srcPanel = (TradeTablePanel)source;
        if (srcPanel == this) return;
        // 取引テーブルから取引テーブルへのドロップ
        
        // 自身のリストに追加する
        goodsProxy.mergeTrades(srcPanel.goodsProxy.removeTrades(draggedIndices));
        
        // ドラッグ元の表示も更新する
        srcPanel.reset();
        
      } else {
        assert source instanceof GoodsTablePanel;
        // The source goods table lists the goods of its selectedTrade, so the dragged indices
        // refer to that trade's goods.
        GoodsTablePanel aGoodsTablePanel = (GoodsTablePanel)source;
        if (aGoodsTablePanel == goodsPanel) return;        
        assert aGoodsTablePanel.selectedTrade != null;
        // takeGoods pulls the dragged goods of that trade out of the source pair's list, and
        // addGoods puts them into this pair's list.
        TradeTablePanel panel = aGoodsTablePanel.tradePanel;
        
        // ドラッグ先に選択商品を移動
        goodsProxy.addGoods(panel.goodsProxy.takeGoods(aGoodsTablePanel.selectedTrade, draggedIndices));
        
        // ドラッグ元の表示も更新
        panel.reset();
      }
      // ドロップ先の表示も更新
      reset();
    }
    
  }

  /**
   * 商品のテーブルパネル。
   */
  public static class GoodsTablePanel extends TablePanel<GoodsProxy> {
    
    /**
     * The trade whose goods are listed; null means an empty table, and reset reapplies it so the
     * list is reread after a move.
     */
    private TradeProxy selectedTrade;

    /**
     * Partner trade table of the same pair; drops onto this goods table land in that table's list.
     */
    private TradeTablePanel tradePanel;

    private GoodsTablePanel() {
    }
    
    @Override
    protected void setup() {
      super.setup();
      TableColumn col;

      col = new TableColumn(table, SWT.RIGHT);
      col.setText("数量");
      col.setWidth(50);
            
      col = new TableColumn(table, SWT.LEFT);
      col.setText("商品名");
      col.setWidth(200);
    }
    
    private void setTrade(TradeProxy tradeProxy) {
      selectedTrade = tradeProxy;
      if (tradeProxy == null) {
        setItems(null);
      } else {
        // The goods are read from the trade on every call, so reset picks up goods that a drag has
        // taken away.
        setItems(tradeProxy.getGoodsProxies());
      }
    }
    
    private void reset() {
      setTrade(selectedTrade);
    }
    
    @Override
    protected String getColumnText(GoodsProxy goods, int col) {
      switch (col) {
      // Column 0 is the quantity and column 1 the name and spec, following setup's column order;
      // any other column gets empty text.
      case 0: return goods.getQuantity().toString();
      case 1: return goods.getNameSpec();
      }
      return "";
    }
    
    /**
     * {@inheritDoc}
     * @return ドロップ対象が途上側のTradeTable以外。同じ表の場合にドロップないと論理的に意味をなさない。
     * 
     */
    @Override protected boolean canDrop() {
      // Same rule as the trade table: only the other pair may drop here, because this table and
      // tradePanel share one TradeList.
      Object source = SourceDataHolder.source();
      if (source == this) return false;     // 同じ表の場合
      if (source == tradePanel) return false; // 途上の表の場合
      return true; 
    }
    
    /**
     * {@inheritDoc}
     */
    @Override protected void performDrop() {
      Object source = SourceDataHolder.source();
      int[] draggedIndices = (int[])SourceDataHolder.getData();
      if (log.isTraceEnabled()) {
        log.trace("TradeTablePanel.performDrop " + draggedIndices.length);
        for (int index: draggedIndices) {
          log.trace("  index:" + index);;
        }
      }
      // A drop onto a goods table is handled as a drop onto its pair's trade table: the data goes
      // into tradePanel's list and tradePanel is reset, which also empties this table.
      if (source instanceof TradeTablePanel) {
        TradeTablePanel srcPanel = (TradeTablePanel)source;
        if (srcPanel == tradePanel) return;
        // 取引テーブルから取引テーブルへのドロップ
        
        // 自身のリストに追加する
        tradePanel.goodsProxy.mergeTrades(srcPanel.goodsProxy.removeTrades(draggedIndices));
        
        // ドラッグ元の表示も更新する
        srcPanel.reset();
        
      } else {
        assert source instanceof GoodsTablePanel;
        GoodsTablePanel aGoodsTablePanel = (GoodsTablePanel)source;
        if (aGoodsTablePanel == this) return;        
        assert aGoodsTablePanel.selectedTrade != null;
        TradeTablePanel panel = aGoodsTablePanel.tradePanel;
        
        // ドラッグ先に選択商品を移動
        tradePanel.goodsProxy.addGoods(panel.goodsProxy.takeGoods(aGoodsTablePanel.selectedTrade, draggedIndices));
        
        // ドラッグ元の表示も更新
        panel.reset();
      }
      // ドロップ先の表示も更新
      tradePanel.reset();
    }
    
  }


  
  // /////////////////////////////////////////////////////////////////////////////////
  // 
  // メインクラス
  //
  // /////////////////////////////////////////////////////////////////////////////////
  
  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/delivery/DeliveryList.html#New");
  }

  
  private TradeGoodsPairPanel reservedPanel;
  
  private TradeGoodsPairPanel shippingPanel;
  
  /**
   * Bound through the name "remarksArea" in the constructor; its text becomes the delivery's
   * remarks, with blank text turned into null.
   */
  @FieldMarker public SizedBase remarksArea;
  
  public DeliveryPanel() {    
    
    // 取引＋商品パネルが二つ。それぞれ引当、配送用。
    addChild(reservedPanel = new TradeGoodsPairPanel());
    addChild(shippingPanel = new TradeGoodsPairPanel());
    // Stacks the reserved pair above the shipping pair, each under its own caption.
    Item2 sashItem = new WeightedRowGroup(null, new Item2[] {
      new TextItem(null, "顧客取引と引当済商品", reservedPanel.asItem()),
      new TextItem(null, "顧客取引と配送商品", shippingPanel.asItem())
    });
    
    Item2 buttonsItem = new HorizontalAttachments(null,
      new TextItem(null, "備考", new Bind("remarksArea", SizedBase.class)), null
    );
    
    panelItem = new ControllerItem(this,

      new VerticalAttachments(null, new VerticalAttachments(null, 
        sashItem,
        new LabelItem(null, 
          "※完了：今回配送で全商品納品済になる取引を示します。集金：配送時集金を行う取引を示します。"
        )
      ), 
        buttonsItem
      )
    );
  }
 
  /**
   * Created in setup from db; it supplies the two TradeLists that the pairs edit by drag and drop.
   */
  private DeliveryBuilder deliveryManager;
  
  @Override protected void setup() {
    deliveryManager = new DeliveryBuilder(db);
    // Each pair keeps and edits the TradeList handed to it here.
    reservedPanel.loadGoods(deliveryManager.getAllocatedTrades());
    shippingPanel.loadGoods(deliveryManager.getPendingTrades());    
  }
  
  public Boolean createDelivery() {
    // An empty pending list means there is nothing to deliver; returning null gives the dialog no
    // result.
    if (deliveryManager.getPendingTrades().size() == 0) {
      SwtUtils.showNotice(getShell(), "配送先が一つもありません");
      return null;
    }
    boolean isOK = SwtUtils.askRetry(getShell(), "この内容で配送を確定しますか？");
    if (!isOK) return null;    

    // The delivery is written inside a savepoint that is committed on success; on an exception the
    // stack trace is printed and null is returned before anything is printed.
    Transaction tx = db.createSavepoint();
    Delivery delivery;
    try {
      // The trace for the current terminal goes to the builder together with the remarks.
      Trace trace = TerminalTraceFactory.getTerminalTrace(getShell(), db); 
      delivery = deliveryManager.createDelivery(trace, TextUtil.nullIfBlank(remarksArea.getText())); 
      tx.commit();
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    } finally {
      tx.rollback();
    }
    
    // Printing and the customer count run only after the savepoint block has returned normally.
    new DeliveryPrinter(getShell(), delivery).print();
    delivery.loadCustomers();
    // When one or more customers become fully delivered, the user is asked about printing delivery
    // notes; the method returns true either way.
    int allDelivered = delivery.countTradedCustomers();
    if (allDelivered > 0) {
      isOK = SwtUtils.askRetry(getShell(), 
        "この配送で全納品済みとなる取引顧客が " + allDelivered + " 件あります\n" +
        "納品書を印刷しますか？"
      );
    }
    return true;
  }
  
  /**
   * 
   *
   * @param <T> テーブルのアイテムとするクラス
   */
  public static abstract class TablePanel<T> extends BasePanel {

    /**
     * Bound through the name "customTable" in the constructor; setup takes its viewer and table.
     */
    @FieldMarker public DataTable customTable;

    protected TableViewer tableViewer;
    
    protected Table table;
    
    protected TablePanel() {
      panelItem = new ControllerItem(this, new Bind("customTable", DataTable.class));
    }
    
    /**
     * セットアップする。
     */
    @Override protected void setup() {
      
      tableViewer = customTable.getTableViewer();
      // The listener is given the method name as the string "tableSelectionChanged", which must
      // stay equal to the method's name for subclass overrides to run.
      customTable.addNamedListener(DataSelectionEvent.class, this, "tableSelectionChanged");
      table = tableViewer.getTable();
      
      tableViewer.setContentProvider(new IStructuredContentProvider() {

        @Override
        public Object[] getElements(Object inputElement) {
          // The input is the items array from setItems; a null input shows an empty table.
          if (inputElement == null) return new Object[0];
          return (Object[])inputElement;
        }

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object old, Object _new) {
        }
        
      });
      tableViewer.setLabelProvider(new ITableLabelProvider() {

        @Override
        public Image getColumnImage(Object element, int columnIndex) {
          return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public String getColumnText(Object element, int col) {
          // The elements are entries of the T array set through setItems, so the cast holds.
          return TablePanel.this.getColumnText((T)element, col);
        }

        @Override
        public void addListener(ILabelProviderListener listener) {
        }

        @Override
        public void dispose() {
        }

        @Override
        public boolean isLabelProperty(Object element, String property) {
          return false;
        }

        @Override
        public void removeListener(ILabelProviderListener listener) {
        }
        
      });
      
      table.setHeaderVisible(true);
      
      // ドラッグを有効化
      DragSource dragSource = new DragSource(tableViewer.getTable(), DND.DROP_MOVE);
      // Drag sources and drop targets all use the shared textTransfers list, so a drag from one
      // TablePanel matches the drop targets of the others.
      dragSource.setTransfer(DeliveryPanel.textTransfers);
      dragSource.addDragListener(new TableDragListener());
      
      // ドロップを有効化
      DropTarget dropTarget = new DropTarget(tableViewer.getTable(), DND.DROP_MOVE);
      dropTarget.setTransfer(DeliveryPanel.textTransfers);
      dropTarget.addDropListener(new TableDropListener());
    }  
    
    @MethodAnnotation protected void tableSelectionChanged() {
      if (log.isTraceEnabled()) log.trace("tableSelectionChanged");
    }
    
    /**
     * Rows currently shown; tableSelectionChanged looks a row up here by its table index.
     */
    protected T[] items;
    
    /**
     * Precondition: setup has run, otherwise tableViewer is still null.
     */
    void setItems(T[] objects) {
      items = objects;
      tableViewer.setInput(items);
    }
    
    /**
     * 指定されたアイテムのcolumn列の表示テキストを返す。
     * オーバーライドしない場合テスト用として"test"を返す。 
     * @param item
     * @param column
     * @return
     */
    protected String getColumnText(T item, int column) {
      return "test";
    }
        
    /**
     * このテーブルにドロップできるか。判定内容はオーバーライドする。
     */
    protected abstract boolean canDrop();
    
    protected abstract void performDrop();
    
    /**
     * テーブルのドラッグ保持クラス。
     */
    protected class TableDragListener implements DragSourceListener {

      /**
       * ドラッグが開始される。
       * @param e
       */
      @Override public void dragStart(DragSourceEvent e) {
        if (log.isTraceEnabled()) log.trace("table dragStart ");
        // The selected row indices are the drag payload; with no selection the drag is cancelled
        // through doit.
        int[] indices = table.getSelectionIndices();
        
        // 何も選択されていなければキャンセル
        if (indices.length == 0) {
          e.doit = false;
          return;
        }
        e.doit = true;
        // The target's canDrop and performDrop read this panel and its indices from
        // SourceDataHolder.
        SourceDataHolder.setSourceAndData(TablePanel.this, indices);
      }

      @Override public void dragSetData(DragSourceEvent event) {
        if (log.isTraceEnabled()) log.trace("table dragSetData");
        // The drop side never reads event.data; the real payload is held in SourceDataHolder.
        event.data = "TEST";
      }

      @Override public void dragFinished(DragSourceEvent event) {
        if (log.isTraceEnabled()) log.trace("table dragFinished");
        // Clearing after every finished drag, whether it dropped or not, keeps an old source from
        // being seen by a later drag.
        SourceDataHolder.clear();
      }
    }

    /**
     * テーブルのドロップ保持クラス。
     */
    protected class TableDropListener extends ViewerDropAdapter {
      
      protected Object target;

      protected TableDropListener() {
        super(tableViewer);
      }
      
      public boolean validateDrop(Object target, int operation, TransferData transferType) {
        if (log.isTraceEnabled()) log.trace("validateDrop " + target + ",  " + operation + ", " + transferType);
        // target keeps the row under the cursor; the decision itself depends only on the drag
        // source.
        this.target = target;
        return canDrop();
      }
      
      /**
       * ドロップ処理をテーブルパネルにおこなわせる。
       * @param data ドロップデータ(未使用）
       * @return 常にtrue
       */
      public boolean performDrop(Object data) {
        DeliveryPanel.TablePanel.this.performDrop();
        return true;
      }  
      

    }
    
  



  }
  
  /**
   * One TextTransfer list shared by every drag source and drop target in the panels above.
   */
  private static Transfer[] textTransfers = { TextTransfer.getInstance()};

  
}
