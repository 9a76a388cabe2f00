/*
 * Reads handheld stock-take lines from a stream into StockItem rows, shows them in a grid and
 * imports those belonging to one stocktake action. The private constructor captures the action's
 * stocktake, its part data and, when a previous action exists, that action's summary; the public
 * one then parses the stream with read. isTargetRow decides eligibility, and both the target
 * column and accept rely on it. accept writes a PotData record and a StocktakeData record per
 * eligible line, all sharing one lazily created StocktakeInput.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.pot.PotData;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.db.stocktake.StocktakeAction;
import com.cm55.gs.db.stocktake.StocktakeData;
import com.cm55.gs.db.stocktake.StocktakeInput;
import com.cm55.gs.db.stocktake.StocktakeSummary;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.util.ETimestamp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;

/**
 * 対象かどうかは、
 * １）棚卸しのデポ番号と合致している場合で、かつ
 * ２）商品IDが棚卸しの対象に含まれている場合
 * です。
 */
public class StockTakeImporter extends DataGridBase<StockItem,Object> {

  private static final long serialVersionUID = 1L;

  private static final Log log = LogFactory.getLog(StockTakeImporter.class);

  /**
   * Transient fields are left out when the grid is serialized; the constructor fills them from the
   * action.
   */
  protected transient Shell shell;
  protected transient Stocktake stocktake;
  protected transient StocktakeAction action;
  protected transient Staff inCharge;
  protected transient Stocktake.PartData partData;
  protected transient StocktakeSummary previousSummary;

  /**
   * accept asserts this is still zero, so with assertions enabled it may run only once per
   * instance.
   */
  protected transient int acceptedCount;
  /**
   * コンストラクタ
   */
  private StockTakeImporter(Shell shell, StocktakeAction action, Staff inCharge) {
    // The field widths 1+10+8+13+4+4 add up to 40, the value passed just before the row class; the
    // names match StockItem's members and setters.
    super(
        action.getSession(), 2,
        40,
        StockItem.class,
        new ColumnSpec[] {
            new ColumnSpec("deleted", 1),
            new ColumnSpec("date", 10),
            new ColumnSpec("time", 8),
            new ColumnSpec("janCode", 13),
            new ColumnSpec("quantity", 4),
            new ColumnSpec("location", 4),           
        }
    );
    this.shell = shell;
    this.action = action;
    this.inCharge = inCharge;
    stocktake = action.getStocktake();
    partData = stocktake.getPartData();
    
    // With no previous action the summary stays null, and isTargetRow then accepts any row passing
    // the depot and goods checks.
    previousSummary = null;
    StocktakeAction previous = action.getPreviousAction();
    if (previous != null) {
      previousSummary = previous.getSummary();
      if (log.isTraceEnabled()) log.trace("invalidSummary " + previousSummary);
    }    
    
  }
  
  public StockTakeImporter(Shell shell, StocktakeAction action, Staff inCharge, InputStream in) throws IOException {
    this(shell, action, inCharge);
    // Parsing happens only after the private constructor has set every field the rows are checked
    // against.
    read(in);
  }

  @Override
  protected StockItem createRow() {
    return new StockItem(this);
  }
  
  /**
   * タイトル
   */
  @Override
  protected String getTitle() {
    return super.getTitle();
  }

  private Column locationColumn = new Column("ロケ", "1-111***") {
    public String getCellText(int row) {
      StockItem data = rows.get(row);
      return data.location.toString();
    }
  };

  private Column quantityColumn = new Column("数量", "12345678") {
    public int getAlignment(int row) {return 2;}
    public String getCellText(int row) {
      StockItem data = rows.get(row);
      return data.quantity + "";
    }
  };
  
  private Column targetColumn = new TextColumn("対象ﾃﾞｰﾀ","対象ﾃﾞｰﾀ＊") {
    public String getCellText(int row) {
      StockItem data = rows.get(row);
      // ○ marks a line accept would import, × one it would skip.
      return isTargetRow(data) ? "○" : "×";
    }
  };

  /**
   * 列定義
   */
  @Override
  protected ArrayList<Column> getColumns() {
    return new ArrayList<Column>(Arrays.asList(new Column[] {
        lineColumn,
        timestampColumn,
        locationColumn,
        janCodeColumn,
        quantityColumn,
        goodsColumn,
        targetColumn
    }));
  }

  /**
   * この棚卸しに対する行かどうかを返す。
   */
  public boolean isTargetRow(StockItem row) {

    Depot depot = stocktake.getDepot();
    if (depot != null) {
      // A null depot admits every depot; otherwise depot 3 against a line located in depot 5
      // rejects the line.
      if (depot.dpt_number != row.location.depotNo) {
        if (log.isTraceEnabled()) log.trace("depot not matched");
        return false;
      }
    }
    // 棚卸し商品が指定されていて、グッズがその対象に含まれていなければ対象外
    if (partData != null && row.goods != null) {
      if (!partData.targetGoods.contains(row.goods.f_id)) {
        if (log.isTraceEnabled()) log.trace("not target goods");
        return false;
      }
    }
    if (previousSummary == null) return true;
    
    if (log.isTraceEnabled()) log.trace("invalid data exists ...");

    // 前回の集計に同じデポ・商品があるかどうかを判定する
    for (StocktakeSummary.LocSummary locSummary: previousSummary.locSummaries()) {
      // デポ番号が異なれば、スキップ
      
      if (locSummary.getDepotNo() == row.location.depotNo) {
        // デポ番号が同一だとして
        
        // 商品IDが同じならば対象とする
        StocktakeSummary.LocGoods goodsSummary = null;
        if (row.goods != null) goodsSummary = locSummary.getGoodsSummary(row.goods.f_id);
        if (goodsSummary != null) return true;        
      }
      
    }
    
    return false;
  }

  @Override
  public String getDescription() {
    return null;
  } 
  
  


  @Override
  public Object accept() {
    assert(acceptedCount == 0);
    
    if (log.isTraceEnabled()) log.trace("StockData.accept");
    PotData.PotDataStore potDataStore = session.getStore(PotData.class);
    StocktakeData.StocktakeDataStore actionDataStore = session.getStore(StocktakeData.class);
    StocktakeInput input = null;
    // Each unprocessed target row yields one PotData record and one StocktakeData record.
    for (StockItem row: rows) {      
      
      // すでに登録済みの場合は、登録しない
      if (row.processed) continue;
      
      // 対象データでない場合は登録しない
      if (!isTargetRow(row)) continue;
      
      if (log.isTraceEnabled()) log.trace("target data ...");

      // 処理済みにする
      {
        // Validity is stored only on the PotData record; the StocktakeData below is still created.
        boolean valid = row.isValid();
        // 実際に登録を行う
        potDataStore.createRecord(fileNo, row.line, valid);
        acceptedCount++;
      }

      // 入力を作成
      if (input == null) { // 必ず一つだけ
        // 入力を作成する
        StocktakeInput.StocktakeInputStore store = session.getStore(StocktakeInput.class);        
        input = store.newRecord();
        Trace trace = TerminalTraceFactory.getTerminalTrace(shell, session);
        input.sti_trace_id = trace.f_id;
        input.sti_action_id = action.f_id;
        if (inCharge != null) input.sti_in_charge_id = inCharge.f_id;        
        // It is inserted once, before any data record that refers to its ID.
        input.insert(null);
      }  
      
      // データを作成する
      StocktakeData newData = actionDataStore.newRecord();
      newData.std_input_id = input.f_id; // 必ず一つだけ      
      newData.std_action_id = action.f_id;
      newData.std_jan_code = row.janCode;
      newData.std_depot_no = row.location.depotNo;
      // The timestamp combines the line's separate date and time texts.
      newData.std_timestamp = new ETimestamp(row.date, row.time);
      newData.std_loc_no = row.location.locationNo;
      newData.std_quantity = row.quantity;

      // ゴッズをセットする
      if (row.goods != null) newData.std_goods_id = row.goods.f_id;
      newData.insert(null);
    }
    // The result is always null; callers read the number imported through getAcceptedCount.
    return null;
  }
  
  public int getAcceptedCount() {return acceptedCount;}
}
