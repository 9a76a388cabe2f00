/*
 * Reads a supplier's data file or stream into rows of date, time, JAN code and quantity, shows
 * them in a grid, and on accept turns the unprocessed rows that have goods into an IncomingModel
 * for that supplier. Both public constructors set the supplier through the private one before
 * reading, so it is in place while rows are created and later in accept. accept also records each
 * used raw line in the PotData store.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.bl.supplier.incoming.IncomingModel;
import com.cm55.gs.db.pot.PotData;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.ui.GridControl;
import com.cm55.util.TypeMarker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SupplierPotData extends DataGridBase<SupplierPotData.SupplierPotRow, IncomingModel> {

  private static final Log log = LogFactory.getLog(SupplierPotData.class);
  
  protected Supplier supplier;
  protected Map<Long, SuppOrderGoods[]> orderGoodsMap;
    
  private SupplierPotData(Session session, Supplier supplier) {
    // The five column numbers sum to 1+10+8+13+4 = 36, which is the second argument; this layout
    // has no depot column.
    super(session, 1, 36, 
      SupplierPotRow.class,
      new DataGridBase.ColumnSpec[] {
        new DataGridBase.ColumnSpec("deleted", 1),
        new DataGridBase.ColumnSpec("date", 10),
        new DataGridBase.ColumnSpec("time", 8),
        new DataGridBase.ColumnSpec("janCode", 13),
        new DataGridBase.ColumnSpec("quantity", 4)
      }
    );
    this.supplier = supplier;
    if (log.isTraceEnabled()) log.trace("constructing");
  }
  
  public SupplierPotData(Session session, Supplier supplier, File supplierPotFile) throws IOException {
    this(session, supplier);
    readFile(supplierPotFile);
  }
  
  public SupplierPotData(Session session, Supplier supplier, InputStream inputStream) throws IOException {
    this(session, supplier);
    read(inputStream);
  }
  
  @Override
  protected SupplierPotRow createRow() {
    if (log.isTraceEnabled()) log.trace("createRow");
    return new SupplierPotRow(this);
  }
  
  @Override
  public ArrayList<GridControl.Column> getColumns() {
    // The deleted flag is parsed but not shown, and a fresh list is returned on each call.
    return new ArrayList<>(Arrays.asList(
      dateColumn, 
      timeColumn, 
      janCodeColumn,
      quantityColumn,
      goodsColumn
    ));
  }

  private GridControl.Column quantityColumn = new GridControl.Column("数量", "12345678") {
    @Override
    public int getAlignment(int row) {
      return 2;
    }
    @Override
    public String getCellText(int row) {
      SupplierPotRow data = rows.get(row);
      // A row whose quantity failed to parse shows the text "null".
      return ""+data.quantity;
    }
  };
  
  @Override
  public String getTitle() {
    return null;
  }


  @Override
  public IncomingModel accept() {
    PotData.PotDataStore store = session.getStore(PotData.class);
    
    IncomingModel model = new IncomingModel(null, supplier.getSession(), supplier);
    
    for (SupplierPotRow row: rows) {
      // Processed rows and rows without goods are skipped, so they are neither added to the model
      // nor recorded.
      if (row.processed) continue;
      if (row.goods == null) continue;
      model.addGoods(null, row.goods, row.quantity, false);
      // Each accepted row's raw line is stored under this grid's fileNo, right after its goods are
      // added.
      store.create(fileNo, row.line);
    }
    return model;
  }
  
  @TypeMarker
  class SupplierPotRow extends PotLine {
    
    public GsQuantity quantity;
    
    /**
     * As an inner class, each row also holds a reference to its enclosing SupplierPotData.
     */
    protected SupplierPotRow(DataGridBase potData) {
      super(potData);
    }
    
    public void setQuantity(String value) {
      try {
        quantity = new GsQuantity(Integer.parseInt(value.trim()));
      } catch (Exception e) {
      }
    }
    
    @Override
    public String toString() {
      return janCode+","+quantity+","+date+","+time;
    }
  }
  
}
