/*
 * A supplier panel that lists ordered goods lines not yet fully received, limited to orders at
 * least a chosen number of days old. It lets the user correct their ordered quantities.
 * OrderAdjuster holds the list as slots, and reset() pushes the day count and the chosen supplier
 * into it, reloads it under a progress dialog, resizes the grid and clears the selection. Grid
 * columns and the printout read each row from the slots on demand. Actions that change an order
 * first call fetch(null) on the SupplierOrder, which returns a non-null reason when the order is
 * locked. They commit and reset on success and roll back on failure. The default day count is kept
 * as a Default bean in Preference.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MethodItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.Task;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.gs.bl.supplier.adjust.OrderAdjuster;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.db.permission.Permission;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.gs.swt.supplier.SupplierSelectPanel.SupplierChangedEvent;
import com.cm55.gs.swt.supplier.orderedit.OrderInfoPanel;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.util.Bean;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * 仕入先での未入荷商品一覧
 *
 */
public class OrderedUndoneList extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(OrderedUndoneList.class);

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/buying/OrderedUndoneList.html");
  }



  public OrderedUndoneList() {

    addComponent(supplierSelector = new SupplierSelectPanel());
    addComponent(infoButton = new GoodsInfoPanel());

    Item2 daysItem = new HorizontalAttachments((
      new MethodItem("daysSpinner", "daysChanged")),
      (new NamedLabel("daysLabel", "")),
      (new CommandButton("defaultCheck", "デフォルト", "checkDefault")));

    panelItem =
      new ControllerItem(this, new VerticalAttachments((
        new ItemGroup(
          (new TextItem(null, "仕入先選択", supplierSelector.getItem())),
          (new TextItem(null, "オプション", new CommandButton("adjustableCheck", "補正可能な商品のみ", "adjustableChecked"))),
          (new TextItem(null, "日数・日付", daysItem)))),
        (new Bind("undoneGrid", GridControl2.class)),
        (new HorizontalAttachments(
          new ItemGroup(infoButton.getItem()),
          null,
          (new ItemGroup(
            (new UDButton("showOrderButton", "発注表示", "showOrder")),
            (new LabelItem(null, "")),
            new UDButton("deleteOneButton", "単品補正", "deleteOne"),
            new UDButton(null, "一括補正", "deleteAll"),
            (new LabelItem(null, "")),
            new UDButton(null, "印刷", "print")))))));
  }

  @Override
  protected void initialize() {

    // The adjuster must exist before the checkbox is synced and before any grid column reads from
    // it.
    undoneOrders = new OrderAdjuster(db);

    adjustableCheck.setSelection(undoneOrders.isOnlyAdjustable());

    supplierSelector.addListener(SupplierChangedEvent.class, this, "supplierSelection");

    // Each column is an anonymous class that reads its row through undoneOrders.getSlot(row), so
    // the grid holds no data of its own and shows whatever the last load put in the adjuster.
    undoneGrid.setColumns(new GridControl.Column[] {
        new GridControl.Column("仕入先", "仕入先仕入先仕入先") {
          @Override
          protected String getCellText(int row) {
            // Concatenating with "" shows a null supplier name as the text "null" rather than
            // throwing.
            return undoneOrders.getSlot(row).getOrderGoods().getSuppOrder().getSupplier().getName() + "";
          }
        },
        new GridControl.Column("発注日", "1111/11/11**") {
          @Override
          protected String getCellText(int row) {
            return undoneOrders.getSlot(row).getOrderGoods().getSuppOrder().getTrace().trc_date + "";
          }
        },
        new GridControl.NumberColumn("伝票No", "1234567890") {
          @Override
          protected Number getNumber(int row) {
            return undoneOrders.getSlot(row).getOrderGoods().getOrderGroup().sgr_serial;
          }

        },
        new GridControl.TextColumn("仕入", "仕入**") {
          @Override
          protected String getCellText(int row) {
            return undoneOrders.getSlot(row).getOrderGoods().getBatchStatus().desc;
          }
        },
        new GridControl.NumberColumn("コード", "12345678") {
          @Override
          protected Number getNumber(int row) {
            return undoneOrders.getSlot(row).getOrderGoods().getGoods().gds_code;
          }

        },
        new GridControl.Column("商品", null) {
          @Override
          protected String getCellText(int row) {
            return undoneOrders.getSlot(row).getOrderGoods().getGoods().getFullName();
          }
        },
        new GridControl.Column("JAN", "01234567890123456") {
          @Override
          protected String getCellText(int row) {
            return undoneOrders.getSlot(row).getOrderGoods().getGoods().getJanString();
          }
        },
        new GridControl.NumberColumn("発注単価", "123456789") {
          @Override
          protected String getCellText(int row) {
            // Without COST permission, the price is masked; print() applies the same rule.
            if (!Permission.hasPermission(Permission.COST)) {
              return "◆◆◆";
            }
            SuppOrderGoods rec = undoneOrders.getSlot(row).getOrderGoods();
            return rec.sog_adjust_price.toString();
          }

        },
        new GridControl.RightAlignedColumn("未入荷数", "0123456789012") {
          @Override
          protected String getCellText(int row) {
            SuppOrderGoods rec = undoneOrders.getSlot(row).getOrderGoods();

            // The remaining quantity is formatted using the goods' gds_frac_quantity setting.
            return rec.getRemainingQty().toString(rec.getGoods().gds_frac_quantity);
          }

        },
        new GridControl.TextColumn("予約", "予約　") {
          @Override
          protected String getCellText(int row) {
            OrderChain[] chains = undoneOrders.getSlot(row).getOrderGoods().getChains();
            // "○" marks a line with at least one order chain; no chains gives an empty cell.
            if (chains.length == 0) return "";
            return "○";
          }
        },
        new GridControl.Column("直送顧客", "直送顧客直送顧客") {
          @Override
          protected String getCellText(int row) {
            SupplierOrder order = undoneOrders.getSlot(row).getOrderGoods().getSuppOrder();
            // The customer store is queried each time this cell is drawn, and only for orders that
            // have a direct customer id.
            if (order.sor_direct_cust_id == null) return "";
             CustomerStore custStore = db.getStore(Customer.class);
             Customer customer = custStore.findRecord(order.sor_direct_cust_id);
             return customer.getName();
          }

        }

    });
    // Multi-select is enabled, but the single-row actions use only getSelectedRow().
    undoneGrid.setMultiSelect(true);
    undoneGrid.addListener(GridSelectionEvent.class, this, "gridSelection");

    defaults =  Preference.getPreference(db, Default.class, true);
    // Starting the spinner at the saved value makes it equal to defaults.dayCount, which is why
    // defaultCheck starts selected.
    daysSpinner.setSelection(defaults.dayCount);
    defaultCheck.setSelection(true);
    reset();
  }

  @MethodAnnotation
  protected void supplierSelection() {
    reset();
  }

  @MethodAnnotation
  public void adjustableChecked(SelectionEvent e) {
    undoneOrders.setOnlyAdjustable(adjustableCheck.getSelection());
    reset();
  }

  @MethodAnnotation
  public void daysChanged(SelectionEvent e) {
    int dayCount= daysSpinner.getSelection();
    // The box is checked only while the spinner equals the saved default; for example, with a
    // saved 14, moving to 20 unchecks it and moving back to 14 checks it again.
    defaultCheck.setSelection(dayCount == defaults.dayCount);
    reset();
  }

  /**
   * The days and supplier must be set before loadSlots(), and the row count is taken only after
   * the load. Clearing the selection and disabling the order buttons keeps them consistent with an
   * empty selection.
   */
  protected void reset() {

    if (log.isTraceEnabled()) log.trace("reset");

    int dayCount = daysSpinner.getSelection();
    String s1 = dayCount + " 日経過　～　" + getCutoffDate() + "までの発注について";
    daysLabel.setText(s1);

    undoneOrders.setDaysBack(dayCount);
    undoneOrders.setSupplier(
        supplierSelector.getSupplier());

    new ProgressDialog(getShell(), "調査中").run(new Task<Object>() {
      @Override
      public Object execute(ProgressTracker info) {
        undoneOrders.loadSlots(info);
        return null;
      }
    });

    undoneGrid.setRowCount(undoneOrders.size());
    undoneGrid.setSelection(-1, -1);
    undoneGrid.redraw();

    setOrderButtonsEnabled(false);
  }

  /**
   * Derives the cutoff as today minus the spinner's day count; reset() and print() both use it for
   * their text.
   */
  private EDate getCutoffDate() {
    int dayCount = daysSpinner.getSelection();
    EDate date = new EDate();
    return date.addDays(-dayCount);
  }

  protected void setOrderButtonsEnabled(boolean value) {
    showOrderButton.setEnabled(value);
    deleteOneButton.setEnabled(value);
  }

  @MethodAnnotation
  public void gridSelection(GridSelectionEvent e1) {

    // A negative row means no selection, which disables the order buttons and skips the goods
    // lookup.
    setOrderButtonsEnabled(e1.row >= 0);
    if (e1.row < 0) return;

    GoodsStore goodsStore = db.getStore(Goods.class);
    // Announces the selected row's goods as a changed record on the goods store, so that store's
    // listeners can follow the grid selection.
    goodsStore.fireChangedRecord(null, undoneOrders.getSlot(e1.row).getOrderGoods().getGoods());

  }

  @MethodAnnotation
  public void checkDefault(SelectionEvent e) {
    if (defaultCheck.getSelection()) {
      defaultCheck.setSelection(true);
    }
    // Saves the spinner's current value as the new default day count.
    defaults.dayCount = daysSpinner.getSelection();
    try {
      Preference.setPreference(db, defaults);
    } catch (Exception e1) {
    }
  }

  @MethodAnnotation
  public void showOrder(SelectionEvent e) {
    // Null covers both no selection and a locked order; in the locked case getSelectedOrder() has
    // already shown the notice.
    SuppOrderGoods rec = getSelectedOrder();
    if (rec == null) return;
    new OrderInfoPanel.OrderDialog(getShell()).open(db, rec.getOrderGroup());
    // Commits whatever the dialog changed, then reloads the list, because the order may no longer
    // be undone.
    db.commit();
    reset();
  }

  @MethodAnnotation
  public void deleteOne(SelectionEvent e) {

    int row = undoneGrid.getSelectedRow();
    if (row < 0) return;

    // The slot is used for the adjustability check and the adjustment, and rec is used for the
    // quantities shown in the prompt.
    final OrderAdjuster.Slot slot = undoneOrders.getSlot(row);

    SuppOrderGoods rec = undoneOrders.getSlot(row).getOrderGoods();

    SupplierOrder order = rec.getSuppOrder();
    // A non-null reason means the order could not be fetched for editing, and the method stops
    // before touching it.
    Object reason = order.fetch(null);
    if (reason != null) {
      SwtUtils.showNotice(getShell(), "ロックされています\n" + reason);
      return;
    }

    // 数量補正可能でないといけない
    if (!slot.needsAdjust()) {
      SwtUtils.showNotice(getShell(), "数量の補正はできません");
      db.rollback();
      return;
    }

    // The dialog states the old quantity and the value applyAdjust() will set.
    boolean yes =
        SwtUtils.askRetry(getShell(),
            "この商品の修正発注数量を " + rec.sog_adjust_qty + " から " + slot.computeAdjustQty() + " に補正します。\n"
                + "※この操作をしても、仕入済未納商品がある場合は一覧から消えません。\n");
    if (!yes) {
      db.rollback();
      reset();
      return;
    }
    // The order is changed only after the user confirms, and the commit that follows persists the
    // new quantity before the list reloads.
    slot.applyAdjust();

    db.commit();
    reset();
    return;
  }

  @MethodAnnotation
  public void deleteAll(SelectionEvent e) {
    // Confirms before any lock is taken; declining returns with nothing fetched.
    boolean yes = SwtUtils.askRetry(
        getShell(),
        "一覧している商品の修正発注数量を、\n" 
            + "それぞれの入荷済数・仕入済数・予約数のうちの最も大きいものに合わせます。\n\n"
            + "※この操作をしても、仕入済み未納商品がある場合は一覧から消えません。\n");
    if (!yes) return;

    // The grid shows no rows while the orders are locked and adjusted; a later reset() restores
    // the row count.
    undoneGrid.setRowCount(0);

    // Fetches every listed order in turn, advancing a child tracker sized to the row count. The
    // loop stops at the first lock reason, which becomes the return value of run().
    Object reason = new ProgressDialog(getShell(), "ロック確認中").run(new Task() {
      @Override
      public Object execute(ProgressTracker info) {
        ProgressTracker counter = info.createChild(null, undoneOrders.size());
        for (int row = 0; row < undoneOrders.size(); row++) {
          counter.inc();
          SuppOrderGoods rec = undoneOrders.getSlot(row).getOrderGoods();
          Object reason = rec.getSuppOrder().fetch(null);
          if (reason != null) return reason;
        }
        return null;
      }
    });

    // If any order is locked, everything fetched so far is rolled back and no line is adjusted.
    if (reason != null) {
      SwtUtils.showNotice(getShell(), "ロックされています\n" + reason);
      db.rollback();
      return;
    }

    if (log.isTraceEnabled()) log.trace("Processing...");

    new ProgressDialog(getShell(), "補正処理中").run(new Task() {
      @Override
      public Object execute(ProgressTracker info) {
        // Adjusts every loaded slot in one pass; the commit and reload follow only after it
        // finishes.
        undoneOrders.adjustAll(info);
        return null;
      }
    });

    db.commit();
    reset();
  }

  /**
   * Returns the selected line only after its order has been fetched; a locked order gives a notice
   * and null.
   */
  protected SuppOrderGoods getSelectedOrder() {
    int row = undoneGrid.getSelectedRow();
    if (row < 0) return null;

    SuppOrderGoods rec = undoneOrders.getSlot(row).getOrderGoods();

    SupplierOrder order = rec.getSuppOrder();
    Object reason = order.fetch(null);
    if (reason != null) {
      SwtUtils.showNotice(getShell(), "ロックされています\n" + reason);
      return null;
    }
    return rec;

  }

  /**
   * Requires a chosen supplier, because the title is addressed to that supplier. Builds one Excel
   * table with company headers and one row per loaded slot, then shows it in a report dialog.
   */
  @MethodAnnotation
  public void print(SelectionEvent e) {

    Supplier supplier = supplierSelector.getSupplier();
    if (supplier == null) {
      SwtUtils.showNotice(getShell(), "印刷するには仕入先を選択してください");
      return;
    }

    final ExcelTable table = new ExcelTable();

    EDate today = new EDate();
    String title = supplier.getName() + " 御中　　発注済未入荷一覧("
        + (getCutoffDate()) + "までの発注商品)";

    table.setTitle(title);

    CompanyData data = CompanyData.load(db);

    String s1 = data.getName();
    // Each company detail becomes a header only when it is non-null, so missing name, phone/fax or
    // address lines are skipped.
    if (s1 != null) table.addHeader(s1, 3, 2);
    s1 = data.getPhoneFax();
    if (s1 != null) table.addHeader(s1, 3, 2);
    s1 = data.getAddress();
    if (s1 != null) table.addHeader(s1, 3, 2);

    // The eight columns here must match, in number and order, the eight addCell() calls in the
    // loop below.
    table.setColumns(
        new ExcelColumn[] {
            new ExcelColumn("発注日", 6, 0),
            new ExcelColumn("伝票No.", 4, 2),
            new ExcelColumn("商品", -100, 0),
            new ExcelColumn("JAN", 7, 2),
            new ExcelColumn("発注単価", 5, 2),
            new ExcelColumn("未入荷", 4, 2),
            new ExcelColumn("単位", 2, 0),
            new ExcelColumn("顧客直送", 3, 0),
        });

    for (int i1 = 0; i1 < undoneOrders.size(); i1++) {
      SuppOrderGoods item = undoneOrders.getSlot(i1).getOrderGoods();

      Goods goods = item.getGoods();
      OrderGroup group = item.getOrderGroup();
      SupplierOrder order = item.getSuppOrder();
      Trace trace=order.getTrace();

      ExcelRow row = table.addRow();
      row.addCell().setText(trace.trc_date.toString());
      row.addCell().setText("" + group.sgr_serial);
      row.addCell().setText(item.getGoods().getFullName());
      row.addCell().setText(item.getGoods().getJanString());
      // Prices are masked without COST permission, matching the grid column.
      row.addCell().setText(Permission.hasPermission(Permission.COST) ? item.sog_adjust_price.toString() : "◆◆◆");
      row.addCell().setText(item.getRemainingQty().toString(goods.gds_frac_quantity));
      row.addCell().setText(item.getGoods().getUnit());
      Customer cust = order.getDirectCustomer();
      // "○" marks an order shipped directly to a customer.
      String s2 = cust != null ? "○" : "";
      row.addCell().setText(s2);
    }

    ReportDialog.open(getShell(), title, new ExcelTable[] {table});
  }

  @MethodAnnotation
  public void mail(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("mail");
    // Shows a not-supported notice and does nothing else.
    SwtUtils.showNotice(getShell(), "現在サポートしていません");
  }

  /**
   * デフォルト日数（遅延している日数とする）。
   */
  private static final int DEFAULT_DAYS = 14;


  /**
   * Serializable bean stored through Preference. Its dayCount starts at DEFAULT_DAYS (14) in a
   * newly constructed instance.
   */
  @Bean
  public static class Default implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 遅延日数 */
    public int dayCount = DEFAULT_DAYS;
  }

  private SupplierSelectPanel supplierSelector;

  @FieldMarker
  public Spinner daysSpinner;

  @FieldMarker
  public Label2 daysLabel;

  @FieldMarker
  public Button defaultCheck;

  @FieldMarker
  public GridControl2 undoneGrid;

  @FieldMarker
  public Button adjustableCheck;


  @FieldMarker
  public Button showOrderButton;


  @FieldMarker
  public Button deleteOneButton;

  private GoodsInfoPanel infoButton;

  /**
   * Created in initialize(); it holds the loaded slots that the grid, the actions and print() all
   * read by row index.
   */
  private OrderAdjuster undoneOrders;

  private Default defaults;

  public static class OrderedUndoneListFactory extends PanelFactory<OrderedUndoneList> {
    public OrderedUndoneListFactory(Control parentControl) {
      // Each factory constructs its own OrderedUndoneList panel and passes it to PanelFactory with
      // its title.
      super(parentControl, "発注済未入荷一覧", new OrderedUndoneList());
    }
  }
}
