/*
 * Lists the lend items whose disposed date is null, sorted by code, so one can be picked as test
 * data. Each change of selection fires a GoodsSelectedEvent carrying the picked item. setup must
 * run before any selection, because it loads lendList.
 */
package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.lend.LendIndiv;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 貸出品ラベルエディタ用のテストデータ選択パネル。廃棄されていない貸出品の一覧から選ぶ。
 */
public class DataPanel extends BasePanel {

  @FieldMarker public GridControl2 dataGrid;

  /**
   * A fixed-size list over the sorted array, in which grid row n is element n.
   */
  private List<LendIndiv> lendList;

  public DataPanel() {
    panelItem = new ControllerItem(this, new Bind("dataGrid", GridControl2.class));
  }

  @Override
  protected void setup() {
    dataGrid.setHeaderVisible(true);
    dataGrid.setColumns(new Column[] {
        new NumberColumn("ｺｰﾄﾞ", "1234567890") {
          @Override protected Number getNumber(int row) {
            return lendList.get(row).ldi_code;
          }
        },
        new Column("品番名", null) {
          @Override protected String getCellText(int row) {
            Goods goods = lendList.get(row).getGoods();
            // A lend item with no goods shows an empty name.
            return goods == null ? "" : goods.getFullName();
          }
        }
    });
    LendIndiv.LendIndivTable store = session.getStore(LendIndiv.class);
    // Filters out disposed items with a raw SQL-style condition.
    LendIndiv[] records = store.getRecordsWithParams(null, "ldi_disposed_date is null");
    // Sorts by ascending code: 12, 5, 30 become 5, 12, 30.
    Arrays.sort(records, Comparator.comparingInt((LendIndiv r) -> r.ldi_code));
    lendList = Arrays.asList(records);
    dataGrid.setRowCount(lendList.size());
    // Bound by method name, so the selection method must keep its name.
    dataGrid.addListener(GridSelectionEvent.class, this, "selection");
  }

  /**
   * 貸出品が選択された
   */
  @MethodAnnotation
  public void selection(GridSelectionEvent event) {
    int row = dataGrid.getSelectedRow();
    // A negative row means nothing is selected.
    fire(new GoodsSelectedEvent(row < 0 ? null : lendList.get(row)));
  }

  /**
   * A null goods means there is no current test record.
   */
  public class GoodsSelectedEvent {
    public final LendIndiv goods;
    private GoodsSelectedEvent(LendIndiv goods) {
      this.goods = goods;
    }
  }
}
