/*
 * Builds a panel that compares stock between two dates. Two date navigators set the range on a
 * StockDiff model, and the execute button loads that model inside a progress dialog. The grid, the
 * summary label and the pie chart are then drawn from the model's rows. The category tree, the
 * filter radios and the movement-history toggle each narrow the loaded model, and their handlers
 * then refresh the grid row count, the label and the chart. A row picked in the grid is broadcast
 * through the goods store, and goods picked elsewhere are mirrored back into the grid, with a flag
 * that stops this window's own broadcast from echoing back. Print and export both build the same
 * ExcelTable from the model's current rows.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.ui.SwtUtils;

import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.FileChooser;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.ui.Task;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.bl.stock.StockDiff;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.RecordSelectionEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.tree.TreeNodeSelectPanel;
import com.cm55.gs.swt.chart.PieChartPanel;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.datenav.DateNavigator;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.GoodsSelectorPanel;
import com.cm55.gs.swt.goods.detail.HandlerGoodsPanel;
import com.cm55.gs.swt.chart.ChartPanelItem;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.io.File;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 在庫照合。
 */
public class InventoryDiffWindow extends BasePanel {

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/inventory/InventoryDiff.html");
  }

  private static final Logger LOG = LogFactory2.getLogger(InventoryDiffWindow.class);

  private DateNavigator fromSelector;

  private DateNavigator toSelector;

  /** 商品分類ツリー */
  private HandlerGoodsPanel goodsTree;

  /** 商品 */
  private GoodsSelectorPanel goodsSelector;

  /**
   * Created in initialize, so it is null before then; refreshChart returns early while it is null.
   */
  private StockDiff diffModel;

  /**
   * The radio index is used as a StockDiff.ChangeFilter ordinal in both directions. This works
   * because the radios are built from ChangeFilter.labels, so their order matches the enum.
   */
  @FieldMarker
  public RowPanel conditionRadios;

  /** 商品差異グリッド */
  @FieldMarker
  public GridControl2 diffGrid;

  @FieldMarker
  public Label2 diffLabel;

  @FieldMarker
  public Button executeButton;

  @FieldMarker
  public Button unmatchedCheck;

  /**
   * True only while diffSelection is broadcasting a selection, so that goodsSelection can skip the
   * event that comes back.
   */
  private boolean suppressSelection;

  private GoodsInfoPanel infoButton;

  /**
   * Only builds the layout and sub-components here; the model, the grid columns and the listeners
   * need db and are set up in initialize.
   */
  public InventoryDiffWindow() {
    addComponent(goodsTree = new HandlerGoodsPanel());

    addComponent(fromSelector = new DateNavigator(false));
    addComponent(toSelector = new DateNavigator(true));
    addComponent(goodsSelector = new GoodsSelectorPanel());

    addComponent(infoButton = new GoodsInfoPanel());
    // When the chart window opens, it sets its title and fills itself from the current model
    // through refreshChart.
    addComponent(chartItem = new ChartPanelItem("差額比率", PieChartPanel.Factory.class) {
      @Override
      protected void chartOpened() {
        window.setTitle("差額比率");
        refreshChart();
      }
    });


    // 日付指定とチェック実行
    Item2 checkItem = new BorderAttachments.HorizontalAttachments(null, //
        new ItemGroup( //
            new TextItem(null, "対象１", fromSelector.getItem()), //
            new TextItem(null, "対象２", toSelector.getItem())), //
        new TextItem(null, "実行", new UDButton("executeButton", "チェック実行", "execute")) //
    );

    // オプション指定
    Item2 optionItem = new BorderAttachments.HorizontalAttachments(null, //
        new TextItem(null, "オプション", //
            new RadioItem("conditionRadios", StockDiff.ChangeFilter.labels, "conditionChanged")), //
        new TextItem(null, "移動履歴", //
            new CommandButton("unmatchedCheck", "移動履歴と一致しないもののみ", "unmatchedChecked")) //
    );

    // 中央下部
    Item2 bottomItem = //
        new ItemList( //
            new NamedLabel("diffLabel", ""), //
            new BorderAttachments.HorizontalAttachments( //
                new ItemGroup(infoButton.getItem(), chartItem.getItem()), //
                null, //
                new ItemGroup( //
                    goodsSelector.getItem(), //
                    new UDButton(null, "ｸﾘｯﾌﾟへ", "toClip"), //
                    new UDButton(null, "印刷", "print"), //
                    new UDButton(null, "ｴｸｽﾎﾟｰﾄ", "export") //
                )));

    // 商品分類／商品差異グリッド
    Item2 gridItem = new BorderAttachments.VerticalAttachments(null, //
        new WeightedColumnGroup(new Item2[] { //
            new TextItem(null, "分類", goodsTree.getItem()), //
            new TextItem(null, "商品リスト", //
                new BorderAttachments.VerticalAttachments(null, new Bind("diffGrid", GridControl2.class), bottomItem) //
            )//
        }, new int[] { 20, 80 }), //
        null);

    // Date/execute and option rows sit on top, with the tree and grid area below them.
    panelItem = //
        new ControllerItem(this, //
            new BorderAttachments.VerticalAttachments( //
                new ItemList(checkItem, optionItem), //
                gridItem, //
                null));
  }


  @Override
  protected void initialize() {
    // The date navigators, the filter radios and the toggle are seeded from the model's defaults,
    // so the controls start out matching the model.
    diffModel = new StockDiff(db);

    // 日付指定と実行
    fromSelector.setDate(diffModel.getFromDate());
    fromSelector.addListener(DateNavigator.DateChange.class, this, "fromSelection");
    toSelector.addListener(DateNavigator.DateChange.class, this, "toSelection");
    toSelector.setDate(diffModel.getToDate());

    // 商品分類ツリーのノード選択イベント
    goodsTree.addListener(TreeNodeSelectPanel.NodeSelectionEvent.class, this,
        "nodeSelection");

    // Same ordinal mapping that conditionChanged reverses with values()[index].
    conditionRadios.select(diffModel.getFilter().ordinal());
    unmatchedCheck.setSelection(diffModel.isOnlyDiffering());

    // 在庫差異グリッド
    diffGrid.setColumns(new Column[] { //
        new RightAlignedColumn("ｺｰﾄﾞ", "123456789") { //
          @Override
          protected String getCellText(int row) {
            return "" + diffModel.getSlot(row).getGoods().gds_code;
          }
        }, new Column("商品", null) { //
          @Override
          protected String getCellText(int row) {
            Goods goods = diffModel.getSlot(row).getGoods();
            return goods.getFullName();
          }
        }, new Column("JAN", "123456789012345") {
          @Override
          protected String getCellText(int row) {
            Goods goods = diffModel.getSlot(row).getGoods();
            return goods.getJanString();
          }
        }, new RightAlignedColumn("数量1", "前数量*") { //
          @Override
          protected String getCellText(int row) {
            return diffModel.getSlot(row).getFromQuantity().toDisplayString();
          }
        }, new RightAlignedColumn("数量2", "後数量*") { //
          @Override
          protected String getCellText(int row) {
            return diffModel.getSlot(row).getToQuantity().toDisplayString();
          }
        }, new RightAlignedColumn("差異", "差異＊*") { //
          @Override
          protected String getCellText(int row) {
            return diffModel.getSlot(row).getDiffQuantity().toDisplayString();
          }
        }, new RightAlignedColumn("移動", "移動＊*") { //
          @Override
          protected String getCellText(int row) {
            return diffModel.getSlot(row).getMovedQuantity().toDisplayString();
          }
        }, new RightAlignedColumn("正味", "移動＊*") { //
          @Override
          protected String getCellText(int row) {
            return diffModel.getSlot(row).getAdjustedQuantity().toDisplayString();
          }
        }, new TextColumn("ＵＦ", "ＵＦ＊") { //
          @Override
          protected String getCellText(int row) {
            // Underflow rows show ＊ and stocktaken rows show ○. buildTable writes the same marks
            // so that print and export match the grid.
            return diffModel.getSlot(row).isUnderflow() ? "＊" : "";
          }
        }, new TextColumn("棚卸", "棚卸＊") { //
          @Override
          protected String getCellText(int row) {
            return diffModel.getSlot(row).isStocktaken() ? "○" : "";
          }
        } });

    // 在庫差異グリッドの商品選択イベント
    diffGrid.addListener(GridEvents.GridSelectionEvent.class, this, "diffSelection");
    // Multi-select is on, but diffSelection acts only on e1.row.
    diffGrid.setMultiSelect(true);

    // 他の部分が商品を選択した
    Goods.GoodsStore goodsStore = db.getStore(Goods.class);
    // Goods chosen in other windows reach goodsSelection through this listener.
    goodsStore.addListener(RecordSelectionEvent.class, this, "goodsSelection");
  }

  @MethodAnnotation
  public void print(SelectionEvent e) {
    // The progress dialog runs buildTable and hands back its table, which is then shown as a
    // single-sheet report.
    final ExcelTable table =
        new ProgressDialog(getShell(), "印刷準備中").run(new Task<ExcelTable>() {
          @Override
          public ExcelTable execute(ProgressTracker info) {
            return buildTable(info);
          }
        });
    ReportDialog.show(getShell(), "差異チェック", new ExcelTable[] {table});
  }

  @MethodAnnotation
  public void export(SelectionEvent e) {
    // A null file means the chooser was cancelled, so nothing is written.
    final File file =
        FileChooser.chooseFile(getShell(), "差異チェック", "xls", null, true);
    if (file == null) {
      return;
    }

    try {
      new ProgressDialog(getShell(), "エクスポート中") //
          .run(new Task<Object>() {
            @Override
            public Object execute(ProgressTracker info) {
              // Checked exceptions are wrapped so they can leave Task.execute. The outer catch
              // unwraps one level to show the real message; for example, a wrapped I/O failure
              // shows the I/O message, not the wrapper's.
              try {
                writeExcel(info, file);
              } catch (Exception ex) {
                throw new RuntimeException(ex);
              }
              return null;
            }
          });
    } catch (RuntimeException ex) {
      // Only a single level of cause is unwrapped. An exception that has no cause shows its own
      // message.
      Throwable th = ex;
      if (th.getCause() != null) {
        th = th.getCause();
      }
      SwtUtils.showNotice(getShell(), "作成できません：" + th.getMessage());
    }
  }

  /** Excelファイル書き込み */
  private void writeExcel(ProgressTracker progRoot, File file)
      throws Exception {
    // A null tracker is replaced with a fresh one, so this method also works without progress
    // reporting.
    if (progRoot == null)
      progRoot = new ProgressTracker();

    // Progress is split into two equal steps: building the table, then writing the file.
    ProgressTracker progArray = progRoot.createChild(null, 2);

    ExcelTable table = buildTable(progArray.createChild("データ作成", 1));
    ReportDialog.export(progArray.createChild("ファイル作成", 1), "差異チェック", table,
        file);
  }

  /**
   * Writes one row per current model slot. Cells are added in the same order as the ExcelColumn
   * array, so both lists must change together.
   */
  private ExcelTable buildTable(ProgressTracker progRoot) {
    if (progRoot == null)
      progRoot = new ProgressTracker();

    ExcelTable table = new ExcelTable();
    table.setTitle("在庫差異チェック");
    table.setColumns(
        new ExcelColumn[] { //
            new ExcelColumn("コード", 4, 2), //
            new ExcelColumn("商品名", -100, 0), //
            new ExcelColumn("JAN", 7, 2), //
            new ExcelColumn("数量1", 3, 2), //
            new ExcelColumn("数量2", 3, 2), //
            new ExcelColumn("差異", 3, 2), //
            new ExcelColumn("移動", 3, 2), //
            new ExcelColumn("正味", 3, 2), //
            new ExcelColumn("UF", 1, 1), //
            new ExcelColumn("棚卸", 1, 1), //
        });
    // The counter has diffModel.size() steps and is advanced once per row. done() closes the
    // parent tracker after the loop.
    ProgressTracker counter = progRoot.createChild(null, diffModel.size());
    for (int i = 0; i < diffModel.size(); i++) {
      counter.inc();
      StockDiff.GoodsSlot slot = diffModel.getSlot(i);
      Goods goods = slot.getGoods();
      ExcelRow row = table.addRow();
      row.addCell().setValue(goods.gds_code);
      row.addCell().setValue(goods.getFullName());
      row.addCell().setValue(goods.getJanString());
      row.addCell().setValue(slot.getFromQuantity());
      row.addCell().setValue(slot.getToQuantity());
      row.addCell().setValue(slot.getDiffQuantity());
      row.addCell().setValue(slot.getMovedQuantity());
      row.addCell().setValue(slot.getAdjustedQuantity());
      row.addCell().setValue(slot.isUnderflow() ? "＊" : "");
      row.addCell().setValue(slot.isStocktaken() ? "○" : "");
    }
    progRoot.done();
    return table;
  }

  /**
   * Used when a date changes, because the loaded results no longer match the range. It empties the
   * grid, chart and label and allows a new run.
   */
  private void clear() {
    diffGrid.setRowCount(0);
    refreshChart();
    diffLabel.setText("");
    // Re-enabled only here. The filter, toggle and tree handlers leave the button as it is.
    executeButton.setEnabled(true);
  }

  @MethodAnnotation
  public void fromSelection(DateNavigator.DateChange e) {
    diffModel.setFromDate(e.date);
    clear();
  }

  @MethodAnnotation
  public void toSelection(DateNavigator.DateChange e) {
    diffModel.setToDate(e.date);
    clear();
  }

  @MethodAnnotation
  public void execute(SelectionEvent e) {
    // If loading throws, only the message is shown. The grid, label and chart are left as they
    // were, and the button stays enabled.
    try {
      new ProgressDialog(getShell(), "調査中").run(new Task<Object>() {
        @Override
        public Object execute(ProgressTracker info) {
          diffModel.load(info);
          return null;
        }
      });
    } catch (Exception ex) {
      SwtUtils.showNotice(getShell(), ex.getMessage());
      return;
    }
    diffGrid.setRowCount(diffModel.size());
    refreshChart();
    diffLabel.setText(diffModel.getSummary());
    // Disabled after a successful load until a date changes through clear().
    executeButton.setEnabled(false);
  }

  @MethodAnnotation
  public void conditionChanged(SelectionEvent e) {
    // Filtering acts on the already loaded model. The grid is then resized to the filtered size
    // and redrawn.
    diffModel.setFilter(StockDiff.ChangeFilter.values()[conditionRadios.getSelectionIndex()]);
    diffGrid.setRowCount(diffModel.size());
    diffLabel.setText(diffModel.getSummary());
    refreshChart();
  }

  @MethodAnnotation
  public void unmatchedChecked(SelectionEvent e) {
    diffModel.setOnlyDiffering(unmatchedCheck.getSelection());
    diffGrid.setRowCount(diffModel.size());
    diffLabel.setText(diffModel.getSummary());
    refreshChart();
  }

  /** 商品分類ノードが変更された */
  @MethodAnnotation
  public void nodeSelection(TreeNodeSelectPanel.NodeSelectionEvent e) {
    // The selected category nodes replace the model's node filter, and the same refresh steps as
    // the filter handlers follow.
    diffModel.setNodes(e.selectedNodes);
    diffGrid.setRowCount(diffModel.size());
    diffLabel.setText(diffModel.getSummary());
    refreshChart();
  }

  /** 在庫差異グリッドで商品が選択された */
  @MethodAnnotation
  public void diffSelection(GridEvents.GridSelectionEvent e1) {
    // A negative row means nothing is selected, so nothing is broadcast.
    if (e1.row < 0)
      return;
    Goods.GoodsStore goodsStore = db.getStore(Goods.class);
    // fireChanged broadcasts a RecordSelectionEvent that comes back to goodsSelection in this
    // window. The flag makes goodsSelection ignore it, so the grid's own selection is not reset to
    // a single row. The finally block clears the flag even if fireChanged throws.
    suppressSelection = true;
    try {
      goodsStore.fireChanged(this,
          diffModel.getSlot(e1.row).getGoods().f_id);
    } finally {
      suppressSelection = false;
    }
  }

  private ChartPanelItem chartItem;

  /**
   * Returns early before initialize, or while the chart window is not open (getChartPanel gives
   * null). Otherwise it replaces the pie model with one built from the current rows.
   */
  public void refreshChart() {
    if (diffModel == null)
      return;
    @SuppressWarnings("unchecked")
    PieChartPanel<String, String> panel =
        (PieChartPanel<String, String>) chartItem.getChartPanel();
    if (panel == null)
      return;
    panel.setModel(diffModel.buildRatioModel());
  }

  /** 選択された商品をグリッドでも選択状態にする */
  @MethodAnnotation
  public void goodsSelection(RecordSelectionEvent<Goods> e) {
    // Skips this window's own echo, selections of more than one record, a null record, and goods
    // not among the current rows. For example, goods hidden by the filter get a negative indexOf,
    // and the grid is left untouched.
    if (suppressSelection)
      return;
    if (!e.isUnique())
      return;
    Goods goods = e.getRecord();
    if (goods == null)
      return;
    int row = diffModel.indexOf(goods.f_id);
    if (row < 0)
      return;
    // Replaces the grid selection with that single row and scrolls it into view.
    diffGrid.setSelection(row, 0);
    diffGrid.showRow(row);
  }


  @MethodAnnotation
  public void toClip(SelectionEvent e) {
    // Sends the goods ids of the model to the shared goods clipboard.
    GoodsClipboard.getInstance().addGoods(db, diffModel.getGoodsIds());
  }

  /**
   * Each factory call makes a new window with its own title.
   */
  public static class InventoryDiffWindowFactory extends PanelFactory<InventoryDiffWindow> {
    public InventoryDiffWindowFactory(Control control) {
      super(control, "在庫差異チェック", new InventoryDiffWindow());
    }
  }


}
