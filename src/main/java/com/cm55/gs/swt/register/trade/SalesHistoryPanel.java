/*
 * Shows, for one counting day, the trades registered or edited on the register, in a history grid,
 * and shows the selected trade's details in a sales or return sub-panel below it. The constructor
 * only builds the layout tree. initialize, which uses the bound controls, fills the grid columns
 * and wires the listeners. onEnterTab then calls resetDateState, which calls reloadHistory.
 * reloadHistory points the shared TraceList at the current date and terminal filter and selects
 * the last row; historySelection loads that trade into the notebook. Keyboard input arrives
 * through RegisterEdit: line keys move the selection, a digit 1–9 runs a TradeAction on the
 * selected trade, and any other text searches trades and moves the date and filter so the found
 * trade is listed.
 */
package com.cm55.gs.swt.register.trade;

import com.cm55.ui.Notebook;

import com.cm55.gs.bl.billing.ReturnTradeReceipt;
import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.bl.trace.TraceList;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.DeliveryType;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.swt.customer.slip.DeliverySlip;
import com.cm55.gs.swt.customer.slip.InvoiceReport;
import com.cm55.gs.swt.customer.slip.SlipPrinter;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.register.RegisterTab;
import com.cm55.gs.swt.register.KeyDefinitions;
import com.cm55.gs.swt.register.RegisterEdit;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventEmpty;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventFired;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventFunction;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventNumber;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditorConfig;
import com.cm55.gs.swt.register.RegisterFunction;
import com.cm55.gs.swt.register.TradeSelector;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.KeyCode;
import com.cm55.ui.LabelItem;
import com.cm55.ui.ListGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.ui.Task;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.text.Format;
import java.text.SimpleDateFormat;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * 取引曆。
 * 日を選択し、その日の取引履曆を表示する。
 */
public class SalesHistoryPanel extends BasePanel implements RegisterTab {

  /**
   * Used only to emit trace messages when trace logging is enabled.
   */
  private static final Logger logger = LogFactory2.getLogger(SalesHistoryPanel.class);

  /** 現在の履曆。その日付に於いて、登録編集された取引コードの履曆。 */
  private TraceList tradeList;

  //////////////////////////////////////////////////////////////
  
  @FieldMarker public Group salesOrReturnGroup;
  @FieldMarker public Notebook salesOrReturnNote;

  @FieldMarker public SalesTradePanel salesViewPanel;
  @FieldMarker public ReturnTradePanel returnViewPanel;

  /**
   * Loaded in initRegisterEdit. editEvent uses it to turn a pressed key back into a
   * RegisterFunction.
   */
  private KeyDefinitions keyDefinitions;


  ///////////////////////////////////////////////////////////////
  // 日付選択

  /** 日付ラベル */
  @FieldMarker public Label dateLabel;

  /** 日付「前」ボタン */
  @FieldMarker public Button prevButton;

  /** 日付「翌」ボタン */
  @FieldMarker public Button nextButton;
  
  /** 日付「指定」ボタン */
  @FieldMarker public Button specButton;

  /** 選択可能な最終日付と、現在表示されている取引日付。 */
  private EDate maxDate, currentDate;

  /** 取引履歴グリッド */
  @FieldMarker public GridControl2 historyGrid;

  /**
   * 機能キー案内
   */
  @FieldMarker public Label guide;
  
  /**
   * 登録編集
   */
  @FieldMarker public RegisterEdit registerEdit;

  //////////////////////////////////////////////////////////////

  /** 選択された取引 */
  private CustomerTrade selectedTrade;
  
  /** 全端末分を表示するチェックボタン */
  @FieldMarker public Button allTerminalCheck;

  /**
   * コンストラクタ。
   * 
   * @param receiptSlip
   */
  public SalesHistoryPanel(SlipPrinter receiptSlip) {
    // Kept for printReceipt, which sends sale and return receipts to it.
    this.receiptSlip = receiptSlip;
    // The sub-panels must exist here, because their getItem() results are placed in contentItem
    // below.
    addChild(this.salesViewPanel = new SalesTradePanel());
    addChild(this.returnViewPanel = new ReturnTradePanel());
    // The third argument of each button matches one of the handler methods below: prevDate,
    // nextDate or specDate.
    Item2 buttons = new ItemGroup(new Item2[] {
      new UDButton("prevButton", "前日", "prevDate"),
      new UDButton("nextButton", "翌日", "nextDate"),
      new UDButton("specButton", "指定", "specDate")
    });
    Item2 dateItem = new BorderAttachments.HorizontalAttachments(null,
      new LabelItem("dateLabel", ""),
      new BorderAttachments.HorizontalAttachments(null,
              new CommandButton("allTerminalCheck", "全端末分を表示", "allTerminalClick"),
              buttons
            
      )
    );

    Item2 historyItem = new TextItem(null, "取引履歴",
      new BorderAttachments.VerticalAttachments(dateItem,
            new Bind("historyGrid", GridControl2.class),
    null
      )
    );
    
    // The order of this list fixes the notebook page indices used by select(): 0 is the sales
    // panel, 1 is the return panel and 2 is an empty label for "nothing selected".
    Item2 contentItem = new TextItem("salesOrReturnGroup", "",
      new ListGroup(
              "salesOrReturnNote",
              new Item2[] {
                salesViewPanel.getItem(),
                returnViewPanel.getItem(),
                new LabelItem(null, "")
              }
      )
    );
    
    // The history and the detail areas share the height 40:60. The key guide and the register edit
    // field sit below them.
    panelItem = new ControllerItem(this,
      new BorderAttachments.VerticalAttachments(null,
        new WeightedRowGroup(null, new Item2[] {historyItem, contentItem}, new int[] {40, 60}),
        new ItemList(new Item2[] {
          new LabelItem("guide", ""),
          new Bind("registerEdit", RegisterEdit.class)
        })
      ));
  }

  //////////////////////////////////////////////////////////////

  
  
  /** 
   * 各種コントロールを初期化する。
   */
  @Override protected void initialize () {
    // Every column callback below reads rows from tradeList by grid row index, so the list must
    // exist before the columns are set.
    this.tradeList = new TraceList(db);

    // Grid
    historyGrid.setColumns(new Column[] {
            new Column("時刻", "11:11:11*") {
              public String getCellText(int row) {
                return tradeList.get(row).getTrace().trc_time.toString();
              }
            },
            new Column("端末", "＊＊＊＊＊") {
              public String getCellText(int row) {
                return tradeList.get(row).getTerminal().trm_name;
              }
            },
            new Column("スタッフ", "＊＊＊＊＊＊") {
              public String getCellText(int row) {
                return tradeList.get(row).getStaff().getName();
              }
            },
            new NumberColumn("No.", "12345678") {
              public Number getNumber(int row) {
                return tradeList.get(row).getTrade().ctd_serial;
              }
            },
            new Column("顧客", null) {
              // A trade may have no customer, and then the cell is blank.
              public String getCellText(int row) {
                Customer customer = tradeList.get(row).getCustomer();
                if (customer == null) return "";
                return customer.getName();
              }
            },
            new TextColumn("種別", "＊＊＊") {
              protected String getCellText(int row) {
                // A trade with ctd_return_trade_id set is a return. It is labelled by the linked
                // trade's recovery method: 現返 when that is null, 掛返 otherwise, and 返品 when the
                // linked trade is not found. A sale is labelled 現計 without a recovery method and
                // 掛売 with one.
                CustomerTrade rec = tradeList.get(row).getTrade();
                if (rec.ctd_return_trade_id != null) {
                  CustomerTrade returnTrade = rec.getReturnTrade();
                  if (returnTrade == null) {
                    return "返品";
                  }
                  if (returnTrade.ctd_recovery_method_id == null) {
                    return "現返";
                  }
                  return "掛返";
                }
                if (rec.ctd_recovery_method_id == null) {
                  return "現計";
                } else {
                  return "掛売";
                }
              }
          },
          new RightAlignedColumn("金額", "123456789") {
            @Override
            protected String getCellText (int row) {
              CustomerTrade rec = tradeList.get(row).getTrade();
              return rec.ctd_sales_price.toString();
            }
          }
    });
    // Handlers are named by string, so renaming historySelection or tradeDetailChanged breaks this
    // wiring without a compile error.
    historyGrid.addListener(GridEvents.GridSelectionEvent.class, this, "historySelection");
    salesViewPanel.listen(SalesTradePanel.TradeDetailPage.class, this, "tradeDetailChanged");
    initRegisterEdit();
  }

  /** サブパネル側で発生させたイベントをリスンする */
  @MethodAnnotation public void tradeDetailChanged () {
    // Drops the list's loaded rows, so the redraw reads them again after a detail page has changed
    // a trade.
    tradeList.reset(); // なにか変化している
    historyGrid.redraw();
  }
  
  //////////////////////////////////////////////////////////////
  // キー入力系
    
  /**
   * 登録編集の初期化。
   */
  private final void initRegisterEdit() {
    // The key definitions come from the preference store and are created if absent, so
    // keyDefinitions is never left unset here.
    Preference.PreferenceStore p = db.getStore(Preference.class);
    keyDefinitions = p.getOrCreateInstance(KeyDefinitions.class, true);

    // Non-numeric mode lets a trade number or other search text be typed, as well as action
    // digits.
    RegisterEditorConfig mode = new RegisterEditorConfig().setNumeric(false);
    // Only the previous-line and next-line keys are registered as function keys. These are the
    // only two cases that editEvent's switch handles.
    mode.setFunctionKeys(new KeyCode[] {
      keyDefinitions.getKey(RegisterFunction.PREVIOUS_LINE),
      keyDefinitions.getKey(RegisterFunction.NEXT_LINE)
    });

    mode.setEnterKeys(new KeyCode[] {
      keyDefinitions.getKey(RegisterFunction.ENTER)
      , keyDefinitions.getKey(RegisterFunction.ENTER2)
    });
    registerEdit.setConfig(mode);
    registerEdit.escapeKey = keyDefinitions.getKey(RegisterFunction.ESCAPE);
    registerEdit.addListener(RegisterEditEventFired.class, this, "editEvent");
    historyGrid.setMultiSelect(true);
    historyGrid.setFocusTarget(registerEdit.getControl());
    
    StringBuilder guideText = new StringBuilder();
    // Each guide number is ordinal+1, the same mapping handleFunctionInput uses; with the three
    // actions the text is "1:レシート印刷 2:伝票印刷 3:取引編集 ".
    for (TradeAction action: TradeAction.values()) {
      guideText.append((action.ordinal()+1)+":"+action.desc+" ");
    }
    
    guide.setText(guideText.toString());
  }

  ///////////////////////////////////////////////////////////////

  
  
  /**
   * 日付を初期化する。
   * 日付選択部分、日付抽出履曆、日付により決定された取引内容を全て再設定する。
   * 
   */
  protected void resetDateState() {

    // 現在の計数日
    EDate countingDate = tradeList.getCountingDay().getDate();
    // The upper bound of selectable dates is the current counting day. Because currentDate starts
    // equal to it, "next" starts disabled.
    maxDate = countingDate;
    currentDate = countingDate;
    // Resetting also returns the filter to this terminal only.
    allTerminalCheck.setSelection(false);
    prevButton.setEnabled(true);
    nextButton.setEnabled(false);

    reloadHistory();
  }

  /**
   * グリッド表示を最新の状態に持っていく。
   */
  protected void reloadHistory () {
    if (logger.isTraceEnabled()) logger.trace("resetQuery");

    // 明細取得。
    dateLabel.setText(currentDate.format(dateFormat));
    // Passing a null terminal to the list is how the all-terminals view is requested. Otherwise
    // only the current terminal's trades are loaded.
    if (allTerminalCheck.getSelection()) {
      tradeList.setTerminal((Terminal)null);
    } else {
      tradeList.setTerminal(Terminal.getCurrent());
    }
    tradeList.setDate(currentDate);

    // 履歴グリッドの設定
    historyGrid.setRowCount(tradeList.size());
    
    // ゼロ以外ならば最終行を選択
    if (tradeList.size() > 0) {
      // Selects the last row, e.g. row 4 of 5, so a detail is shown at once.
      int row = tradeList.size() - 1;
      historyGrid.setSelection(row, 0);
    } else {
      // With no rows, the detail area is blanked by showing the empty page 2.
      salesOrReturnGroup.setText("");
      salesOrReturnNote.select(2);
    }
  }

  /**
   * 全端末分を表示ボタン押された。
   * 
   * @param e
   */
  @MethodAnnotation public void allTerminalClick(SelectionEvent e) {
    // The checkbox state has already changed and is read again inside reloadHistory.
    reloadHistory();
    registerEdit.setFocus();
  }
  
  /**
   * 前日ボタンによる日付選択。
   * 
   * @param e
   */
  @MethodAnnotation public void prevDate(SelectionEvent e) {

    // Going back has no lower limit; only moving forward is bounded by maxDate.
    currentDate = currentDate.addDays(-1);
    updateNextButton();
    reloadHistory();
    registerEdit.setFocus();    
  }

  /**
   * 翌日ボタンによる日付選択。
   * 
   * @param e
   */
  @MethodAnnotation public void nextDate(SelectionEvent e) {

    currentDate = currentDate.addDays(1);
    updateNextButton();
    reloadHistory();
    registerEdit.setFocus();
  }

  /**
   * 日選択ボタンによる日付選択。
   * 
   * @param e
   */
  @MethodAnnotation public void specDate(SelectionEvent e) {
    try {
      EDate result = DatePicker.pickDate(specButton, DatePicker.DatePickerMode.DONTCARE, currentDate);
      if (result == null) {
        return;
      }
      // Dates after maxDate are refused with a beep. Earlier dates and maxDate itself are
      // accepted.
      if (result.compareTo(maxDate) > 0) {
        beep();
        return;
      }
      currentDate = result;
      updateNextButton();
      reloadHistory();
    } finally {
      // Focus returns to the edit field on every path, including cancel and refusal.
      registerEdit.setFocus();
    }
  }

  /**
   * 「翌日」ボタン状態を更新する。
   */
  private void updateNextButton() {
    // Disabled exactly when the shown day is maxDate, so nextDate can never step past it.
    nextButton.setEnabled(!currentDate.equals(maxDate));
  }

  /**
   * 履曆選択時。
   * @param e
   */
  @MethodAnnotation public void historySelection(GridEvents.GridSelectionEvent e) {

    // 選択解除
    if (e.row < 0) {
      // A negative row means nothing is selected. The trade is cleared and the blank page is
      // shown.
      selectedTrade = null;
      salesOrReturnGroup.setText("");
      salesOrReturnNote.select(2);
      return;
    }
    // 選択された取引
    selectedTrade = (CustomerTrade) db.findRecord(tradeList.get(e.row).tradeId);

    // 選択された取引は販売である場合
    if (selectedTrade.ctd_return_trade_id == null) {
      // The trade is fetched fresh from the database by its id rather than taken from the list
      // row. A null ctd_return_trade_id marks a sale.
      salesOrReturnGroup.setText("販売内容");
      salesOrReturnNote.select(0);
      salesViewPanel.setTarget(selectedTrade);
    } else {
      salesOrReturnGroup.setText("返品内容");
      salesOrReturnNote.select(1);
      returnViewPanel.setTarget(selectedTrade);
    }
  }

  ///////////////////////////////////////////////////////////////
  // キー入力系

  /**
   * 登録編集からのイベント。
   * 
   * @param e
   */
  @MethodAnnotation protected void editEvent(RegisterEditEventFired e) {
    // 何もするものがない時
    if (e instanceof RegisterEditEventEmpty) {
      return;
    }

    // The key is mapped back to its function through the same key definitions used to configure
    // the editor.
    if (e instanceof RegisterEditEventFunction) {
      RegisterEditEventFunction ske = (RegisterEditEventFunction)e;
      switch (keyDefinitions.getFunction(ske.key)) {
        case PREVIOUS_LINE:
          selectPreviousLine();
          break;
        case NEXT_LINE:
          selectNextLine();
          break;
        default:
          assert false;
      }
      return;
    }

    // テキスト入力
    if (e instanceof RegisterEditEventNumber) {
      RegisterEditEventNumber ie = (RegisterEditEventNumber)e;
      // Typed text, numeric or not, goes to handleFunctionInput.
      handleFunctionInput(ie.text);
      return;
    }
    assert false;
  }

  protected void selectPreviousLine () {
    if (logger.isTraceEnabled()) logger.trace("previousLine");
    int row = historyGrid.getSelectedRow();
    // Also covers -1 (no selection), so nothing moves.
    if (row <= 0) {
      return;
    }
    row--;
    historyGrid.setSelection(row, 0);
  }

  protected void selectNextLine () {
    if (logger.isTraceEnabled()) logger.trace("nextLine");
    int row = historyGrid.getSelectedRow();
    int rowCount = historyGrid.getRowCount();
    // Stops at the last row. For an empty grid, -1 >= -1 returns. With no selection and 5 rows, -1
    // >= 4 is false, so row 0 is selected.
    if (row >= rowCount-1) {
      return;
    }
    row++;
    historyGrid.setSelection(row, 0);
  }

  
  
  /**
   * 取引を選択して各種処理を実行する。
   */
  protected void handleFunctionInput (final String text) {
    if (logger.isTraceEnabled()) logger.trace("function");

    try {
      // まず１〜９までの入力値があるか
      Integer function = null;
      // Only a whole number 1–9 counts as an action. For example, "2" prints a slip, while "12",
      // "0" or "abc" leave function null and fall through to the trade search.
      try {
        function = Integer.parseInt(text);
        if (function < 1 || function > 9) {
          function = null;
        }
      } catch (Exception e) {}

      if (function != null) {
        // 選択行
        int row = historyGrid.getSelectedRow();
        if (row < 0) {
          beep();
          return;
        }
        // Converts the number to a zero-based action index. Inputs 4–9 exceed the three actions
        // and beep.
        function = function - 1;
        
        if (function < 0 || function >= TradeAction.values().length) {
          beep();
          return;
        }
        switch (TradeAction.values()[function]) {
          case PRINT_RECEIPT: printReceipt();      return;
          case PRINT_SLIP:    printInvoice();      return;
          case EDIT_TRADE:    editTrade();         return;
          default:
            assert false;
        }
        
      } else {
        // 取引番号による特定
        CustomerTrade[] recs = (CustomerTrade[]) new ProgressDialog(getShell(), "履歴調査中").run2(
          new Task<CustomerTrade[]>() {

            // The search runs under a progress dialog and returns at most 30 matching trades.
            @Override
            public CustomerTrade[] execute(ProgressTracker info) {
              CustomerTrade.TradeStore tradeStore = db.getStore(CustomerTrade.class);
              return tradeStore.searchTrades(info, text, 30);
            }
            
        });

        if (recs.length == 0) {
          showMessage("取引が特定できません");
          return;
        }
        CustomerTrade targetTrade = null;

        // 単独である時
        if (recs.length == 1) {
          targetTrade = recs[0];
        } else {
          // When several trades match, the user picks one in a dialog drawn with the font from
          // setFont. A cancelled pick gives null and ends here.
          targetTrade = TradeSelector.chooseTrade(registerEdit.getControl(), font, db, recs);
        }
        if (targetTrade == null) {
          return;
        }

        // 取引の計数日に表示日を合わせる
        boolean changed = false;
        Trace trace = targetTrade.getTrace();
        // The counting day comes from the trace's date and time together, so it may differ from
        // the calendar date of the trade.
        EDate countingDay = tradeList.getCountingDay().toCountingDate(trace.trc_date, trace.trc_time);
        if (!countingDay.equals(currentDate)) {
          currentDate = countingDay;
          changed = true;
        }
        
        // 表示されている端末でない
        // 全端末を表示
        if (!allTerminalCheck.getSelection()) {
          // A trade from another terminal would not appear under the single-terminal filter, so
          // the all-terminals view is switched on.
          if (!targetTrade.getTrace().trc_terminal_id.equals(Terminal.getCurrent().f_id)) {
            allTerminalCheck.setSelection(true);
            changed = true;
          }          
        }
        
        // The list is reloaded only when the date or the filter changed. updateNextButton runs
        // first because currentDate may have moved.
        if (changed) {
          updateNextButton();
          reloadHistory();
        }
        
        // Linear search of the loaded rows for the target id. If no row matches, the selection is
        // left unchanged.
        for (int i = 0; i < tradeList.size(); i++) {
          Long id = tradeList.get(i).tradeId;
          if (!id.equals(targetTrade.f_id)) {
            continue;
          }
          historyGrid.setSelection(i, 0);
          return;
        }
      }
    } finally {
      // Focus returns to the edit field after every input, whether it was handled, refused or
      // searched.
      registerEdit.setFocus();
    }
  }
  
  /** メッセージは表示しない */
  private void showMessage (String s) {
  }

  ///////////////////////////////////////////////////////////////
  // 取引に関連する動作
  
  private static enum TradeAction {
    /**
     * Declaration order fixes the keys: PRINT_RECEIPT is 1, PRINT_SLIP is 2 and EDIT_TRADE is 3,
     * both in the guide and in handleFunctionInput.
     */
    PRINT_RECEIPT("レシート印刷")
    , PRINT_SLIP("伝票印刷")
    , EDIT_TRADE("取引編集")
    ;

    public final String desc;

    TradeAction (String desc) {
      this.desc = desc;
    }

  }
  
  
  
  /**
   * レシートプリンタから印刷する。
   */
  private void printReceipt() {
    if (selectedTrade == null) {
      beep();
      return;
    }
    DeliveryType invoiceType = selectedTrade.getInvoiceType();
    // Receipts are printed only when the delivery type is NONE. A sale is rebuilt as a SaleModel
    // from its id, and a return is wrapped in a ReturnTradeReceipt.
    if (invoiceType == DeliveryType.NONE) {
      if (selectedTrade.ctd_return_trade_id == null) {
        // 販売
        SaleModel tradeModel = new SaleModel(db, selectedTrade.f_id);
        receiptSlip.printSale(tradeModel);
      } else {
        // 返品
        ReturnTradeReceipt returnModel = new ReturnTradeReceipt(selectedTrade);
        receiptSlip.printReturn(returnModel);
      }
      return;
    }

    // Every other delivery type only gets an alert.
    SwtUtils.showAlert(historyGrid.getControl(), "この伝票のレシート発行はサポートしていません。");
  }

  /**
   * 通常プリンタから印刷する。
   */
  private void printInvoice() {
    if (selectedTrade == null) {
      beep();
      return;
    }
    DeliveryType invoiceType = selectedTrade.getInvoiceType();
    // The report title follows the delivery type: NONE gives 領収書, INVOICE gives 納品書 and BILL gives
    // 請求書. Any other type keeps an empty title.
    SaleModel tradeModel = new SaleModel(db, selectedTrade.f_id);
    String title = "";
    switch (invoiceType) {
      case NONE:    title = "領収書"; break;
      case INVOICE: title = "納品書"; break;
      case BILL:    title = "請求書"; break;
    }
    
    InvoiceReport.printInvoiceWithDialog(historyGrid.getControl(), db, tradeModel, title, false);
    // A delivery slip is printed as a second document only when the sale model asks for one.
    if (tradeModel.needsDeliverySlip()) {
      DeliverySlip.printDeliverySlip(getShell(), tradeModel);
    }

  }

  /**
   * 取引編集
   */
  protected void editTrade() {
    if (selectedTrade == null) {
      beep();
      return;
    }
    SwtUtils.showAlert(historyGrid.getControl(), "編集：まだ作成していません");
  }

  /**
   * 取引削除
   */
  protected void deleteTrade () {
    if (selectedTrade == null) {
      beep();
      return;
    }
    SwtUtils.showAlert(historyGrid.getControl(), "削除：まだ作成していません");
  }


  protected void beep() {
    SwtUtils.beep(historyGrid.getControl());
  }


  ////////////////////////////////////////
  // RegisterTab

  private static final Format dateFormat = new SimpleDateFormat("yyyy年MM月dd日(E)");

  /**
   * Each entry into the tab returns to the current counting day and the current-terminal view.
   */
  public void onEnterTab() {
    resetDateState();
    registerEdit.setFocus();
  }

  public boolean onLeaveTab() {
    // Pending database changes are committed, and leaving is always allowed.
    db.commit();
    return true;
  }

  public boolean canLeave(boolean active) {
    // Commits only when this tab is the active one. The result is true either way.
    if (active) {
      db.commit();
    }
    return true;
  }

  private Font font;
  
  /**
   * 取引選択ダイアログ用のフォント。
   * @param font
   */
  public void setFont(Font font) {
    // Stored for the trade chooser dialog opened by handleFunctionInput.
    this.font = font;
  }

  public void setFocus ()
  {
    registerEdit.setFocus();
  }

  private SlipPrinter receiptSlip;

}
