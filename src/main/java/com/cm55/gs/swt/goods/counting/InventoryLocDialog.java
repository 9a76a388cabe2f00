/*
 * Dialog panel for editing an inventory-location condition: a depot selector, a two-choice stock
 * radio group and a three-choice location-count radio group. The nested editor wraps the panel in
 * a dialog and routes setInput and getOutput to setType and getType. setType fills the controls
 * from a condition. getType builds a fresh condition from the controls, or shows a notice and
 * returns null when no depot is chosen.
 */
package com.cm55.gs.swt.goods.counting;

import com.cm55.gs.bl.pricing.inventory.InventoryLocCondition;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.settings2.DisplayableDepotList;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.widgets.Control;

public class InventoryLocDialog extends BasePanel {

  protected DisplayableDepotList depotSelector;

  /**
   * Shares its name with the RadioItem "inventoryRadios" in the constructor; index 0 is 在庫無 and
   * index 1 is 在庫有.
   */
  @FieldMarker
  public RowPanel inventoryRadios;

  /**
   * Index 0, 1 or 2 corresponds to ロケ無し, ロケ単数 or ロケ複数, and the condition's location count is used
   * directly as this index.
   */
  @FieldMarker
  public RowPanel locCountRadios;

  public static class InventoryEditor extends DialogBase<InventoryLocDialog, InventoryLocCondition> {

    public InventoryEditor(Control parentControl) {
      super(parentControl, "ロケ存在", new InventoryLocDialog());
      // autoPack together with pack sizes the shell to fit the panel's content.
      autoPack = true;
      getShell().pack();
    }

    @Override
    public void setInput(InventoryLocCondition type) {
      panel.setType(type);
    }

    @Override
    public InventoryLocCondition getOutput() {
      return panel.getType();
    }

  }

  public InventoryLocDialog() {

    addChild(depotSelector = new DisplayableDepotList(false, "デポ選択"));

    Item2 controlItem = new ItemList(new Item2[] {

        depotSelector.getPanelItem(),

        new RadioItem("inventoryRadios", new String[]{"在庫無", "在庫有"}),

        new RadioItem("locCountRadios", new String[]{"ロケ無し", "ロケ単数", "ロケ複数"})

        });

    panelItem
    = new ControllerItem(this, new HorizontalAttachments(controlItem, null, null));
  }

  @Override
  protected void initContents() {
  }

  private void doNothing() {
  }

  public void setType(InventoryLocCondition type) {
    // A null input is replaced by a default condition so that both radio groups still get a
    // definite selection. When the condition has no depot, the depot selector is left as it was.
    if (type == null) type = new InventoryLocCondition();
    if (type.getDepot() != null) {
      depotSelector.setDepot(type.getDepot());
    }
    if (type.hasInventory()) {
      inventoryRadios.select(1);
    } else {
      inventoryRadios.select(0);
    }
    // getLocCount is used as a radio index here, so it must be 0, 1 or 2.
    locCountRadios.select(type.getLocCount());
  }

  public InventoryLocCondition getType() {
    // A null result tells the dialog that no condition was produced.
    if (depotSelector.getDepot() == null) {
      SwtUtils.showNotice(getShell(), "デポが選択されていません");
      return null;
    }
    // Stock is true only when the second radio (index 1) is selected; the location count is the
    // radio index as is.
    return new InventoryLocCondition(
      depotSelector.getDepot(),
      inventoryRadios.getSelectionIndex() == 1,
      locCountRadios.getSelectionIndex());
  }
}
