/*
 * Builds a list of customer trade IDs from several sources: the customer code search, today's
 * trades, a picked date, a search dialog and the clipboard. It shows them in a multi-select grid
 * beneath a TradeDetailPanel. tradeIds is the shared state: each source appends to it, resets the
 * grid row count and calls updateTotal, which queries sums and writes the count and totals into
 * the group title. Selecting a grid row shows that trade in the detail panel. setupColumns must
 * run before any handler, because it creates tradeIds, the columns and the listeners.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.ui.Task;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.permission.Permission;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsValue;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.swt.clip.TradeClipboard;
import com.cm55.gs.swt.customer.CustomerCodeSearchPanel;
import com.cm55.gs.swt.customer.trade.search.TradeSearchDialog;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.exportsettings.ExportPanel.ExportDialog;
import com.cm55.gs.swt.exportsettings.ExportPanel.GoodsExportPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.ui.Attachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.FileChooser;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WaitCursor;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

public class TradeListPanel2 extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(TradeListPanel2.class);

  public TradeListPanel2() {
    // トレード検索パネル
    addSubPanel(customerPanel = new CustomerCodeSearchPanel());
    addSubPanel(detailPanel = new TradeDetailPanel());

    Item2 selectionItem = new TextItem("tradeListGroup", "取引選択", new Attachments.VerticalAttachments(null,
      new Bind("tradeListGrid", GridControl2.class),
      new Attachments.HorizontalAttachments(null,
        customerPanel.getItem(),
        new Attachments.HorizontalAttachments(null,
          new ItemGroup(new Item2[] {
            new UDButton(null, "本日分", "extractToday"),
            new UDButton(null, "日付指定", "extractDate"),
            new UDButton(null, "条件抽出", "extractCondition"),
            new UDButton(null, "ｸﾘｯﾌﾟ取得", "getClip"),
            new UDButton(null, "クリア", "clearAll")
          }),
          new ItemGroup(new Item2[] {
            new UDButton(null, "ﾘｽﾄｴｸｽﾎﾟｰﾄ", "listExport"),
            new UDButton(null, "明細ｴｸｽﾎﾟｰﾄ", "detailExport")
          })))));

    // The detail panel takes 70 and the selection area 30 of the row weights, with the detail on
    // top.
    panelItem = new ControllerItem(this, new WeightedRowGroup(new Item2[] { detailPanel.getItem(), selectionItem }, new int[] { 70, 30 }));
  }

  // 取引コードを入力して、入力可能な上位パネル
  private CustomerCodeSearchPanel customerPanel;

  @FieldMarker
  public GridControl2 tradeListGrid;
  // 取引詳細表示パネル
  private TradeDetailPanel detailPanel;

  /**
   * Row i of the grid shows tradeIds.get(i). The extract methods append without filtering, so an
   * ID can appear more than once.
   */
  private List<Long> tradeIds;

  @FieldMarker
  public Group tradeListGroup;

  @Override
  protected void setupColumns() {
    // Created here rather than at declaration because setupColumns is where the session-backed
    // columns are wired; updateTotal below needs a non-null list.
    tradeIds = new ArrayList<>();
    // Every cell loads its row's trade through getTrade, so the grid holds no trade data of its
    // own, only the row count.
    tradeListGrid.setColumns(new GridControl.Column[] {

      // 取引状態
      new GridControl.Column("状態", "状態＊＊＊") {
        @Override
        protected String getCellText(int row) {
          return getTrade(row).getTradeState().desc;
        }
      },
      // 日付
      new GridControl.Column("日付", "1111/11/11**") {
        @Override
        protected String getCellText(int row) {
          return getTrade(row).getTrace().trc_date.toString();
        }
      },
      // 時刻
      new GridControl.Column("時刻", "11:11:11**") {
        @Override
        protected String getCellText(int row) {
          return getTrade(row).getTrace().trc_time.toString();
        }
      },
      // スタッフ
      new GridControl.Column("スタッフ", "＊＊＊＊＊＊＊＊") {
        @Override
        protected String getCellText(int row) {
          return getTrade(row).getTrace().getStaff().getName();
        }
      },
      // 端末
      new GridControl.Column("端末", "＊＊＊＊＊＊＊＊") {
        @Override
        protected String getCellText(int row) {
          return getTrade(row).getTrace().getTerminal().trm_name;
        }
      },

      // 顧客
      new GridControl.Column("顧客", null) {
        @Override
        protected String getCellText(int row) {
          return getTrade(row).getCustomerLabel();
        }
      },
      // 種別
      new GridControl.Column("種別", "＊＊＊") {
        @Override
        protected String getCellText(int row) {
          return getTrade(row).getPaymentType().desc;
        }
      },
      // 合計金額
      new GridControl.RightAlignedColumn("合計金額", "0123456789012") {
        @Override
        protected String getCellText(int row) {
          return getTrade(row).ctd_sales_price.toString();
        }
      },
      // 売掛金額
      new GridControl.RightAlignedColumn("売掛金額", "0123456789012") {
        @Override
        protected String getCellText(int row) {
          return getTrade(row).ctd_receivable_money.toDisplayString();
        }
      },
      // 締
      new GridControl.TextColumn("締", "***") {
        @Override
        protected String getCellText(int row) {
          // Any nonzero close number shows ○; zero leaves the cell blank.
          return getTrade(row).ctd_close_number != 0 ? "○" : "";
        }
      }
    });
    tradeListGrid.setMultiSelect(true);
    // Listeners are bound by method name, so these strings must match the handler methods below.
    tradeListGrid.addListener(GridEvents.GridSelectionEvent.class, TradeListPanel2.this, "tradeGridSelection");
    customerPanel.addListener(CustomerCodeSearchPanel.TradeRef.class, TradeListPanel2.this, "tradeSelection");
    customerPanel.setFocus();
    // The list was just created empty, so this shows "0 件の取引" and skips the query.
    updateTotal();
  }

  /**
   * The title always gets the count. When the list is non-empty it also gets the sales total, and
   * the gross profit total and average rate only with GROSS_PROFIT permission.
   */
  private void updateTotal() {

    StringBuilder buf = new StringBuilder();
    buf.append(tradeIds.size() + " 件の取引");
    if (tradeIds.size() > 0) {
      // Disposed in the finally block, so a failing query still restores the cursor.
      WaitCursor cursor = new WaitCursor(getShell());
      try {
        /** 合計 */
        class Totals {
          GsMoney salesTotal = GsMoney.ZERO;
          GsPrice costTotal = GsPrice.ZERO;
          GsPrice grossProfit = GsPrice.ZERO;

          GsValue<?> getAverageProfitRate() {
            // Average rate is the summed gross profit over costTotal, which accumulates the
            // per-row amount derived from profit and rate.
            return grossProfit.ratioTo(costTotal);
          }
        }
        Totals total = new Totals();

        // All IDs go into one query through the "[" placeholder bound to the array, and the
        // handler runs once per returned row. Because SQL IN matches a row once, tradeIds [5, 5]
        // reads "2 件の取引" but adds trade 5's sales only once.
        session.query(null, "select ctd_sales_price, ctd_gross_profit, ctd_gross_profit_rate from gs_cust_trade CTD where f_id in ([)", new Object[] { tradeIds.toArray(new Long[0]) }, new QueryResult.ResultHandler() {
          public void handle(QueryResult queryResult) {
            // 販売金額
            GsMoney salesPriceInc = new GsMoney(queryResult.getDecimal(0));

            // 粗利
            GsPrice grossProfit = new GsPrice(queryResult.getDecimal(1));

            // 粗利率
            float grossProfitRate = queryResult.getDecimal(2).floatValue();

            // 粗利と粗利率から求めた税抜販売金額
            GsPrice salesPriceExc = grossProfit.divideByRate(grossProfitRate);

            total.salesTotal = total.salesTotal.add(salesPriceInc);
            // Tax-exclusive sales are recovered as profit divided by rate; for example, a profit
            // of 300 at rate 25 (%) gives 1200.
            total.costTotal = total.costTotal.add(salesPriceExc);
            total.grossProfit = total.grossProfit.add(grossProfit);
          }
        });
        buf.append("　取引合計：" + total.salesTotal.toString());
        // The sales total is always printed, while the profit figures depend on permission.
        if (Permission.hasPermission(Permission.GROSS_PROFIT)) {
          buf.append("　粗利合計：" + total.grossProfit.toString());
          buf.append("　平均粗利率：" + total.getAverageProfitRate());
        }
      } finally {
        cursor.dispose();
      }
    }
    tradeListGroup.setText(buf.toString());

  }

  /**
   * Looks the trade up by ID on each call, and every column of a row calls it again.
   */
  private CustomerTrade getTrade(int index) {
    return (CustomerTrade) session.getRecord(tradeIds.get(index));
  }

  @MethodAnnotation
  public void tradeSelection(CustomerCodeSearchPanel.TradeRef e) {
    // Appends without checking for duplicates and selects the new last row, which in turn shows
    // the trade in the detail panel. The total is recomputed here as well.
    tradeIds.add(e.trade.f_id);
    tradeListGrid.setRowCount(tradeIds.size());
    updateTotal();
    tradeListGrid.setSelection(tradeIds.size() - 1, 0);
  }

  @MethodAnnotation
  public void extractToday(SelectionEvent e) {
    // Uses the current date through the same query as the date picker.
    extractDate(new EDate());
    customerPanel.setFocus();
  }

  @MethodAnnotation
  public void extractDate(SelectionEvent e) {
    try {
      EDate date = DatePicker.pickDate(getShell(), DatePicker.DatePickerMode.DONTCARE);
      // A null date leaves the list unchanged; the finally block still returns focus to the code
      // input.
      if (date == null)
        return;
      extractDate(date);
    } finally {
      customerPanel.setFocus();
    }
  }

  @MethodAnnotation
  private void extractDate(EDate date) {
    // Selects trades on that date whose state is among getOpenStates, ordered by time, and appends
    // them after the existing rows.
    Long[] ids = session.selectArray(Long.class, "select CT.f_id from gs_cust_trade CT left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id "
      + "where trc_date=? and ctd_trade_state in ([) order by trc_date, trc_time", date, CustomerTrade.TradeState.getOpenStates());
    tradeIds.addAll(Arrays.asList(ids));
    tradeListGrid.setRowCount(tradeIds.size());
    updateTotal();
  }

  @MethodAnnotation
  public void extractCondition(SelectionEvent e) {
    try {
      Long[] ids = new TradeSearchDialog(getShell(), true).searchIds(session);
      // A null result leaves the list unchanged.
      if (ids == null)
        return;
      tradeIds.addAll(Arrays.asList(ids));
      tradeListGrid.setRowCount(tradeIds.size());
      updateTotal();
    } finally {
      customerPanel.setFocus();
    }
  }

  @MethodAnnotation
  public void getClip(SelectionEvent e) {
    try {

      CustomerTrade[] trades = TradeClipboard.getCustomerTrades(session);
      // Each clipboard trade is reduced to its f_id before being appended.
      tradeIds.addAll(new ArrayConverter<CustomerTrade, Long>(Long.class) {
        @Override
        public Long convert(CustomerTrade custTrade) {
          return custTrade.f_id;
        }
      }.convertToArrayList(trades));
      tradeListGrid.setRowCount(tradeIds.size());
      updateTotal();
    } finally {
      customerPanel.setFocus();
    }
  }

  @MethodAnnotation
  public void clearAll(SelectionEvent e) {
    // Replaces the list object, then sets the row count to 0 before updateTotal so the title reads
    // 0 件.
    tradeIds = new ArrayList<>();
    tradeListGrid.setRowCount(0);
    updateTotal();
  }

  @MethodAnnotation
  public void listExport(SelectionEvent e) {
    // Shows a notice and stops when the list is empty; a cancelled file choice also exits without
    // exporting.
    if (tradeIds.size() == 0) {
      SwtUtils.showNotice(getShell(), "取引が一つもありません");
      return;
    }
    File file = FileChooser.chooseFile(getShell(), "取引リスト保存先", "xls", null, true);
    if (file == null)
      return;
    // Takes the IDs as an array at this moment, so later list changes do not affect this export.
    TradeListExporter exporter = new TradeListExporter(session, tradeIds.toArray(new Long[0]));
    try {
      new ProgressDialog(getShell(), "取引リストエクスポート中").run(new Task<Object>() {
        public Object execute(ProgressTracker progRoot) {
          try {
            exporter.export(progRoot, file);
            return null;
          } catch (Exception ex) {
            // Checked exceptions are wrapped to pass through Task.execute; if the wrapper reaches
            // the outer catch, the notice shows its cause.
            throw new RuntimeException(ex);
          }
        }
      });
    } catch (RuntimeException ex) {
      SwtUtils.showNotice(getShell(), "" + ex.getCause());
    }
  }

  @MethodAnnotation
  public void detailExport(SelectionEvent e) {
    if (tradeIds.size() == 0) {
      SwtUtils.showNotice(getShell(), "取引が一つもありません");
      return;
    }
    ExportDialog<CustTradeListExporter, Long[]> exportDialog = new ExportDialog<CustTradeListExporter, Long[]>(getShell(), new GoodsExportPanel<CustTradeListExporter, Long[]>());
    // Passes the current IDs as an array to the export dialog, which runs CustTradeListExporter.
    exportDialog.runExport(session, CustTradeListExporter.class, tradeIds.toArray(new Long[0]));
  }

  @MethodAnnotation
  public void tradeGridSelection(GridEvents.GridSelectionEvent event) {
    // A negative row means nothing is selected and clears the detail panel. Either way, focus
    // returns to the customer code input so another code can be typed.
    if (event.row < 0) {
      detailPanel.setRecord(null);
    } else {
      detailPanel.setRecord(getTrade(event.row));
    }
    customerPanel.setFocus();
  }

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/sales/TradeList.html");
  }

  public static class TradeListWindow extends BasePanel.PanelFactory<TradeListPanel2> {
    public TradeListWindow(Control parentControl) {
      // Opens a new TradeListPanel2 in a window titled 顧客取引リスト.
      super(parentControl, "顧客取引リスト", new TradeListPanel2());

    }
  }

}
