/*
 * Shows the rows of a query result in a table and lets the user send the first-column values to
 * the goods, customer or trade clipboard. fillResults defines the columns and turns each result
 * record into a Row of strings. The table then draws its items on demand from that list through
 * the SetData listener registered in setUp. The three button handlers share collectIds, keep only
 * the IDs that exist in the matching store, and pass them on. ResultWindow.apply runs init,
 * fillResults and open in that order.
 */
package com.cm55.gs.swt.query;

import com.cm55.ui.BorderAttachments;

import com.cm55.ui.TextItem;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.clip.CustomerClipboard;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.clip.TradeClipboard;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.RightAligned;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * 検索結果パネル
 */
public class ResultPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(ResultPanel.class);

  @FieldMarker
  public DataTable resultTable;

  protected TableViewer tableViewer;

  protected Table table;

  @FieldMarker
  public Label countLabel;

  /**
   * One Row per result record, in the order the query returned them, so item i of the table is
   * drawn from element i; fillResults replaces the whole list each time.
   */
  protected ArrayList<Row> rows;

  public ResultPanel() {

    Item2 resultItem = new Bind("resultTable", DataTable.class);
    Item2 buttonsItem = new ItemGroup(new Item2[] {
        new UDButton(null, "商品IDとしてクリップへ", "onGoodsSelected"),
        new UDButton(null, "顧客IDとしてクリップへ", "onCustomerSelected"),
        new UDButton(null, "取引IDとしてクリップへ", "onTradeSelected")});

    this.panelItem = new ControllerItem(this, new BorderAttachments.Vertical(null,
        new TextItem(null, "クエリ結果", new BorderAttachments.Vertical(null, resultItem, new LabelItem("countLabel", ""))),
        new TextItem(null, "第一列目を...", new RightAligned(buttonsItem))));
  }

  @Override
  protected void setUp() {

    tableViewer = resultTable.getTableViewer();
    table = tableViewer.getTable();

    // Item text is filled lazily: when the table asks for an item's data, its position is looked
    // up and the cells of the Row at that position are copied in, so this list and the item count
    // set in fillResults must stay the same length.
    table.addListener(SWT.SetData, new Listener() {
      @Override
      public void handleEvent(Event e) {
        TableItem tabItem = (TableItem) e.item;
        int ix = table.indexOf(tabItem);
        Row row = rows.get(ix);
        tabItem.setText(row.cells);
      }
    });

    countLabel.setAlignment(SWT.RIGHT);

  }

  private final void placeholder() {}

  /**
   * 結果ドキュメント。各行ごとに、それを要素とみなす。
   */
  public void fillResults(QueryResult qr) {

    resultTable.clear();

    /* カラム定義を行う。カラムの幅は、とりあえず全体を等分 */
    int columns = qr.getColumnCount();
    // Every column gets the same share of a fixed 800-pixel total, for example 4 columns give 200
    // each.
    int width = 800 / columns;
    for (int col = 0; col < columns; col++) {
      int hAlign = 0;
      Class<?> clazz = qr.getColumnClass(col);
      // Columns whose declared class is a Number subtype get alignment code 2 and all others 0; a
      // column with no known class counts as non-numeric.
      if (clazz != null && Number.class.isAssignableFrom(clazz)) hAlign = 2;
      resultTable.addColumn(qr.getColumnName(col), width, hAlign);
    }

    /* 各要素ごと */
    rows = new ArrayList<Row>();
    // The finally block closes the result even when reading a record or building a Row throws, so
    // the result is not left open.
    try {
      while (qr.next()) {
        Row row = new Row(qr);
        rows.add(row);
      }
    } finally {
      qr.close();
    }

    /* 件数を設定 */
    table.setHeaderVisible(true);
    // Setting the item count is what makes the table request each visible item through the SetData
    // listener.
    table.setItemCount(rows.size());
    countLabel.setText(rows.size() + " 件");
  }

  protected class Row {
    String cells[];

    public Row(QueryResult qr) {

      int count = qr.getColumnCount();
      cells = new String[count];
      for (int col = 0; col < count; col++) {
        Object obj = qr.getObject(col);
        // String concatenation turns a null column value into the text "null" rather than failing.
        cells[col] = "" + obj;
      }
    }
  }

  /** 商品を表示 */
  @MethodAnnotation
  public void onGoodsSelected(SelectionEvent e) {

    // The set already holds only the distinct, parseable first-column numbers, and retainAll then
    // drops any that are not existing goods IDs.
    Set<Long> ids = collectIds();

    /* 商品として存在するIDのみ残す */
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    ids.retainAll(goodsStore.listAllIdSet());
    if (ids.size() == 0) {
      SwtUtils.showNotice(getShell(), "商品IDとみなせるものが一つもありません");
      return;
    }

    /* 全行数と異なる場合 */
    if (ids.size() != rows.size()) {
      // The dialog only warns and the valid IDs are still added, for example 5 rows of which 3 are
      // goods IDs give "全 5 行のうち…3 件"; duplicate IDs in the rows also make the counts differ.
      SwtUtils.showProblem(getShell(),
          "全 " + rows.size() + " 行のうち、商品IDとみなせるものは " + ids.size() + " 件です");
    }

    /* 商品を表示 */
    GoodsClipboard.getInstance().addGoods(session, ids.toArray(new Long[0]));
  }

  /** 顧客を表示 */
  @MethodAnnotation
  public void onCustomerSelected(SelectionEvent e) {

    Set<Long> ids = collectIds();

    /* 顧客として存在するIDのみ残す */
    Customer.CustomerStore customerStore = session.getStore(Customer.class);
    ids.retainAll(customerStore.listAllIdSet());
    if (ids.size() == 0) {
      SwtUtils.showNotice(getShell(), "顧客IDとみなせるものが一つもありません");
      return;
    }

    /* 全行数と異なる場合 */
    if (ids.size() != rows.size()) {
      SwtUtils.showProblem(getShell(),
          "全 " + rows.size() + " 行のうち、顧客IDとみなせるものは " + ids.size() + " 件です");
    }

    /* 顧客を表示 */
    CustomerClipboard.getInstance().addToClip(session, ids.toArray(new Long[0]));

  }

  /** 取引を表示 */
  @MethodAnnotation
  public void onTradeSelected(SelectionEvent e) {

    Set<Long> ids = collectIds();

    /* 取引として存在するIDのみ残す */
    CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
    ids.retainAll(tradeStore.listAllIdSet());
    if (ids.size() == 0) {
      SwtUtils.showNotice(getShell(), "取引IDとみなせるものが一つもありません");
      return;
    }

    /* 全行数と異なる場合 */
    if (ids.size() != rows.size()) {
      SwtUtils.showProblem(getShell(),
          "全 " + rows.size() + " 行のうち、取引IDとみなせるものは " + ids.size() + " 件です");
    }

    /* 取引を表示 */
    TradeClipboard.getInstance().addTrades(session, ids.toArray(new Long[0]));

  }


  /**
   * 結果の第一列(各行から生成された列挙の最初の要素)を、IDとみなして集める。
   * 数値として解釈できないものは無視する。
   */
  protected Set<Long> collectIds() {

    Set<Long> set = new HashSet<Long>(rows.size());

    for (Row row : rows) {
      try {
        // The cell is trimmed before parsing, so rows "12", " 7 ", "abc" and "12" yield {12, 7}:
        // the text is skipped by the empty catch and the repeat collapses in the set.
        Long id = Long.parseLong(row.cells[0].trim());
        set.add(id);
      } catch (Exception ex) {
      }

    }
    return set;
  }


  public static class ResultWindow extends BasePanel.PanelFactory<ResultPanel> {

    public ResultWindow(Control parentControl) {
      super(parentControl, "クエリ結果", new ResultPanel());
    }

    /**
     * init must come before fillResults, because fillResults reads the session-bound panel and its
     * widgets, and open follows once the table is filled.
     */
    public void apply(Session session, QueryResult qr) {
      panel.init(session, getShell());
      panel.fillResults(qr);
      open(session);
    }
  }
}
