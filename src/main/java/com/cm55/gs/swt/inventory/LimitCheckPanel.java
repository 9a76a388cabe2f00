/*
 * Lists stock past, near or without an expiry date across depots, reusing the expiry grid.
 * ExpiryModel holds the sort order and the loaded rows. Each reload runs the model's load inside a
 * progress dialog and then hands the model to the grid.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.stock.ExpiryModel;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.register.expiry.ExpiryLimitGrid;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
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
 * 期限管理。全デポの期限切れ・猶予期間中・不明の在庫を一覧し、最早期限日を設定する（レジの期限タブと同じ表）。
 */
public class LimitCheckPanel extends BasePanel {

  public static class LimitCheckDialog extends BasePanel.PanelFactory<LimitCheckPanel> {
    public LimitCheckDialog(Control parent) {
      super(parent, "期限管理", new LimitCheckPanel());
    }
  }

  @FieldMarker public RowPanel sortRadios;

  private ExpiryLimitGrid grid;

  private ExpiryModel model;

  public LimitCheckPanel() {
    // The shared expiry grid is a child panel, so its item is placed into this layout.
    addChild(grid = new ExpiryLimitGrid());
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
        new TextItem(null, "並び順", new RadioItem("sortRadios", ExpiryModel.SortOrder.descriptions, "sortSelection")),
        grid.getPanelItem(),
        null));
  }

  @Override
  protected void initPanel() {
    model = new ExpiryModel(session);
    // Sets the radio to the model's default sort, using the enum ordinal as the radio index.
    sortRadios.select(model.getSortOrder().ordinal());
    reload();
  }

  @MethodAnnotation
  public void sortSelection(SelectionEvent e) {
    int index = sortRadios.getSelectionIndex();
    // A negative index means no radio is selected, so nothing reloads.
    if (index < 0) return;
    // Radio index maps to values() order, so descriptions must list the labels in enum declaration
    // order.
    model.setSortOrder(ExpiryModel.SortOrder.values()[index]);
    reload();
  }

  private void reload() {
    // The load runs under the progress dialog and reports progress through info.
    new ProgressDialog(getShell(), "期限チェック中").run(new Task<Object>() {
      public Object execute(ProgressTracker info) {
        model.load(info);
        return null;
      }
    });
    // The grid gets the model only after the load has finished.
    grid.setModel(model);
  }
}
