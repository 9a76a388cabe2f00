/*
 * Shows the incoming records of one supplier order goods record in a grid, with a read-only text
 * area below for the division info of the selected incoming. The grid is table-driven: a
 * SupplierIncomingStore supplies its rows, and refreshView re-points that store's SQL at the
 * current record. Selecting a grid row loads that record's division info into the text area.
 * setupControls creates incomingQuery, so it must run before refreshView or gridSelection.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.ui.Bind;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierIncoming.SupplierIncomingStore;
import com.cm55.gs.orm.tabledriven.TableDrivenColumn;
import com.cm55.gs.orm.tabledriven.TableDrivenSpec;
import com.cm55.gs.orm.tabledriven.TableSource;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.list.TableDataGrid;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.SizedBase;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.widgets.Control;

public class IncomingRecordList extends RecordPanel<SuppOrderGoods> {
  
  @FieldMarker public TableDataGrid incomingGrid;
  @FieldMarker public SizedBase moveArea;
  protected SupplierIncomingStore incomingQuery;

  public IncomingRecordList() {
    super(SuppOrderGoods.class, false);

    Item2 listItem = new BorderAttachments.VerticalAttachments(null, 
        new Bind("incomingGrid", TableDataGrid.class), null
    );
    
    // The grid and moveArea share the height in a 70:30 ratio.
    panelItem = new ControllerItem(this, 
      new WeightedRowGroup(null, 
        new Item2[] {
          listItem,
          new Bind("moveArea", SizedBase.class)
        }, new int[] {70, 30}
      )
    );

  }
  
  @Override protected void setupControls() {
    
    // テーブルドリブン
    incomingQuery = new SupplierIncomingStore(session);
    // Five columns: suspended flag, trace date and time, staff name, and a custom quantity column.
    // The first four read named fields of their tables directly.
    TableDrivenSpec spec = new TableDrivenSpec(incomingQuery, 
      new TableDrivenColumn[] {
        new TableDrivenColumn.BoolColumn("保留", (TableSource) incomingQuery.incomingTable, "sin_suspended"),
        new TableDrivenColumn.DateColumn("日付", incomingQuery.traceTable, "trc_date"),
        new TableDrivenColumn.TimeColumn("時刻", incomingQuery.traceTable, "trc_time"),
        new TableDrivenColumn.StringColumn("スタッフ", incomingQuery.customerNameTable, "psn_name"),
        new TableDrivenColumn("個数", (TableSource) incomingQuery.incomingTable, 2) {
          @Override public String getText(int row) {
            SupplierIncoming rec = (SupplierIncoming) getRecord(row);
            Goods goods = rec.getGoods();
            // The quantity is formatted according to the record's goods fractional-quantity
            // setting, so each row loads its goods.
            return rec.sin_quantity.formatWithFraction(goods.gds_frac_quantity);
          }
        }
      }
    );

    // One sample string per column, in the same order as the five spec columns.
    String[] testValues = new String[] {
      "○○○○", "1111/11/11**", "11:11:11**", "スタッフスタッフスタッフ", "01234567890"
    };
    
    incomingGrid.setData(spec, testValues);
    
    // 選択イベントを追加
    incomingGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
    
    // 移動エリアの設定
    moveArea.setEnabled(false);
    // moveArea is both disabled and non-editable, so it only displays the text set by this class.
    moveArea.setEditable(false);
  }
  
  /**
   * レコードを表示
   */
  @Override protected void refreshView() {
    moveArea.setText("");
    // With no record, the store is emptied and the text area stays blank.
    if (record == null) {
      incomingQuery.clear();
      return;
    }
    // Loads the ids of all incoming rows whose order goods id equals the current record's f_id.
    incomingQuery.setSql(
        "select f_id from gs_supp_incoming where sin_order_goods_id=" + record.f_id);
    // 1行目を選択
    if (incomingQuery.getRowCount() > 0) {
      // Selects the first row only when the query returned at least one record.
      incomingGrid.setSelection(0, 0);
    }
  }

  @MethodAnnotation
  public void gridSelection(GridSelectionEvent selection) {
    // The row is taken from the grid rather than the event. A negative row (no selection) clears
    // the text area.
    int row = incomingGrid.getSelectedRow();
    if (row < 0) {
      moveArea.setText("");
      return;
    }
    SupplierIncoming rec = incomingQuery.getRecord(row);
    
    moveArea.setText(rec.getDivisionInfo().toString());
  }
  
  public static class IncomingRecordListFactory extends RecordSelectDialog<SuppOrderGoods> {
    public IncomingRecordListFactory(Control parentControl) {
      super(parentControl, "入荷リスト", SuppOrderGoods.class, new IncomingRecordList());
    }
  }
  
}
