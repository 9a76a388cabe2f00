/*
 * Runs one survey round of the stocktake that is currently executing. On load it reads that
 * stocktake, its part data and its last action, and writes a summary into two labels. The buttons
 * import handheld POT data under a savepoint, list the goods to survey, list the data already
 * registered, and end the round. Ending a round processes the current action. If every depot is
 * valid, the stocktake is completed; otherwise the next action replaces the current one. The three
 * state fields must be loaded before any handler runs.
 */
package com.cm55.gs.swt.stocktake;

import com.cm55.ui2.DialogShell.ModalType;

import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.db.stocktake.StocktakeAction;
import com.cm55.gs.db.stocktake.StocktakeReport;
import com.cm55.gs.db.stocktake.StocktakeSummary;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.pot.PotFileDialog;
import com.cm55.gs.swt.pot.StockItem;
import com.cm55.gs.swt.pot.StockTakeImporter;
import com.cm55.gs.swt.pot.DataAcceptPanel.DataAcceptDialog;
import com.cm55.gs.swt.pot.file.PotFile;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.gs.swt.staff.StaffSelectField;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.RightAligned;
import com.cm55.ui.Task;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 棚卸処理
 */
public class StocktakePanel extends BasePanel {

  private static final Logger LOG = LogFactory2.getLogger(StocktakePanel.class);
  
  /**
   * Their names match the LabelItem names in the constructor, and updateInfo writes into them, so
   * they must be set before it runs.
   */
  @FieldMarker public Label infoLabel1;
  @FieldMarker public Label infoLabel2;
  /**
   * The staff member chosen here is passed to the importer with each POT import.
   */
  private StaffSelectField targetPanel;
  private Stocktake stocktake;
  /**
   * When null, the stocktake covers every product; otherwise targetGoods limits the first round.
   */
  private Stocktake.PartData partData;
  /**
   * Holds the current round's action; endAction replaces it when invalid data forces another
   * round.
   */
  private StocktakeAction stage;
  
  /**
   * Carries no data; listeners are registered by its class, as StocktakeDialog does.
   */
  class RefreshEvent {};
  
  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/inventory/StocktakeList.html#Input");
  }

  /**
   * The third UDButton argument names the annotated handler method that the button invokes, such
   * as registerData.
   */
  public StocktakePanel() {
    
    
    targetPanel = new StaffSelectField();
    addChild(targetPanel);
    
    Item2 infoItem = new TextItem(null, "情報", new ItemList(
        new LabelItem("infoLabel1", ""),
        new LabelItem("infoLabel2", "")
        ));
    
    Item2 potItem = new TextItem(null, "POTデータ取得", new BorderAttachments.HorizontalAttachments(
        new NamedLabel(null, "作業担当者："),
        targetPanel.getItem(),
        new UDButton(null, "POTデータ取得", "registerData")
        ));
    
    Item2 controlItem = new TextItem(null, "操作", new RightAligned(
        new ItemGroup(
            new UDButton(null, "調査対象一覧", "surveyList"),
            new UDButton(null, "登録済データ一覧", "showRegistered"),
            new UDButton(null, "棚卸処理終了", "endAction")
            )
        ));
        
    panelItem = new ControllerItem(this, new ItemList(infoItem, potItem, controlItem));

  }    

  @Override
  protected void load() {
    loadStocktake();
  }

  /**
   * Sets stocktake, partData and stage together, then refreshes the labels from them.
   */
  private final void loadStocktake() {
    Stocktake.StocktakeStore stocktakeStore = db.getStore(Stocktake.class);
    this.stocktake = stocktakeStore.findExecuting();
    this.partData = stocktake.getPartData();
    assert(this.stocktake != null);
    this.stage = stocktake.getLastAction();
    updateInfo();
  }
  
  /**
   * Label 1 shows the name and start date. Label 2 shows the 1-based round, the depot scope and
   * either the goods target or the re-survey count.
   */
  protected void updateInfo() {
    
    {
      StringBuilder infoStr = new StringBuilder();
      infoStr.append(stocktake.stt_name + "　");
      infoStr.append("開始日：" + stocktake.stt_start_date.toString() + "　　");
      infoLabel1.setText(infoStr.toString());
    }
    
    {
      StringBuilder infoStr = new StringBuilder();
      // sta_number is zero-based, so action 0 displays as round 1.
      infoStr.append("第 " + (stage.sta_number + 1) + " 回目処理　　");
      if (stocktake.getDepot() == null) {
        infoStr.append("全店対象　　");
      } else {
        infoStr.append(stocktake.getDepot().dpt_name + "デポ対象　　");
      }
      
      // Only the first round shows the product scope, for example "対象商品は 25 件です" for 25 part
      // goods. Later rounds show how many goods the previous action marked invalid.
      if (stage.sta_number == 0) {
        if (partData == null) {
          infoStr.append("対象商品は全商品です");
        } else {
          infoStr.append("対象商品は " + partData.targetGoods.size() + " 件です");
        }
      } else {
        StocktakeAction previous = stage.getPreviousAction();
        assert(previous != null);
        int invalidCount = previous.getInvalidGoodsIds().size();
        infoStr.append("無効による再調査数：" + invalidCount);
      }
      infoLabel2.setText(infoStr.toString());
    }
  }
  
  /**
   * ＰＯＴデータ取得
   */
  @MethodAnnotation
  public void registerData(SelectionEvent event) {
    // Picks a POT file, builds the importer, accepts rows in a dialog under a savepoint, then
    // commits and prints when any row was accepted.
    if (LOG.isTraceEnabled()) LOG.trace("registerData");
    
    {
      PotFile file = PotFileDialog.select(getShell(), "棚卸", "stock.dat");
      // A cancelled file choice ends the handler with no writes.
      if (file == null) return;
      
      StockTakeImporter stockData;
      try {
        // The file bytes are read from memory; an IOException here means the data can't be parsed,
        // and nothing is written.
        stockData = new StockTakeImporter(getShell(), stage, targetPanel.getSelectedStaff(), new ByteArrayInputStream(file.bytes));
      } catch (IOException e) {
        SwtUtils.showNotice(getShell(), "データが読み込めません");
        return;
      }
  
      {
        // The savepoint commits only when the accept dialog finishes. On a DbException a notice is
        // shown and the handler returns. The finally rollback runs on every path.
        Transaction savept = db.beginSavepoint();
        try {
          new DataAcceptDialog<Object>(getShell(), "棚卸調査データ", stockData).getResult(db);
          savept.commit();
        } catch (DbException t) {
          SwtUtils.showNotice(getShell(), "書き込みエラーが発生しました。受入データはデータベースに格納されていません。");
          return;
        } finally {
          savept.rollback();      
        }
      }
      
      // The outer transaction is committed only when at least one row was accepted. A later print
      // failure leaves that data stored, and RefreshEvent is posted either way.
      if (stockData.getAcceptedCount() > 0) {
        db.commit();
        
        try {
          printRegistered(stockData);
        } catch (Exception e) {
          SwtUtils.showNotice(getShell(), "印刷エラーが発生しました。受入データはデータベースに格納されています。");
        }
        
        postEvent(new RefreshEvent());
      }
    }
    
  }
  
  /**
   * Lists every row the importer did not mark processed, one table row each, and shows it in a
   * report dialog.
   */
  protected void printRegistered(StockTakeImporter stockData) {
    if (LOG.isTraceEnabled()) LOG.trace("printRegistered");
    
    ExcelTable table;
    {
      table = new ExcelTable();
      table.setTitle("棚卸データ");
      table.setColumns(
          new ExcelColumn("有効", 3, 1),
          new ExcelColumn("ロケ", 5, 0),
          new ExcelColumn("コード", 4, 2),
          new ExcelColumn("商品名", -100, 0),
          new ExcelColumn("メーカー", -20, 0),
          new ExcelColumn("JAN", 7, 2), 
          new ExcelColumn("数量", 3, 2));
      for (int i = 0; i < stockData.getRowCount(); i++) {
        StockItem row = stockData.getRow(i);
        if (row.processed) continue;
        ExcelRow prRow = table.addRow();
        // A row prints as ○ only when it is valid and also a target of this round; otherwise it
        // prints as ×.
        boolean valid = row.isValid() && stockData.isTargetRow(row);
        if (valid) {
          prRow.addCell().setValue("○");
        } else {
          prRow.addCell().setValue("×");
        }
        prRow.addCell().setValue(row.location.toString()); 
        
        if (row.goods != null) {
          prRow.addCell().setValue("" + row.goods.gds_code);
          prRow.addCell().setValue(row.goods.getName());
          prRow.addCell().setValue(row.goods.getMakerName());
        } else {
          prRow.addCell().setValue("不明");
          prRow.addCell().setValue("不明");
          prRow.addCell().setValue("不明");
        }
        prRow.addCell().setValue(row.janCode);
        prRow.addCell().setValue("" + row.quantity);
      }
    }
    
    ReportDialog.show(getShell(), "棚卸データ", new ExcelTable[] { table });
  }

  
  /**
   * 調査対象一覧
   */
  @MethodAnnotation
  public void surveyList(SelectionEvent event) {
    if (LOG.isTraceEnabled()) LOG.trace("showInvalid");
    
    // No previous action means this is the first round, with no invalid list to show; the alert
    // text depends on whether the stocktake is partial.
    StocktakeAction previous = stage.getPreviousAction();
    if (previous == null) {
      if (partData == null) {
        SwtUtils.showAlert((Control) getShell(), "全体棚卸の初回調査です。すべての商品を調査してください");
      } else {
        SwtUtils.showAlert((Control) getShell(), "部分棚卸の初回調査です。指定した商品すべてを調査してください");
      }
      return;
    }
    
    StocktakeSummary summary = previous.getSummary();
    // Shows the previous action's summary, the goods that round left invalid.
    new StocktakeSummaryPanel.StocktakeSummaryWindow(getShell(), "前回無効データ一覧").open(db, summary);
  }
  
  /**
   * 登録済データ一覧
   */
  @MethodAnnotation
  public void showRegistered(SelectionEvent event) {
    if (LOG.isTraceEnabled()) LOG.trace("showRegistered");
    // Shows what the current action has registered so far.
    new StocktakeSummaryPanel.StocktakeSummaryWindow(getShell(), "今回登録済データ一覧").open(db, stage.getSummary());
  }
  
  /**
   * 棚卸処理終了
   */
  @MethodAnnotation
  public void endAction(SelectionEvent event) {
    // Confirms the end of the round and processes the action. It then either completes the
    // stocktake or starts the next round.
    if (LOG.isTraceEnabled()) LOG.trace("endAction");
    
    StringBuilder s = new StringBuilder();
    s.append("棚卸「" + stocktake.stt_start_date + "」の第 " + (stage.sta_number + 1) +  " 回目の処理を終了しますか？\n\n");
    
    if (stage.sta_number == 0) {
      s.append("※対象商品のすべてを調査し終わったことを確認してください\n");
      s.append("※調査漏れがあると、その商品は一つも存在しないことになってしまいます\n");
    } else {
      Set<Long> set = stage.getNewlyInvalidGoodsIds();
      if (set.size() > 0) {
        SwtUtils.showNotice(getShell(), "前回処理の無効商品のうち、" + set.size() + "件が未調査です");
        return;
      }
    }
    
    s.append("\n\n「はい」を押すと、まず今回調査データの集計を行います。\n");
    // sta_number + 2 is the next round in 1-based numbering: action 0 names round 2.
    s.append("調査中に出入りのあった商品については、調査無効となり、第 " + (stage.sta_number + 2) + " 回目の調査対象となります。\n");
    s.append("そのような商品が無い場合は今回の棚卸処理が終了します。\n");
    
    boolean yes = SwtUtils.askRetry(getShell(), s.toString());
    if (!yes) return;
    
    // Processing runs under a progress dialog and yields the report that decides between
    // completing and re-surveying.
    StocktakeReport report = new ProgressDialog(getShell(), "登録データ調査中").run(new Task<StocktakeReport>() {
      @Override public StocktakeReport execute(ProgressTracker info) {
        return stage.process(info);
      }
    });
    
    // With zero invalid depots, a second confirmation precedes complete(), which finishes the
    // stocktake. The commit follows, and RefreshEvent is then posted.
    if (report.invalidDepotCount == 0) {
      boolean yes1 = SwtUtils.askRetry(getShell(), 
          "今回の調査データはすべて有効です。\n" +
              "今回の処理を終了すると同時に棚卸自体を終了し、さらに在庫数量を強制変更します。\n\n" +
              "この処理は店舗稼動中には行わないでください。\n" +
              "本処理が終了するまで販売処理等は一切停止してしまいます。\n" +
              "その場合は「いいえ」を押して、後で実行してください\n\n" +
              "処理終了を実行しますか？");
      if (!yes1) return;
      
      new ProgressDialog(getShell(), "棚卸終了処理").run(new Task<Object>() {
        @Override public Object execute(ProgressTracker info) {
          report.complete(info);
          return null;
        }
      });
      db.commit();
      
      postEvent(new RefreshEvent());
    } else {
      SwtUtils.showAlert((Control) getShell(), 
          report.invalidDepotCount + "個のデポ、" + report.invalidGoods.size() + "件の商品について無効データがあります。\n" +
              "今回の処理を終了させ、無効となった商品を調査するための新たな処理を開始します。"
          );
      // The next action is committed and becomes stage. The panel stays open, and updateInfo shows
      // the new round and its re-survey count.
      StocktakeAction next = report.createNextAction();
      db.commit();
      stage = next;
      updateInfo();
    }
  }

  /**
   * Opens the panel in a primary-modal dialog with a fixed width of 640.
   */
  public static class StocktakeDialog extends PanelFactory<StocktakePanel> {
    public StocktakeDialog(Control parentControl) {
      super(parentControl, "棚卸処理", new StocktakePanel(), ModalType.PRIMARY_MODAL);
      // close this dialog when the panel posts a RefreshEvent
      panel.addListener(RefreshEvent.class,  this, "close");
      skipBounds = true;
      setWidth(640);
    }
  }
}
