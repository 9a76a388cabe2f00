/*
 * Edits one ImportTemplate: a name field, a grid listing its columns with a display toggle and
 * assigned functions, buttons that show or hide columns in bulk, and buttons that move the
 * selected column up or down. The constructor lays out the widgets, initWidgets wires the grid
 * columns and listeners, and showTemplate must run before any cell is drawn or clicked, because
 * every cell and handler reads currentTemplate and colFuncMenu. Edits are written straight into
 * the template object as they happen. The nested factory shows the panel in a window and forwards
 * setTemplate to showTemplate.
 */
package com.cm55.gs.swt.imp;

import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.menu.ContextMenu;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextInput;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * インポート定義編集パネル。列を左右に移動。
 */
public class ImportTemplateEditor extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(ImportTemplateEditor.class);

  @FieldMarker
  public NameTextField nameEdit;

  @FieldMarker
  public GridControl2 columnGrid;

  /**
   * Set only by showTemplate and null before that; the grid callbacks and button handlers
   * dereference it without a check.
   */
  protected ImportTemplate currentTemplate;

  @FieldMarker
  public ContextMenu colFuncMenu;

  @FieldMarker
  public Button upButton;

  @FieldMarker
  public Button downButton;

	@Override
	protected HelpPage getHelpPage() {
		return new HelpPage("window/common/ImportTemplate.html");
	}

  public ImportTemplateEditor() {
    Item2 nameItem = new TextItem("設定名称", new Bind("nameEdit",
        NameTextField.class));
    // The grid fills the centre and the button column sits top-aligned at its right; an empty
    // label separates the visibility buttons from the move buttons. Each button's last argument
    // names the handler method of this class.
    Item2 columnItem = new TextItem(
        "列一覧",
        new BorderAttachments.HorizontalAttachments(null, new BorderAttachments.VerticalAttachments(
          null, new Bind("columnGrid", GridControl2.class), null),
          new AlignedItem.TopAligned(new ItemList(

              new UDButton(null, "全て表示", "showAll"),
              new UDButton(null, "割当済のみ表示", "showFuncs"),
              new UDButton(null, "全て非表示", "hideAll"),
              new LabelItem(null, ""),
              new UDButton("upButton", "上へ", "upColumn"),
              new UDButton("downButton", "下へ", "downColumn")
          ))));
    panelItem = new ControllerItem(this,
      new BorderAttachments.VerticalAttachments(nameItem, columnItem, null)
    );
  }

  @Override
  protected void initWidgets() {

    // Fires on each text change, so the template's name tracks the field as the user types.
    nameEdit.addNamedListener(TextInput.TextChangedEvent.class, this, "nameModified");

    // Grid column index 0 is the label, 1 the display flag and 2 the functions; cellClicked
    // dispatches on these indices, so reordering them here means changing it too.
    columnGrid.setColumns(new GridControl.Column[] {
      new GridControl.RightAlignedColumn("列", "12345") {
        @Override
        protected String getCellText(int row) {
          return currentTemplate.getColumn(row).getColumnLabel();
        }
      },
      new GridControl.TextColumn("表示する", "表示する**") {
        @Override
        protected String getCellText(int row) {
          return currentTemplate.getColumn(row).isDisplay() ? "表示" : "";
        };

        @Override
        protected boolean isEditableCell(int row) {
          return true;
        }
      },
      new GridControl.Column("機能割当", null) {
        @Override
        protected String getCellText(int row) {
          return currentTemplate.getColumn(row).getFuncNames();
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

    // Both move buttons stay disabled until a row is selected and gridSelection recomputes them.
    upButton.setEnabled(false);
    downButton.setEnabled(false);

    // Deferred with invokeLater so that focusing and selecting the name runs after the current
    // event has finished.
    SwtUtils.invokeLater(new Runnable() {
      public void run() {
        nameEdit.setFocus();
        nameEdit.selectAll();
      }
    });
  }

  /**
   * Replaces the edited template, refills the name and row count, and rebuilds the function menu
   * from this template's functions.
   */
  protected void showTemplate(ImportTemplate template) {
    this.currentTemplate = template;
    nameEdit.setText(template.getName());
    columnGrid.setRowCount(template.getColumnCount());
    columnGrid.redraw();

    // Menu entry 0 is the clear entry, so entry i maps to function class i-1; with functions A and
    // B the menu reads (クリア), A, B, and picking B gives index 2, which becomes class index 1.
    ArrayList<String> items = ArrayConverter.toArrayList(template.getFuncNames());
    items.add(0, "(クリア)");
    colFuncMenu = new ContextMenu(getShell(), items.toArray(new String[0]));

  }

  @MethodAnnotation
  public void cellClicked(final GridEvents.GridCellClickEvent event) {
    // Clicking the display column flips the flag at once; gridSelection(null) then refreshes the
    // up and down buttons from the current selection.
    if (event.col == 1) {
      ImportTemplate.VirtualColumn columnDef = currentTemplate.getColumn(event.row);
      columnDef.setDisplay(!columnDef.isDisplay());
      columnGrid.redrawRow(event.row);
      gridSelection(null);
    }
    else if (event.col == 2) {
      // The popup opens directly below the clicked cell: at the cell's left edge and bottom edge.
      Rectangle rect = columnGrid.getCellBounds(event.row, event.col);
      colFuncMenu.show(columnGrid.getControl(), new Point(rect.x, rect.y + rect.height),
        new PopupMenu.IndexCallback<Integer>() {

          public void onIndex(Integer funcIndex) {
            if (log.isTraceEnabled()) log.trace("colFuncMenu selected " + funcIndex);
            // A negative index is ignored and leaves the column unchanged.
            if (funcIndex < 0) return;

            ImportTemplate.VirtualColumn column = currentTemplate.getColumn(event.row);

            if (funcIndex == 0) {
              column.clearFuncs();
            }
            else {

              funcIndex--;
              // Each selection instantiates the class through its no-argument constructor and
              // appends the new function to the column; it does not replace existing ones.
              Class<? extends ColumnFunc> clazz = currentTemplate.getFuncClasses()[funcIndex];
              ColumnFunc columnFunc;
              try {
                columnFunc = clazz.newInstance();
              } catch (Exception ex) {
                throw new InternalError();
              }
              column.addFunc(columnFunc);
            }
            columnGrid.redraw();
          }
        }
      );
    }
  }

  @MethodAnnotation
  public void gridSelection(GridEvents.GridSelectionEvent event) {
  	if (log.isTraceEnabled()) log.trace("gridSelection");
    // Up is enabled for rows 1 to n-1 and down for rows 0 to n-2; with 5 rows and row 4 selected
    // only up is enabled, and a selection of -1 disables both.
    int colIndex = columnGrid.getSelectedRow();
    upButton.setEnabled(colIndex > 0);
    downButton.setEnabled(colIndex >= 0 && colIndex < columnGrid.getRowCount()-1);
  }

  @MethodAnnotation
  public void upColumn(SelectionEvent event) {
    if (log.isTraceEnabled()) log.trace("upColumn");

    int index = columnGrid.getSelectedRow();
    if (index <= 0) return;
    // The selection follows the column to its new position only when moveLeft reports success, so
    // repeated clicks keep moving the same column.
    if (currentTemplate.getColumn(index).moveLeft()) {
      columnGrid.setSelection(index-1, 0);
    }
  }

  @MethodAnnotation
  public void downColumn(SelectionEvent event) {
    if (log.isTraceEnabled()) log.trace("downColumn");
    int index = columnGrid.getSelectedRow();
    // These bounds mirror the enabling rule in gridSelection, so a stale button state cannot move
    // past either end.
    if (index < 0 || columnGrid.getRowCount()-1 <= index) return;
    if (currentTemplate.getColumn(index).moveRight()) {
      columnGrid.setSelection(index+1, 0);
    }
  }

  @MethodAnnotation
  public void showAll(SelectionEvent event) {
    if (log.isTraceEnabled()) log.trace("showAll");
    currentTemplate.showAllColumns();
    columnGrid.redraw();
  }

  @MethodAnnotation
  public void showFuncs(SelectionEvent event) {
    if (log.isTraceEnabled()) log.trace("showFuncs");
    // Recomputes each column's display flag from its function assignments, then repaints.
    currentTemplate.updateDisplayFromFuncs();
    columnGrid.redraw();
  }

  @MethodAnnotation
  public void hideAll(SelectionEvent event) {
    if (log.isTraceEnabled()) log.trace("hideAll");
    currentTemplate.hideAllColumns();
    columnGrid.redraw();
  }

  /**
   * 名前変更通知
   */
  @MethodAnnotation
  public void nameModified() {
    String s = nameEdit.getText();
    currentTemplate.setName(s);
  }

  /**
   * A window holding one new editor panel; TemplateSelectionPanel calls open before setTemplate
   * and clears its reference in onClose.
   */
  static public class ImportTemplateEditorFactory extends BasePanelWindow<ImportTemplateEditor> {

    public ImportTemplateEditorFactory(Control parentControl) {
      super(parentControl, "読込設定", new ImportTemplateEditor());
    }

    @Override
    public void open(Session session) {
      super.open(session);
    }

    public void setTemplate(ImportTemplate template) {
      panel.showTemplate(template);
    }

  }

}
