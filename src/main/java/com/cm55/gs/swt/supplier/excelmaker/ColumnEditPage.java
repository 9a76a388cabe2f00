/*
 * Edits one import template's columns in a three-column grid showing the column number, its
 * visibility and the functions assigned to it. The constructor only describes the layout; the
 * @FieldMarker fields are used by initControls, which sets up the grid columns, the listeners and
 * the function menu. The names passed to UDButton and addListener are the names of this class's
 * @MethodAnnotation handlers. showTemplate must run before the grid draws any rows, because every
 * cell callback reads the template field through getOrderedColumn, which indexes rows in display
 * order.
 */
package com.cm55.gs.swt.supplier.excelmaker;

import com.cm55.gs.bl.supplier.xls.ColumnType;
import com.cm55.gs.bl.supplier.xls.Template;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.ContextMenu;
import com.cm55.gs.swt.popup.PopupMenu;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.ui.AlignedItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class ColumnEditPage extends BasePanel {
  
  private final static Logger log = LogFactory2.getLogger(ColumnEditPage.class);
  
  /** テンプレート名称 */
  @FieldMarker public Label nameLabel;
  
  /** カラムリスト */
  @FieldMarker public GridControl2 columnGrid;
  
  /** このエディタの読込設定 */
  protected Template template;

  /**
   * The item order follows ColumnType.descriptions; the index chosen in the menu is used as an
   * index into ColumnType.values(), and index 0 clears the functions.
   */
  @FieldMarker public ContextMenu colFuncMenu;
  
  /**
   * Enabled or disabled only in gridSelection, according to the selected row.
   */
  @FieldMarker public Button upButton;
  
  @FieldMarker public Button downButton;
  
  public ColumnEditPage() {
    // Lays out the template name at the top and, below it, the grid with a column of buttons to
    // its right; the blank LabelItem separates the show/hide buttons from the move buttons.
    Item2 nameItem = new TextItem("設定名称", new LabelItem("nameLabel", ""));
    Item2 columnItem = new TextItem("列一覧",
      new BorderAttachments.Horizontal(
        null,
        new BorderAttachments.Vertical(null,
          new Bind("columnGrid", GridControl2.class), null),
        new AlignedItem(
          new ItemList(new Item2[] {
            new UDButton(null,"全て表示", "showAll"),
            new UDButton(null, "割当済のみ表示", "showFuncs"),
            new UDButton(null, "全て非表示", "hideAll"),
            new LabelItem(null, ""),
            new UDButton("upButton", "上へ", "upColumn"),
            new UDButton("downButton", "下へ", "downColumn")
          })
        )      
      )
    );
    
    Item2 all = new BorderAttachments.Vertical(nameItem, columnItem, null);
    panelItem = new ControllerItem(this, all);   
  }
  
  @Override
  protected void initControls() {
    // Each cell callback looks up the column at that grid row, so the grid always reflects the
    // template's current order.
    columnGrid.setColumns(new Column[] {
      new RightAlignedColumn("列", "12345") {
        @Override
        protected String getCellText(int row) {
          return template.getOrderedColumn(row).getColumnNumber();
        }
      },
      new TextColumn("表示する", "表示する**") {
        @Override
        protected String getCellText(int row) {
          return template.getOrderedColumn(row).isVisible() ? "表示" : "";
        }
        
        @Override
        protected boolean isEditableCell(int row) {
          return true;
        }
      },
      new Column("機能割当", null) {
        @Override
        protected String getCellText(int row) {
          return template.getOrderedColumn(row).getFuncDescription(); 
        }

        @Override
        protected boolean isEditableCell(int row) {
          return true;
        }
        
      }
    });
    columnGrid.setMultiSelect(true);
    columnGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    columnGrid.addListener(GridEvents.GridCellClickEvent.class, this, "cellClicked");
    
    // Created here rather than in the constructor because it needs the panel's shell.
    colFuncMenu = new ContextMenu(getShell(), ColumnType.descriptions);
    
    // Both start disabled, because no row is selected yet.
    upButton.setEnabled(false);
    downButton.setEnabled(false);
  }
  
  protected void showTemplate(Template template) {
    this.template = template;
    nameLabel.setText(template.getName());
    // Resets the row count to the new template's column count and redraws all rows, since the
    // previous template may have had a different number of columns.
    columnGrid.setRowCount(template.getColumnCount());
    columnGrid.redraw();
  }
  
  @MethodAnnotation
  public void cellClicked(GridEvents.GridCellClickEvent e1) {
    // Column 1 toggles visibility and column 2 opens the function menu; clicks on column 0 do
    // nothing.
    if (e1.col == 1) {
      // 表示・非表示の切り替え
      Template.Column columnDef = template.getOrderedColumn(e1.row);
      columnDef.setVisible(!columnDef.isVisible());
      columnGrid.redrawRow(e1.row);
      // Passing null re-evaluates the move buttons without a selection event.
      gridSelection(null);
    } else if (e1.col == 2) {
      // 機能割当メニューをセルの下に表示する
      Rectangle rect = columnGrid.getCellBounds(e1.row, e1.col);
      // The menu is anchored at the cell's bottom-left corner, for example at (40, 60) for a cell
      // at x 40, y 40 and height 20.
      colFuncMenu.show(columnGrid.getControl(), new Point(rect.x, rect.y + rect.height), new PopupMenu.Callback<Integer>() {
        @Override
        public void onSelected(Integer funcIndex) {
          // A negative index means the menu closed without a choice.
          if (funcIndex < 0) return;
          Template.Column column = template.getOrderedColumn(e1.row);
          if (funcIndex == 0) {
            column.clearFuncs();
          } else {
            // addFunc returns an error message instead of throwing; when there is one, it is shown
            // and the grid is not redrawn.
            String error = column.addFunc(ColumnType.values()[funcIndex]);
            if (error != null) {
              SwtUtils.showNotice(getShell(), error);
              return;            
            }
          }
          columnGrid.redraw();          
        }
      });
    }
  }
  
  @MethodAnnotation
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("gridSelection");
    // For example, with 5 rows: row 0 enables only Down, row 4 enables only Up, and no selection
    // (-1) disables both.
    int colIndex = columnGrid.getSelectedRow();
    upButton.setEnabled(colIndex > 0);
    downButton.setEnabled(colIndex >= 0 && colIndex < columnGrid.getRowCount() - 1);
  }
  
  @MethodAnnotation
  public void upColumn(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("upColumn");
    int index = columnGrid.getSelectedRow();
    if (index <= 0) return;
    // The selection moves with the column only when moveUp reports that the move happened.
    if (template.getOrderedColumn(index).moveUp()) columnGrid.setSelection(index - 1, 0);    
  }
  
  @MethodAnnotation
  public void downColumn(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("downColumn");
    int index = columnGrid.getSelectedRow();
    // Refuses to move when nothing is selected or the last row is selected, matching the state of
    // the Down button.
    if (index < 0 || columnGrid.getRowCount()-1 <= index) return;
    if (template.getOrderedColumn(index).moveDown()) columnGrid.setSelection(index + 1, 0);
    
  }
   
  @MethodAnnotation
  public void showAll(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("showAll");
    template.showAllColumns();
    columnGrid.redraw();
  }
  
  @MethodAnnotation
  public void showFuncs(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("showFuncs");
    // Makes visibility follow whether functions are assigned, then redraws because several rows
    // may change.
    template.syncVisibilityWithFuncs();
    columnGrid.redraw();
  }
  
  @MethodAnnotation
  public void hideAll(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("hideAll");
    template.hideAllColumns();
    columnGrid.redraw();
  }

  /**
   * Wraps the page in a window titled "読込設定"; setTemplate forwards to showTemplate, so it can also
   * switch the template of a window that is already open.
   */
  public static class ColumnEditPageFactory extends BasePanelWindow<ColumnEditPage>{

    public ColumnEditPageFactory(Control parentControl) {
      super(parentControl, "読込設定", new ColumnEditPage());
    }
    @Override
    public void open(Session session) {
      super.open(session);
    }
    
    public void setTemplate(Template template) {
      panel.showTemplate(template);
    }
  }


}
