package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.stock.ExpiryModel;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.Task;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 期限管理。期限切れ・猶予期間中・不明の在庫を一覧する。
 */
public class LimitCheckPanel extends BasePanel {

  public static class LimitCheckDialog extends BasePanel.PanelFactory<LimitCheckPanel> {
    public LimitCheckDialog(Control parent) {
      super(parent, "期限管理", new LimitCheckPanel());
    }
  }

  @FieldMarker public RowPanel sortRadios;
  @FieldMarker public GridControl2 limitGrid;

  private ExpiryModel model;

  public LimitCheckPanel() {
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
        new TextItem(null, "並び順", new RadioItem("sortRadios", ExpiryModel.SortOrder.descriptions, "sortSelection")),
        new Bind("limitGrid", GridControl2.class),
        null));
  }

  @Override
  protected void initPanel() {
    model = new ExpiryModel(session);
    limitGrid.setColumns(new GridControl.Column[] {
        new GridControl.TextColumn("状態", "△") {
          @Override protected String getCellText(int row) { return model.getSlot(row).getState().mark; }
        },
        new GridControl.RightAlignedColumn("商品コード", "0000000") {
          @Override protected String getCellText(int row) { return String.valueOf(model.getSlot(row).getGoods().gds_code); }
        },
        new GridControl.TextColumn("商品名", "あいうえおかきくけこさしすせそ") {
          @Override protected String getCellText(int row) { return model.getSlot(row).getGoods().gds_name; }
        },
        new GridControl.TextColumn("デポ・ロケ", "あいうえおかきく") {
          @Override protected String getCellText(int row) { return model.getSlot(row).getDepotName(); }
        },
        new GridControl.RightAlignedColumn("在庫", "000000") {
          @Override protected String getCellText(int row) { return model.getSlot(row).getInventoryText(); }
        },
        new GridControl.TextColumn("猶予", "000日") {
          @Override protected String getCellText(int row) { return model.getSlot(row).getWindowText(); }
        },
        new GridControl.TextColumn("最早期限", "2000/00/00") {
          @Override protected String getCellText(int row) { return model.getSlot(row).getEarliestText(); }
        }
    });
    sortRadios.select(model.getSortOrder().ordinal());
    reload();
  }

  @MethodAnnotation
  public void sortSelection(SelectionEvent e) {
    int index = sortRadios.getSelectionIndex();
    if (index < 0) return;
    model.setSortOrder(ExpiryModel.SortOrder.values()[index]);
    reload();
  }

  private void reload() {
    new ProgressDialog(getShell(), "期限チェック中").run(new Task<Object>() {
      public Object execute(ProgressTracker info) {
        model.load(info);
        return null;
      }
    });
    limitGrid.setRowCount(model.size());
    limitGrid.redraw();
  }
}
