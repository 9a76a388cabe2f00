/*
 * Shows the rows an ImportModel has read in a DataTable, with three status columns (row number,
 * warning mark, enabled mark) ahead of the data columns, and a lower grid listing the warnings of
 * the single selected row. Row text is supplied on demand through fillItem once setDataModel has
 * set the item count. Buttons mark the selected rows as enabled or disabled for import and run
 * furigana assignment over the model. The factory wraps the panel as a dialog whose input and
 * output are the same model, carrying the user's changes.
 */
package com.cm55.gs.swt.imp;

import com.cm55.gs.db.imp.ImportModel;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.widget.table.DataSelectionEvent;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.gs.swt.widget.table.FillItemEvent;
import com.cm55.gs.swt.supplier.excelmaker.FuriganaAssigner;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * インポートデータ確認パネル。
 * ふりがな生成や、行毎の選択を行う。
 */
public class SimpleImportConfirmPanel<Model extends ImportModel>
extends BasePanel
{

  private static final Logger log = LogFactory2.getLogger(SimpleImportConfirmPanel.class);

  @Override
  public HelpPage getHelpPage() {
    return new HelpPage("window/common/SimpleImportConfirm.html");
  }


  @FieldMarker
  public DataTable dataTable;

  @FieldMarker
  public Button enableButton;

  @FieldMarker
  public Button disableButton;

  @FieldMarker
  public GridControl2 warningGrid;

  private Model dataModel;

  /**
   * Replaced when exactly one row is selected; the warning grid reads it by row index, so its row
   * count must match this list's size.
   */
  private List<String> warnings = new ArrayList<>();

  public SimpleImportConfirmPanel() {
    Item2 confirmItem = new TextItem(null, "読込データ",
        new BorderAttachments.VerticalAttachments(null,
          new Bind("dataTable", DataTable.class),
          new AlignedItem.RightAligned(new ItemGroup(
            new UDButton(null, "ふりがな", "furigana"),
            new UDButton("enableButton", "読込有効に", "makeEnabled"),
            new UDButton("disableButton", "読込無効に", "makeDisabled")
        ))));

    Item2 warningItem = new TextItem(null, "警告内容",
        new Bind("warningGrid", GridControl2.class));

    panelItem = new ControllerItem(this,
        new WeightedRowGroup(
          new Item2[] {confirmItem, warningItem},
          new int[] {80, 20}));
  }


  /**
   * Widgetの初期化
   */
  @Override
  protected void initWidgets() {
    dataTable.registerNamedListener(DataSelectionEvent.class, this, "dataSelection");
    dataTable.registerNamedListener(FillItemEvent.class, this, "fillItem");

    enableButton.setEnabled(false);
    disableButton.setEnabled(false);

    warningGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("警告", null) {
        @Override
        protected String getCellText(int row) {
          return warnings.get(row);
        };
      }
    });

  }

  /**
   * Number of status columns ahead of the data, so data column i appears at table column i+3.
   */
  private static final int STATUS_COLUMN_COUNT = 3;

  /**
   * データ読込モデルを設定する。
   * @param dataModel
   */
  public void setDataModel(Model dataModel) {
    // Columns are built here rather than in initWidgets because their titles, widths and alignment
    // come from the model.
    this.dataModel = dataModel;

    dataTable.setHeaderVisible(true);

    dataTable.addColumn("[行]", 50, 2);
    dataTable.addColumn("[警告]", 50, 1);
    dataTable.addColumn("[読込]", 50, 1);
    assert dataTable.getColumnCount() == STATUS_COLUMN_COUNT;

    // Shared width for columns with no width of their own: 800 divided by the layout column count,
    // e.g. 4 layout columns gives 200.
    int defaultWidth = 800 / dataModel.getLayoutColumns();

    for (int col = 0; col < dataModel.getDataColumnCount(); col++) {
      String title = dataModel.getColumnTitle(col);
      int width = dataModel.getColumnWidth(col);
      if (width <= 0) width = defaultWidth;
      int shift = dataModel.getColumnShift(col);
      // Model alignment codes map as 0 to left, 1 to centre, and any other value, negatives
      // included, to right.
      switch (shift) {
        case 0:
          shift = SWT.LEFT;
          break;
        case 1:
          shift = SWT.CENTER;
          break;
        default:
          shift = SWT.RIGHT;
          break;
      }
      if (log.isTraceEnabled()) log.trace("title:" + title + ", width:"+ width +", shift:"+shift);
      dataTable.addColumn(title, width, shift);
    }
    // The item count decides how many rows the table will request through fillItem.
    dataTable.setItemCount(dataModel.getRowCount());
  }

  @MethodAnnotation
  public void dataSelection(DataSelectionEvent event) {
    // Cleared first so the warning grid is empty unless exactly one row is selected.
    warningGrid.setRowCount(0);
    if (event.count == 1) {
      warnings = dataModel.getWarnings(event.first);
      warningGrid.setRowCount(warnings.size());
    }
    // Enable and disable act on any non-empty selection, multi-row included.
    enableButton.setEnabled(event.count > 0);
    disableButton.setEnabled(event.count > 0);
  }

  @MethodAnnotation
  public void fillItem(FillItemEvent event) {

    assert event.index < dataModel.getRowCount();

    List<String> rowStr = new ArrayList<>();

    dataModel.getRow(event.index);
    // The row number is shown 1-based.
    rowStr.add("" + (event.index+1));
    rowStr.add(dataModel.hasWarning(event.index) ? "あり" : "");
    rowStr.add(dataModel.isEnabled(event.index) ? "○" : "");

    assert rowStr.size() == STATUS_COLUMN_COUNT;

    // Data cells follow the status columns; a null cell is shown as an empty string.
    for (int index = 0; index < dataModel.getDataColumnCount(); index++) {
      String s = dataModel.getRow(event.index).getCellText(index);
      if (s == null) s = "";
      rowStr.add(s);
    }
    event.item.setText(rowStr.toArray(new String[0]));

  }

  /**
   * ふりがな指示
   */
  @MethodAnnotation
  public void furigana(SelectionEvent event) {
    // Four steps: the model prepares the sources, an error message aborts, warnings need the
    // user's confirmation, and readings from FuriganaAssigner are written back; a null result
    // means the user aborted and nothing changes.
    ImportModel.ImportResult data = dataModel.prepareYomiConversion();
    if (data.getError() != null) {
      SwtUtils.showNotice(getShell(), data.getError());
      return;
    }
    // This local array is separate from the warnings field shown in the warning grid.
    String[] warnings = data.getWarningMessages();
    if (warnings != null && warnings.length > 0) {
      boolean retry = SwtUtils.askRetry(getShell(),
        TextUtil.join(warnings, "\n") + "\n" + "よろしいですか？");
      if (!retry) return;
    }

    String[] result = new FuriganaAssigner(session).assignFurigana(getShell(),
        data.getConvertSources());
    if (result == null) {
      if (log.isTraceEnabled()) log.trace("中止");
      return;
    }

    data.setConvertResults(result);
    dataTable.redraw();
  }

  @MethodAnnotation
  public void makeEnabled(SelectionEvent event) {
    // Every selected row is updated before one redraw, so the status column refreshes in a single
    // pass.
    for (int index: dataTable.getSelectedIndices()) {
      dataModel.setEnabled(index, true);
    }
    dataTable.redraw();
  }

  @MethodAnnotation
  public void makeDisabled(SelectionEvent event) {
    for (int index: dataTable.getSelectedIndices()) {
      dataModel.setEnabled(index, false);
    }
    dataTable.redraw();
  }

  public Model getDataModel() {
    return dataModel;
  }

  /**
   * Dialog wrapper: setInput hands the model to the panel and getOutput returns that same model.
   */
  static public class ConfirmPanelFactory<Model extends ImportModel>
  extends DialogBase<SimpleImportConfirmPanel<Model>, Model>
  {

    /**
     * コンストラクタ。
     * @param parentControl
     */
    public ConfirmPanelFactory(Control parentControl) {
      super(parentControl, "インポート確認", new SimpleImportConfirmPanel<Model>());
    }

    @Override
    protected void setInput(Model dataModel) {
      panel.setDataModel(dataModel);
    }

    @Override
    protected Model getOutput() {
      return panel.getDataModel();
    }
  }

}
