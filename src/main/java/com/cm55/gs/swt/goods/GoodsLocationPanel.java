/*
 * Edits the storage locations of a given set of goods within one chosen depot. The window hands
 * the goods ids to setInput, which builds the DepotLocationTable that the grid columns read row by
 * row. Selecting a depot creates a fresh DepotLocationSelector popup and points the table at that
 * depot, so setInput has to come first. The buttons clear locations or add a picked location,
 * either for the selected row or for every goods, and getOutput writes the table back and returns
 * true.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.bl.pricing.DepotLocationTable;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.depot.selection.DepotSelectedEvent;
import com.cm55.gs.swt.location.DepotLocationSelector;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.settings2.DisplayableDepotList;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品ロケ設定画面
 *
 */
public class GoodsLocationPanel extends BasePanel {

  /**
   * Dialog wrapper that passes the goods id array in and returns the panel's result.
   */
  public static class GoodsLocationWindow extends BasePanel.InputResultDialog<GoodsLocationPanel, Long[], Boolean> {
    public GoodsLocationWindow(Control parent) {
      super(parent, "商品ロケ設定", new GoodsLocationPanel());
    }
    @Override
    public void setInput(Long[] from) {panel.setInput(from);}

    @Override
    public Boolean getOutput() {
      return panel.getOutput();
    }
  }

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/common/GoodsOperation.html#Location");
  }

  private DisplayableDepotList depotPanel;

  // 商品一覧表
  @FieldMarker public GridControl2 grid;

  /** ロケクリアボタン */
  @FieldMarker public Button clearSelectedButton;
  /** ロケ追加ボタン */
  @FieldMarker public Button addToSelectedButton;

  /** ロケ追加ボタン */
  @FieldMarker public Button addToAllButton;

  /**
   * The depot list sits on top, and below it the grid is in the middle with the per-selection and
   * all-goods button groups on its right.
   */
  public GoodsLocationPanel() {

    // デポ選択パネル
    addSubPanel(depotPanel = new DisplayableDepotList(false, "デポ選択"));
    {
      Item2 buttons = new ItemList(new Item2[] {
        new TextItem(null, "選択商品", new ItemList(new Item2[] {
          new UDButton("clearSelectedButton", "クリア", "clearSelected"),
          new UDButton("addToSelectedButton", "ロケ追加", "addToSelected")
        })),
        new TextItem(null, "全商品", new ItemList(new Item2[] {
          new UDButton(null, "クリア", "clearAll"),
          new UDButton("addToAllButton", "ロケ追加", "addToAll")
        }))
      });

        panelItem = new ControllerItem(this,new BorderAttachments.VerticalAttachments(
      depotPanel.getItem(),
      new BorderAttachments.HorizontalAttachments(
      null,new TextItem(null, "ロケ設定", new Bind("grid",GridControl2.class)),buttons),
      null));
    }
  }

  @Override
  protected void initialize() {
    // Selecting a depot rebuilds the location selector and the row count. Until a depot is
    // selected, locationSelector stays null.
    depotPanel.addListener(DepotSelectedEvent.class, this, "depotSelection");

    // The grid is multi-select, but the per-row actions act only on the row returned by
    // getSelectedRow.
    grid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    grid.setMultiSelect(true);

    // Each cell is computed on demand from locationTable, so the grid's row count must always
    // match locationTable.size().
    grid.setColumns(new Column[] {
      new NumberColumn("コード", "123456789") {
        @Override
        protected Number getNumber(int row) {
          return locationTable.getRow(row).getGoods().gds_code;
        }
      },
      new Column("商品", null) {
        @Override
        protected String getCellText(int row) {
          return locationTable.getRow(row).getGoods().getFullName();
        }
      },
      new Column("ロケ", null) {
        @Override
        protected String getCellText(int row) {
          return locationTable.getRow(row).getLocationString();
        }
      }
    });

    // These stay disabled until gridSelection reports a selected row.
    clearSelectedButton.setEnabled(false);
    addToSelectedButton.setEnabled(false);
  }

  private final void doNothing() {

  }

  private DepotLocationTable locationTable;

  /**
   * Replaces the table with one built for these goods and resizes the grid to match.
   */
  public void setInput(Long[] goodsIdArray) {
    locationTable = new DepotLocationTable(session, goodsIdArray);
    grid.setRowCount(locationTable.size());
  }

  /**
   * Writes every pending change in the table and reports success.
   */
  public Boolean getOutput() {
    locationTable.write();
    return true;
  }

  /** ロケ選択 */
  private DepotLocationSelector locationSelector;

  @MethodAnnotation public void depotSelection(DepotSelectedEvent e) {
    // The previous depot's popup is disposed before it is replaced, so each depot change keeps
    // only one selector alive.
    if (locationSelector != null) locationSelector.dispose();
    locationSelector = new DepotLocationSelector(getShell(), (Depot) e.depot);
    locationTable.setDepot((Depot)e.depot);
    grid.setRowCount(locationTable.size());
  }

  @MethodAnnotation() public void gridSelection(GridEvents.GridSelectionEvent e) {
    clearSelectedButton.setEnabled(e.row >= 0);
    addToSelectedButton.setEnabled(e.row >= 0);
  }

  @MethodAnnotation() public void clearSelected(SelectionEvent e) {
    int row = grid.getSelectedRow();
    if (row < 0) return;
    locationTable.getRow(row).clear();
    grid.redrawRow(row);
  }

  /**
   * The popup is anchored at the button, and the chosen location is added to the row captured when
   * the button was pressed.
   */
  @MethodAnnotation() public void addToSelected(SelectionEvent e) {
    int row=grid.getSelectedRow();
    if (row < 0) return;
    locationSelector.show(addToSelectedButton,1024,new PopupSelector.Callback<DepotLocation>() {
      @Override
      public void selected(DepotLocation depotLoc) {
        locationTable.getRow(row).addLocation(depotLoc.f_id);
        grid.redrawRow(row);
      }
    });
  }

  @MethodAnnotation() public void clearAll(SelectionEvent e) {
    locationTable.clearAll();
    grid.redraw();
  }

  @MethodAnnotation() public void addToAll(SelectionEvent e) {
    // Does nothing until a depot has been selected, because the selector is created only in
    // depotSelection.
    if (locationSelector == null) return;
    locationSelector.show(addToAllButton,1024,new PopupSelector.Callback<DepotLocation>() {
      @Override
      public void selected(DepotLocation depotLoc) {
        // The chosen location is assigned to every goods in the table, and then the whole grid is
        // repainted.
        locationTable.assignLocation(depotLoc.f_id);
        grid.redraw();
      }
    });
  }

}
