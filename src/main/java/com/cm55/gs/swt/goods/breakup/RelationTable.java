/*
 * Lists, for the current goods record, every set parent whose children include it, each followed
 * by all of that parent's children, with component quantity and valid stock. refreshView first
 * collects the goods ids of those parents and children so one ValidStockMap is built for all of
 * them, then adds one row per parent and one indented row per child.
 */
package com.cm55.gs.swt.goods.breakup;

import com.cm55.gs.bl.stock.ValidStockMap;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.SetChild;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.goods.SetParent.SetParentStore;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.goods.select.GoodsRecordPanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.table.StringTable;
import com.cm55.gs.swt.table.StringTable.ColumnSpec;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.util.FieldMarker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Control;

/**
 * 関係テーブル
 * 
 * 親商品や子商品を表示する。
 */
public class RelationTable extends RecordPanel<Goods> {

  @FieldMarker public StringTable table;

  public RelationTable() {
    super(Goods.class, false);
    panelItem = new ControllerItem(this, new Bind("table", StringTable.class));
  }
  
  @Override
  protected void initControls() {
    table.setColumns(new ColumnSpec[] {
        new ColumnSpec("親子関係", 200, 0),
        new ColumnSpec("構成数量", 80, 2),
        new ColumnSpec("有効在庫", 80, 2),
    });
  }

  @Override
  protected void refreshView() {
    SetParentStore parentStore = session.getStore(SetParent.class);
    SetParent[] parents = parentStore.findParentsOfChildGoods(record.f_id);
    
    // A HashSet removes ids shared by several parents, so each goods id is passed to ValidStockMap
    // once.
    Set<Long> goodsSet = new HashSet<>();
    for (SetParent parent: parents) {
      goodsSet.add(parent.spr_goods_id);
      for (SetChild child: parent.getChildren()) {
        goodsSet.add(child.scd_goods_id);
      }
    }

    ValidStockMap validMap = new ValidStockMap(session, goodsSet);
    
    ArrayList<String[]> lineList = new ArrayList<String[]>();
    for (SetParent parent: parents) {
      // Parent rows show "----" in the quantity column because only children carry a component
      // quantity.
      lineList.add(new String[] {
          "[親] "+parent.getGoods().getFullName(),
          "----",
          validMap.getValidStock(parent.spr_goods_id)+""
      });
      for (SetChild child: parent.getChildren()) {
        lineList.add(new String[] {
            "　　[子] "+child.getGoods().getFullName(),
            child.scd_quantity+"",
            validMap.getValidStock(child.scd_goods_id)+""
        });
      }
    }
    
    // The table may already be disposed when the refresh runs; the built lines are then discarded.
    if (!table.isDisposed()) table.setLines(lineList.toArray(new String[0][]));
    
  }

  /** 親子テーブルアイテム */
  public static class RelationTableItem extends GoodsRecordPanel implements SizedDialog.ValueConsumer {

    public RelationTableItem(Control parentControl) {
      super(parentControl, "親子関係", new RelationTable());
    }

  }

}
