/*
 * Shows the goods of a GoodsList in a table, lets the user choose which columns to write and the
 * apply dates for new prices, and then runs the continuation process. ContinueGoodsDialog builds
 * the panel and passes the input to loadGoods. loadGoods stores the registered processor, sizes
 * the virtual table, builds the display columns from the template and sets up the option buttons.
 * fillItem then draws each row on demand through those columns. When the dialog asks for its
 * output, continueProcess copies the selected options and dates into the processor and runs its
 * loadGoods under a progress dialog. Every handler that reads goodsData or columns depends on
 * loadGoods having run first.
 */
package com.cm55.gs.swt.supplier.excelmaker;

import com.cm55.gs.bl.supplier.xls.CellValueReader;
import com.cm55.gs.bl.supplier.xls.ColumnType;
import com.cm55.gs.bl.supplier.xls.GoodsList;
import com.cm55.gs.bl.supplier.xls.RegisteredProcessor;
import com.cm55.gs.bl.supplier.xls.SheetReader;
import com.cm55.gs.bl.supplier.xls.SheetRow;
import com.cm55.gs.bl.supplier.xls.Template;
import com.cm55.gs.bl.supplier.xls.GoodsProcessor.ColumnOption;
import com.cm55.gs.bl.supplier.xls.GoodsProcessor.OptionSet;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.widget.table.FillItemEvent;
import com.cm55.gs.swt.widget.table.TableSelectionEvent;
import com.cm55.gs.swt.widget.table.VirtualTable;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.FileChooser;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WaitCursor;
import com.cm55.ui.RightAligned;
import com.cm55.ui.TopAligned;
import com.cm55.ui.Task;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;

/**
 * 商品継続処理
 */
public class ContinueGoodsPanel extends BasePanel {

  private static final Logger LOG = LogFactory2.getLogger(ContinueGoodsPanel.class);

  /**
   * Virtual table whose rows are not stored in it; each visible row is requested through
   * FillItemEvent and drawn by fillItem from goodsData.
   */
  @FieldMarker
  public VirtualTable continueTable;

  private org.eclipse.swt.widgets.Table itemTable;

  /**
   * Kept only so continueProcess can return it on success; goodsData is the processor taken from
   * it, and its rows back the table.
   */
  private GoodsList goodsList;
  private RegisteredProcessor goodsData;

  private GoodsInfoPanel infoButton;

  /** 仕入価格適用日 */
  protected DateSelector purchaseDateSelector;

  /** 販売価格適用日 */
  @FieldMarker
  public DateSelector newSalesPriceDateSelector;

  /**
   * One button per ColumnOption, created in the constructor in values() order; collectOptionSet
   * relies on a button's index equalling its option's ordinal.
   */
  @FieldMarker
  public List<org.eclipse.swt.widgets.Button> optionButtons = new ArrayList<>();

  /**
   * Display columns that follow the leading goods-code column, built from the template in
   * loadGoods.
   */
  private ColumnDefinition[] columns;

  /**
   * A select button beside a label that shows the current date; change asks for a new date and
   * lets subclasses reject it through validateDate.
   */
  public static class DateSelector extends BasePanel {

    @FieldMarker
    public Button button;

    @FieldMarker
    public Label2 label;

    protected EDate date = new EDate();

    private final void reset() {}

    @Override
    protected void bindEvents() {}

    /**
     * The private constructor means only this outer class can create selectors, here as anonymous
     * subclasses. The item names "button" and "label" match the marked fields, and "change" names
     * the click handler.
     */
    private DateSelector(String title) {
      Item2 dateItem = new TextItem(null, title, new PairedGroup(new Item2[] {new UDButton("button", "選択", "change"), new NamedLabel("label", "")}));
      panelItem = new ControllerItem(this, dateItem);
    }

    /**
     * Unlike change, this skips validateDate, so a date loaded from the data is shown even if the
     * user could not pick it.
     */
    public void setDate(EDate date) {
      this.date = date;
      label.setText(date.toString());
    }

    public EDate getDate() {
      return date;
    }

    @MethodAnnotation
    public void change(SelectionEvent se) {
      EDate newDate = DatePicker.selectDate(getShell(), DatePicker.Mode.DONTCARE);
      // Null means the picker was closed without a choice, so the current date is kept.
      if (newDate == null) return;
      // On rejection the old date and label stay as they are; the subclass is responsible for
      // telling the user why.
      if (!validateDate(newDate)) return;
      date = newDate;
      label.setText(date.toString());
    }

    protected boolean validateDate(EDate date) {
      return true;
    }

    @Override
    protected void onEnabledChanged() {
      button.setEnabled(isEnabled());
      label.setEnabled(isEnabled());
    }
  }

  /**
   * コンストラクタ
   */
  public ContinueGoodsPanel() {

    addChild(infoButton = new GoodsInfoPanel());

    addChild(purchaseDateSelector = new DateSelector("仕入価格適用日付") {
      @Override
      protected boolean validateDate(EDate date) {
        // Only dates earlier than today are rejected (compareTo < 0), so today is allowed for
        // purchase prices.
        if (date.compareTo(new EDate()) < 0) {
          SwtUtils.showNotice(getShell(), "本日以前の日付は指定できません");
          return false;
        }
        return true;
      }
    });

    addChild(newSalesPriceDateSelector = new DateSelector("販売価格適用日付") {
      @Override
      protected boolean validateDate(EDate date) {
        // Here compareTo <= 0 also rejects today, so the earliest valid sales price date is
        // tomorrow.
        if (date.compareTo(new EDate()) <= 0) {
          SwtUtils.showNotice(getShell(), "指定できるのは明日以降です");
          return false;
        }
        return true;
      }
    });

    Item2 tableItem = new TextItem(null, "継続商品リスト", new Bind("continueTable", VirtualTable.class));

    List<Item2> optionItems = new ArrayList<>();
    // The labels come from each option's desc, and every button is routed to optionChanged.
    for (ColumnOption option : ColumnOption.values()) {
      optionItems.add(new CommandButton("optionButtons", option.desc + "を変更する", "optionChanged"));
    }
    Item2 optionsItem = new TextItem(null, "書込オプション", new BorderAttachments.VerticalAttachments(null, new ItemList(optionItems.toArray(new Item2[0])),
        new ItemGroup(new Item2[] {new UDButton(null, "全てON", "allOptionOn"), new UDButton(null, "全てOFF", "allOptionOff")})));

    Item2 excelItem = new TextItem(null, "操作", new RightAligned(new ItemList(new Item2[] {new UDButton(null, "ふりがな", "furigana"), new UDButton(null, "excel出力", "excelOut")})));

    Item2 infoItem = new TextItem(null, "商品情報", new RightAligned(infoButton.getPanelItem()));

    Item2 rightItem = new TopAligned(new ItemList(new Item2[] {excelItem, infoItem, optionsItem, purchaseDateSelector.getPanelItem(), newSalesPriceDateSelector.getPanelItem()}));

    panelItem = new ControllerItem(this, new BorderAttachments.HorizontalAttachments(null, tableItem, rightItem));
  }

  @Override
  protected void bindEvents() {
    // Handlers are bound by method name, so renaming tableSelectionChanged or fillItem breaks the
    // binding.
    continueTable.addListener(TableSelectionEvent.class, this, "tableSelectionChanged");
    continueTable.addListener(FillItemEvent.class, this, "fillItem");
    continueTable.setFullSelection(true);
  }

  @MethodAnnotation
  protected void fillItem(FillItemEvent fie) {
    List<String> cells = new ArrayList<>();
    // Cell order must match the table's columns: first the goods code (the "コード" column added in
    // loadGoods), then one cell per entry in columns.
    SheetRow row = goodsData.getRow(fie.index);
    // 商品コード列
    cells.add(row.getGoods().gds_code + "");

    // その他の列
    for (ColumnDefinition def : columns) {
      cells.add(def.getDisplayText(row));
    }
    fie.item.setText(cells.toArray(new String[0]));
    return;
  }

  protected void loadGoods(GoodsList goodsList) {
    if (LOG.isTraceEnabled()) LOG.trace("setInput ... ");

    // データオブジェクト等を格納
    this.goodsList = goodsList;
    this.goodsData = goodsList.getRegisteredProcessor();

    // テーブルのアイテム数を設定
    continueTable.setItemCount(goodsData.count());

    // 適用日を設定
    purchaseDateSelector.setDate(goodsData.getPurchaseDate());
    newSalesPriceDateSelector.setDate(goodsData.getPriceDate());

    // テンプレートから列情報を取得
    Template template = goodsList.getTemplate();
    List<ColumnDefinition> columnList = new ArrayList<>();
    // Walks ColumnType in declaration order and keeps a type only if the template has a column for
    // it and SheetReader has a processor for it. Each kept type becomes one DirectColumn that uses
    // the template's width.
    for (ColumnType func : ColumnType.values()) {
      Template.Column column = template.findColumn(func);
      if (column == null) continue;
      if (LOG.isTraceEnabled()) LOG.trace("func " + func);
      CellValueReader proc = SheetReader.getProcessor(func);
      if (proc == null) continue;

      columnList.add(new ColumnDefinition.DirectColumn(proc, column.getWidth()));

      // JAN列の後にはメーカー列を追加する
      if (func == ColumnType.JAN_CODE) {
        // A maker column, 100 wide, goes right after JAN. It is the one column not taken from the
        // template.
        columnList.add(new ColumnDefinition.MakerColumn(db, 100));
      }
    }
    // Added before the loop so it becomes column 0, matching the first cell written in fillItem.
    continueTable.addColumn("コード", 50, SWT.RIGHT);

    // 列情報を設定
    columns = columnList.toArray(new ColumnDefinition[0]);

    for (ColumnDefinition col : columns) {
      int align;
      // A shift of 1 centres the column and 2 right-aligns it; any other value left-aligns it.
      switch (col.getShift()) {
        case 1:
          align = SWT.CENTER;
          break;
        case 2:
          align = SWT.RIGHT;
          break;
        default:
          align = SWT.LEFT;
          break;
      }
      if (LOG.isTraceEnabled()) LOG.trace("" + col);
      continueTable.addColumn(col.getTitle(), col.getWidth(), align);
    }

    /* 書き込みオプションの有効無効の初期化 */
    ColumnOption[] values = ColumnOption.values();
    // Each button starts disabled and off. It is turned on if any of its option's funcs has a
    // column in the template. For example, an option whose funcs have no column at all stays
    // disabled and unselected. Options without funcs reach the switch, where only MAKER and
    // SUPPLIER are enabled and selected.
    for (int i = 0; i < values.length; i++) {
      ColumnOption option = values[i];
      Button optionButton = optionButtons.get(i);
      optionButton.setEnabled(false);
      optionButton.setSelection(false);
      if (option.funcs != null) {
        for (ColumnType func : option.funcs) {
          if (template.findColumn(func) != null) {
            optionButton.setEnabled(true);
            optionButton.setSelection(true);
          }
        }
      } else {
        switch (option) {
          case MAKER:
          case SUPPLIER:
            optionButton.setEnabled(true);
            optionButton.setSelection(true);
            break;
          default:
            assert false;
        }
      }
    }
    // Brings the date selectors in line with the initial button states.
    optionChanged(null);

  }


  @MethodAnnotation
  public void tableSelectionChanged() {
    Table table = continueTable.getViewer().getTable();
    int index = table.getSelectionIndex();
    // A negative index means no row is selected.
    if (index < 0) return;

    SheetRow row = goodsData.getRow(index);
    GoodsList.JanAttribute janAttr = row.getRecord().getJanAttribute();
    if (janAttr == null) return;
    // Only rows whose JAN is already registered go on; for those, the first goods id is announced
    // as changed through the Goods store.
    if (janAttr.getKind() != GoodsList.JanKind.REGISTERED) return;


    {
      assert janAttr.ids.length == 1;
      Goods.GoodsStore gsb = db.getStore(Goods.class);
      gsb.fireChanged(this, janAttr.ids[0]);
      return;
    }
  }

  @MethodAnnotation
  public void allOptionOn(SelectionEvent se) {
    // Disabled buttons are skipped, so options whose columns are missing from the template stay
    // off.
    for (org.eclipse.swt.widgets.Button b : optionButtons) {
      if (!b.isEnabled()) continue;
      b.setSelection(true);
    }
    optionChanged(null);
  }

  @MethodAnnotation
  public void allOptionOff(SelectionEvent se) {
    // Unlike allOptionOn, this clears disabled buttons too; that is harmless because they are
    // already off.
    for (org.eclipse.swt.widgets.Button b : optionButtons) {
      b.setSelection(false);
    }
    optionChanged(null);
  }

  /**
   * オプションの選択肢が変更されたとき。
   */
  @MethodAnnotation
  public void optionChanged(SelectionEvent se) {
    OptionSet optionSet = collectOptionSet();

    // Each date selector is usable only while at least one selected option needs that kind of
    // date.
    purchaseDateSelector.setEnabled(optionSet.countPurchaseOptions() > 0);
    newSalesPriceDateSelector.setEnabled(optionSet.countPriceOptions() > 0);
  }

  /**
   * 選択されているオプションの集合を取得する
   */
  private OptionSet collectOptionSet() {
    OptionSet optionSet = new OptionSet();
    for (ColumnOption option : ColumnOption.values()) {
      // The ordinal is used as a list index, which works only while the buttons stay in values()
      // order.
      int buttonIndex = option.ordinal();
      if (optionButtons.get(buttonIndex).getSelection()) {
        optionSet.add(option);
      }
    }
    return optionSet;
  }

  @MethodAnnotation
  public void furigana(SelectionEvent se) {
    FuriganaAssigner assigner = new FuriganaAssigner(db);
    // One name is gathered per row, indexed the same as the table.
    String[] names = new String[goodsData.count()];
    for (int i = 0; i < goodsData.count(); i++)
      names[i] = goodsData.getRow(i).getValue(ColumnType.GOODS_NAME);
    String[] result = assigner.assignFurigana(continueTable.getControl(), names);
    // A null result leaves every reading unchanged; otherwise result[i] becomes row i's reading,
    // so the result is expected to have one entry per row.
    if (result == null) return;
    for (int i = 0; i < goodsData.count(); i++)
      goodsData.getRow(i).setValue(ColumnType.GOODS_YOMI, result[i]);
    // リフレッシュ
    continueTable.redraw();
  }

  @MethodAnnotation
  public void excelOut(SelectionEvent se) {
    if (LOG.isTraceEnabled()) LOG.trace("excelOut");
    // The terminal's preferences give the default file for the chooser; afterwards the chosen
    // file's folder is saved back to them.
    EMPrefs prefs = TerminalPreference.getForCurrentTerminal(db, EMPrefs.class);
    // ファイル選択ダイアログを開く
    File file = FileChooser.chooseFile(getShell(), "書き込み先Excelファイルの指定", "xls", prefs.getDefaultFile(), true);
    if (file == null) return;

    // ---- 書き込み処理開始 ----
    WaitCursor cursor = new WaitCursor(getShell());
    // The wait cursor is released in finally, so it is cleared even when the export fails.
    try {
      goodsData.exportToExcel(file);
    } catch (IOException e) {
      SwtUtils.showNotice(getShell(), "書き込みできません：" + e.getMessage());
    } finally {
      // 待ちカーソルを解除
      cursor.dispose();
    }

    // フォルダ
    prefs.defaultDir = file.getParent().toString();
    TerminalPreference.setForCurrentTerminal(db, prefs);
  }

  /**
   * 商品データを継続処理する。 失敗したときにはnullを返す。 成功したときにはgoodsListを返す。
   */
  protected GoodsList continueProcess() {

    if (LOG.isTraceEnabled()) LOG.trace("continueProcess");
    /* 指定されたオプションを取得する */
    boolean optionExists = false;
    // Any selected button is enough to go on. Disabled buttons cannot count, because loadGoods and
    // allOptionOn never select them.
    for (org.eclipse.swt.widgets.Button button : optionButtons) {
      if (button.getSelection()) {
        optionExists = true;
        break;
      }
    }

    if (!optionExists) {
      SwtUtils.showNotice(getShell(), "変更項目が一つもありません");
      return null;
    }

    // オプションセットと適用日付を取得
    OptionSet optionSet = collectOptionSet();
    goodsData.setOptions(optionSet);

    // 適用日付
    EDate newPurchasePriceDate = purchaseDateSelector.getDate();
    goodsData.setPurchaseDate(newPurchasePriceDate);

    EDate newSalesPriceDate = newSalesPriceDateSelector.getDate();
    goodsData.setPriceDate(newSalesPriceDate);

    // メッセージを作成
    StringBuilder buf = new StringBuilder();
    {
      // The message has an optional sheet-name line, a line for each price kind in use, then a
      // count. For 25 rows with only price options it is the sales-date line followed by
      // "25件の商品継続処理を実行しますか？".
      String message = goodsData.getSheetName();
      if (message != null) buf.append(message + "\n");
      if (optionSet.countPurchaseOptions() > 0) {
        buf.append(new StringBuilder("新規仕入価格は、").append(newPurchasePriceDate).append("から適用されます。\n").toString());
      }
      if (optionSet.countPriceOptions() > 0) {
        buf.append(new StringBuilder("新規販売価格は、").append(newSalesPriceDate).append("から適用されます。\n").toString());
      }
      buf.append(new StringBuilder("\n").append(goodsData.count()).append("件の商品継続処理を実行しますか？").toString());
    }
    boolean yes = SwtUtils.askRetry(getShell(), buf.toString());
    if (!yes) return null;

    // 継続処理開始
    try {

      // goodsData.loadGoods runs with the dialog's progress tracker. A cancel arrives as
      // ProgressException, and a database failure arrives as DbException; both make this method
      // return null.
      new ProgressDialog(getShell(), "継続処理中", true).run(new Task<Object>() {
        @Override
        public Object execute(ProgressTracker tgi) {
          goodsData.loadGoods(tgi);
          return null;
        }
      });

    } catch (com.cm55.util.ProgressTracker.ProgressException cancel) {
      SwtUtils.showAlert((Control) getShell(), "継続処理を中止しました");
      return null;
    } catch (DbException ex) {
      SwtUtils.showNotice(getShell(), "継続処理ができません：" + ex.getMessage());
      return null;
    }
    // Success returns the same GoodsList that was loaded, now processed through goodsData.
    return goodsList;
  }

  /**
   * 継続商品リストを表示するダイアログ
   */
  public static class ContinueGoodsDialog extends BasePanel.DialogBase<ContinueGoodsPanel, GoodsList> {

    public ContinueGoodsDialog(Control parent) {
      // The dialog owns a new panel; its input goes to loadGoods and its output comes from
      // continueProcess, where null means the process was refused, cancelled or failed.
      super(parent, "継続商品処理", new ContinueGoodsPanel());
    }

    @Override
    protected void setInput(GoodsList goodsList) {
      panel.loadGoods(goodsList);
    }

    @Override
    protected GoodsList getOutput() {
      return panel.continueProcess();
    }
  }
}
