/*
 * Shows supplier purchase-price discrepancy records (SupplierPriceDiff) held by a PriceDiffList,
 * filtered by the chosen supplier and process status, and lets the user create new records, change
 * their status, print a notice or delete them. Choosing a record in the upper grid copies its
 * buying-goods lines into selectedGoods, which the lower grid's columns, goodsSelection and
 * viewBuying all read. After any change to the model or its filters, reset() brings the row
 * counts, selections and button states back in line. The fields bound by name in the constructor
 * are only usable after initialize(), which also loads the per-terminal Setting.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.gs.biz.supplier.BuyingGroupBase;
import com.cm55.gs.biz.supplier.PriceDiffList;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierPriceDiff;
import com.cm55.gs.db.supplier.SupplierPriceDiff.ProcStatus;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.popup.ContextMenu;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.gs.swt.supplier.buying.detail.BuyingDetailDialog;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.LongColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.ui.Task;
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

/**
 * 仕入単価差異の一覧表示、削除類を行うウインドウ
 */
public class PriceDiff extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(PriceDiff.class);

  /** 仕入先選択パネル */
  private SupplierSelectPanel supplierPanel;

  /**
   * Upper grid: one row per record in diffModel, indexed the same way. Multi-select is enabled,
   * but every handler acts only on getSelectedRow().
   */
  @FieldMarker
  public GridControl2 diffGrid;

  @FieldMarker
  public Button lastDeliveryDateButton;

  /**
   * Upper bound on delivery date for newDiff. It is kept in step with the text of
   * lastDeliveryDateButton.
   */
  protected EDate lastDeliveryDate;

  @FieldMarker
  public Button changeTypeButton;

  @FieldMarker
  public Button printButton;

  @FieldMarker
  public Button deleteButton;

  /** 差異一覧モデル */
  PriceDiffList diffModel;

  /** タイプラジオボタン */
  @FieldMarker
  public RowPanel procTypeRadios;

  /** 個別伝票詳細グリッド */
  @FieldMarker
  public GridControl2 goodsGrid;

  /** 商品情報表示ボタン */
  @FieldMarker
  public GoodsInfoPanel infoButton;

  /** 伝票表示 */
  @FieldMarker
  public Button viewButton;

  /**
   * Popup listing the ProcStatus descriptions. changeType shows it and passes the chosen index to
   * changeRowType.
   */
  private ContextMenu changeTypeMenu;

  /**
   * Toggle for loss-only mode, persisted in Setting.loseOnly. newDiff reads it when creating
   * records, and print reads it to choose the caption total and filter lines.
   */
  @FieldMarker
  public Button loseOnlyCheck;

  /** 設定情報 */
  private Setting setting;

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/buying/PriceDiff.html");
  }

  /**
   * コンストラクタ
   */
  public PriceDiff() {


    // Both sub-panels are registered before the layout is built, because their items are placed
    // inside it below.
    addSubPanel(supplierPanel = new SupplierSelectPanel());
    addSubPanel(infoButton = new GoodsInfoPanel());

    Item2 supplierItem = new TextItem(null, "仕入先", supplierPanel.getItem());

    Item2 undoneItem = new TextItem(null, "種類指定",
        new RadioItem("procTypeRadios", ProcStatus.descriptions, "procTypeSelection"));

    // The first string of each control matches a @FieldMarker field of this class, and the last
    // string matches a @MethodAnnotation handler. Renaming one side means renaming the other.
    Item2 newItem = new ItemGroup(new Item2[] {
        new CommandButton("loseOnlyCheck", "損額のみ対象", "loseOnlyChanged"),
        new NamedLabel(null, "対象最終納品日："),
        new UDButton("lastDeliveryDateButton", "", "changeLastDeliveryDate"),
        new UDButton(null, "新規集計", "newDiff") });

    // Upper half: the diff grid with the creation controls on the left and the record actions
    // (status change, print, delete) on the right.
    Item2 diffItem = new TextItem(null, "リスト", new BorderAttachments.VerticalAttachments(null,
        new Bind("diffGrid", GridControl2.class),
        new BorderAttachments.HorizontalAttachments(
            newItem,
            null,
            new ItemGroup(new Item2[] {
                new UDButton("changeTypeButton", "状態変更", "changeType"),
                new UDButton("printButton", "通知書印刷", "print"),
                new UDButton("deleteButton", "レコード削除", "delete") }))));

    Item2 goodsItem = new TextItem(null, "詳細", new BorderAttachments.VerticalAttachments(null,
        new Bind("goodsGrid", GridControl2.class),
        new BorderAttachments.HorizontalAttachments(
            infoButton.getItem(),
            null, new UDButton("viewButton", "伝票表示", "viewBuying"))));

    // Supplier and status selectors sit on top, and the list and detail areas share the rest
    // equally by the 50/50 weights.
    panelItem = new ControllerItem(this,

        new BorderAttachments.VerticalAttachments(
            new ItemGroup(new Item2[] { supplierItem, undoneItem }),
            new WeightedRowGroup(new Item2[] { diffItem, goodsItem }, new int[] { 50, 50 }),
            null));
  }

  /**
   * 初期化
   */
  @Override
  protected void initialize() {

    // Must be loaded before loseOnlyCheck is initialised from it two steps below.
    setting = TerminalPreference.getForCurrentTerminal(db, Setting.class);

    /*
     * 仕入先
     */
    diffModel = new PriceDiffList(db);

    supplierPanel.addEventListener(SupplierSelectPanel.SupplierChangedEvent.class, this, "supplierSelection");

    /*
     * 種類指定
     */
    procTypeRadios.select(diffModel.getType().ordinal());

    // Restores the terminal's last loss-only choice. No handler runs for it here, so nothing is
    // written back.
    loseOnlyCheck.setSelection(setting.loseOnly);

    // Every column reads diffModel.getRow(row) on demand, so the row count set in reset() must
    // never exceed diffModel.size().
    diffGrid.setMultiSelect(true);
    diffGrid.setColumns(new Column[] {
        new RightAlignedColumn("作成日時", "1111/11/11 22:22:22 ") {
          @Override
          protected String getCellText(int row) {
            return diffModel.getRow(row).diff.getTrace().formatDateTime();
          }
        },
        new TextColumn("状態", "請求済み＊＊") {
          @Override
          protected String getCellText(int row) {
            return diffModel.getRow(row).diff.getProcType().desc;
          }
        },
        new Column("仕入先", null) {
          @Override
          protected String getCellText(int row) {
            return diffModel.getRow(row).diff.getSupplier().getName();
          }
        },
        new RightAlignedColumn("損額", "1234567890123") {
          @Override
          protected String getCellText(int row) {
            return diffModel.getRow(row).diff.spd_lose.formatted();
          }
        },
        new RightAlignedColumn("得額", "1234567890123") {
          @Override
          protected String getCellText(int row) {
            return diffModel.getRow(row).diff.spd_profit.formatted();
          }
        },
        new RightAlignedColumn("差引", "1234567890123") {
          @Override
          protected String getCellText(int row) {
            return diffModel.getRow(row).diff.spd_difference.toString();
          }
        },
        new OkayedColumn(this, "了承額", "1234567890123") });
    diffGrid.addListener(GridEvents.GridSelectionEvent.class, this, "diffSelection");

    // Defaults to the day before the first of the current month. For example, a date in mid-March
    // becomes March 1 and then the last day of February.
    lastDeliveryDate = new EDate().setDay(1).addDays(-1);
    lastDeliveryDateButton.setText(lastDeliveryDate.toString());

    // Columns read selectedGoods[row]. reset() sets the row count to 0, so no column is asked for
    // text until diffSelection has filled selectedGoods.
    goodsGrid.setMultiSelect(true);
    goodsGrid.setColumns(new Column[] {
        new Column("納品日", "1111/11/11*") {
          @Override
          public String getCellText(int row) {
            return selectedGoods[row].getBuyingGroup().sbp_delivery_date.toString();
          }

        },
        new RightAlignedColumn("納品No.", "123456789012") {
          @Override
          public String getCellText(int row) {
            return selectedGoods[row].getBuyingGroup().sbp_delivery_number;
          }
        },
        new Column("商品", null) {

          @Override
          public String getCellText(int row) {
            return selectedGoods[row].getGoods().getFullName();
          }
        },

        new RightAlignedColumn("発注単価", "1234567890") {
          @Override
          protected String getCellText(int row) {
            SuppOrderGoods orderGoods = selectedGoods[row].getOrderGoods();
            return orderGoods.sog_unit_price.formatted();
          }
        },

        new RightAlignedColumn("修正単価", "1234567890") {
          @Override
          protected String getCellText(int row) {
            SuppOrderGoods orderGoods = selectedGoods[row].getOrderGoods();
            // The adjusted price is shown only when it differs from the order price. Otherwise the
            // cell is left empty.
            if (orderGoods.sog_unit_price.sameAs(orderGoods.sog_adjust_price))
              return "";
            return orderGoods.sog_adjust_price.toString();
          }
        },

        new LongColumn("仕入単価", "1234567890") {
          @Override
          public String getCellText(int row) {
            return selectedGoods[row].sbg_unit_price.toString();
          }
        },

        new RightAlignedColumn("数量", "12345678") {
          @Override
          public String getCellText(int row) {
            return selectedGoods[row].sbg_quantity.toString();
          }
        },
        new TextColumn("損得", "損得　") {
          @Override
          protected String getCellText(int row) {
            BuyingGoods bg = selectedGoods[row];
            SuppOrderGoods og = bg.getOrderGoods();
            // Shows "－" when the adjusted order price is below the purchase unit price and "＋"
            // otherwise. For example, adjusted 100 against unit 110 gives "－", and equal prices
            // give "＋".
            return og.sog_adjust_price.compareTo(bg.sbg_unit_price) < 0 ? "－" : "＋";
          }
        } });
    goodsGrid.addListener(GridEvents.GridSelectionEvent.class, this, "goodsSelection");

    // Menu entries come from ProcStatus.descriptions, while the chosen index is mapped through
    // ProcStatus.values(). Both must list the states in the same order.
    changeTypeMenu = new ContextMenu(getShell(), ProcStatus.descriptions);

    // Fills the diff grid from the freshly built model and disables the buttons until a row is
    // chosen.
    reset();
  }

  /**
   * The record actions (delete, print, status change) need a selected diff row. Viewing a slip
   * needs a selected goods row.
   */
  @Override protected void updateButtons() {

    deleteButton.setEnabled(diffGrid.getSelectedRow() >= 0);
    printButton.setEnabled(diffGrid.getSelectedRow() >= 0);
    changeTypeButton.setEnabled(diffGrid.getSelectedRow() >= 0);
    viewButton.setEnabled(goodsGrid.getSelectedRow() >= 0);
  }

  /**
   * 仕入先選択パネルにて選択された仕入先
   * @param ev 仕入先 かnullが通知される。
   */
  @MethodAnnotation
  public void supplierSelection(SupplierSelectPanel.SupplierChangedEvent ev) {
    // 選択された仕入先での一覧に変更。
    diffModel.setSupplier(ev.supplier);
    // すべてリセット
    reset();
  }

  /**
   * 差異種類指定ラジオでの選択
   */
  @MethodAnnotation
  public void procTypeSelection(SelectionEvent ev) {
    if (logger.isTraceEnabled())
      logger.trace("typeChecked ...");
    // The radio index is used directly as a ProcStatus ordinal. This relies on the radios being
    // built from ProcStatus.descriptions in the same order.
    diffModel.setType(ProcStatus.values()[procTypeRadios.getSelectionIndex()]);
    reset();
  }

  @MethodAnnotation
  public void loseOnlyChanged(SelectionEvent ev) {

    /*
     * チェックが変化した
     */
    setting.loseOnly = loseOnlyCheck.getSelection();
    // Saved as soon as the check changes, so the choice survives for this terminal independently
    // of any later action.
    TerminalPreference.setForCurrentTerminal(db, setting);
  }

  @MethodAnnotation
  public void changeLastDeliveryDate(SelectionEvent ev) {

    EDate newDate = DatePicker.pick(getShell(), DatePicker.DatePickerMode.DONTCARE);
    // A null result means the picker was cancelled, and the previous date is kept.
    if (newDate == null)
      return;
    lastDeliveryDate = newDate;
    lastDeliveryDateButton.setText(lastDeliveryDate.toString());
  }

  /**
   * Resynchronises both grids after the model or its filters change. It clears the diff selection
   * and empties the goods grid, but leaves selectedGoods as it was.
   */
  protected void reset() {
    diffGrid.setRowCount(diffModel.size());
    diffGrid.setSelection(-1, -1);
    goodsGrid.setRowCount(0);
    updateButtons();
  }

  /**
   * 新規の集計を行う
   */
  @MethodAnnotation
  public void newDiff(SelectionEvent ev) {

    Supplier supplier = supplierPanel.getSupplier();
    StringBuilder message = new StringBuilder();
    if (supplier == null) {
      message.append("全仕入先について、仕入伝票を調査し仕入単価異常レコードを作成します。\n");
    } else {
      message.append(supplier.getName() + " について、仕入伝票を調査し仕入単価異常レコードを作成します。\n");
    }
    message.append("対象は " + lastDeliveryDate + " までの納品日の仕入伝票です。");
    message.append("\n\n※仕入先ごとに行いたい場合は、先に仕入先を選択してください。");
    // Nothing is created unless the user confirms the message built above, which names the
    // supplier (or all suppliers) and the cut-off date.
    if (!SwtUtils.askRetry(getShell(), message.toString()))
      return;

    // The creation runs inside a savepoint. It is committed only when findDiffs returns at least
    // one record. The finally block rolls back in every case, including when findDiffs throws, and
    // the exception then propagates so result is never read unassigned.
    Transaction savept = db.savepoint();
    SupplierPriceDiff[] result;
    try {

      Trace trace = TerminalTraceFactory.getTerminalTrace(getShell(), db);
      // The trace and the loss-only flag are read here, before the task starts, and the task
      // captures them. lastDeliveryDate is read from the field inside the task.
      boolean loseOnly = loseOnlyCheck.getSelection();

      result = (SupplierPriceDiff[]) new ProgressDialog(getShell(), "仕入異常記録作成中").run2(
          new Task() {

            @Override
            public SupplierPriceDiff[] execute(ProgressTracker info) {

              return diffModel.findDiffs(info, lastDeliveryDate, trace, loseOnly);
            }
          });
      if (result.length > 0)
        savept.commit();
    } finally {
      savept.rollback();
    }
    if (result.length == 0) {
      SwtUtils.showAlert((Control) getShell(), "仕入単価異常はありません");
      return;
    }

    // Tallies the new records by status. For example, 5 records with 3 NONE and 1 IGNORE report 3
    // pending and 1 ignored.
    int none = 0, ignore = 0, other = 0;
    for (SupplierPriceDiff rec : result) {
      switch (rec.getProcType()) {
      case NONE:
        none++;
        break;
      case IGNORE:
        ignore++;
        break;
      default:
        other++;
        break;
      }
    }
    SwtUtils.showAlert((Control) getShell(),
        new StringBuilder()
            .append(result.length + " 件のレコードを作成しました。\n")
            .append("値引要求対象 " + none + "件(未処理)、 無視対象 " + ignore + " 件です。")
            .toString());

    reset();
  }

  /**
   * 削除ボタン
   */
  @MethodAnnotation
  public void delete(SelectionEvent ev) {

    /** 選択行取得 */
    int row = diffGrid.getSelectedRow();
    if (row < 0)
      return;
    PriceDiffList.DiffRow slot = diffModel.getRow(row);

    // Confirm
    boolean yes = SwtUtils.askRetry(getShell(), "このレコードを削除しますか？");
    if (!yes)
      return;

    // Records still NONE or IGNORE are deleted after one confirmation. Any other status triggers a
    // second confirmation that names the current status.
    switch (slot.diff.getProcType()) {
    case NONE:
    case IGNORE:

      break;

    default:

      // ProcStatus の値がNONEかIGNORE以外の場合、もう一度チェック
      yes = SwtUtils.askRetry(getShell(),
          new StringBuilder("このレコードは既に「").append(slot.diff.getProcType().desc).append("」ですが、")
              .append("本当に削除してよいのですか？").toString());
      if (!yes)
        return;
      break;
    }

    diffModel.removeRow(row);
    reset();
    // Keeps the selection on the same index, or on the new last row. For example, deleting row 4
    // of 5 leaves 4 rows and selects row 3. Emptying the list gives -1.
    row = Math.min(row, diffModel.size() - 1);
    diffGrid.setSelection(row, 0);
  }

  /**
   * 状態変更ボタン
   */
  @MethodAnnotation
  public void changeType(SelectionEvent ev) {

    int row = diffGrid.getSelectedRow();
    if (row < 0)
      return;

    PriceDiffList.DiffRow slot = diffModel.getRow(row);

    // The row is captured by the callback, so the status change applies to the row selected when
    // the button was pressed.
    changeTypeMenu.show(changeTypeButton, 128, new com.cm55.gs.swt.menu.PopupMenu.IndexCallback<Integer>() {

      @Override
      public void indexSelected(Integer index) {

        changeRowType(row, ProcStatus.values()[index.intValue()]);
      }
    });
  }

  private void changeRowType(int row, ProcStatus toType) {

    PriceDiffList.DiffRow slot = diffModel.getRow(row);

    /** 元のタイプ */
    SupplierPriceDiff rec = slot.diff;
    ProcStatus fromType = rec.getProcType();

    // Records with a deduction id keep their status. This check comes first, so no confirmation is
    // asked for them.
    if (rec.spd_deduction_id != null) {

      SwtUtils.showNotice(getShell(), "既に仕入処理にて値引に割り当てられているため変更できません");
      return;
    }

    if (fromType == toType) {

      SwtUtils.showProblem(getShell(), "変更はありません");
      return;
    }

    // COMPLETEDへの変更は確認のうえ強制的に行う。
    if (toType == ProcStatus.COMPLETED) {

      // COMPLETED needs its own confirmation explaining that this status is normally set by
      // purchase processing. Any other target uses the plain from/to question below.
      boolean yes = SwtUtils.askRetry(getShell(),
          new StringBuilder(ProcStatus.COMPLETED.desc)
              .append("への変更は、")
              .append("通常仕入処理の値引き指定にて自動的に行われます。\n")
              .append("ここで強制的に").append(ProcStatus.COMPLETED.desc).append("にしますか？")
              .toString());
      if (!yes)
        return;
    } else {
      // その他は特に制約しない
      boolean yes = SwtUtils.askRetry(getShell(),
          new StringBuilder(fromType.desc).append(" から ").append(toType.desc).append(" へ変更しますか？")
              .toString());
      if (!yes)
        return;
    }

    /*
     * 了承の場合の了承額入力
     */
    GsPrice okayed = rec.spd_okayed;
    // Only statuses whose required flag is set keep an okayed amount. Moving between two such
    // statuses keeps the existing amount. Moving into one from a status without the flag asks for
    // a new amount.
    if (!toType.required) {
      // falseなタイプは了承額を持たない。
      okayed = null;
    } else {
      // falseなタイプから来たかチェック
      if (!fromType.required) {
        Integer value = new IntInputDialog(getShell(), "了承額").open();
        // A cancelled dialog or a value of zero or less abandons the change before the record is
        // touched.
        if (value == null || value.intValue() <= 0)
          return;
        okayed = new GsPrice(value);
      }
    }

    // 状態変更
    rec.setState(toType);
    // Status and okayed amount are set together and then saved in one write.
    rec.spd_okayed = okayed;

    try {
      rec.write(null);
    } catch (DbException t) {
      SwtUtils.showNotice(getShell(), "書き込みできません");
      return;
    }

    // diffModel is reset before the grids, so reset() reads its size afterwards. A status change
    // can move the record out of the current status filter.
    diffModel.reset();
    reset();
  }

  /**
   * 通知書印刷
   */
  @MethodAnnotation
  public void print(SelectionEvent ev) {

    /** 選択行取得 */
    int index = diffGrid.getSelectedRow();
    if (index < 0)
      return;
    PriceDiffList.DiffRow slot = diffModel.getRow(index);

    final Supplier supplier = slot.diff.getSupplier();

    ExcelTable table = new ExcelTable();
    String title = supplier.getName() + "御中　価格異常リスト";
    // In loss-only mode the caption shows the loss total. Otherwise it shows the net difference,
    // matching the line filter below.
    if (loseOnlyCheck.getSelection()) {
      table.addCaption("差額合計：" + slot.diff.spd_lose.toString(), 3.0f, 2);
    } else {
      table.addCaption("差額合計：" + slot.diff.spd_difference.toString(), 3.0f, 2);
    }

    table.setTitle(title);
    table.setColumns(new ExcelColumn[] {
        new ExcelColumn("納品日", 6, 0),
        new ExcelColumn("納品No.", 6, 2),
        new ExcelColumn("貴社品番", 4, 2),
        new ExcelColumn("商品", -100, 0),
        new ExcelColumn("発注単価", 5, 2),
        new ExcelColumn("修正単価", 5, 2),
        new ExcelColumn("仕入単価", 5, 2),
        new ExcelColumn("数量", 3, 2),
        new ExcelColumn("差額", 5, 2) });

    // Supplies the supplier's own goods code for each line from purchase-price data, keyed by
    // supplier id and goods id.
    PurchasePrice.PurchasePriceStore infoStore = db.getStore(PurchasePrice.class);

    for (BuyingGoods buyingGoods : slot.diff.getBuyingGoods()) {
      // In loss-only mode, only lines with a positive price difference (a loss) are listed.
      if (loseOnlyCheck.getSelection() && !buyingGoods.sbg_price_diff.isPositive()) {
        continue;
      }
      Goods goods = buyingGoods.getGoods();
      BuyingGroup buyingGroup = buyingGoods.getBuyingGroup();
      ExcelRow row = table.addRow();
      row.nextCell().setText(buyingGroup.sbp_delivery_date.toString());
      row.nextCell().setText(buyingGroup.sbp_delivery_number);
      row.nextCell().setText(infoStore.getGoodsCode(supplier.f_id, goods.f_id));
      row.nextCell().setText(goods.getFullName());
      SuppOrderGoods orderGoods = buyingGoods.getOrderGoods();
      row.nextCell().setText(orderGoods.sog_unit_price.formatted());
      // As in the goods grid, the adjusted price cell is blank when it equals the order price.
      if (orderGoods.sog_unit_price.sameAs(orderGoods.sog_adjust_price)) {
        row.nextCell().setText("");
      } else {
        row.nextCell().setText(orderGoods.sog_adjust_price.toString());
      }
      row.nextCell().setText(buyingGoods.sbg_unit_price.toString());
      row.nextCell().setText(buyingGoods.sbg_quantity.toString());
      // The line difference is the per-unit difference times the quantity. For example, a
      // difference of 20 on 3 units prints 60.
      row.nextCell().setText(buyingGoods.sbg_price_diff.multiply(buyingGoods.sbg_quantity).toString());
    }

    ReportDialog.show(getShell(), title, new ExcelTable[] { table });

    // Only records still NONE or IGNORE are offered the move to NOTIFIED after printing. Other
    // statuses end here, once the report has been shown.
    switch (slot.diff.getProcType()) {
    case NONE:
    case IGNORE:
      break;
    default:
      return;
    }
    boolean yes = SwtUtils.askRetry(getShell(),
        new StringBuilder("このレコードを「").append(slot.diff.getProcType().desc).append("」から")
            .append("「").append(SupplierPriceDiff.ProcStatus.NOTIFIED.desc)
            .append("」に変更しますか？").toString());
    if (!yes)
      return;

    try {
      // Marks the record as notified and saves it. If the write fails, the user is told and the
      // grids are not refreshed.
      slot.diff.setState(SupplierPriceDiff.ProcStatus.NOTIFIED);
      slot.diff.write(null);
    } catch (DbException t) {
      SwtUtils.showNotice(getShell(), "書き込みできません");
      return;
    }

    diffModel.reset();
    reset();
  }

  /**
   * Buying-goods lines of the diff record last chosen in the upper grid, indexed like goodsGrid
   * rows. It stays null until the first diffSelection.
   */
  private BuyingGoods[] selectedGoods;

  @MethodAnnotation
  public void diffSelection(GridEvents.GridSelectionEvent ev) {

    int row = diffGrid.getSelectedRow();
    if (row < 0)
      return;
    SupplierPriceDiff diff = diffModel.getRow(row).diff;

    // Each new record selection replaces the array, then the goods grid is resized to it and its
    // selection cleared.
    selectedGoods = diff.getBuyingGoods();

    goodsGrid.setRowCount(selectedGoods.length);
    goodsGrid.setSelection(-1, -1);

    updateButtons();
  }

  @MethodAnnotation
  public void goodsSelection(GridEvents.GridSelectionEvent ev) {

    // Runs before the row check, so the view button also follows a cleared selection.
    updateButtons();

    int row = ev.row;
    if (row < 0)
      return;

    Goods goods = selectedGoods[row].getGoods();
    Goods.GoodsStore infoStore = db.getStore(Goods.class);
    // Announces the selected goods through the Goods store, with no source object passed.
    infoStore.fireSelected(null, goods);
  }

  @MethodAnnotation
  public void viewBuying(SelectionEvent ev) {

    int row = goodsGrid.getSelectedRow();
    if (row < 0)
      return;
    BuyingGroup buyingGroup = selectedGoods[row].getBuyingGroup();

    // Opens the delivery slip of the selected line read-only, wrapped as a PlainBuyingGroup.
    new BuyingDetailDialog(getShell()).setReadOnly(true).show(db,
        new BuyingGroupBase.PlainBuyingGroup(buyingGroup));
  }

  /**
   * Factory that opens this panel under the title given here, building a new PriceDiff each time.
   */
  public static class PriceDiffOpener extends PanelFactory<PriceDiff> {

    public PriceDiffOpener(Control parent) {
      super(parent, "仕入単価異常", new PriceDiff());
    }
  }

  /**
   * Per-terminal settings loaded in initialize() and written through TerminalPreference whenever
   * the loss-only check changes. loseOnly is true unless a stored setting says otherwise.
   */
  @Bean
  public static class Setting implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 差損のみの場合true */
    private boolean loseOnly = true;
  }
}
