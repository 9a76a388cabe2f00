/*
 * Shows one delivery read-only: its customers in a left grid, the goods for the clicked customer
 * in a right grid, and its remarks below, split 80/20. setTarget fills the remarks and loads
 * customers for the delivery id while clearing the goods. Clicking a customer row then loads that
 * entry's goods through customerSelection. The stores are created in refreshView, which
 * setupBindings calls, so setTarget and customerSelection rely on it having run first. Factory
 * wraps a fresh editor as a selection dialog.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.DeliveryCustomer;
import com.cm55.gs.db.delivery.DeliveryGoods;
import com.cm55.gs.orm.grid.ColumnSpec;
import com.cm55.gs.orm.grid.DataColumn;
import com.cm55.gs.orm.grid.GridModel;
import com.cm55.gs.orm.grid.TableMapping;
import com.cm55.gs.swt.list.TableDataGrid;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.SizedBase;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui.WeightedRowGroup;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;

public class DeliveryEditor extends RecordPanel<Delivery> {

	private static final Log log = LogFactory.getLog(DeliveryEditor.class);
	
	@FieldMarker
	public TableDataGrid customerGrid;

	/**
	 * Replaced each time refreshView runs; the customer grid reads its rows from this store's
	 * mapping.
	 */
	protected DeliveryCustomer.CustomerStore customerStore;
	
  @FieldMarker
  public TableDataGrid goodsGrid;

  protected DeliveryGoods.GoodsStore goodsStore;

  @FieldMarker
  public SizedBase remarksArea;

  
  public DeliveryEditor() {
  	super(Delivery.class, false);
  	
    Item2 contentItem = new WeightedColumnGroup(null,
      new Item2[] {
      new Bind("customerGrid", TableDataGrid.class),
      new Bind("goodsGrid", TableDataGrid.class)
      }, new int[] {50, 50});

    panelItem = new ControllerItem(this, new WeightedRowGroup(null, new Item2[] {
      contentItem,
      new Bind("remarksArea", SizedBase.class)
      }, new int[] {80, 20}));
  }

	@Override
	protected void setupBindings() {
  	refreshView();
	}

	/**
	 * グリッドの設定
	 */
	@Override
	protected void refreshView() {
  
  	// 地域ツリー
    ClassTree.ClassTreeStore classTreeStore = session.getStore(ClassTree.class);
    // The location classification tree, passed to LocationColumn to turn each customer's location
    // id into a path.
    ClassTree locationBasicTree = classTreeStore.getTree(ClassTree.LOCATION_BASIC);

  	customerStore = new DeliveryCustomer.CustomerStore(session);
  	customerGrid.setData(
    		new GridModel(customerStore.mapping, new ColumnSpec[] {
    				customerStore.customerRelationMapping.new CustomerJoinColumn("顧客"),
    				 new LocationColumn(customerStore.customerRelationMapping, "地域", locationBasicTree),
    			customerStore.customerRelationMapping.new CustomerJoinColumn("顧客"),
    		}), 
    		new String[] {
    				"＊＊＊＊＊＊＊＊＊＊", "＊＊＊＊＊＊＊＊＊＊", null});
  	// Routes row clicks to customerSelection by method name.
  	customerGrid.addListener(GridEvents.GridSelectionEvent.class, this, "customerSelection");
  	
	  // 商品
    goodsStore = new DeliveryGoods.GoodsStore(session);
    goodsGrid.setData(
  		  new GridModel(goodsStore.mapping,  new DataColumn[] {
  		    new DataColumn.CodeColumn("ｺｰﾄﾞ", goodsStore.goodsLink, "gds_code"),
  		    new GoodsNameColumn("名称", (TableMapping) goodsStore.deliveryGoodsMapping),
  		    new DataColumn.QuantityColumn("数量", (TableMapping) goodsStore.deliveryGoodsMapping, "dvg_quantity")
  		  }), 
  		  new String[] {
  		  "123456789",
  		  null,
  		  "01234567890"}
		   );
	}
	
	@Override
	public boolean setRecordById(Long id) {
		Delivery.DeliveryStore recordStore = session.getStore(Delivery.class);
		// If findById returns null, setTarget takes its clearing branch.
		return setTarget((Delivery) recordStore.findById(id));
	}

	@Override
	public boolean setTarget(Delivery delivery) {
	  // A null delivery empties both grids and the remarks, but still reports success.
	  if (log.isTraceEnabled()) log.trace("setTarget "+delivery);
		if (delivery == null) {
			customerStore.clear();
			goodsStore.clear();
			remarksArea.setText("");
			return true;
		}
	  remarksArea.setText(delivery.dvy_remarks);
		// Goods are cleared rather than loaded, so the right grid stays empty until a customer row
		// is chosen.
		customerStore.loadDelivery(delivery.f_id);
		goodsStore.clear();
		return true;
	}
	
  /*
   * 顧客グリッドのクリック
   */
  @MethodAnnotation
  public void customerSelection(GridEvents.GridSelectionEvent e1) {
  	int row = e1.row;
    int customerIndex = row;
    
    /*
     * 該当なしなら消す
     */
    if (customerIndex < 0) {
      goodsStore.clear();
      return;
    }
   
    /* 
     * 配送内容の設定
     */
    DeliveryCustomer customer = customerStore.mapping.getRow(customerIndex, DeliveryCustomer.class);
    // Goods are looked up by the DeliveryCustomer row's own f_id, so each customer entry of a
    // delivery has its own goods list.
    goodsStore.setDeliveryId(customer.f_id);
  }
  
  
  /**
   * 配送選択ダイヤログ
   */
  public static class Factory extends RecordPanel.RecordSelectDialog<Delivery> {
    public Factory(Control parent) {
      super(parent, "配送", Delivery.class, new DeliveryEditor());
    }
  }
  
}
