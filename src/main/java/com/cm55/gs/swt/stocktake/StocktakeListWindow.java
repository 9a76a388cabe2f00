/*
 * Shows the stocktake history in a grid and drives the stocktake workflow from buttons beside it.
 * The constructor only describes the layout. initContent builds the StocktakeListModel and the
 * grid columns, then schedules reset. reset decides which buttons are enabled from whether a
 * stocktake is currently executing, and reloads the grid rows. Each button handler opens a dialog
 * or changes data, then calls stocktakeModel.reset() and reset() so the grid and buttons reflect
 * the new state.
 */
package com.cm55.gs.swt.stocktake;

import com.cm55.ui.TextItem;

import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.TopAligned;
import com.cm55.ui2.DialogShell;
import com.cm55.gs.bl.stock.StocktakeListModel;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.db.stocktake.StocktakeAction;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.select.DepotSelectDialog;
import com.cm55.gs.config.AppConfig;
import com.cm55.gs.orm.DbException;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class StocktakeListWindow  extends BasePanel {

  private static final Logger LOG = LogFactory2.getLogger(StocktakeListWindow.class);

  /**
   * Created in initContent, so it is null while the constructor runs; every grid cell and handler
   * reads rows through it by index.
   */
  private StocktakeListModel stocktakeModel;
  
  /**
   * These public fields carry the same names as the ids given to Bind, UDButton and LabelItem in
   * the constructor layout.
   */
  public @FieldMarker GridControl2 stocktakeGrid;

  public @FieldMarker Button newDepotButton;
  public @FieldMarker Button newButton;
  public @FieldMarker Button showButton;
  public @FieldMarker Button deleteButton;
  public @FieldMarker Button inputButton;

  public @FieldMarker Label messageLabel;

  
  
  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/inventory/StocktakeList.html");
  }
  
  /**
   * コンストラクタ
   */
  public StocktakeListWindow() {

    // The third UDButton argument matches the name of a handler method below, and the first
    // matches a field name.
    List<Item2> list = new ArrayList<>();
    list.add(new TextItem(null, "在庫修正", new ItemList(
        new UDButton("newDepotButton", "ﾃﾞﾎﾟ在庫修正", "newDepotStocktake")
        )));
    list.add(new TextItem(null, "棚卸・入力", new ItemList(
        new UDButton("newButton", "新規棚卸", "newStocktake"),
        new UDButton("inputButton", "棚卸入力", "stocktakeInput")
    )));
    list.add(new TextItem(null, "履歴", new ItemList(
        new UDButton("showButton", "データ表示", "showStocktake"),
        new UDButton("deleteButton", "履歴削除", "deleteStocktake")
    )));

    // The duplicate button has a null id, so no field is bound to it; the group is added only when
    // AppConfig.traceEnabled is set.
    if (AppConfig.traceEnabled) list.add(new TextItem(null, "開発用", new ItemList(
        new UDButton(null, "#複製", "duplicate")
    )));

    // The grid sits above the message label, and the button groups are stacked top-aligned beside
    // them.
    this.panelItem = new ControllerItem(this,
        new BorderAttachments.HorizontalAttachments(null,
            new BorderAttachments.VerticalAttachments(null,
                new Bind("stocktakeGrid", GridControl2.class),
                new LabelItem("messageLabel", "")
             ),
            new TopAligned(
                new ItemList(list.toArray(new Item2[0]))
            )));
  }
  
  
  @Override
  protected void initContent() {    
    this.stocktakeModel = new StocktakeListModel(context);

    stocktakeGrid.setMultiSelect(true);
    // Each column fetches its text from the model by row on demand; the second argument is a
    // sample string, apparently used to size the column.
    stocktakeGrid.setColumns(
        new Column("名称", null) {
          @Override protected String getCellText(int row) {
            return stocktakeModel.getItem(row).getStocktake().stt_name;
          }
        }, 
        new Column("対象デポ", "＊＊＊＊＊＊") {
          @Override protected String getCellText(int row) {
            Depot depot = stocktakeModel.getItem(row).getStocktake().getDepot();
            // A stocktake without a depot covers every depot, shown as "（すべて）".
            if (depot ==  null) return "（すべて）";
            return depot.dpt_name;
          }
        },
        new RightAlignedColumn("対象商品", "＊＊＊＊＊") {
          @Override protected String getCellText(int row) {
            Stocktake.PartData partData = stocktakeModel.getItem(row).getStocktake().getPartData();
            if (partData ==  null) return "（すべて）";
            // Shows how many goods the partial stocktake targets, e.g. 3 goods give "3 件"; a null
            // partData means all goods.
            return partData.targetGoods.size() + " 件";
          }
        },
        new Column("開始日付", "1111/11/11**") {
          @Override protected String getCellText(int row) {
            return stocktakeModel.getItem(row).getStocktake().stt_start_date.toString();
          }
        },
        new Column("終了日付", "1111/11/11**") {
          @Override protected String getCellText(int row) {
            EDate end = stocktakeModel.getItem(row).getStocktake().stt_end_date;
            // A missing end date marks the stocktake that is still running.
            if (end == null) return "＊ 実行中 ＊";
            return end.toString();
          }
        }       
    );
    stocktakeGrid.addNamedListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");

    // reset is deferred through SwtUtils.invokeLater rather than called directly.
    SwtUtils.invokeLater(new Runnable() { @Override public void run() {
      reset();
    }});
  }

  /**
   * Refreshes button states and grid rows from the store and model; call it after any change to
   * stocktake data.
   */
  protected void reset() {
    Stocktake.StocktakeStore stocktakeStore = context.getStore(Stocktake.class);
    Stocktake executing = stocktakeStore.findExecuting();
    // New depot adjustments and new stocktakes are enabled only while nothing is executing, and
    // input only while one is.
    newDepotButton.setEnabled(executing == null);
    newButton.setEnabled(executing == null);
    // Show and delete stay disabled until gridSelection sees a selected row.
    showButton.setEnabled(false);
    deleteButton.setEnabled(false);
    inputButton.setEnabled(executing != null);
    if (executing != null) {
      messageLabel.setText("棚卸実行中です。データ入力を「棚卸入力」から行ってください。");
    } else {
      messageLabel.setText("棚卸を行うには、「新規棚卸」を押してください。");
    }
    stocktakeGrid.setRowCount(stocktakeModel.getItemCount());
    // Selects the last row; with an empty model this passes -1.
    stocktakeGrid.setSelection(stocktakeModel.getItemCount() -1, 0);
  }
  
  @MethodAnnotation
  public void newDepotStocktake(SelectionEvent e) {    
    DepotSelectDialog depotDialog = new DepotSelectDialog(getShell(), "デポ選択", "デポ選択", "デポを選択してください"); 
    Depot depot = depotDialog.open(context);
    if (depot == null) return;
    // A null result means the edit dialog was cancelled, so nothing is reloaded.
    Boolean result = new InventoryEditWindow.DepotEditDialog(getShell()).open(context, depot);
    if (result != null) {
      stocktakeModel.reset();
      reset();
    }
  }
  
  @MethodAnnotation
  public void newStocktake(SelectionEvent e) {
    Stocktake stocktake = new StocktakeNewDialog.Launcher(getShell()).open(context, null);
    if (stocktake == null) return;
    try {
      // The stocktake is inserted first so that its f_id exists for the action row, which is
      // created with sta_number 0. A DbException from either insert only shows a notice.
      stocktake.insert(null);
      StocktakeAction.StocktakeActionStore actionStore = context.getStore(StocktakeAction.class);
      StocktakeAction action = actionStore.newRecord();
      action.sta_stocktake_id = stocktake.f_id;
      action.sta_number = 0;
      action.insert(null);
      stocktakeModel.reset();
      reset();
    } catch (DbException e2) {
      SwtUtils.showNotice(getShell(), "作成できません");
    }
  }
  
  
  @MethodAnnotation
  public void showStocktake(SelectionEvent e) {
    // Although the grid allows multi-select, only the single row from getSelectedRow is acted on.
    int row = stocktakeGrid.getSelectedRow();
    if (row < 0) return;
    Stocktake stocktake = stocktakeModel.getItem(row).getStocktake();
    new StocktakeViewPanel.StocktakeViewDialog(getShell()).show(context, stocktake);
  }

  @MethodAnnotation
  public void deleteStocktake(SelectionEvent e) {
    int row = stocktakeGrid.getSelectedRow();
    if (row < 0) return;
    Stocktake stocktake = stocktakeModel.getItem(row).getStocktake();
    String msg;
    // A running stocktake gets a message warning that all entered data will be lost; a finished
    // one shows its start and end dates.
    if (stocktake.stt_executing != null) {
      msg = new StringBuilder()
          .append("実行中の棚卸データ（開始日：")
          .append(stocktake.stt_start_date)
          .append("）を削除し、棚卸を中止しますか？\n")
          .append("※これまで入力されたデータはすべて削除されます。").toString();
    }
    else {
      msg = new StringBuilder().
          append("棚卸データ「").append(stocktake.stt_start_date).append("～").append(stocktake.stt_end_date).append("」を削除しますか？\n")
          .append("※この操作は通常は必要ありません。主にテスト用のものです。\n").toString();
    }
    // Deletion needs two confirmations in a row; declining either aborts.
    boolean yes = SwtUtils.askRetry(getShell(), msg);
    if (!yes) return;
    
    boolean yes2 = SwtUtils.askRetry(getShell(), "本当に削除して良いのですね？");
    if (!yes2) return;
        
    stocktakeModel.delete(row);
    reset();
  }
  
  @MethodAnnotation
  public void stocktakeInput(SelectionEvent e) {
    // reset runs after the input dialog closes, since input may have changed whether a stocktake
    // is still executing.
    new StocktakePanel.StocktakeDialog(getShell()).open(context);
    reset();
  }
  
  @MethodAnnotation
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // Show and delete are enabled only when a row is selected.
    int row = stocktakeGrid.getSelectedRow();
    if (row < 0) {
      showButton.setEnabled(false);
      deleteButton.setEnabled(false);
      return;
    }
    showButton.setEnabled(true);
    deleteButton.setEnabled(true);
  }
  
  @MethodAnnotation
  public void duplicate(SelectionEvent e) {
    boolean yes = SwtUtils.askRetry(getShell(), "これは開発用の機能です。続けますか？");
    if (!yes) return;
    
    Stocktake.StocktakeStore stocktakeStore = context.getStore(Stocktake.class);
    // Duplication is silently refused while a stocktake is executing.
    if (stocktakeStore.findExecuting() != null) return;
    
    int row = stocktakeGrid.getSelectedRow();
    if (row < 0) return;
    Stocktake stocktake = stocktakeModel.getItem(row).getStocktake();
    stocktake.copy();
    stocktakeModel.reset();
    reset();
  }
  
  /**
   * Opens a new StocktakeListWindow titled "棚卸一覧・処理" as a primary-modal dialog under the given
   * control.
   */
  public static class Launcher extends BasePanel.PanelFactory<StocktakeListWindow> {
    public Launcher(Control parentControl) {
      super(parentControl, "棚卸一覧・処理", new StocktakeListWindow(), DialogShell.ModalType.PRIMARY_MODAL);
    }
  }

}
