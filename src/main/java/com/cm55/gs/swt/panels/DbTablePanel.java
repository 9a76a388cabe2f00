/*
 * A read-only browser over a TableRegistry, laid out as three weighted columns of 33, 33 and 34.
 * The left column lists every table by number and name, with a count below. The middle column
 * shows the selected table's name and identity name and lists its fields. The right column shows
 * the selected field's name and column name. Selecting a table fills the field grid from that
 * table and clears the field selection. Field rows are always read from selectedTable, so the
 * field side depends on a table having been picked first. The registry is created once, when the
 * controls are initialised.
 */
package com.cm55.gs.swt.panels;

import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.TableRegistry;
import com.cm55.gs.orm.TableRegistry.ColumnInfo;
import com.cm55.gs.orm.TableRegistry.TableInfo;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SizedBase;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class DbTablePanel extends BasePanel {
  private static final Logger LOG = LogFactory2.getLogger(DbTablePanel.class);

  public static class DbTableDialog extends PanelFactory<DbTablePanel> {
    public DbTableDialog(Control control) {
      // The dialog only supplies the parent control, the window title and a new panel to the base
      // factory.
      super(control, "DBテーブル", new DbTablePanel());
    }
  }

  
  @Override
  protected HelpPage getHelpPage() {
    // The help path is relative and is resolved by HelpPage.
    return new HelpPage("window/system/DBTables.html");
  }

  public DbTablePanel() {
    Item2 allTableItem = new TextItem(null, "全テーブル", 
      new VerticalAttachments(
        null,
        new Bind("tableGrid", GridControl2.class),
        new LabelItem("tableCountLabel", "")
      ));
    
    Item2 oneTableItem = new TextItem("tableGroup", "", 
        new WeightedRowGroup(
            new Item2[] { new Bind("tableDescArea", SizedBase.class), new Bind("fieldGrid", GridControl2.class) },
            new int[] { 50, 50 }
        ));
    
    Item2 oneFieldItem = new TextItem("fieldGroup", "", 
        new WeightedRowGroup(     
            new Item2[] { new Bind("fieldDescArea", SizedBase.class), new Bind("fieldPropArea", SizedBase.class) },
            new int[] { 50, 50 }
        ));

    panelItem = new ControllerItem(this, 
      new WeightedColumnGroup(
        new Item2[] {allTableItem, oneTableItem, oneFieldItem}, 
        new int[] { 33, 33, 34 }
      ));
    
  }
  
  @Override
  protected void initControls() {
    
    // The registry is built here and not in the constructor, so the grids are filled only once the
    // bound controls exist.
    tableModel = new TableRegistry();
    
    tableGrid.setMultiSelect(true);
    tableGrid.setColumns(new Column[] {
      new NumberColumn("No.", "123456") {
        @Override
        protected Number getNumber(int row) {
          return tableModel.getTable(row).mapping.getTableNo();
        }
      },
      new Column("テーブル", null) {
      @Override
      protected String getCellText(int row) {
        return tableModel.getTable(row).tableName;
      }
      }
    });
    tableGrid.setRowCount(tableModel.getTableCount());
    // The listener is named by a string, so renaming tableSelection without changing this argument
    // breaks table selection; the same holds for fieldSelection below.
    tableGrid.addListener(GridEvents.GridSelectionEvent.class, this, "tableSelection");
    tableCountLabel.setText(tableModel.getTableCount() + " 個");
    
    fieldGrid.setMultiSelect(true);
    fieldGrid.setColumns(new Column[] {
      new Column("フィールド", null) {
        @Override
        protected String getCellText(int row) {
          // The field grid's row count is set only from selectedTable.columns.length, so each row
          // index stays inside that array.
          return selectedTable.columns[row].fieldName;
        }
      }      
    });
    fieldGrid.addListener(GridEvents.GridSelectionEvent.class, this, "fieldSelection");
        
  }
  
  private final void reset() {
    
    
  }
  
  private TableRegistry tableModel;
  private TableInfo selectedTable;
  private ColumnInfo selectedField;
  

  @MethodAnnotation
  public void tableSelection(GridEvents.GridSelectionEvent e1) {
    // A negative row means nothing is selected, so the table side is cleared and the field list is
    // emptied.
    if (e1.row < 0) {
      selectedTable = null;
      tableGroup.setText("");
      tableDescArea.setText("");
      fieldGrid.setRowCount(0);
      return;
    } 
    
    selectedTable = tableModel.getTable(e1.row);
    tableGroup.setText(selectedTable.tableName);
    tableDescArea.setText(selectedTable.identityName);
    fieldGrid.setRowCount(selectedTable.columns.length);
    // The field selection is reset so that the field pane is not left pointing at a row of the
    // previous table.
    fieldGrid.setSelection(-1, -1);
  }

  @MethodAnnotation
  public void fieldSelection(GridEvents.GridSelectionEvent e1) {
    if (e1.row < 0) {
      selectedField = null;
      fieldGroup.setText("");
      fieldDescArea.setText("");
      fieldPropArea.setText("");
      return;
    } 
    
    // The index goes into the current table's columns. This matches the grid because its row count
    // came from that same array.
    selectedField = selectedTable.columns[e1.row];
    fieldGroup.setText(selectedField.fieldName);
    fieldDescArea.setText(selectedField.columnName);
    // The property area is always blanked, and no field properties are shown.
    fieldPropArea.setText("");
  }
  
  @FieldMarker
  public GridControl2 tableGrid;  
  @FieldMarker
  public Label tableCountLabel;
  @FieldMarker
  public Group tableGroup;
  @FieldMarker
  public SizedBase tableDescArea;
  @FieldMarker
  public GridControl2 fieldGrid;
  @FieldMarker
  public Group fieldGroup;
  @FieldMarker
  public SizedBase fieldDescArea;
  @FieldMarker
  public SizedBase fieldPropArea;
  
}
