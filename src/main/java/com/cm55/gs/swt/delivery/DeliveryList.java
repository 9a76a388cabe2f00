/*
 * Delivery list window with a status radio (in progress or all) and a from/to date range. These
 * build an SQL filter over deliveries outer-joined to their trace records, and the grid lists the
 * matches ordered by trace date and time. Selecting a row shows it in an embedded DeliveryEditor
 * and enables print, complete and delete only for in-progress deliveries. Any filter change, new
 * delivery, completion or deletion reloads the list and clears the detail; the last three commit
 * the session first.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.DeliveryRemover;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.grid.DataColumn;
import com.cm55.gs.orm.grid.GridModel;
import com.cm55.gs.swt.list.TableDataGrid;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 配送リストパネル。
 *
 */
public class DeliveryList extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(DeliveryList.class);

  @Override  
  protected HelpPage getHelp() {
    return new HelpPage("window/delivery/DeliveryList.html");
  }
  
  @FieldMarker
  public RowPanel kindButtons;
  /**
   * Built in createDatePickers, which must run before their listeners are added and their panel
   * items are placed.
   */
  private DatePicker fromDate;
  private DatePicker toDate;
  @FieldMarker
  public Button printButton;
  @FieldMarker
  public Button newButton;
  @FieldMarker
  public Button completeButton;
  @FieldMarker
  public Button deleteButton;    
  @FieldMarker
  public TableDataGrid deliveryListGrid;

    
  private DeliveryEditor deliveryDetail;
  
  /**
   * Set in setupGrid; reloadDeliveries and every row lookup read through it, so they depend on
   * setupGrid having run.
   */
  private Delivery.DeliveryMapping deliveryTable;
  
  public DeliveryList() {

    
    // The detail editor is a child panel whose panel item is embedded below the list grid.
    addChild(deliveryDetail = new DeliveryEditor());
    
    Item2 kindPanel = new TextItem("状態選択", new RadioItem(
      "kindButtons", 
      new String[] {"配送中","すべて"}, "kindSelection"));
    
    createDatePickers();
   
    // Each picker's DateEvent is routed to dateChanged by method name.
    fromDate.addChildListener(DatePicker.DateEvent.class, this, "dateChanged");
    toDate.addChildListener(DatePicker.DateEvent.class, this, "dateChanged");
    
    // 日付
    Item2 datePanels = new TextItem("日付範囲",
      new ItemGroup(new Item2[] {fromDate.panelItem, toDate.panelItem}));
  
    Item2 buttonsItem = new ItemGroup(new Item2[] {
      new UDButton("printButton", "印刷", "printDelivery"),
      new LabelItem(null, ""), 
      new UDButton("newButton", "新規配送", "newDelivery"),
      new UDButton("completeButton", "配送完了", "completeDelivery"),
      new UDButton("deleteButton", "配送削除", "deleteDelivery")});
    
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
      // 上部
      new ItemGroup(new Item2[] {kindPanel, datePanels}),
      // グリッド
      new WeightedRowGroup(null, new Item2[] {
        // グリッド
        new Bind("deliveryListGrid", TableDataGrid.class),
        new TextItem(null, "配送内容", deliveryDetail.getPanelItem())
      }, new int[] {50, 50}), 
      new AlignedItem.RightAligned(buttonsItem)
    ));
    
  }
  
  // 本日より後の日付と、逆転した範囲は選択不可
  protected void createDatePickers() {
    // Captured once when the pickers are created, so the upper bound stays at that day for the
    // life of the panel.
    EDate today = new EDate();
    fromDate = new DatePicker() {
      @Override
      protected boolean isSelectable(EDate date) {
        // The from-date must not be after today nor after the chosen to-date. For example, with
        // the to-date set to day X, picking X+1 is refused while X itself is allowed, since only a
        // strictly greater comparison rejects.
        if (date.compareTo(today) > 0) return false;
        if (toDate.theDate != null) {
          if (date.compareTo(toDate.theDate) > 0) return false;
        }
        return true;
      }
      @Override
      protected String getLabel() {
        if (theDate == null) return "自：指定なし";
        return "自：" + theDate.toString();
      }
    };
    toDate = new DatePicker() {
      @Override
      protected boolean isSelectable(EDate date) {
        // Mirror rule: not after today and not before the chosen from-date, so equal from and to
        // dates give a one-day range.
        if (date.compareTo(today) > 0) return false;
        if (fromDate.theDate != null) {
          if (date.compareTo(fromDate.theDate) < 0) return false;
        }
        return true;
      }
      @Override
      protected String getLabel() {
        if (theDate == null) return "至：指定なし";
        return "至：" + theDate.toString();
      }
    };
  }

  
  @Override
  protected void setupGrid() {
    
    Delivery.DeliveryMapping tab = new Delivery.DeliveryMapping(session);
    deliveryTable = tab;
    deliveryListGrid.setData(
      new GridModel(tab.mapping, new DataColumn[] {
         new DataColumn.EnumColumn("状態", tab.deliveryMapping, "dvy_state", Delivery.DeliveryState.class),
        new DataColumn.DateColumn("日付", tab.traceMapping, "trc_date"),
          new DataColumn.TimeColumn("時刻", tab.traceMapping, "trc_time"),
        new DataColumn.TextColumn("スタッフ", tab.tradeGoodsMapping, "psn_name"),
        new DataColumn.TextColumn("備考", tab.deliveryMapping , "dvy_remarks")
      }),
      new String[] {
      "＊＊＊＊＊",
      "1111/11/11**",
      "00:00:00**",
      "＊＊＊＊＊＊＊＊"});
    
    // Row clicks go to gridSelection by method name.
    deliveryListGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
  
    // Selecting index 0 first makes the initial load show only in-progress deliveries.
    kindButtons.select(0);
    reloadDeliveries();
    refreshButtons();
  }

  private final void refreshButtons() {
    
    // Refreshing the pickers redraws their labels; all three action buttons start disabled until a
    // row is picked.
    fromDate.refresh();
    toDate.refresh();
    
    boolean enable = false;
    printButton.setEnabled(enable);
    completeButton.setEnabled(enable);
    deleteButton.setEnabled(enable);
  }

  /*
   * 状態選択と日付範囲に応じて、配送をリロードする
   */
  protected void reloadDeliveries() { 
    
    StringBuilder where = null;
    
    ArrayList<Object> params = new ArrayList<>();
    // Index 0 is the in-progress choice; index 1 ("all") adds no state condition.
    if(kindButtons.getSelectionIndex() == 0) {
      where = new StringBuilder();
      where.append("D.dvy_state="+Delivery.DeliveryState.PROCESSING.ordinal());
    }

    if (fromDate.theDate != null) {
      // Each condition either starts the clause or is joined with " and ", and each "?" gets its
      // parameter in the same order. For example, in-progress plus a from-date only yields " where
      // D.dvy_state=<ordinal> and ?<=T.trc_date" with one parameter.
      if (where == null) where = new StringBuilder(); else where.append(" and ");
      where.append("?<=T.trc_date");
      params.add(fromDate.theDate);
    }

    if (toDate.theDate != null) {
      if (where == null) where = new StringBuilder(); else where.append(" and ");
      where.append("T.trc_date<=?");
      params.add(toDate.theDate);
    }
    
    
    // With "all" and no dates there is no where clause. Because the trace is outer-joined,
    // deliveries without a trace are listed then, but any date condition on T excludes them.
    String whereStr = "";
    if (where != null) whereStr = " where "+where;
    
    // The query selects only delivery ids; rows are later fetched through
    // deliveryTable.mapping.getRow by grid row index.
    deliveryTable.deliveryMapping.select(

      "select D.f_id from gs_delivery D " +
      "left outer join gs_trace T on T.f_id=D.dvy_trace_id" +
      whereStr +
      " order by T.trc_date,T.trc_time"
      , params.toArray()
    );
    
    
  }

  /** 状態選択 */
  @MethodAnnotation
  public void kindSelection(SelectionEvent e) {
    reloadDeliveries();
    // The detail is cleared so it does not keep showing a delivery that may have left the reloaded
    // list.
    deliveryDetail.setTarget(null);
  }

  /** 日付変更 */
  @MethodAnnotation
  public void dateChanged() {
    reloadDeliveries();
    deliveryDetail.setTarget(null);    
  }

  /*
   * 配送リストのクリック
   */
  @MethodAnnotation
  public void gridSelection() {
    
    int row = deliveryListGrid.getSelectedRow();
    
    // Disabled first, so a deselection or a delivery that is not in progress leaves all three off.
    printButton.setEnabled(false);
    completeButton.setEnabled(false);
    deleteButton.setEnabled(false);
    
    if (row < 0) {
      deliveryDetail.setTarget(null);
      return;
    }

    Delivery delivery = deliveryTable.mapping.getRow(row, Delivery.class);
    
    // Only in-progress deliveries may be printed, completed or deleted.
    boolean enabled = delivery.getDeliveryState() == Delivery.DeliveryState.PROCESSING;
    printButton.setEnabled(enabled);
    completeButton.setEnabled(enabled);
    deleteButton.setEnabled(enabled);
    
    deliveryDetail.setTarget(delivery);
  }
    
  @MethodAnnotation
  public void printDelivery(SelectionEvent e) {
   
    int row = deliveryListGrid.getSelectedRow();
    if (row < 0 ) return;
    
    Delivery delivery = deliveryTable.mapping.getRow(row, Delivery.class);
    
    new DeliveryPrinter(getShell(), delivery).print(); 
  }
  

  /** 新規配達
   * 
   */
  @MethodAnnotation
  public void newDelivery(SelectionEvent e) {
    
    Boolean result = new DeliveryPanel.NewDeliveryDialog(newButton).execute(session);
    // Boolean.TRUE.equals treats both null and FALSE as cancel, so nothing is committed or
    // reloaded.
    if (!Boolean.TRUE.equals(result)) return;
    session.commit();
    reloadDeliveries();
    deliveryDetail.setTarget(null);
  }
  
  /*---
   * 配送完了
   */
  @MethodAnnotation
  public void completeDelivery(SelectionEvent e) {

    int row = deliveryListGrid.getSelectedRow();
    if (row < 0 ) return;

    Delivery delivery = deliveryTable.mapping.getRow(row,Delivery.class);
    
    // A non-null result describes an existing lock holder; it is shown to the user and the
    // completion is abandoned.
    Object lock = delivery.tryLock(this);    
    if (lock != null) {
      SwtUtils.showNotice(getShell(), "他端末で操作中です\n" + lock);
      return;
    }    
    
    // 完了ダイアログ
    Boolean result = new DeliveryCompletion.DeliveryCompletor(getShell()).complete(session, delivery);
    // Only null counts as cancelled and skips the commit; any non-null result, true or false,
    // commits and reloads.
    if (result == null) return;
    
    // 完了なので完全にコミットし、リストとディティールを再設定
    session.commit();
    reloadDeliveries();
    deliveryDetail.setTarget(null);
    
  }
  
  /*
   * 配送削除
   */
  @MethodAnnotation
  public void deleteDelivery(SelectionEvent e) {
    
    int row = deliveryListGrid.getSelectedRow();
    if (row < 0) return;
    
    // まず、破棄してよいか確認する
    boolean yes = SwtUtils.askRetry(deleteButton.getShell(),
      "この配送内容を破棄するのですね\n破棄した後、もう一度配送計画を立ててください\n"
    );
    // Declining the confirmation leaves the delivery untouched.
    if (!yes) return;
    
    // 配送を削除する
    Delivery delivery = deliveryTable.mapping.getRow(row, Delivery.class);
    DeliveryRemover remover = new DeliveryRemover(session, delivery);
    // The removal is recorded with a trace for the current terminal, then committed at once.
    Trace deleteTrace = TerminalTraceFactory.getTerminalTrace(deliveryListGrid.getControl(), session);
    remover.remove(deleteTrace);
    session.commit();
    
    // リストやディテールを再設定
    reloadDeliveries();
    deliveryDetail.setTarget(null);
  }
  
  public static class Factory extends BasePanel.PanelFactory<DeliveryList> {
    
    public Factory(Control parent) {
      super(parent, "配送リスト", new DeliveryList());
    }
  }
  
}
