/*
 * Panel factory that shows the customer extraction panel with an export button. In AnalysisPanel,
 * setUp gets the Customer store, defines the grid columns and registers filterChanged on the
 * counting panel's filter list. Each relevant filter change reloads the customers array from the
 * current ids and resizes the grid. Grid cells read that array by row. Clicking a row fires a
 * selection event on the store with the panel as source. export sends the same ids to an
 * ExportDialog for CustomerExporter.General.
 */
package com.cm55.gs.swt.customer.counting.analysis;

import com.cm55.gs.bl.filter.FilterList;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.export.CustomerExporter;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.swt.customer.counting.CustomerCountingPanel;
import com.cm55.gs.swt.exportsettings.ExportPanel.CustomerExportPanel;
import com.cm55.gs.swt.exportsettings.ExportPanel.ExportDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 顧客抽出。条件で顧客を抽出して一覧し、抽出した顧客をエクスポートする。一覧の行をクリックするとその顧客を
 * 選択として通知する（顧客ストアの選択イベント）。
 */
public class CustomerAnalysis extends BasePanel.PanelFactory<CustomerAnalysis.AnalysisPanel> {

  public CustomerAnalysis(Control parent) {
    super(parent, "顧客抽出", new AnalysisPanel());
  }

  @Override
  protected Item2 buttonsItem() {
    // The button's last argument names the annotated export method it calls when pressed.
    return new BorderAttachments.HorizontalAttachments(null, null, new UDButton(null, "ｴｸｽﾎﾟｰﾄ", "export"));
  }

  /** 抽出した顧客をエクスポートする */
  @MethodAnnotation
  public void export(SelectionEvent e) {
    Long[] ids = panel.getCustomerIds();
    // With no matches the user gets a notice, and no export dialog is built.
    if (ids.length == 0) {
      SwtUtils.showNotice(getShell(), "抽出された顧客がありません");
      return;
    }
    new ExportDialog<CustomerExporter.General, Long[]>(getShell(), new CustomerExportPanel<CustomerExporter.General, Long[]>())
      .runExport(panel.session, CustomerExporter.General.class, ids);
  }

  /** 抽出条件と抽出された顧客の一覧 */
  public static class AnalysisPanel extends BasePanel {

    protected CustomerCountingPanel countingPanel;

    /** 抽出された顧客のグリッド */
    @FieldMarker
    public GridControl2 customerGrid;

    protected RecordStore<Customer> customerStore;

    /** 抽出された顧客 */
    protected Customer[] customers = new Customer[0];

    public AnalysisPanel() {
      addChild(countingPanel = new CustomerCountingPanel());
      panelItem = new ControllerItem(this, new BorderAttachments.Horizontal(
        countingPanel.getPanelItem(),
        new TextItem(null, "抽出顧客", new Bind("customerGrid", GridControl2.class)),
        null));
    }

    /** 抽出された顧客のID */
    public Long[] getCustomerIds() {
      return countingPanel.getCustomerIds();
    }

    @Override
    protected void setUp() {
      // The store is fetched here, once the session exists. Both row clicks and filterChanged use
      // it.
      customerStore = session.getStore(Customer.class);
      customerGrid.setColumns(new Column[] {
        new Column("ｺｰﾄﾞ", "1234567890") {
          @Override
          protected String getCellText(int row) {
            return "" + customers[row].cst_code;
          }
          @Override
          protected void onRowClicked(int row) {
            // The panel itself is passed as event source, so listeners on the store can tell where
            // the selection came from.
            customerStore.fireSelection(AnalysisPanel.this, customers[row]);
          }
        },
        new Column("名称", null) {
          @Override
          protected String getCellText(int row) {
            return customers[row].getName();
          }
          @Override
          protected void onRowClicked(int row) {
            customerStore.fireSelection(AnalysisPanel.this, customers[row]);
          }
        }
      });
      // Registered by method name, so renaming filterChanged breaks this link without any compile
      // error.
      countingPanel.getFilterList().addListener(FilterList.ChangeEvent.class, this, "filterChanged");
    }

    @MethodAnnotation
    public void filterChanged(FilterList.ChangeEvent e) {
      // Events that neither change a value nor need a resort are ignored, so the database is not
      // queried for them.
      if (!e.valueChanged && !e.resortNeeded) return;
      // Setting the row count from the new array's length keeps every row index that a cell
      // callback receives inside customers.
      customers = customerStore.selectByIds(null, getCustomerIds());
      customerGrid.setRowCount(customers.length);
      customerGrid.redraw();
    }
  }
}
