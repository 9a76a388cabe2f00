/*
 * Lists supplier orders and return requests, with filters for status, supplier and direct
 * delivery, shows order and return totals, and edits or deletes the selected order. Each filter
 * handler ends in refreshOrders. It rebuilds one WHERE clause, points the grid's data source at
 * new SQL, clears the selection and buttons, and runs two sum queries on the same filter, split by
 * whether a return reason is set. Edit and delete first lock the record with fetch, commit the
 * session when they finish, and then refresh the list.
 */
package com.cm55.gs.swt.supplier.orderedit;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.supplier.CompletedType;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.Supplier.SupplierStore;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.SupplierOrder.SupplierOrderRelations;
import com.cm55.gs.db.supplier.SupplierOrder.SupplierOrderStore;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session.WhereClause;
import com.cm55.gs.orm.grid.GridColumn;
import com.cm55.gs.orm.grid.GridModel;
import com.cm55.gs.orm.grid.RecordColumn;
import com.cm55.gs.orm.grid.column.EnumColumn;
import com.cm55.gs.orm.grid.column.FieldColumn;
import com.cm55.gs.orm.grid.column.PriceColumn;
import com.cm55.gs.swt.list.TableDataGrid;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelectedEvent;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.ui.Bind;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.CommandButton;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.WaitCursor;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 発注履歴
 */
public class SupplierOrderHistory extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(SupplierOrderHistory.class);

  private SupplierStore supplierStore;

  private SupplierOrderStore orderStore;

  @FieldMarker
  public Button allSupplierCheck;

  private PopupSelector supplierSelector;

  /**
   * A null value means no supplier filter. supplierSelection sets it and allSupplierChecked clears
   * it; refreshOrders reads it.
   */
  private Supplier selectedSupplier;

  @FieldMarker
  public Label supplierNameLabel;

  @FieldMarker
  public Button selectSupplierButton;

  @FieldMarker
  public RowPanel tradeKindButtons;

  /**
   * Source of the grid rows, whose SQL refreshOrders replaces. Its relations feed the grid
   * columns, so it must exist before the GridModel is built.
   */
  private SupplierOrderRelations orderDataSource;

  @FieldMarker
  public TableDataGrid tableDataGrid;

  @FieldMarker
  public Label2 orderTotalLabel;

  @FieldMarker
  public Label2 returnTotalLabel;

  @FieldMarker
  public Button editButton;

  @FieldMarker
  public Button deleteButton;

  @FieldMarker
  public RowPanel directButtons;

  @Override
  protected HelpPage getHelp() {

    return new HelpPage("window/buying/SuppOrderHistory.html");
  }

  public SupplierOrderHistory() {

    // Index 0 (未完了) makes refreshOrders filter on the PROCESSING status, and index 1 applies no
    // status filter.
    Item2 kindPanel = new TextItem("状態選択", new RadioItem("tradeKindButtons", new String[] {"未完了", "すべて"}, "tradeKindSelection"));

    // refreshOrders maps index 1 to orders with a direct customer, index 2 to orders without one,
    // and index 0 to no filter.
    Item2 directItem =
        new TextItem(null, "直送選択", new RadioItem("directButtons", new String[] {"すべて", "直送のみ", "直送以外"}, "directSelection"));

    Item2 supplierPanel = new TextItem("仕入先選択", new HorizontalAttachments(
        new CommandButton("allSupplierCheck", "全仕入先", "allSupplierChecked"),
        new PairedGroup(new Item2[] {
            new UDButton("selectSupplierButton", "仕入先指定", "selectSupplier"),
            new LabelItem("supplierNameLabel", "") }),
        null));

    Item2 totalItem = new ItemList(new Item2[] {
        new TextItem(null, "発注合計", new NamedLabel("orderTotalLabel", "")),
        new TextItem(null, "返品申請合計", new NamedLabel("returnTotalLabel", "")),});

    panelItem = new ControllerItem(this,
        new VerticalAttachments(new HorizontalAttachments(kindPanel, supplierPanel, directItem),
            new Bind("tableDataGrid", TableDataGrid.class),
            new HorizontalAttachments(null, totalItem,
                new AlignedItem.BottomAligned(new ItemGroup(new Item2[] {
                    new UDButton("editButton", "表示・編集", "editOrder"),
                    new UDButton("deleteButton", "発注削除", "deleteOrder"),})))));
  }


  @Override
  protected void initialize() {

    supplierStore = session.getStore(Supplier.class);

    orderStore = session.getStore(SupplierOrder.class);

    orderTotalLabel.setAlignment(SWT.RIGHT);

    returnTotalLabel.setAlignment(SWT.RIGHT);

    /*
     * 初期状態では編集・削除ボタンは共にdisabled
     */
    editButton.setEnabled(false);

    deleteButton.setEnabled(false);

    /*
     * 表データ作成
     */
    orderDataSource = new SupplierOrderRelations(session);

    // Each column reads its record for a grid row from one of the data source's relations. The
    // string array after the columns gives width samples, one per column in order, with null for
    // the supplier-name column.
    tableDataGrid.setData(new GridModel(orderDataSource, new GridColumn[] {

        new RecordColumn("種類", orderDataSource.orderRel) {
          @Override
          public int getAlignment() {
            return 1;
          }

          @Override
          public String getText(int row) {
            SupplierOrder rec = (SupplierOrder) getRecord(row);
            // A return reason id marks a return request, shown as 返品 and drawn in the alert colour
            // below. Otherwise the row shows 発注 in the default colour.
            return (rec.sor_return_reason_id != null) ? "返品" : "発注";
          }

          @Override
          public Color getForeground(int row) {
            SupplierOrder rec = (SupplierOrder) getRecord(row);
            if (rec.sor_return_reason_id != null)
              return ColorDefs.ALERT;
            return null;
          }
        },

        new RecordColumn("状態", orderDataSource.orderRel) {
          @Override
          public String getText(int row) {
            SupplierOrder rec = (SupplierOrder) getRecord(row);
            return rec.getStatus().desc;
          }
        },

        new EnumColumn("入荷", orderDataSource.orderRel, "sor_incoming_completed", CompletedType.class) {
          @Override
          public int getAlignment() {
            return 1;
          }
        },

        new EnumColumn("仕入", orderDataSource.orderRel, "sor_buying_completed", CompletedType.class) {
          @Override
          public int getAlignment() {
            return 1;
          }
        },

        new FieldColumn("日付", orderDataSource.traceRel, "trc_date"),

        new FieldColumn("時刻", orderDataSource.traceRel, "trc_time"),

        new RecordColumn("伝票番号", orderDataSource.orderRel) {
          @Override
          public int getAlignment() {
            return 2;
          }

          @Override
          public String getText(int row) {
            SupplierOrder rec = (SupplierOrder) getRecord(row);
            // Equal start and end serials show one number; for example, start 100 and end 105 show
            // as "100～105".
            if (rec.sor_serial_start == rec.sor_serial_end)
              return "" + rec.sor_serial_start;
            return rec.sor_serial_start + "～" + rec.sor_serial_end;
          }
        },

        new FieldColumn("仕入先", orderDataSource.groupRel, "grp_name"),

        new PriceColumn("発注額", orderDataSource.orderRel, "sor_total_price"),

        new RecordColumn("修正額", orderDataSource.orderRel) {
          @Override
          public int getAlignment() {
            return 2;
          }

          @Override
          public String getText(int row) {
            SupplierOrder rec = (SupplierOrder) getRecord(row);
            // The adjusted price is shown only when it differs from the total. For example, total
            // 1000 and adjusted 1000 leave the cell blank.
            if (rec.sor_total_price.equals(rec.sor_adjust_price))
              return "";
            return rec.sor_adjust_price.toString();
          }
        },

        new RecordColumn("未納額", orderDataSource.orderRel) {
          @Override
          public int getAlignment() {
            return 2;
          }

          @Override
          public String getText(int row) {
            SupplierOrder rec = (SupplierOrder) getRecord(row);
            GsPrice price = rec.getNetPrice();
            // A zero net price shows blank rather than a zero amount.
            if (price.isZero()) return "";
            return price.toString();
          }
        },

        new FieldColumn("種類", orderDataSource.orderKindRel, "sok_name"),

        new FieldColumn("スタッフ", orderDataSource.personRel, "psn_name"),

        new GridColumn("予約") {

          @Override
          public int getAlignment() {
            return 1;
          }

          @Override
          public String getText(int row) {
            // The chain store's record for a row is an array of chains. One or more chains show ○,
            // and none shows blank.
            OrderChain[] chains =
                (OrderChain[]) SupplierOrderHistory.this.orderDataSource.orderChainStore.getRecord(row);
            if (chains.length == 0)
              return "";
            return "○";
          }
        },
        orderDataSource.customerLink.new CustomerJoinColumn("直送先顧客")

    }),
        // 列幅の見本文字列
        new String[] {"種類＊＊", "状態状態＊", "入荷  ", "仕入  ", "1111/11/11**", "11:11:11**",
            "12345678～12345678", null, "12345678901", "12345678901",
            "12345678901", "種類種類種類種類", "スタッフスタッフ", "予約*", "直送先顧客直送先顧客"});
    
    // The handler is found by this string, so it must match gridSelection.
    tableDataGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");

    /*
     * 全仕入先チェック初期値
     */
    allSupplierCheck.setSelection(true);

    /*
     * 仕入先セレクタ準備
     */
    supplierSelector = new PopupSelector(selectSupplierButton.getShell(), session);

    // Picks from the popup arrive at supplierSelection, named by this string.
    supplierSelector.addListener(PopupSelectedEvent.class, this, "supplierSelection");

    // Sets the starting radio indexes that refreshOrders reads: unfinished orders only, and both
    // direct and non-direct.
    tradeKindButtons.select(0);

    directButtons.select(0);

    // First load, using the starting filters just set.
    refreshOrders();
  }

  private final void doNothing() {
  }

  @MethodAnnotation
  public void selectSupplier(SelectionEvent e) {

    if (logger.isTraceEnabled()) {
      logger.trace("selectSupplier");
    }

    supplierSelector.show(selectSupplierButton, 1024);
  }

  @MethodAnnotation
  protected void supplierSelection(PopupSelectedEvent e) {

    // A null pick leaves the current supplier filter and list unchanged.
    if (e.object == null) return;
    selectedSupplier = (Supplier) e.object;

    Group2 group = selectedSupplier.getGroup();

    supplierNameLabel.setText("名前：" + group.grp_name);

    // Unchecks the all-suppliers check so it agrees with the supplier filter just set.
    allSupplierCheck.setSelection(false);

    refreshOrders();
  }

  @MethodAnnotation
  public void allSupplierChecked(SelectionEvent e) {

    // Sets the check back on whatever the click toggled it to, since this path always clears the
    // supplier filter.
    allSupplierCheck.setSelection(true);

    supplierNameLabel.setText("");

    selectedSupplier = null;

    refreshOrders();
  }

  @MethodAnnotation
  public void tradeKindSelection(SelectionEvent e) {

    if (logger.isTraceEnabled())
      logger.trace("tradeKindSelection");

    refreshOrders();
  }

  @MethodAnnotation
  public void directSelection(SelectionEvent e) {
    refreshOrders();
  }

  protected void refreshOrders() {

    if (logger.isTraceEnabled()) {
      logger.trace("changeSql");
    }

    WhereClause where = new WhereClause();

    // The filter compares against the enum ordinal, so reordering OrderStatus changes which rows
    // match.
    if (tradeKindButtons.getSelectionIndex() == 0) {
      where.add("sor_status=" + SupplierOrder.OrderStatus.PROCESSING.ordinal());
    }

    if (selectedSupplier != null) {
      where.add("sor_supplier_id=" + selectedSupplier.f_id);
    }

    // Index 0 adds no condition. Index 1 keeps orders with a direct customer id and index 2 keeps
    // those without one.
    if (directButtons.getSelectionIndex() > 0) {
      switch (directButtons.getSelectionIndex()) {
        case 1:
          where.add("sor_direct_cust_id is not null");
          break;
        case 2:
          where.add("sor_direct_cust_id is null");
          break;
      }
    }

    if (logger.isTraceEnabled()) {
      logger.trace(" basic where:" + where);
    }

    /*
     * SQL設定
     */
    String sql = "select f_id from gs_supp_order " + where + " order by f_id";
    // The grid SQL selects only ids, in id order; the column relations load the records for each
    // row.
    orderDataSource.setSql(sql);
    // The selection is cleared before the redraw because old row indexes refer to the previous
    // result.
    tableDataGrid.setSelection(-1, -1);

    /*
     * 編集・削除ボタンは共にdisabled
     */
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);

    // 表更新
    tableDataGrid.redraw();
    // Top項目-----------------------------------------------------------------
    // 返品申請除外の条件
    WhereClause orderWhere = (WhereClause) where.clone();
    // Cloning leaves where unchanged, so the return query below starts from the same base filter.
    orderWhere.add("sor_return_reason_id is null");
    // 返品申請除外
    String orderSql =
        "select sum(sor_total_price),sum(sor_adjust_price),sum(sor_buying_price),sum(sor_done_price) from gs_supp_order"
            + orderWhere;

    if (logger.isTraceEnabled()) {
      logger.trace(" buying sql:" + orderSql);
    }

    QueryResult qr = session.query(orderSql);
    try {
      // A sum without GROUP BY returns exactly one row, so next is called once without a check.
      // When no rows match, each SUM is SQL NULL and is passed as-is to GsPrice.fromValue.
      qr.next();
      GsPrice totalPrice = GsPrice.fromValue(qr.getValue(0), true);

      GsPrice adjustPrice = GsPrice.fromValue(qr.getValue(1), true);

      GsPrice buyingPrice = GsPrice.fromValue(qr.getValue(2), true);

      GsPrice donePrice = GsPrice.fromValue(qr.getValue(3), true);

      // The unpaid total is adjusted minus done; for example, adjusted 5000 and done 3000 show
      // 2000.
      orderTotalLabel.setText("発注合計：" + totalPrice.toDisplayString() + "　　" + "修正合計：" + adjustPrice.toDisplayString() + "　　"
          + "入荷合計：" + donePrice.toDisplayString() + "　　" + "仕入合計：" + buyingPrice.toDisplayString() + "　　" + "未納合計："
          + adjustPrice.subtract(donePrice).toDisplayString() + "　　");
    } finally {
      // Closing in finally releases the result even if reading a value or building the label
      // throws.
      qr.close();
    }
    // Bottom項目--------------------------------------------------------------
    WhereClause returnWhere = (WhereClause) where.clone();
    returnWhere.add("sor_return_reason_id is not null");
    // 返品申請のみ
    String returnSql =
        "select sum(sor_total_price),sum(sor_adjust_price),sum(sor_buying_price),sum(sor_done_price) from gs_supp_order"
            + returnWhere;

    if (logger.isTraceEnabled()) {
      logger.trace(" return sql:" + returnSql);
    }
    QueryResult returnQr = session.query(returnSql);
    try {
      returnQr.next();

      GsPrice totalPrice = GsPrice.fromValue(returnQr.getValue(0), true);

      GsPrice adjustPrice = GsPrice.fromValue(returnQr.getValue(1), true);

      GsPrice buyingPrice = GsPrice.fromValue(returnQr.getValue(2), true);

      GsPrice donePrice = GsPrice.fromValue(returnQr.getValue(3), true);

      // Uses the same four sums and the same adjusted-minus-done difference as the order line,
      // under return-request labels.
      returnTotalLabel.setText(
          "返品申請合計：" + totalPrice.toDisplayString() + "　　" + "修正合計：" + adjustPrice.toDisplayString() + "　　" + "発送済合計："
              + donePrice.toDisplayString() + "　　" + "仕入（赤）合計：" + buyingPrice.toDisplayString() + "　　" + "未発送合計："
              + adjustPrice.subtract(donePrice).toDisplayString() + "　　");
    } finally {
      returnQr.close();
    }
  }

  @MethodAnnotation
  public void editOrder(SelectionEvent e) {

    if (logger.isTraceEnabled()) {
      logger.trace("editOrder");
    }

    // With no selected row, the edit is skipped before any lock is attempted.
    int row = tableDataGrid.getSelectedRow();
    if (row < 0)
      return;

    SupplierOrder suppOrder = orderDataSource.orderRel.getRecord(row);

    // A non-null result is the reason the lock failed. It is shown to the user and the edit is
    // abandoned without a commit.
    Object reason = suppOrder.fetch(null);

    if (reason != null) {
      SwtUtils.showNotice(getShell(), "ロックできません" + "\n" + reason);
      return;
    }

    if (logger.isTraceEnabled()) {
      logger.trace("editOrder " + suppOrder.f_id);
    }

    OrderInfoPanel.OrderDialog orderDialog = new OrderInfoPanel.OrderDialog(editButton);

    orderDialog.open(session, suppOrder);


    // The commit ends the transaction once the dialog returns, and the refresh reloads the list
    // with the edited figures.
    session.commit();

    refreshOrders();
  }

  @MethodAnnotation
  public void deleteOrder(SelectionEvent e) {

    if (logger.isTraceEnabled()) {
      logger.trace("deleteOrder");
    }

    int row = tableDataGrid.getSelectedRow();
    if (row < 0)
      return;

    SupplierOrder suppOrder = orderDataSource.orderRel.getRecord(row);

    Object reason = suppOrder.fetch(null);

    if (reason != null) {
      SwtUtils.showNotice(getShell(), "ロックできません" + "\n" + reason);
      return;
    }

    if (logger.isTraceEnabled()) {
      logger.trace("editOrder " + suppOrder.f_id);
    }

    // Each exit after a successful fetch ends the transaction: commit when the order is not
    // deletable, when the user declines, or after deletion; rollback on a DbException.
    if (!suppOrder.isDeletable()) {
      SwtUtils.showNotice(getShell(), "この発注は、既に仕入あるいは入荷処理が行われているので削除できません");
      session.commit();
      return;
    }


    boolean yes = SwtUtils.askRetry(getShell(),
        "この発注を削除しますか？\n※仕入・入荷等が進行中の場合は削除できないことがあります");
    if (!yes) {
      session.commit();
      return;
    }

    // The wait cursor is disposed in finally, so it is removed even when the deletion throws.
    WaitCursor cursor = new WaitCursor(getShell());

    try {
      suppOrder.deleteWithAll(this);
    } catch (DbException t) {
      // The rollback undoes any partial deletion, and the early return skips the commit and
      // refresh.
      session.rollback();
      SwtUtils.showNotice(getShell(), "削除できません");
      return;
    } finally {
      cursor.dispose();
    }

    // トランザクション終了
    session.commit();
    refreshOrders();
  }

  @MethodAnnotation
  public void gridSelection() {

    int row = tableDataGrid.getSelectedRow();

    if (logger.isTraceEnabled()) {
      logger.trace("gridSelection " + row);
    }

    // Edit and delete are enabled together, only while a row is selected.
    editButton.setEnabled(row >= 0);

    deleteButton.setEnabled(row >= 0);
  }

  /**
   * Creates the panel under the 発注履歴 title for the given control.
   */
  public static class Factory extends BasePanel.PanelFactory<SupplierOrderHistory> {
    public Factory(Control c) {
      super(c, "発注履歴", new SupplierOrderHistory());
    }
  }


}
