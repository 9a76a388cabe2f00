/*
 * Shows the incoming records of one SupplierIncomingGroup in a grid with five columns. showGroup
 * swaps in that group's records, or an empty array for null, and then resizes and redraws the
 * grid. The columns read the current array by row index.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.gs.db.supplier.SupplierIncomingGroup;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl2;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;

/**
 * 入荷記録の内容。入荷グループに属する入荷を一覧する。
 */
public class IncomingContentPanel extends BasePanel {

  @FieldMarker public GridControl2 contentGrid;

  /**
   * Never null, so the row count and the columns work before any group is shown.
   */
  private SupplierIncoming[] incomings = new SupplierIncoming[0];

  public IncomingContentPanel() {
    panelItem = new ControllerItem(this, new TextItem(null, "入荷内容", new Bind("contentGrid", GridControl2.class)));
  }

  @Override
  protected void initialize() {
    contentGrid.setColumns(new Column[] {
      new GridControl.RightAlignedColumn("コード", "0123456") {
        @Override
        protected String getCellText(int row) {
          return String.valueOf(incomings[row].getGoods().gds_code);
        }
      },
      new Column("商品", null) {
        @Override
        protected String getCellText(int row) {
          return incomings[row].getGoodsDisplayName();
        }
      },
      new GridControl.RightAlignedColumn("数量", "99999.99") {
        @Override
        protected String getCellText(int row) {
          return String.valueOf(incomings[row].sin_quantity);
        }
      },
      new Column("種別", "＊＊＊＊") {
        @Override
        protected String getCellText(int row) {
          return incomings[row].getType().desc;
        }
      },
      new Column("保留", "保留") {
        @Override
        protected String getCellText(int row) {
          // Suspended records show 保留; all others show an empty cell.
          return incomings[row].sin_suspended ? "保留" : "";
        }
      }
    });
  }

  /** 入荷グループの内容を表示する。nullならクリアする */
  public void showGroup(SupplierIncomingGroup group) {
    if (group == null) {
      incomings = new SupplierIncoming[0];
    } else {
      incomings = group.getIncomings();
    }
    // The row count is set after the array is swapped so the columns never index past the new
    // array.
    contentGrid.setRowCount(incomings.length);
    contentGrid.redraw();
  }
}
