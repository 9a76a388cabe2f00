/*
 * Shows all makers in a grid beside a supplier editor panel; selecting a maker row loads that
 * maker's suppliers into the editor. populate builds the maker list from the session and defines
 * the code and name columns. It then listens for grid selection, sizes the grid and clears the
 * supplier editor.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.bl.maker.MakerList;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.widgets.Control;

/**
 * メーカー／仕入先対応。メーカーを選び、そのメーカーの商品を扱う仕入先を追加・除去する。
 */
public class MakerSupplier extends BasePanel {

  public static class MakerSupplierPanel extends PanelFactory<MakerSupplier> {
    /**
     * Opens the panel in its own window at a fixed size of 600 by 450.
     */
    public MakerSupplierPanel(Control parentControl) {
      super(parentControl, "メーカー／仕入先対応", new MakerSupplier());
      getShell().setSize(600, 450);
    }
  }

  @FieldMarker
  public GridControl2 makerGrid;

  private MakerList makerList;

  private SupplierPanel.SupplierPanelEditor supplierPanel;

  public MakerSupplier() {
    // The supplier editor is registered as a child before the layout refers to its panel item.
    addChild(supplierPanel = new SupplierPanel.SupplierPanelEditor());
    // side by side at half the width each: the supplier list is empty when the window is laid out
    panelItem = new ControllerItem(this, new WeightedColumnGroup(new Item2[] {
        new TextItem(null, "メーカー", new Bind("makerGrid", GridControl2.class)),
        new TextItem(null, "仕入先", supplierPanel.getPanelItem()) }, new int[] { 50, 50 }));
  }

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/customer/MakerSupplier.html");
  }

  @Override
  protected void populate() {
    makerList = new MakerList(session);
    // Cell text is read from makerList by row, so the row count set below must match the list
    // size.
    makerGrid.setColumns(new Column[] {
      new RightAlignedColumn("コード", "1234567890") {
        @Override protected String getCellText(int row) {
          return "" + makerList.getRow(row).getMaker().getGroupCode();
        }
      },
      new Column("名称", null) {
        @Override protected String getCellText(int row) {
          return makerList.getRow(row).getMaker().getName();
        }
      }
    });
    // makerSelection names the handler method below, so the two names must stay the same.
    makerGrid.addListener(GridEvents.GridSelectionEvent.class, this, "makerSelection");
    makerGrid.setRowCount(makerList.size());
    // No maker is selected yet, so the supplier editor starts with no record.
    supplierPanel.setRecordById(null);
  }

  /** 選ばれたメーカーの仕入先を表示する */
  @MethodAnnotation
  public void makerSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means there is no selection and clears the editor; any other row loads that
    // row's maker id.
    supplierPanel.setRecordById(e.row < 0? null:makerList.getRow(e.row).makerId);
  }
}
