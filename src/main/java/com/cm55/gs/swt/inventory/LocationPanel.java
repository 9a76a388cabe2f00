/*
 * Shows the storage locations of a goods record in a two-column grid, rebuilding a
 * GoodsLocationsModel from the record on each refresh. Subclasses call buildPanel to place the
 * grid above their own controls. LocationViewer passes none and is read-only, while LocationEditor
 * adds buttons that add a location through a selector popup and delete one after a confirmation.
 * The grid cells read locationModel by row, so the model is rebuilt before the row count is set.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.gs.bl.stock.GoodsLocationsModel;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.location.LocationSelector;
import com.cm55.gs.swt.popup.PopupSelector.IndexCallback;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * ロケーションを表示・編集する
 */
public abstract class LocationPanel extends RecordPanel<Goods> {
  public static class LocationEditor extends LocationPanel {

    public LocationEditor() {
      super(true);
      Item2 controlItem = new RightAligned(new ItemGroup(new Item2[] {new UDButton("addButton", "追加", "add"), new UDButton("deleteButton", "削除", "delete")}));
        buildPanel(controlItem);
    }

    /**
     * Both buttons follow the enabled flag before the base class applies its own state.
     */
    @Override protected void applyEnabled() {addButton.setEnabled(enabled); deleteButton.setEnabled(enabled); super.applyEnabled();}

    @FieldMarker public Button addButton;
    @FieldMarker public Button deleteButton;

    protected LocationSelector locationSelector;

    @Override
    protected void setupControls() {
      // The base call sets the columns first, then the selection listener that drives the delete
      // button is attached.
      super.setupControls();
      locGrid.addListener(GridSelectionEvent.class, this, "locSelection");
      locationSelector = new LocationSelector(getShell(), session);
    }

    @Override
    protected void refreshView() {
      super.refreshView();
      // Add works only when a record is loaded. Delete starts disabled because the base refresh
      // clears the selection.
      addButton.setEnabled(record != null);
      deleteButton.setEnabled(false);
    }

    @MethodAnnotation public void locSelection(GridSelectionEvent event) {
      deleteButton.setEnabled(event.row >= 0);
    }

    @MethodAnnotation public void add(SelectionEvent event) {
      // On a successful add, the grid is resized and the new location is selected at the index the
      // model reports for it. A non-null result is shown as a notice instead.
      locationSelector.open(addButton, 128, new IndexCallback<DepotLocation>() {
        @Override public void selected(DepotLocation depotLoc) {
          String err = locationModel.addLocation(depotLoc);
          if (err == null) {
            locGrid.setRowCount(locationModel.getSlotCount());
            locGrid.setSelection(locationModel.indexOfLocation(depotLoc), 0);
            deleteButton.setEnabled(true);
          } else {
            SwtUtils.showNotice(getShell(), err);
          }
        }
      });
    }

    @MethodAnnotation public void delete(SelectionEvent event) {
      int row = locGrid.getSelectedRow();
      if (row < 0) return;
      boolean yes = SwtUtils.askYesNo(getShell(), "このロケを削除します");
      if (!yes)return;
      // The row adjustment and grid refresh below run whether or not removeSlot returned an error.
      String err = locationModel.removeSlot(row);
      if (err != null) SwtUtils.showNotice(getShell(), err);
      // If the removed row was the last one, the selection steps back: deleting row 2 of 3 leaves
      // 2 rows, so row 1 is selected.
      if (row >= locationModel.getSlotCount())row--;
      locGrid.setRowCount(locationModel.getSlotCount());
      locGrid.setSelection(row, 0);
    }
  }
  @SuppressWarnings("unused")
  private static final Log log = LogFactory.getLog(LocationPanel.class);

  /** ロケーションリスト */
  @FieldMarker public GridControl2 locGrid;


  /**
   * The editable flag is passed to RecordPanel together with the Goods record type.
   */
  public LocationPanel(boolean editable) {super(Goods.class, editable);}

  protected void buildPanel(Item2 controlItem) {
    // controlItem may be null, as it is for the viewer, which leaves only the grid.
    panelItem = new ControllerItem(this, new VerticalAttachments(null, new Bind("locGrid", GridControl2.class), controlItem));
  }

  @Override
  protected void setupControls() {
    locGrid.setMultiSelect(true);
    locGrid.setColumns(new GridControl.Column[] {
        new GridControl.Column("ロケ", "1111-1111") {
          @Override protected String getCellText(int row) {return locationModel.getSlot(row).getDepotLocCode();}
        },
        new GridControl.Column( "名称", null) {
          @Override protected String getCellText(int row) {return locationModel.getSlot(row).getLocationName();}
        }
    });
  }
  protected GoodsLocationsModel locationModel;

  @Override
  protected void refreshView() {
    // With no record the grid is emptied and the previous model is left untouched.
    if (record == null) {
      locGrid.setRowCount(0);
      return;
    }
    locationModel = new GoodsLocationsModel(record);
    locGrid.setRowCount(locationModel.getSlotCount());
    // Passing -1, -1 clears the selection so no row is preselected after a refresh.
    locGrid.setSelection(-1,-1);
  }

  public static class LocationViewer extends LocationPanel {

    public LocationViewer() {
      super(false);
      buildPanel(null);
    }
  }
}
