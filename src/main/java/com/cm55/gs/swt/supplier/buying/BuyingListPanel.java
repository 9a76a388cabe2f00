/*
 * Lists order and buying slots for a chosen supplier in a grid and starts the dialogs that view,
 * create, edit, delete or print buyings from them. The constructor builds the layout, whose string
 * ids match the @FieldMarker fields and @MethodAnnotation handlers of this class. initContents
 * loads the saved day count, creates the OrderSlotModel and defines grid columns that read each
 * row from that model on demand. Supplier, type, sort and day-count events change the model and
 * then call reset, which resizes the grid and recomputes button states through slotSelection.
 * Handlers that write data check locks, run the edit dialog inside a save point and reload the
 * model after a successful edit.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.gs.biz.supplier.BuyingGroupBase;
import com.cm55.gs.biz.supplier.BuyingGroupBase.DeductionBuyingGroup;
import com.cm55.gs.biz.supplier.BuyingGroupBase.ExistingBuyingGroup;
import com.cm55.gs.biz.supplier.BuyingGroupBase.OrderBuyingGroup;
import com.cm55.gs.biz.supplier.BuyingGroupBase.PlainBuyingGroup;
import com.cm55.gs.biz.supplier.BuyingGroupBase.ReturnOrderBuyingGroup;
import com.cm55.gs.biz.supplier.BuyingGroupBase.ReturnSupplierBuyingGroup;
import com.cm55.gs.biz.supplier.BuyingGroupBase.SupplierUnbuyingGroup;
import com.cm55.gs.biz.supplier.OrderSlotModel;
import com.cm55.gs.biz.supplier.OrderSlotModel.OrderSlot;
import com.cm55.gs.biz.supplier.OrderSlotModel.SlotType;
import com.cm55.gs.biz.supplier.OrderSlotModel.SortOrder;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.Preference.PreferenceStore;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.goods.MultiGoodsPanel.MultiGoodsPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.BasePanel.PanelFactory;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.gs.swt.supplier.buying.edit.BuyingEditDialog;
import com.cm55.gs.swt.supplier.buying.edit.BuyingViewDialog;
import com.cm55.gs.swt.supplier.orderedit.OrderInfoPanel.OrderDialog;
import com.cm55.gs.swt.supplier.returns.ReturnShippingPanel.ReturnShippingDialog;
import com.cm55.ui.AlignedItem.BottomRightAligned;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.MethodItem;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.util.Bean;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.PriceFormat;
import com.cm55.util.TextUtil;

import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * 仕入れ処理画面
 */
public class BuyingListPanel extends BasePanel  {

  /**
   * Every use is wrapped in isTraceEnabled, so the trace strings are only built when tracing is
   * on.
   */
  private static final Logger LOG = LogFactory2.getLogger(BuyingListPanel.class);

  /**
   * デフォルトの表示日数
   */
  private static final int DEFAULT_DAY_COUNT = 30;

  /** 最大の日付数 */
  private static final int MAX_DAY_COUNT = 999;


  /**
   * Returns the help page for this panel, given as a path inside the help content.
   */
  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/buying/BuyingList.html");
  }

  /** 仕入先選択パネル */
  private SupplierSelectPanel supplierPanel;

  /** タイプ選択ラジオ */
  @FieldMarker
  public RowPanel typeRadios;

  /**
   * The selected index is mapped through SortOrder.values(), so the radio order must follow
   * SortOrder's enum order, as SortOrder.descriptions supplies it.
   */
  @FieldMarker
  public RowPanel sortRadios;

  /** データグリッド */
  @FieldMarker
  public GridControl2 slotGrid;

  /** 表示編集ボタン */
  @FieldMarker
  public Button showOrderButton;

  /**
   * Enabled by slotSelection only when the selected slot has a buying group.
   */
  @FieldMarker
  public Button viewBuyingButton;

  /** 仕入れ編集ボタン */
  @FieldMarker
  public Button editBuyingButton;

  /** 仕入削除ボタン */
  @FieldMarker
  public Button deleteBuyingButton;

  /**
   * Enabled under the same rule as view and edit: the selected slot must have a buying group.
   */
  @FieldMarker
  public Button printBuyingButton;

  /** 発注済みと仕入れと関連づけるボタン */
  @FieldMarker
  public Button assocOrderBuyingButton;

  /** 発注済みと仕入れとは関連づけずに新規に追加するボタン */
  @FieldMarker
  public Button newOrderBuyingButton;

  /** 仕入取込ボタン。生成されていなければnull */
  @FieldMarker
  public Button importBuyingButton;

  /** 値引伝票ボタン */
  @FieldMarker
  public Button deductionOnlyButton;

  /** 返品申請済みと関連づけるボタン */
  @FieldMarker
  public Button assocReturnBuyingButton;

  /** 発注なし返品処理 */
  @FieldMarker
  public Button newReturnBuyingButton;

  /** 日付数選択 */
  @FieldMarker
  public Spinner dayCountSpinner;

  /**
   * Shows pressed while the spinner equals the saved default; pressing it stores the spinner value
   * as the new default.
   */
  @FieldMarker
  public Button dayCountDefault;

  /**
   * Order matters here: defaults must be loaded before the spinner and model take the day count,
   * and slotModel must exist before the grid columns and listeners can read it.
   */
  @Override
  protected void initContents() {
    // getOrCreateInstance(..., true) yields the stored Default, or a new one whose dayCount is
    // DEFAULT_DAY_COUNT.
    dbManager = (PreferenceStore) session.getTable(Preference.class);
    defaults = dbManager.getOrCreateInstance(Default.class, true);
    dayCountSpinner.setMaximum(999);
    dayCountSpinner.setSelection(defaults.dayCount);
    // The spinner starts at the saved default, so the toggle starts pressed; dayCountChanged keeps
    // the two in step afterwards.
    dayCountDefault.setSelection(true);
    // 発注のみを対象にして初期化
    SlotType type = SlotType.ORDER_ONLY;
    // The model starts on order-only slots with the saved day count and no supplier;
    // supplierSelection sets the supplier later.
    slotModel = new OrderSlotModel(session);
    slotModel.setSlotType(type);
    slotModel.setDayCount(defaults.dayCount);

    // 仕入先選択パネルからの通知を受ける
    supplierPanel.addNamedListener(SupplierSelectPanel.SupplierChangedEvent.class, this, "supplierSelection");
    // Radio indexes are enum ordinals, the same mapping typeSelection uses in reverse through
    // SlotType.values().
    typeRadios.select(type.ordinal());
    sortRadios.select(slotModel.getSortOrder().ordinal());

    // ボタンを初期化
    showOrderButton.setEnabled(false);
    viewBuyingButton.setEnabled(false);
    editBuyingButton.setEnabled(false);
    deleteBuyingButton.setEnabled(false);
    printBuyingButton.setEnabled(false);
    assocOrderBuyingButton.setEnabled(false);
    newOrderBuyingButton.setEnabled(false);
    // The constructor lays out no item with this id, so the field can stay null; both places that
    // enable it check for null first.
    if (importBuyingButton != null) {
      importBuyingButton.setEnabled(false);
    }
    deductionOnlyButton.setEnabled(false);
    assocReturnBuyingButton.setEnabled(false);
    newReturnBuyingButton.setEnabled(false);

    // Every handler acts on getSelectedRow alone, one row at a time.
    slotGrid.setMultiSelect(true);
    // A slot may hold an order group, a buying group or both. Each column therefore reads its
    // group from slotModel.getSlot(row) at paint time and returns a placeholder or null colour
    // when that group is absent.
    slotGrid.setColumns(new Column[] {
      // 仕入先
      new Column("仕入先", "仕入先仕入先") {
        @Override
        protected String getCellText(int row) {
          return slotModel.getSlot(row).getSupplier().getName();
        }
      },

      // 発注番号
      new RightAlignedColumn("発注番号", "01234567890") {
        @Override
        protected String getCellText(int row) {
          // Rows with a buying but no order show "----" here.
          OrderGroup orderGroup = getOrderGroup(row);
          if (orderGroup == null) return "----";
          return ""+orderGroup.sgr_serial;
        }

        @Override
        protected Color getForeground(int row) {
          OrderGroup orderGroup = getOrderGroup(row);
          if (orderGroup == null) return null;
          // An order carrying a return reason is a return request, so its number is drawn in the
          // negative colour.
          if (orderGroup.getSuppOrder().sor_return_reason_id != null) {
            return ColorDefs.NEGATIVE;
          }
          return null;
        }
      },

      // 予約
      new TextColumn("予約", "予約 ") {
        @Override
        protected String getCellText(int row) {
          OrderSlot slot = slotModel.getSlot(row);
          OrderGroup orderGroup = slot.getOrderGroup();
          // "--" marks a row without an order; an order row shows "○" only when the slot is
          // reserved.
          if (orderGroup == null) return "--";
          return slot.isReserved() ? "○" : "";
        }
      },

      // 仕入完了ステータス
      new TextColumn("仕完", "仕完＊") {
        @Override
        protected String getCellText(int row) {
          OrderGroup orderGroup = getOrderGroup(row);
          if (orderGroup == null) return "----";
          return ""+orderGroup.getCompletion().desc;
        }
      },

      // 納品日
      new Column("納品日", "1111/11/11****") {
        @Override
        protected String getCellText(int row) {
          // Buying columns stay blank for order-only rows, where getBuyingGroup returns null.
          BuyingGroup buyingGroup = getBuyingGroup(row);
          if (buyingGroup == null) return "";
          return ""+buyingGroup.sbp_delivery_date;
        }
      },

      // 納品番号
      new RightAlignedColumn("納品番号", "01234567890123") {
        @Override
        protected String getCellText(int row) {
          BuyingGroup buyingGroup = getBuyingGroup(row);
          if (buyingGroup == null) return "";
          return buyingGroup.sbp_delivery_number;
        }
      },

      // 仕入処理日
      new Column("仕入処理日", "1111/11/11**") {
        @Override
        protected String getCellText(int row) {
          BuyingGroup buyingGroup = getBuyingGroup(row);
          if (buyingGroup == null) return "";
          // The processing date is the date recorded in the buying's trace, not the delivery or
          // charged date.
          return ""+buyingGroup.getTrace().trc_date.toString();
        }
      },

      // 仕入済み番号
      new RightAlignedColumn("仕入番号", "01234567890") {
        @Override
        protected String getCellText(int row) {
          BuyingGroup buyingGroup = getBuyingGroup(row);
          if (buyingGroup == null) return "";
          return ""+buyingGroup.sbp_serial;
        }
      },

      // 仕入スタッフ
      new Column("仕入スタッフ", "仕入スタッフ＊＊") {
        @Override
        protected String getCellText(int row) {
          BuyingGroup buyingGroup = getBuyingGroup(row);
          if (buyingGroup == null) return "";
          return ""+buyingGroup.getTrace().getPerson().psn_name;
        }
      },

      // 計上日
      new Column("計上日", "1111/11/11**") {
        @Override
        protected String getCellText(int row) {
          BuyingGroup buyingGroup = getBuyingGroup(row);
          if (buyingGroup == null) return "";
          return ""+buyingGroup.sbp_charged_date;
        }
      },

      // 総額。返品はマイナス表示
      new RightAlignedColumn("総額", "012345678901") {
        // The colour follows the same RETURN test as the amount's sign below.
        @Override
        public Color getForeground(int row) {
          BuyingGroup buyingGroup = getBuyingGroup(row);
          if (buyingGroup == null) return null;
          if (buyingGroup.getBuyingType() == BuyingGroup.BuyingType.RETURN) {
            return ColorDefs.NEGATIVE;
          }
          return null;
        }
        @Override
        protected String getCellText(int row) {
          BuyingGroup buyingGroup = getBuyingGroup(row);
          if (buyingGroup == null) return "";
          // Returns are shown with the sign flipped: a RETURN buying with a total of 1500 is
          // formatted from -1500.
          int price = buyingGroup.sbp_total_price.intValue();
          if (buyingGroup.getBuyingType() == BuyingGroup.BuyingType.RETURN) {
            price = -price;
          }
          return "" + PriceFormat.toString(price);
        }},

      // 経費分
      new RightAlignedColumn("(経費分)", "(経費額)＊") {
        @Override
        protected String getCellText(int row) {
          BuyingGroup buyingGroup = getBuyingGroup(row);
          if (buyingGroup == null) return "";
          return buyingGroup.sbp_biz_expense.format();
        }
      },

      // 値引
      new RightAlignedColumn("値引", "123456789") {
        @Override
        protected String getCellText(int row) {
          BuyingGroup buyingGroup = getBuyingGroup(row);
          // "---" means no buying and a blank means a buying without a deduction; otherwise the
          // deduction's amount is shown. The colour is always negative, placeholders included.
          if (buyingGroup == null) return "---";
          if (buyingGroup.sbp_deduction_id == null) return "";
          return buyingGroup.getDeduction().sdd_deduction.format();
        }
        @Override
        protected Color getForeground(int row) {
          return ColorDefs.NEGATIVE;
        }
      },

      // 備考欄
      new Column("備考", null) {
        @Override
        protected String getCellText(int row) {
          BuyingGroup bg = getBuyingGroup(row);
          if (bg == null) return "";
          if (bg.sbp_remarks != null) {
            // Line breaks are removed so a multi-line remark fits into one grid row.
            return TextUtil.removeLineBreaks(bg.sbp_remarks);
          }
          return "";
        }
      },

      // 入荷完了か
      new TextColumn("入荷", "入荷＊") {
        @Override
        public String getCellText(int row) {
          BuyingGroup bg = getBuyingGroup(row);
          // "---" marks an order-only row, which has no incoming status.
          if (bg == null) return "---";
          return bg.getIncomingCompleted().desc;
        }
      },

      // 請求済みか
      new TextColumn("被請求", "被請求＊") {
        @Override
        public String getCellText(int row) {
          BuyingGroup bg = getBuyingGroup(row);
          if (bg == null) return "";
          return bg.getDebtCompleted().desc;
        }
      }
    });
    // Grid selection changes are routed by name to slotSelection, which sets the button states.
    slotGrid.addNamedListener(GridSelectionEvent.class, this, "slotSelection");

    // 初期化
    int count = slotModel.getSlotCount();

    // データグリッドに行数をわたす
    slotGrid.setRowCount(count);
    // Selects the first row when there is data; with no rows the buttons keep the disabled state
    // set above.
    if (count > 0) slotGrid.setSelection(0, 0);

  }

  /**
   * UIエレメントを生成・配置する
   */
  public BuyingListPanel() {

    // The sub-panel is registered and kept in a field in one step, so initContents can attach the
    // SupplierChangedEvent listener to it.
    addSubPanel(supplierPanel = new SupplierSelectPanel());

    // "typeRadios" names the field that receives the radio row and "typeSelection" names its
    // handler; renaming either side breaks the link.
    Item2 typeItem =
    new TextItem(null, "表示", new RadioItem("typeRadios", SlotType.descriptions, "typeSelection"));

    Item2 sortItem =
    new TextItem(null, "ソート", new RadioItem("sortRadios", SortOrder.descriptions, "sortSelection"));

    // The spinner is bound to dayCountSpinner with changes going to dayCountChanged, and the
    // button to dayCountDefault, which calls dayCountChecked.
    Item2 dayCountItem =
    new TextItem(
      null,
      "仕入れ処理表示日数",
      new HorizontalAttachments(
        null,
        new MethodItem("dayCountSpinner", "dayCountChanged"),
        new CommandButton("dayCountDefault", "デフォルト", "dayCountChecked")));

    Item2 typeAndDaysItem = new HorizontalAttachments(typeItem, sortItem, dayCountItem);

    // 発注書
    Item2 orderButtons =
    new TextItem(
      null,
      "発注書",
      new UDButton("showOrderButton", "表示・編集", "showOrder")
        );

    // 新規仕入れ
    Item2 newButtons =
    new TextItem(
      null,
      "新規仕入",
      new ItemGroup(
        new UDButton("assocOrderBuyingButton", "発注済仕入", "assocOrderBuying"),
        new UDButton("newOrderBuyingButton", "発注無仕入", "newOrderBuying"),
        new UDButton("deductionOnlyButton", "値引伝票", "deductionOnly"),
        new UDButton("assocReturnBuyingButton", "申請済返品入力", "assocReturnBuying"),
        new UDButton("newReturnBuyingButton", "申請無返品入力", "newReturnBuying")
        ));

    // 編集削除
    Item2 editButtons =
    new TextItem(
      null,
      "編集・削除",
      new ItemGroup(
        new UDButton("viewBuyingButton", "仕入表示(&V)", "viewBuying"),
        new UDButton("editBuyingButton", "仕入編集(&E)", "editBuying"),
        new UDButton("deleteBuyingButton", "仕入削除(&D)", "deleteBuying"),
        new UDButton("printBuyingButton", "仕入印刷(&P)", "printBuying")
        ));

    // A null id means no field receives this button; only its goodsInfo handler is linked.
    Item2 goodsButtons =
    new TextItem(
      null,
      "商品情報",
      new UDButton(null, "商品情報", "goodsInfo")
        );

    // ボタンをグループ化
    Item2 buttonsItem =
    new HorizontalAttachments(
      orderButtons,
      newButtons,
      new HorizontalAttachments(
        null,
        editButtons,
        goodsButtons
        )
    );

    // ＵＩエレメントの配置
    Item2 mainItem =
    new VerticalAttachments(
      // 先頭コントロール
      new ItemList(
        new TextItem(null, "仕入先", supplierPanel.getItem()),
        typeAndDaysItem
      ),

      // グリッド
      new Bind("slotGrid", GridControl2.class),

      // 最下部のボタン群
      new BottomRightAligned(buttonsItem));

    // The controller item binds the named ids and handlers in mainItem against this panel
    // instance.
    panelItem = new ControllerItem(this, mainItem);
  }

  /** 既定値 */
  @Bean
  public static class Default implements Serializable {
    /**
     * Default is stored through the PreferenceStore, which makes it Serializable.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The starting value applies only when no preference has been saved yet.
     */
    public int dayCount = DEFAULT_DAY_COUNT; // デフォルト日数
  }

  /** 発注・仕入スロットデータモデル */
  private OrderSlotModel slotModel;

  /**
   * Loads and saves Default; it is set in initContents, so it is null until then.
   */
  private PreferenceStore dbManager;

  /**
   * The in-memory default that dayCountChanged compares with and dayCountChecked overwrites.
   */
  private Default defaults;

  /**
   * These buttons need only a supplier, not a selected row, so they follow whether a supplier is
   * chosen; a null supplier disables them. The model is then filtered by the supplier and the grid
   * is rebuilt.
   */
  @MethodAnnotation
  public void supplierSelection(SupplierSelectPanel.SupplierChangedEvent e) {

    // 仕入種類ボタン
    deductionOnlyButton.setEnabled(e.supplier != null);
    newOrderBuyingButton.setEnabled(e.supplier != null);
    if (importBuyingButton != null) {
      importBuyingButton.setEnabled(e.supplier != null);
    }
    newReturnBuyingButton.setEnabled(e.supplier != null);

    // モデルに仕入れ先設定
    slotModel.setSupplier(e.supplier);

    // 再セット
    reset();
  }

  @MethodAnnotation
  public void typeSelection(SelectionEvent e) {
    // The radio index is turned back into an enum through values(), relying on the same ordinal
    // order used in initContents.
    slotModel.setSlotType(SlotType.values()[typeRadios.getSelectionIndex()]);
    reset();
  }

  @MethodAnnotation
  public void sortSelection(SelectionEvent e) {
    slotModel.setSortOrder(SortOrder.values()[sortRadios.getSelectionIndex()]);
    reset();
  }

  /**
   * 日付数が変化
   *
   * @param e
   */
  @MethodAnnotation
  public void dayCountChanged(SelectionEvent e) {
    // The toggle tracks whether the value matches the saved default. With a default of 30, moving
    // the spinner to 45 releases it and returning to 30 presses it again.
    int dayCount = dayCountSpinner.getSelection();
    slotModel.setDayCount(dayCount);
    dayCountDefault.setSelection(defaults.dayCount == dayCount);
    reset();
  }

  /**
   * Saves the current spinner value as the default. Any exception from the save is caught and
   * ignored, so the in-memory default is updated even if the store was not.
   */
  @MethodAnnotation
  public void dayCountChecked(SelectionEvent e) {
    try {
      defaults.dayCount = dayCountSpinner.getSelection();
      dbManager.savePreference(Default.class, defaults);
    } catch (Exception ex) {}
  }


  /**
   * Rebuilds the grid from slotModel's current slots and keeps the selected index clamped to the
   * new count. For example, row 7 with 5 slots becomes row 4. This method does not reload the
   * model itself: callers that changed data call slotModel.reset() first, as deleteBuying and
   * editModel do.
   */
  protected void reset() {
    int selectRow = slotGrid.getSelectedRow();
    if (selectRow < 0) selectRow = 0;

    int count = slotModel.getSlotCount();
    if (LOG.isTraceEnabled()) LOG.trace("reset " + count);
    slotGrid.setRowCount(count);
    slotGrid.redraw();

    selectRow = Math.min(count-1, selectRow);
    slotGrid.setSelection(selectRow, 0);
    // Called directly with null because setting the selection here is not relied on to raise a
    // selection event; the event parameter is not read.
    slotSelection(null);
  }



  /**
   * グリッドの選択個所が変更となった。グリッドのindexから、発注・仕入データを取得し、ボタンの有効・無効状態を設定
   * @param e
   */
  @MethodAnnotation
  public void slotSelection(GridSelectionEvent e) {

    // 選択個所が無ければ全て無効
    int row = slotGrid.getSelectedRow();
    if (LOG.isTraceEnabled()) LOG.trace("slotSelection " + row);
    // With no row selected, only the row-dependent buttons are disabled; supplier-dependent
    // buttons keep their state from supplierSelection.
    if (row < 0) {
      showOrderButton.setEnabled(false);
      viewBuyingButton.setEnabled(false);
      editBuyingButton.setEnabled(false);
      printBuyingButton.setEnabled(false);
      deleteBuyingButton.setEnabled(false);
      assocOrderBuyingButton.setEnabled(false);
      assocReturnBuyingButton.setEnabled(false);
      return;
    }

    // スロットが示す発注・仕入について、有効・無効を設定
    OrderSlot slot = slotModel.getSlot(row);
    OrderGroup orderGroup = slot.getOrderGroup();
    BuyingGroup buyingGroup = slot.getBuyingGroup();

    showOrderButton.setEnabled(orderGroup != null);

    // 仕入があれば表示・編集・印刷がおｋ
    viewBuyingButton.setEnabled(buyingGroup != null);
    editBuyingButton.setEnabled(buyingGroup != null);
    printBuyingButton.setEnabled(buyingGroup != null);

    // 仕入があれば削除かおｋ
    deleteBuyingButton.setEnabled(buyingGroup != null);

    // 発注のみの場合は、発注済み仕入か、申請済返品入力のどちらかがOK
    if (orderGroup != null && buyingGroup == null) {
      // An order-only row allows exactly one kind of link: a buying for a plain order, or a return
      // entry when the order has a return reason. Rows with a buying, or without an order, allow
      // neither.
      boolean rtn = orderGroup.getSuppOrder().sor_return_reason_id != null;
      assocOrderBuyingButton.setEnabled(!rtn);
      assocReturnBuyingButton.setEnabled(rtn);
    } else {
      assocOrderBuyingButton.setEnabled(false);
      assocReturnBuyingButton.setEnabled(false);
    }
  }

  /**
   * Returns the grid's selected row; a negative value means no selection, as the handlers treat
   * it.
   */
  public int getSelectionIndex() {
    return slotGrid.getSelectedRow();
  }

  /**
   * 発注書の編集ボタンが実行になった
   *
   * @param e
   */
  @MethodAnnotation
  public void showOrder(SelectionEvent e) {
    int row = slotGrid.getSelectedRow();
    if (row < 0) return;
    OrderSlot slot = slotModel.getSlot(row);
    OrderGroup orderGroup = slot.getOrderGroup();
    if (orderGroup == null) return;

    // tryLock returns a non-null description when the order is locked elsewhere; in that case the
    // description is shown and the dialog is not opened.
    Object locked = orderGroup.getSuppOrder().tryLock(null);
    if (locked != null) {
      SwtUtils.showNotice(getShell(), locked.toString());
      return;
    }

    new OrderDialog(getShell()).open(session, orderGroup);
  }

  @MethodAnnotation
  public void viewBuying(SelectionEvent e) {
    // Opens a read-only view through PlainBuyingGroup without checking locks or opening a save
    // point.
    int row = slotGrid.getSelectedRow();
    if (row < 0) return;
    OrderSlot slot = slotModel.getSlot(row);
    BuyingGroup buyingGroup = slot.getBuyingGroup();
    OrderGroup orderGroup = slot.getOrderGroup();

    new BuyingViewDialog(getShell()).open(session, new PlainBuyingGroup(buyingGroup));
  }

  /**
   * 仕入編集ボタンを押す
   *
   * @param e
   */
  @MethodAnnotation
  public void editBuying(SelectionEvent e) {
    int row = slotGrid.getSelectedRow();
    if (row < 0) return;
    OrderSlot slot = slotModel.getSlot(row);
    BuyingGroup buyingGroup = slot.getBuyingGroup();
    OrderGroup orderGroup = slot.getOrderGroup();
    // An edit is refused while its order is locked, even though the buying itself is locked later
    // in editModel.
    if (orderGroup != null) {
      if (!checkOrderUnlocked(orderGroup)) return;
    }

    // commit is reached only when editModel reports a completed edit. On a lock, a cancel or an
    // exception, the finally block's rollback is the only call made on the save point.
    Transaction savePt = session.createSavePoint();
    try {
      if (!editModel(new ExistingBuyingGroup(buyingGroup))) return;
      savePt.commit();
    } finally {
      savePt.rollback();
    }

  }

  /** 仕入印刷ボタンを押す */
  @MethodAnnotation
  public void printBuying(SelectionEvent e) {
    int row = slotGrid.getSelectedRow();
    if (row < 0) return;
    OrderSlot slot = slotModel.getSlot(row);
    BuyingGroup buyingGroup = slot.getBuyingGroup();
    // Printing is done by BuyingCheckPrinter, which shows the report over this shell.
    if (buyingGroup == null) return;
    BuyingCheckPrinter printer = new BuyingCheckPrinter(buyingGroup);
    printer.showReport(getShell());
  }


  /** 仕入削除ボタンを押す */
  @MethodAnnotation
  public void deleteBuying(SelectionEvent e) {

    int row = slotGrid.getSelectedRow();
    if (row < 0) return;

    // 削除可能チェック
    OrderSlot slot = slotModel.getSlot(row);
    BuyingGroup buyingGroup = slot.getBuyingGroup();
    if (buyingGroup == null) return;
    if (LOG.isTraceEnabled()) LOG.trace("deleteBuying " + buyingGroup.getIncomingCompleted() + "," + buyingGroup.getDebtCompleted());
    // Deletion is refused as soon as any part of the buying is received or invoiced, as reported
    // by someCompleted on either status.
    if (buyingGroup.getIncomingCompleted().someCompleted
      || buyingGroup.getDebtCompleted().someCompleted) {
      SwtUtils.showNotice(getShell(), "一部または全部が入荷もしくは請求済みです。削除できません");
      return;
    }

    // The order may be null for a buying without an order; checkOrderUnlocked lets that case
    // through.
    OrderGroup orderGroup = slot.getOrderGroup();
    // 発注が無い（＝発注なし仕入）か又はロックされていなければ削除可能
    if (!checkOrderUnlocked(orderGroup)) return;

    boolean yes =
    SwtUtils.askRetry(getShell(), "この仕入を削除しますか？");
    if (!yes) return;

    Transaction savePt = session.createSavePoint();
    try {
      // The delete and the order status update share one save point, so both are committed
      // together.
      buyingGroup.delete(null);

      // 発注があれば、仕入完了・未を再設定
      if (orderGroup != null) {
        // Recomputes the order's completion status now that one of its buyings is gone, which the
        // 仕完 column displays.
        orderGroup.recalcStatus();
      }

      savePt.commit();
    } finally {
      savePt.rollback();
    }

    // The model is reloaded before the grid, so reset sees the new slot count.
    slotModel.reset();
    reset();
  }

  /** 発注済みと仕入とを関連づけるボタンを押す */
  @MethodAnnotation
  public void assocOrderBuying(SelectionEvent e) {

    int index = slotGrid.getSelectedRow();
    // The slot type is checked again here rather than relying on the button state set by
    // slotSelection.
    if (index < 0 || slotModel.getSlot(index).getType() != SlotType.ORDER_ONLY) {
      SwtUtils.showNotice(getShell(), SlotType.ORDER_ONLY.desc + "行を選択してください");
      return;
    }

    OrderSlot slot = slotModel.getSlot(index);
    OrderGroup orderGroup = slot.getOrderGroup();
    if (!checkOrderUnlocked(orderGroup)) return;

    // 発注済み仕入モデル
    Transaction savePt = session.createSavePoint();
    try {
      // Builds a buying model from the order, then locks and edits it through editModel.
      if (!editModel(new OrderBuyingGroup(orderGroup))) return;
      savePt.commit();
    } finally {
      savePt.rollback();
    }

  }

  /**
   * 発注なし仕入れボタン発行処理
   *
   * @param e
   */
  @MethodAnnotation
  public void newOrderBuying(SelectionEvent e) {

    // 仕入先
    Supplier supplier = supplierPanel.getSupplier();
    // Without a chosen supplier nothing happens; supplierSelection keeps the button disabled in
    // that case.
    if (supplier == null) return;

    // 発注なし仕入モデル
    Transaction savePt = session.createSavePoint();
    try {
      if (!editModel(new SupplierUnbuyingGroup(supplier))) return;
      savePt.commit();
    } finally {
      savePt.rollback();
    }
  }

  /**
   * 仕入取込ボタン発行処理（テスト中）
   *
   * @param e
   */
  @MethodAnnotation
  public void importBuying(SelectionEvent e) {
    // 仕入先
    Supplier supplier = supplierPanel.getSupplier();
    if (supplier == null) return;
    SwtUtils.askRetry(getShell(), "この機能はテスト中です\n実行しますか？");
  }

  /**
   * 値引伝票ボタン発行処理
   * @param e
   */
  @MethodAnnotation
  public void deductionOnly(SelectionEvent e) {
    // Starts a deduction-only buying slip for the chosen supplier, using the same save-point
    // pattern as the other handlers.
    Supplier supplier = supplierPanel.getSupplier();
    if (supplier == null) return;
    Transaction savePt = session.createSavePoint();
    try {
      if (!editModel(new DeductionBuyingGroup(supplier))) return;
      savePt.commit();
    } finally {
      savePt.rollback();
    }

  }

  /** 返品申請項目と関連づける */
  @MethodAnnotation
  public void assocReturnBuying(SelectionEvent e) {
    int index = slotGrid.getSelectedRow();
    // Same guard as assocOrderBuying. slotSelection enables this button only for order-only rows
    // whose order has a return reason.
    if (index < 0 || slotModel.getSlot(index).getType() != SlotType.ORDER_ONLY) {
      SwtUtils.showNotice(getShell(), SlotType.ORDER_ONLY.desc + "行を選択してください");
      return;
    }

    OrderSlot slot = slotModel.getSlot(index);
    OrderGroup orderGroup = slot.getOrderGroup();
    if (!checkOrderUnlocked(orderGroup)) return;

    // 申請済返品仕入モデル
    Transaction savePt = session.createSavePoint();
    try {
      // Builds a return buying from the return request order.
      if (!editModel(new ReturnOrderBuyingGroup(orderGroup))) return;
      savePt.commit();
    } finally {
      savePt.rollback();
    }
  }

  /**
   * 発注なし返品ボタン発行処理
   *
   * @param e
   */
  @MethodAnnotation
  public void newReturnBuying(SelectionEvent e) {

    // A return without a request needs only a supplier, not a selected row.
    Supplier supplier = supplierPanel.getSupplier();
    if (supplier == null) return;

    // 返品
    Transaction savePt = session.createSavePoint();
    try {
      if (!editModel(new ReturnSupplierBuyingGroup(supplier))) return;
      savePt.commit();
    } finally {
      savePt.rollback();
    }
  }

  /**
   * 仕入編集モデルをロックし、編集ダイアログを表示する
   * @param model 仕入編集モデル
   * @return true：編集された　false：ロック中または取消
   */
  protected boolean editModel(BuyingGroupBase model) {
    // Locks the model's buying group with this panel as owner and opens the edit dialog. It
    // returns false when the group is locked or the dialog is cancelled, and each caller uses that
    // result to decide whether to commit. After a successful edit, the model and then the grid are
    // reloaded.
    if (LOG.isTraceEnabled()) {
      LOG.trace("editModel " + model);
      LOG.trace("  " + model.getBuyingGroup());
    }
    // A non-null result is the lock holder's description and is shown to the user; the dialog is
    // not opened in that case.
    Object locked = model.getBuyingGroup().tryLock(this);
    if (locked != null) {
      SwtUtils.showNotice(getShell(), "ロックされています" + "\n" + locked.toString());
      return false;
    }

    if (!new BuyingEditDialog(getShell()).open(session, model))
      return false;

    slotModel.reset();
    reset();
    return true;
  }

  /**
   * 発注があればロックされているかチェックし、ロックされていたらＯＫがおりない
   * @param orderGroup null：なし　notnull：あり
   * @return true:　ＯＫ　false：NG
   */
  protected boolean checkOrderUnlocked(OrderGroup orderGroup) {
    // A null order means a buying without an order, which has no order lock to check.
    if (orderGroup == null) return true;
    SupplierOrder suppOrder = orderGroup.getSuppOrder();
    // Unlike editModel, this passes null as the lock owner.
    Object locked = suppOrder.tryLock(null);
    if (locked != null) {
      SwtUtils.showNotice(getShell(), "発注レコードがロックされています\n\n" + locked);
      return false;
    }
    return true;
  }

  /**
   * 仕入れに対する返品発送
   * @param e
   */
  public void returnShipping(SelectionEvent e) {
    int row = slotGrid.getSelectedRow();
    if (row < 0) return;
    OrderSlot slot = slotModel.getSlot(row);
    BuyingGroup returnGroup = slot.getBuyingGroup();
    // Only RETURN buyings can be shipped back; for any other type nothing happens.
    if (returnGroup.getBuyingType() != BuyingGroup.BuyingType.RETURN) return;

    new ReturnShippingDialog(getShell()).open(session, returnGroup);
  }

  /**
   * Stops a second goods window from opening; it is cleared when the window closes.
   */
  private boolean goodsInfoOpen;
  
  @MethodAnnotation
  public void goodsInfo(SelectionEvent e) {
    if (goodsInfoOpen) return;
    // The anonymous subclass hooks onClose to clear the flag, so the button works again once the
    // window has closed.
    new MultiGoodsPage(getShell()) {
      @Override protected void onClose() {
        super.onClose();
        goodsInfoOpen = false;
      }
    }.open(session);
    goodsInfoOpen = true;
  }

  // 指定位置の発注/仕入グループを取得
  private OrderGroup getOrderGroup(int row) { return slotModel.getSlot(row).getOrderGroup(); }
  /**
   * Both helpers go through slotModel.getSlot(row) and may return null, which the grid columns
   * test for.
   */
  private BuyingGroup getBuyingGroup(int row) { return slotModel.getSlot(row).getBuyingGroup(); }


  /**
   * Creates the panel under its window title for the given parent control.
   */
  public static class BuyingListWrapper extends PanelFactory<BuyingListPanel> {

    public BuyingListWrapper(Control parentControl) {
      super(parentControl, "仕入履歴・入力", new BuyingListPanel());
    }

  }

}
