/*
 * Prints labels for non-PLU goods. The user picks goods by code entry, by typing a maker code and
 * a goods group code, or from a maker/goods-group list, then enters a price or a quantity, and the
 * item is added to a print list shown in a grid. Radio buttons choose single or multiple rows per
 * goods, price or quantity entry, and immediate or accumulated printing. initialize loads the
 * in-store code config, the per-terminal Setting and the GoodsLabelPrinter, so it must run before
 * any handler. Goods created on the fly are inserted into the database but committed only when
 * printLabels runs.
 */
package com.cm55.gs.swt.label;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.value.PriceValue;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.dialog.QuantityInputDialog;
import com.cm55.gs.swt.goods.GoodsEntryPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel.GoodsEntryEvent;
import com.cm55.gs.swt.label.GoodsLabelPrinter.GoodsItem;
import com.cm55.gs.swt.label.MakerGoodsGroupPanel.MakerGoodsGroupDialog;
import com.cm55.gs.swt.label.MakerGoodsGroupPanel.MakerGroupSelection;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.Bean;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 非PLU商品ラベル印刷
 */
public class NonpluLabelPrint extends BasePanel {
  private static final Logger logger = LogFactory2.getLogger(NonpluLabelPrint.class);

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/goods/NonpluLabelPrint.html");
  }

  public NonpluLabelPrint() {
    addComponent(printerSelect = new SettingsPanel());
    addComponent(entryPanel = new GoodsEntryPanel());

    Item2 codeSelect = new TextItem(null, "商品指定",
      new HorizontalAttachments(null, entryPanel.asItem(),
        new ItemGroup(new Item2[] {
          new UDButton(null, "自動生成(&A)", "autoCreate"),
          new UDButton(null, "リスト選択", "selectFromList")
          })));

    // In each of the three radio groups, index 0 is the first label (単数, 価格, 即時) and index 1 is
    // the second; the rest of the class tests these indices directly.
    Item2 singlePrint =
      new TextItem(null, "単数・複数", new RadioItem("singleMultiRadio", new String[] {"単数","複数"}, "singleMultiChanged"));
    Item2 priceQty =
      new TextItem(null, "価格・数量", new RadioItem("priceQtyRadio", new String[] {"価格","数量"}, "priceQtyChanged"));
    Item2 imm =
      new TextItem(null, "即時・溜込", new RadioItem("immStockRadio", new String[]{"即時","溜込"}, "immStockChanged"));

    Item2 top =
      new HorizontalAttachments(null, codeSelect,
        new ItemGroup(new Item2[] {
          priceQty,
          singlePrint,
          imm
       }));

    Item2 glistItem = new TextItem(null, "溜込印刷リスト",
        new VerticalAttachments(null,
          new Bind("infoGrid", GridControl2.class),
          new HorizontalAttachments(
            new CommandButton("keepButton", "印刷後にリストをクリアしない", null),
            new NamedLabel("totalLabel", ""),
            new ItemGroup(new Item2[] {
              new UDButton("deleteButton", "行削除(&D)", "deleteLine"),
              new UDButton("delAllButton", "クリア(&C)", "deleteAll"),
              new UDButton("printButton", "印刷実行(&P)", "printLabels")
            }))));

    Item2 central = new VerticalAttachments(top, glistItem, null);

    Item2 all = new VerticalAttachments(printerSelect.asItem(), central, null);
    // The whole layout is wrapped with this panel as its controller, and that is what resolves the
    // named handlers and fields above.
    panelItem = new ControllerItem(this, all);
  }

  /**
   * Loaded in initialize; its code digits cap the goods code length and its price digits cap the
   * printed price length in addGoods, inputPrice and inputQuantity.
   */
  private InstoreJan.Config instoreConfig;

  /** 印刷設定 */
  private SettingsPanel printerSelect;

  private GoodsLabelPrinter printer;
  private Setting settings;

  /**
   * Stored per terminal. oneByOne maps to single-mode radio index 0, quantitySpec to quantity
   * radio index 1, immediatePrint to immediate radio index 0, and keepPrintList to the keep
   * toggle.
   */
  public static @Bean class Setting implements Serializable {
    private static final long serialVersionUID = 1L;
    public boolean oneByOne = false;
    public boolean quantitySpec = false;
    public boolean immediatePrint = true;
    public boolean keepPrintList = false;
  }

  /**
   * ランチャー
   */
  public static class Launcher extends PanelFactory<NonpluLabelPrint> {
    public Launcher(Control parent) {
      super(parent, "NONPLUラベル印刷", new NonpluLabelPrint());
    }

    /**
     * Copies the current radio and toggle state into the stored settings before the base class
     * prepares the panel.
     */
    @Override
    protected void prepare() {
      panel.saveSettings();
      super.prepare();
    }
  }

  // //////////////////////////////////////////////////////////
  //
  // 画面部品
  //
  // //////////////////////////////////////////////////////////

  /** 行表示コントロール */
  @FieldMarker public GridControl2 infoGrid;
  @FieldMarker public Label2 totalLabel;
  @FieldMarker public Button deleteButton;
  @FieldMarker public Button delAllButton;
  @FieldMarker public RowPanel singleMultiRadio;
  @FieldMarker public RowPanel priceQtyRadio;
  @FieldMarker public RowPanel immStockRadio;

  @FieldMarker public GoodsEntryPanel entryPanel;
  @FieldMarker public Button printButton;
  @FieldMarker public Button keepButton;

  /**
   * Row i of infoGrid shows goodsInfos.get(i), so each add or remove is followed by setRowCount to
   * keep the grid in step.
   */
  private ArrayList<GoodsItem> goodsInfos = new ArrayList<GoodsItem>();

  /** データと初期化 */
  @Override
  protected void initialize() {
    // The config is read first because the validity check at the end of this method depends on it.
    instoreConfig = InstoreJan.load(db).getConfig();
    settings = TerminalPreference.getForCurrentTerminal(db, Setting.class);
    // These lines turn the boolean settings into radio indices; saveSettings applies the reverse
    // mapping.
    singleMultiRadio.select(settings.oneByOne ? 0 : 1);
    priceQtyRadio.select(settings.quantitySpec ? 1 : 0);
    immStockRadio.select(settings.immediatePrint ? 0 : 1);
    keepButton.setSelection(settings.keepPrintList);
    totalLabel.setAlignment(SWT.RIGHT);
    // The settings panel and the print action share this one printer instance.
    printer = new GoodsLabelPrinter(db);
    printerSelect.setPrinter(printer);

    // The columns from createColumns come first and the copies column is appended last;
    // createColumns is protected, so a subclass can replace the leading columns.
    List<Column> columns = new ArrayList<>(Arrays.asList(createColumns()));

    // 枚数
    columns.add(new NumberColumn("枚数", "枚数　　　") {
      @Override
      protected Number getNumber(int row) {
        return goodsInfos.get(row).copies;
      }
      @Override
      protected boolean isEditableCell(int row) { return true; }
      @Override
      protected void onRowClicked(int row) {
        Integer result = new IntInputDialog(getShell(), "枚数").ask();
        // A cancelled dialog or a negative value leaves the count unchanged, while zero is
        // accepted and then adds nothing to the total.
        if (result == null || result < 0) return;
        goodsInfos.get(row).copies = result;
        redrawRow(row);
        updateTotal();
      }
    });

    infoGrid.setEditable(true);
    infoGrid.setColumns(columns.toArray(new Column[0]));

    // 初期状態なので削除は出来ない
    deleteButton.setEnabled(false);
    delAllButton.setEnabled(false);

    // GoodsEntryEvent from the entry panel is routed to goodsEntry by name.
    entryPanel.listen(GoodsEntryEvent.class, this, "goodsEntry");
    // Calling the handlers with null applies the loaded radio state. Because the list is still
    // empty, immStockChanged only sets whether the print and keep buttons are enabled.
    singleMultiChanged(null);
    immStockChanged(null);
    entryPanel.setFocus();;

    if (!instoreConfig.isValid()) {
      // The notice is deferred with invokeLater so it appears after the panel has finished
      // opening.
      SwtUtils.invokeLater(new Runnable() {
        @Override
        public void run() {
          SwtUtils.showNotice(getShell(), "NON-PLU商品ラベル設定をしてください。\n詳細はヘルプをご覧ください。\n");
        }
      });
    } else {
      // プリンタが有効かチェックする
      String printerWarning = printer.checkPrintable();
      if (printerWarning != null) {
        SwtUtils.invokeLater(new Runnable() {
          @Override
          public void run() {
            SwtUtils.showNotice(getShell(), printerWarning);
          }
        });
      }
    }
  }

  protected Column[] createColumns() {
    return new Column[] {
        // NONPLUコード
        new RightAlignedColumn("ｺｰﾄﾞ", "1234567890") {
          @Override
          protected String getCellText(int row) {
            return goodsInfos.get(row).getGoodsCode() + "";
          }
        },
        // 商品名
        new Column("商品名", null) {
          @Override
          protected String getCellText(int row) {
            return goodsInfos.get(row).getGoodsName();
          }
        },
        // 単価
        new RightAlignedColumn("単価", "1234567890") {
          @Override
          protected String getCellText(int row) {
            GoodsItem info = goodsInfos.get(row);
            // Rows entered by price have no quantity, so they show dashes instead of a unit price.
            if (info.getQuantity() == null) return "----";
            PriceValue unitPrice = info.getUnitPrice();
            if (unitPrice == null) return "----";
            return unitPrice.getAmount().toString();
          }
        },
        // 数量
        new RightAlignedColumn("数量", "1234567890") {
          @Override
          protected String getCellText(int row) {
            GoodsItem info = goodsInfos.get(row);
            if (info.getQuantity() == null) {
              return "----";
            } else {
              // The goods' fraction setting decides how many decimal places the quantity shows.
              return info.getQuantity().toString(info.getGoods().gds_frac_quantity);
            }
          }
          @Override
          protected boolean isEditableCell(int row) {
            // Only rows entered by quantity can be edited here, because quantity entry needs the
            // unit price.
            if (goodsInfos.get(row).getQuantity() != null) return true;
            return false;
          }
          @Override
          protected void onRowClicked(int row) {
            if (!isEditableCell(row))
              return;
            GoodsItem info = goodsInfos.get(row);
            boolean gotQuantity = inputQuantity(info);
            if (!gotQuantity)
              return;
            redrawRow(row);
          }
        },
        // 価格
        new RightAlignedColumn("価格", "1234567890") {
          @Override
          protected String getCellText(int row) {
            return goodsInfos.get(row).getPriceStr();
          }
          @Override
          protected boolean isEditableCell(int row) {
            return true;
          }
          @Override
          protected void onRowClicked(int row) {
            GoodsItem info = goodsInfos.get(row);
            boolean gotPrice = inputPrice(info);
            if (!gotPrice)
              return;

            redrawRow(row);
          }
        },
        // JANコード
        new RightAlignedColumn("JANコード", "123456789012345") {
          @Override
          protected String getCellText(int row) {
            String code = goodsInfos.get(row).getNonpluCode();
            // When there is no non-PLU code, a row of dashes is shown.
            if (code == null) return "-------------";
            return code;
          }
        }
      };
  }

  /**
   * Sums the copies over all rows; for example, rows with 2 and 3 copies give "印刷枚数：5 枚". A total
   * of zero blanks the label and disables both delete buttons.
   */
  private void updateTotal() {
    int total = 0;
    for (GoodsItem goodsInfo: goodsInfos) {
      total += goodsInfo.copies;
    }
    if (total == 0) {
      totalLabel.setText("");
    } else {
      totalLabel.setText("印刷枚数：" + total + " 枚");
    }

    boolean countOk = total > 0;
    deleteButton.setEnabled(countOk);
    delAllButton.setEnabled(countOk);
  }

  /** 行削除 */
  public @MethodAnnotation void deleteLine(SelectionEvent e) {
    try {
      int row = infoGrid.getSelectedRow();
      if (row < 0) return;

      boolean ret = SwtUtils.askRetry(getShell(), "この行を削除します");
      if (ret != true) return;

      goodsInfos.remove(row);

      // Keeps the selection on a valid row: deleting row 2 of 3 leaves 2 rows and selects row 1,
      // and deleting the only row gives -1.
      if (row >= goodsInfos.size())
        --row;

      infoGrid.setRowCount(goodsInfos.size());
      infoGrid.setSelection(row, 0);

      updateTotal();
    } finally {
      // Focus always returns to code entry, even after a cancel or an early return.
      entryPanel.setFocus();
    }
  }

  /** 全行削除 */
  public @MethodAnnotation void deleteAll(SelectionEvent e) {
    try {
      if (goodsInfos.size() == 0) return;
      boolean ret = SwtUtils.askRetry(getShell(), "全行を削除します");
      if (ret != true) return;

      goodsInfos.clear();

      infoGrid.setRowCount(0);
      updateTotal();
    } finally {
      entryPanel.setFocus();
    }
  }

  public @MethodAnnotation void singleMultiChanged(SelectionEvent e) {
    entryPanel.setFocus();
  }

  public @MethodAnnotation void priceQtyChanged(SelectionEvent e) {
    entryPanel.setFocus();
  }

  public @MethodAnnotation void immStockChanged(SelectionEvent e) {
    try {
      // Switching to immediate mode while rows are waiting asks to print them first; declining
      // puts the radio back on accumulate, so no list is left behind in immediate mode.
      if (immStockRadio.getSelectionIndex() == 0) {
        if (goodsInfos.size() > 0) {
          boolean ret = SwtUtils.askRetry(getShell(), "即時モードにする前に、現在リストされている商品を印刷する必要があります。\n印刷してよろしいですか？");
          if (ret == false) {
            immStockRadio.select(1);
            return;
          }
          printLabels(null);
        }
      }

      // 印刷ボタンは溜込モードでのみ有効
      printButton.setEnabled(immStockRadio.getSelectionIndex() == 1);
      // The keep-list toggle is enabled exactly when the print button is, that is, only in
      // accumulate mode.
      keepButton.setEnabled(printButton.getEnabled());
    } finally {
      entryPanel.setFocus();
    }
  }

  /**
   * メーカーコード、商品グループコードを入力させることで商品を作成する
   */
  public @MethodAnnotation void autoCreate(SelectionEvent event) {
    if (logger.isTraceEnabled()) logger.trace("autoCreate");

    Maker maker = null;

    // Asks again until a maker is found; cancelling at any prompt abandons autoCreate without
    // adding anything.
    while (true) {
      Integer code = new IntInputDialog(getShell(), "メーカーコード").ask();
      if (code == null) return;
      maker = db.<Maker.MakerStore>getStore(Maker.class).findByCustomerCode(code);
      if (maker != null) break;
      SwtUtils.showNotice(getShell(), "メーカーがありません：" + code);
    }

    GoodsGroup group = null;
    // The goods group prompt names the chosen maker and, like the maker prompt, repeats until a
    // group is found or the user cancels.
    while (true) {
      String message = "メーカー：" + maker.getName() + "。商品グループコード";

      Integer code = new IntInputDialog(getShell(), message).ask();
      if (code == null) return;
      group = db.<GoodsGroup.GoodsGroupStore>getStore(GoodsGroup.class).findByCode(code);
      if (group != null) break;
      SwtUtils.showNotice(getShell(), "商品グループがありません：" + code);
    }

    createGoods(maker, group);
  }

  /** メーカー商品グループからの選択ダイアログ */
  private MakerGoodsGroupDialog selectDialog;

  public @MethodAnnotation void selectFromList(SelectionEvent event) {
    // Only one selection dialog is open at a time; its closed listener clears the field so the
    // dialog can be opened again.
    if (selectDialog != null) return;
    selectDialog = new MakerGoodsGroupDialog(getShell());
    selectDialog.addListener(com.cm55.ui.DialogBase.ClosedEvent.class, new Object() {
      @SuppressWarnings("unused")
      public @MethodAnnotation void processEvent() {
        selectDialog = null;
      }
    });
    selectDialog.getEventBus().subscribe(MakerGroupSelection.class, new Object() {
      // busy is set only while the deferred createGoods runs, so a selection that arrives during
      // its input dialogs beeps and is ignored.
      boolean busy = false;
      public @MethodAnnotation void processEvent(final MakerGroupSelection e) {
        if (busy) { SwtUtils.beep(getShell()); return; }
        // Deferring lets the dialog finish handling its own event before createGoods opens input
        // dialogs.
        SwtUtils.invokeLater(new Runnable() {
          @Override
          public void run() {
            busy = true;
            try {
              createGoods(e.maker, e.group);
            } finally {
              busy = false;
            }
          }
        });
      }
    });
    selectDialog.show(db);
  }

  /**
   * Set when createGoods inserts a goods record; printLabels commits and then clears it.
   */
  private boolean needsCommit; // コミットが必要かどうかのフラグ

  /**
   * メーカーと商品グループに対応する商品を取得し、なければ生成する
   */
  private void createGoods(Maker maker, GoodsGroup group) {
    Goods.GoodsStore goodsStore = db.getStore(Goods.class);
    // An existing goods record for the maker and group is reused; otherwise a new one is built,
    // named maker name + "：" + group name, with a generated code and a variable sales price.
    Goods goods = goodsStore.findByMakerAndGroup(maker.f_id, group.f_id);
    if (goods == null) {
      // 商品マスタに該当商品がないので作成する
      goods = goodsStore.newRecord();
      goods.gds_name = maker.getName() + "：" + group.ggr_name;
      goods.gds_yomi = maker.getYomi() + "　" + group.ggr_yomi;
      goods.gds_code = goodsStore.generateCode();
      goods.gds_maker_id = maker.f_id;
      goods.gds_goods_group_id = group.f_id;
      goods.gds_var_sales_price = true;
      goods.insert(null);
      // The insert is not committed here; it waits for the next printLabels.
      needsCommit = true;
    }
    addGoods(goods);
  }

  @MethodAnnotation @SuppressWarnings("unused")
  public void goodsEntry(GoodsEntryEvent e) {
    // Only this entry path checks the config here; addGoods still relies on its digit limits for
    // the other paths.
    if (!instoreConfig.isValid()) {
      SwtUtils.showNotice(getShell(), "NON-PLUインストアコード設定が正しくありません");
      return;
    }
    addGoods(e.goods);
  }

  /**
   * 商品を追加する。
   *
   * @param goods 商品
   */
  private void addGoods(Goods goods) {
    String codeStr = goods.gds_code + "";
    // For example, with 5 code digits the code 123456 (6 digits) is rejected before any price is
    // asked.
    if (codeStr.length() > instoreConfig.getCodeDigits()) {
      SwtUtils.showNotice(getShell(), "商品コード(" + codeStr + ")の桁数が大きすぎます");
      return;
    }

    try {
      // 単数の場合：取消されるまで価格または数量の入力を繰り返す
      if (singleMultiRadio.getSelectionIndex() == 0) {
        // In single mode each pass adds a new row for the same goods, and the loop ends only when
        // price or quantity entry is cancelled. The multiple-mode code below therefore runs only
        // when multiple mode is selected.
        while (true) {
          GoodsItem goodsInfo = printer.new GoodsItem(goods.f_id);
          boolean gotPriceQty = inputPriceOrQuantity(goodsInfo);
          if (!gotPriceQty)
            return;

          goodsInfos.add(goodsInfo);
          infoGrid.setRowCount(goodsInfos.size());
          infoGrid.setSelection(goodsInfos.size() - 1, 0);

          updateTotal();

          // 即時であれば印刷
          if (immStockRadio.getSelectionIndex() == 0) {
            // In immediate mode each row is printed as soon as it is added.
            printLabels(null);
          }
        }
      }

      // In multiple mode one price or quantity is asked once, then a copy count.
      GoodsItem goodsInfo = printer.new GoodsItem(goods.f_id);
      boolean gotPriceQty = inputPriceOrQuantity(goodsInfo);
      if (!gotPriceQty) return;

      while (true) {
        Integer copies = new IntInputDialog(getShell(), "印刷枚数").ask();
        if (copies == null) return;
        // A count of zero or less asks again; cancelling abandons the row.
        if (copies > 0) {
          goodsInfo.setCopies(copies);
          break;
        }
      }

      goodsInfos.add(goodsInfo);
      infoGrid.setRowCount(goodsInfos.size());
      infoGrid.setSelection(goodsInfos.size() - 1, 0);

      updateTotal();

      // 即時であれば印刷
      if (immStockRadio.getSelectionIndex() == 0)
        printLabels(null);
    } finally {
      entryPanel.setFocus();
    }
  }

  /**
   * 単価あるいは数量を入力させる。
   */
  private boolean inputPriceOrQuantity(GoodsItem goodsInfo) {
    if (priceQtyRadio.getSelectionIndex() == 0) {
      return inputPrice(goodsInfo);
    } else {
      return inputQuantity(goodsInfo);
    }
  }

  /**
   * Repeats until a positive price fits the digit limit; for example, with 4 price digits, 12345
   * is refused and 9999 accepted. Returns false only when the user cancels.
   */
  private boolean inputPrice(GoodsItem goodsInfo) {
    // 価格を入力させる　固定
    while (true) {
      String message = goodsInfo.getGoods().getFullName() + " の価格";
      Integer price = new IntInputDialog(getShell(), message).ask();
      if (price == null) return false;
      if (price <= 0) continue;
      String priceStr = price + "";
      if (priceStr.length() <= instoreConfig.getPriceDigits()) {
        goodsInfo.setPrice(new GsMoney(price));
        break;
      }
      SwtUtils.showNotice(getShell(), "価格桁数が大きすぎます");
    }
    return true;
  }

  private boolean inputQuantity(GoodsItem goodsInfo) {
    PriceValue unitPrice = goodsInfo.getUnitPrice();
    // Quantity entry needs a unit price to compute the label price, so goods without one are
    // refused.
    if (unitPrice == null) {
      SwtUtils.showNotice(getShell(), "この商品は販売価格が設定されていません。\n数量指定はできません。");
      return false;
    }
    GsQuantity qty;
    while (true) {
      String message = goodsInfo.getGoods().getFullName() + " の数量";
      qty =
        new QuantityInputDialog(getShell(), message)
        .setFraction(goodsInfo.getGoods().gds_frac_quantity).askValue();
      if (qty == null) return false;
      // A zero quantity asks again.
      if (qty.isZero()) continue;
      // 桁数確認
      GsMoney price = goodsInfo.calcPrice(qty);
      if (price.toEditString().length() <= instoreConfig.getPriceDigits()) {
        goodsInfo.setQuantity(qty);
        break;
      }
      SwtUtils.showNotice(getShell(), "価格桁数が大きすぎます");
    }
    return true;
  }

  /** ラベル印刷を実行 */
  public @MethodAnnotation void printLabels(SelectionEvent e) {
    // 商品を１度でも作成していたらcommitする
    if (needsCommit) db.commit();
    // The flag is cleared before printing, so a failed print does not repeat the commit.
    needsCommit = false;

    try {
      String result = printer.printInfos(goodsInfos);
      // A non-null result is shown as a message and the list is kept, so the same rows can be
      // printed again.
      if (result != null) {
        SwtUtils.showNotice(getShell(), result);
        return;
      }

      // すべてクリア
      if (!keepButton.getSelection()) {
        // Unless keep is selected, a successful print starts a fresh list and resets the grid and
        // the total.
        goodsInfos = new ArrayList<GoodsItem>();
        infoGrid.setRowCount(0);
        updateTotal();
      }
    } finally {
      entryPanel.setFocus();
    }
  }

  /** 設定を保存する */
  public void saveSettings() {
    // Reverses the radio mapping used in initialize.
    settings.oneByOne = singleMultiRadio.getSelectionIndex() == 0;
    settings.quantitySpec = priceQtyRadio.getSelectionIndex() == 1;
    settings.immediatePrint = immStockRadio.getSelectionIndex() == 0;
    settings.keepPrintList = keepButton.getSelection();
    // Any exception while saving is caught and dropped; the in-memory settings still hold the new
    // values.
    try {
      TerminalPreference.setForCurrentTerminal(db, settings);
    } catch (Exception e) {
    }
  }
}
