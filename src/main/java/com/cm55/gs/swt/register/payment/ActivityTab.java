/*
 * Shows the current terminal's cash receipts and disbursements for the counting day in a grid, and
 * lets staff add or void them. The receive and disburse buttons open an AmountEntry dialog; the
 * returned CashTransaction is applied to the CashBalance store, the session is committed, the grid
 * is reloaded through reset, and a receipt is printed. Voiding marks the selected record inactive
 * and applies the opposite balance change. initialize must run before reset, because it creates
 * activityRecords and binds it to the grid; entering or leaving the tab rolls the session back.
 */
package com.cm55.gs.swt.register.payment;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.cash.CashBalance;
import com.cm55.gs.db.cash.CashTransaction;
import com.cm55.gs.db.cash.CashTransactionType;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.TableColumn;
import com.cm55.gs.orm.table.TableData;
import com.cm55.gs.orm.table.TableSource;
import com.cm55.gs.swt.customer.slip.SlipPrinter;
import com.cm55.gs.swt.list.TableDataGrid;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.register.RegisterTab;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;

public class ActivityTab
extends BasePanel
implements RegisterTab
{
  private static final Log log = LogFactory.getLog(ActivityTab.class);

  // ------------------------------------------------------------------------------------
  //
  // UI要素
  //
  // ------------------------------------------------------------------------------------
  
  /** 活動グリッド */
  @FieldMarker
  public TableDataGrid activityGrid;
  
  /** 活動記録 */
  protected CashTransaction.Records activityRecords;
  
  /** 出金（現金）*/
  @FieldMarker public Button disbursedButton;
  
  /** 入金（現金） */
  @FieldMarker public Button receivedButton;
  
  /**
   * Voids the selected row; it also serves as the anchor for notices and the confirmation dialog
   * in disable.
   */
  @FieldMarker public Button disableButton;
  
  /**
   * Set through setFont and passed to each AmountEntry dialog, so new dialogs match the tab's
   * font.
   */
  protected Font font;
  
  /**
   * Prints a receipt for every transaction added through received or disbursed, after the commit.
   */
  private SlipPrinter receiptSlip;
  
  public ActivityTab(SlipPrinter receiptSlip) {

    this.receiptSlip = receiptSlip;
    
    // 入出金ボタン
    Item2 activityButtons = 
      new ItemGroup(
        new UDButton("receivedButton", "入金", "received"),
        new UDButton("disbursedButton", "出金", "disbursed"),
        new LabelItem( null, ""),
        new UDButton("disableButton", "削除", "disable")
      );
    
    // 入出金履歴要素
    Item2 activityItem =
      new TextItem(null, "入出金履歴",
        new BorderAttachments.VerticalAttachments(
          null,
          new Bind("activityGrid", TableDataGrid.class),
          new AlignedItem.RightAligned(activityButtons)
        )
      );
       
    // 最終的なパネル
    panelItem =
      new ControllerItem( this, activityItem
    );


  }
  
  @Override
  protected void initialize() { 
    // The records object must exist before bindActivityGrid, because the grid columns read its
    // activity, trace, staff, kind and method table sources.
    activityRecords = new CashTransaction.Records(session);    
    bindActivityGrid();
  }
   
  // リセットされるべきデータ

  
  protected void reset() {
    // Rows are limited to the current terminal and to the counting day's date stored in
    // preferences.
    Terminal terminal = Terminal.getCurrent();
    CountingDay countingDayInfo = Preference.getPreference(session, CountingDay.class, true);
    EDate date = countingDayInfo.getDate();

    // makeCondition appends the bind values for its date and time condition here, and they are
    // passed to load in the same order; the terminal id is inlined in the text instead.
    List<Object> params = new ArrayList<>();
    
    Session.WhereClause where = new Session.WhereClause();
    where.add("trc_terminal_id="+terminal.f_id);
    where.add(countingDayInfo.makeCondition(date, "trc_date", "trc_time", params));

    // Ordering by activity id puts the newest entry last, which the selection below relies on.
    activityRecords.
      load(
          "select A.f_id from gs_regi_activity A left outer join gs_trace TRC on TRC.f_id=A.rac_trace_id" + where +
          " order by A.f_id",
          params.toArray()
      );

    // Selects the last row, so after an add or a void the newest entry is highlighted.
    activityGrid.setSelection(activityGrid.getRowCount() - 1, 0);
  }
  
  protected final void bindActivityGrid() {
    // The second array holds sample texts that set the widths of the columns, in column order.
    activityGrid.setData(
      new TableData(activityRecords, new TableColumn[] {
        new TableColumn.BooleanColumn("削", (TableSource)activityRecords.activityTable, "rac_active") {
          @Override
          public String getText(int row) {
            // Active rows show a blank mark and voided rows (rac_active false) show ×.
            boolean value = getBoolean(row, fieldName);
            if (value) {
              return "";
            } else return "×";
          }
        },
        new TableColumn.DateColumn("日付", activityRecords.traceTable, "trc_date"),
        new TableColumn.TimeColumn("時刻", activityRecords.traceTable, "trc_time"),
        new TableColumn.StringColumn("スタッフ", activityRecords.staffTable, "psn_name"),
        new TableColumn.StringColumn("種別", activityRecords.kindTable, "rak_name"),
        new TableColumn.StringColumn("金種", activityRecords.methodTable, "cpm_name"),
        new TableColumn.EnumColumn("タイプ", (TableSource)activityRecords.activityTable, "rac_type", CashTransactionType.class),
        new TableColumn.MoneyColumn("金額", (TableSource)activityRecords.activityTable, "rac_amount")
        
      }),
      new String[]{
        "×*", "1001/11/11*", "11:11:11*", "＊＊＊＊＊＊" ,"＊＊＊＊＊＊" ,"現金＊" ,"入金＊",
       } 
    );
  }
  
  /**
   * Voids the selected row after confirmation; with no selection nothing happens, and an already
   * voided row only produces a notice.
   */
  @MethodAnnotation
  public void disable(SelectionEvent e) {
    int row = activityGrid.getSelectedRow();
    if (row < 0) return;
    CashTransaction rec = activityRecords.records.get(row, CashTransaction.class);
    if (!rec.rac_active) {
      SwtUtils.showNotice(disableButton, "この行は既に削除されています");
      return;
    }
    boolean yes = SwtUtils.askRetry(disableButton.getShell(), "この行を削除しますか？");
    if (!yes) return;
    // The record is written inactive before the balance is adjusted; both reach the database
    // together at the commit below.
    rec.rac_active = false;
    rec.write(null);
    CashBalance.Store balanceStore = session.getStore(CashBalance.class);
    // The balance change is the reverse of the original, so voiding a received 1000 subtracts 1000
    // and voiding a disbursed 1000 adds it back.
    switch (rec.getType()) {
    case RECEIVED:
      // 入金をキャンセルするわけだから逆、つまり減算
      balanceStore.subtract(rec.getBalanceTarget(), rec.rac_method_id, rec.rac_amount);
      break;
    case DISBURSED:
      // 出金をキャンセルするわけだから逆、つまり加算
      balanceStore.add(rec.getBalanceTarget(), rec.rac_method_id, rec.rac_amount);
      break;
    default: assert(false);
    }
    session.commit();
    // Reloading shows the × on the voided row and reselects the last row.
    reset();
  }
  
  /**
   * 現金出金ボタンが押されたときに呼び出されるメソッド

   */
  @MethodAnnotation
  public void disbursed(SelectionEvent e) {
    // The dialog returns null when it is cancelled; otherwise createActivity has already inserted
    // the record, so only the balance is handled here.
    CashTransaction rec = new AmountEntry.AmountEntryDialog(activityGrid.getControl(), CashTransactionType.DISBURSED).open(font, session);
    if (rec == null) return;
    
    CashBalance.Store balanceStore = session.getStore(CashBalance.class);
    // A disbursement takes the amount out of the balance for the record's target and payment
    // method.
    balanceStore.subtract(rec.getBalanceTarget(), rec.rac_method_id, rec.rac_amount);
    // Commit comes before reset and before printing, so the grid reload and the receipt both see
    // the stored record.
    session.commit();
    reset();
    
    // 領収書発行
    receiptSlip.printCashTransaction(rec);
  }
  
  /**
   * 現金入金ボタンが押されたときに呼び出されるメソッド

   */
  @MethodAnnotation
  public void received(SelectionEvent e) {
    // Same flow as disbursed, but the amount is added to the balance.
    CashTransaction rec = new AmountEntry.AmountEntryDialog(activityGrid.getControl(),CashTransactionType.RECEIVED).open(font, session);
    if (rec == null) return;
    
    CashBalance.Store balanceStore = session.getStore(CashBalance.class);
    balanceStore.add(rec.getBalanceTarget(), rec.rac_method_id, rec.rac_amount);
    session.commit();
    reset();
    
    // 領収書発行
    receiptSlip.printCashTransaction(rec);
  }

  @Override
  public void onEnterTab() {
    if (log.isTraceEnabled()) log.trace("enteringTab");
    
    // Discards uncommitted session changes before the grid is reloaded for the current counting
    // day.
    session.rollback();
    reset();
  }

  @Override
  public boolean onLeaveTab() {
    if (log.isTraceEnabled()) log.trace("leavingTab");
    // Leaving is always allowed; pending session changes are rolled back first.
    session.rollback();
    return true;
  }

  @Override public boolean canLeave(boolean active) { return true;  }
  @Override
  public void setFont(Font font) {
    this.font = font;
  }
  @Override
  public void setFocus() {
  }

}
