/*
 * Collects goods into a BookMaker ledger and exports the selected columns as CSV or Excel, or
 * prints them through a report dialog. ExportDialog builds the panel, attaches a session, loads
 * goods by id through setIds and opens it. initialize reads the per-terminal Preference into
 * selectedSpecs, sortSpec and the sum-span radio. Both grids draw lazily: goods rows come from
 * ledger slots and option rows from BookMaker.ColSpec values by row index. Clicks edit the shared
 * selectedSpecs and sortSpec fields, and closing the dialog writes them back through
 * savePreference.
 */
package com.cm55.gs.swt.goods.ledger;

import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.FileChooser;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextInput;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WaitCursor;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.bl.pricing.BookMaker;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.util.Bean;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * スプレッドシートへエクスポートするためのパネル。
 */
public class LedgerExportPanel extends BasePanel  {

  private static final Logger log = LogFactory2.getLogger(LedgerExportPanel.class);

  @Override
  protected HelpPage getHelpPage() { return new HelpPage("window/goods/Export.html"); }

  /** 帳簿 */
  private BookMaker ledger;

  /** 出力対象の列 */
  private EnumSet<BookMaker.ColSpec> selectedSpecs;
  /** ソート列 */
  private BookMaker.ColSpec sortSpec;

  /** プリファレンス */
  private Preference preference;

  /**
   * Only stored here; the constructor uses its parameter directly to decide whether the entry
   * panel and clipboard button appear.
   */
  private boolean editable;

  public LedgerExportPanel(boolean editable) {
    this.editable = editable;
    // Both sub-panels are created here because their items are needed in the layout built just
    // below.
    addSubPanel(infoButton = new GoodsInfoPanel());
    addSubPanel(selectPanel = new GoodsEntryPanel());

    // 商品情報・選択ボタン
    Item2 goodsGrid = new BorderAttachments.HorizontalAttachments(
        infoButton.getItem(),
        editable ? selectPanel.getItem() : null,
        editable ? new UDButton(null, "ｸﾘｯﾌﾟ取得", "getGoodsClip") : null
    );

    Item2 leftItem = new TextItem(null, "商品",
        new BorderAttachments.VerticalAttachments(null,
            new Bind("goodsGrid", GridControl2.class),
            goodsGrid
        )
    );

    // Right column: the column and sort selection grid beside the sum-span radios, with the
    // no-sort check and mark buttons beneath.
    Item2 optionGrid = new TextItem(null, "項目",
        new BorderAttachments.VerticalAttachments(null,
            new BorderAttachments.HorizontalAttachments(null,
                new Bind("optionGrid", GridControl2.class),
                new TextItem(null, "売上集計期間",
                    new RadioItem("sumSpanRadios", SumSpan.LABELS, "sumSpanChanged").build()
                )
            ),
            new BorderAttachments.HorizontalAttachments(null,
                new CommandButton("noSortCheck", "ソートなし", "noSort"),
                new ItemGroup(
                    new UDButton(null, "全マーク", "allMark"),
                    new UDButton(null, "全非マーク", "noMark")
                )
            )
        )
    );

    Item2 exportItem = new TextItem(null, "エクスポート",
        new BorderAttachments.HorizontalAttachments(null,
            new CommandButton("exportHeadCheck", "ﾍｯﾀﾞ付", null),
            new ItemGroup(
                new UDButton(null, "CSVへ", "exportToCSV"),
                new UDButton(null, "excelへ", "exportToExcel")
            )
        )
    );

    Item2 ledgerItem = new TextItem(null, "台帳ﾀｲﾄﾙ･印刷",
        new BorderAttachments.HorizontalAttachments(null,
            new Bind("ledgerText", TextInput.class), new UDButton(null, "印刷", "print")
        )
    );

    Item2 rightItem = new BorderAttachments.VerticalAttachments(null,
        optionGrid,
        new ItemList(exportItem, ledgerItem)
    );

    // The two columns share the width roughly 60 to 40.
    panelItem = new ControllerItem(this, new WeightedColumnGroup(
        new Item2[]{leftItem, rightItem}, new int[] {60, 40}
    ));

  }
  @FieldMarker
  public GridControl2 goodsGrid;
  @FieldMarker
  public GoodsInfoPanel infoButton;
  private GoodsEntryPanel selectPanel;

  @FieldMarker
  public GridControl2 optionGrid;

  @FieldMarker
  public RowPanel sumSpanRadios;

  @FieldMarker
  public Button noSortCheck;

  @FieldMarker
  public Button exportHeadCheck;

  @FieldMarker
  public TextInput ledgerText;

  @Override
  protected void initialize() {

    // Reads the saved settings for this terminal from the session, so a session must already be
    // set when initialize runs.
    preference = TerminalPreference.getForCurrentTerminal(session, Preference.class);

    // BookMakerの初期化
    ledger = new BookMaker(session);

    // 設定値を用意
    selectedSpecs = preference.getColSet();
    sortSpec = preference.getSortSpec();
    // getSpanIndex clamps the stored value, so the same index is also safe as a SumSpan array
    // index on the next line.
    sumSpanRadios.select(preference.getSpanIndex());

    ledger.setSumSpan(SumSpan.values()[preference.getSpanIndex()]);
    // The header option is not persisted and starts checked every time.
    exportHeadCheck.setSelection(true);

    // Goods picked in the entry panel arrive in goodsEntry, which appends them to the ledger.
    selectPanel.addListener(GoodsEntryPanel.GoodsEntryEvent.class, this, "goodsEntry");

    // Each cell asks the ledger for the slot at its row; reset keeps the row count equal to the
    // ledger count.
    goodsGrid.setColumns(
      // 商品コード
      new NumberColumn("コード", "1234567890") {
        @Override
        public Number getNumber(int row) { return ledger.getSlot(row).getCode();  }
      },

      // 商品名称
      new Column("名称", null) {
        @Override
        public String getCellText(int row) { return ledger.getSlot(row).getName(); }
      },

      // メーカー
      new Column("メーカー", "メーカーメーカーメーカー") {
        @Override
        public String getCellText(int row) {
          return ledger.getSlot(row).getMaker();
        }
      },

      // JANコード
      new RightAlignedColumn("ＪＡＮ", "1234567890123456") {
        @Override
        public String getCellText(int row) { return ledger.getSlot(row).getJanCode(); }
      }
    );

    goodsGrid.setMultiSelect(true);
    // Selecting a goods row calls goodsSelection, which announces that record as changed.
    goodsGrid.addListener(GridEvents.GridSelectionEvent.class, this, "goodsSelection");

    // 出力項目などの設定セット
    optionGrid.setColumns(

      new Column("ソート", "ソート*") {
        // Clicking a row here makes that ColSpec the single sort key and unchecks no-sort. Only
        // the grid is redrawn, because every cell compares itself to sortSpec when drawn.
        @Override protected boolean isEditableCell(int row) { return true; }
        @Override public void onRowClicked(int row) {
          sortSpec = BookMaker.ColSpec.values()[row];
          noSortCheck.setSelection(false);
          getGrid().redraw();
        }
        // Row index equals ColSpec ordinal, because the row count below is the number of ColSpec
        // values in declaration order.
        @Override public String getCellText(int row) { return sortSpec == BookMaker.ColSpec.values()[row] ? "○" : ""; }

        @Override public int getAlignment(int row) { return 1;  }
      },

      new Column("対象", "対象*") {
        @Override protected boolean isEditableCell(int row) { return true; }
        @Override public void onRowClicked(int row) {
          // Toggles the column in or out of the export set; only this row can change, so only it
          // is redrawn.
          BookMaker.ColSpec spec = BookMaker.ColSpec.values()[row];
          if (selectedSpecs.contains(spec)) selectedSpecs.remove(spec);
          else selectedSpecs.add(spec);
          redrawRow(row);
        }
        @Override public String getCellText(int row) {
          if (!selectedSpecs.contains(BookMaker.ColSpec.values()[row])) return "";
          return "○";
        }
        @Override public int getAlignment(int row) { return 1; }
      },

      new Column("列", null) {
        @Override public String getCellText(int row) { return BookMaker.ColSpec.values()[row].desc; }
      }

    );
    optionGrid.setMultiSelect(true);
    // One row per ColSpec, so each grid row index is also that ColSpec's ordinal.
    optionGrid.setRowCount(BookMaker.ColSpec.values().length);

    // A null sort key from the preference shows as no sorting.
    noSortCheck.setSelection(sortSpec == null);

    // 台帳タイトルの初期値
    ledgerText.setText("商品台帳");
  }

  private final void doNothing() {
  }

  // *****************************************************************************************
  //
  // 商品リスト
  //
  // *****************************************************************************************
  protected void setIds(ClassTree.Node node, Long[] ids) {
    // A null id array leaves the ledger and title unchanged.
    if (ids == null) return;
    if (log.isTraceEnabled()) log.trace("setIds "+ids.length);

    // When a class tree node is given, its path joined with "＞" replaces the default ledger title.
    if (node != null) ledgerText.setText(node.getPath("＞"));

    Goods.GoodsStore goodsStore = session.getStore(Goods.class);

    Goods[] goodsArray = goodsStore.getRecordsById(null, ids);
    // Loaded goods are appended to whatever the ledger already holds.
    ledger.addAll(goodsArray);

    reset();
  }

  @MethodAnnotation
  public void goodsSelection(GridEvents.GridSelectionEvent e) {
    // A negative row carries no goods, so nothing is announced.
    if (e.row < 0) return;
    Goods goods = ledger.getSlot(e.row).getGoods();
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    // Fires a change event for the selected goods with this panel as source, so other listeners of
    // the goods store see the selection.
    goodsStore.fireChangedRecord(this, goods);
  }

  @MethodAnnotation
  protected void goodsEntry(GoodsEntryPanel.GoodsEntryEvent e) {
    ledger.add(e.goods);

    reset();
  }

  public void deleteRow(SelectionEvent e1) {
  }

  @MethodAnnotation
  public void getGoodsClip(SelectionEvent e) {
    // Every goods on the clipboard is appended, then the grid row count is refreshed once.
    Goods[] goodsArray = GoodsClipboard.getGoods(session);
    for (Goods goods: goodsArray) {
      ledger.add(goods);
    }
    reset();
  }

  /**
   * 集計期間ラジオグループ。
   * @param e
   */
  @MethodAnnotation
  public void sumSpanChanged(SelectionEvent e) {
    // The radio index maps directly onto SumSpan order.
    ledger.setSumSpan(SumSpan.values()[sumSpanRadios.getSelectionIndex()]);
  }

  /**
   * ソートなし
   * @param e
   */
  @MethodAnnotation
  public void noSort(SelectionEvent e) {
    // Unchecking is undone at once. No-sort can only be cleared by clicking a row in the sort
    // column.
    if (!noSortCheck.getSelection()) {
      noSortCheck.setSelection(true); // 必ずソートなしは常に選択されるようにする
      return;
    }
    // Checking no-sort drops the sort key; the sort column then shows no mark.
    sortSpec = null;
    optionGrid.redraw();
  }
  /**
   * 全マーク
   * @param e1
   */
  @MethodAnnotation
  public void allMark(SelectionEvent e1) {
    // Replaces the set instead of editing it; cells read the field on every draw, so a redraw is
    // enough.
    selectedSpecs = EnumSet.allOf(BookMaker.ColSpec.class);
    optionGrid.redraw();
  }

  /**
   * 全アンマーク
   * @param e1
   */
  @MethodAnnotation
  public void noMark(SelectionEvent e1) {
    selectedSpecs = EnumSet.noneOf(BookMaker.ColSpec.class);
    optionGrid.redraw();
  }

  protected void reset() {
    // Only the row count is pushed to the grid; cell text is fetched from the ledger on demand.
    goodsGrid.setRowCount(ledger.getCount());
  }

  // *****************************************************************************************
  //
  // 出力
  //
  // *****************************************************************************************
  /**
   * CSVへ出力
   * @param e1
   */
  @MethodAnnotation
  public void exportToCSV(SelectionEvent e1) {
    // Stops with a notice when no columns are selected or the ledger is empty.
    if (!isPrintable()) return;

    File file = FileChooser.chooseFile(
        getShell(), "書き込み先CSVファイルの指定", "csv",
        preference.getDefaultFile(), true
    );

    // A null file means the chooser was cancelled, so nothing is written and the default directory
    // is kept.
    if (file == null) return;

    WaitCursor cursor = new WaitCursor(getShell());
    try {
      // The ledger receives a copy of the selected columns, so later marking in the grid cannot
      // change the set it was given.
      ledger.exportCsv(exportHeadCheck.getSelection(), file, EnumSet.copyOf(selectedSpecs), sortSpec);
    } catch (IOException ex) {
      // A write failure is only shown as a notice. The code after the try still runs, so the
      // default directory is updated even then.
      SwtUtils.showNotice(getShell(), "書き込みできません："+ex.getMessage());
    } finally {
      cursor.dispose();
    }

    // デフォルトディレクトリとして、ここをセットする
    preference.defaultDir = file.getParent().toString();
  }

  /**
   * EXCELへ出力。
   * @param e1
   */
  @MethodAnnotation
  public void exportToExcel(SelectionEvent e1) {
    // Same flow as the CSV export, with an xls chooser and the Excel writer.
    if (!isPrintable()) return;

    File file = FileChooser.chooseFile(
        getShell(), "書き込み先Excelファイルの指定", "xls",
        preference.getDefaultFile(), true
    );

    if (file == null) return;

    WaitCursor cursor = new WaitCursor(getShell());
    try {
      ledger.exportExcel(exportHeadCheck.getSelection(), file, EnumSet.copyOf(selectedSpecs), sortSpec);
    } catch (IOException ex) {
      SwtUtils.showNotice(getShell(), "書き込みできません："+ex.getMessage());
    } finally {
      cursor.dispose();
    }

    // デフォルトディレクトリとして、ここをセットする
    preference.defaultDir = file.getParent().toString();
  }

  @MethodAnnotation
  public void print(SelectionEvent e1) {
    if (!isPrintable()) return;

    String title = ledgerText.getText();
    WaitCursor cursor = new WaitCursor(getShell());
    ExcelTable table;
    try {
      // The ledger is prepared before its slots are read for the report.
      ledger.prepare();

      table = new ExcelTable();
      table.setTitle(title);

      // 列を追加
      ArrayList<ExcelColumn> columns = new ArrayList<ExcelColumn>();
      // Columns are added in ColSpec declaration order, skipping unselected ones.
      for (BookMaker.ColSpec colSpec: BookMaker.ColSpec.values()) {
        if (!selectedSpecs.contains(colSpec)) continue;
        // Width 6 is used for every column except NAME and MAKER, which get their own values.
        int width = 6;
        switch (colSpec) {
        case NAME: width = -70; break;
        case MAKER: width = -30; break;
        }
        // Numeric columns are right-aligned, all others left-aligned.
        columns.add(new ExcelColumn(colSpec.desc, width, colSpec.numeric ? ExcelColumn.RIGHT : ExcelColumn.LEFT));
      }
      table.setColumns(columns.toArray(new ExcelColumn[0]));

      // データ行
      for (BookMaker.Slot slot: ledger.getSlots(sortSpec)) {
        ExcelRow row = table.addRow();
        // One cell per string the slot returns for the selected columns.
        for (String data: slot.getStrings(selectedSpecs)) row.addCell().setValue(data);
      }
    } finally {
      // The wait cursor is disposed before the dialog opens, even if building the table throws. In
      // that case the exception propagates and the dialog is never shown.
      cursor.dispose();
    }
    ReportDialog.show(getShell(), title, new ExcelTable[]{table});
  }

  protected boolean isPrintable() {
    // Either an empty column set or an empty ledger blocks CSV, Excel and print alike.
    if (selectedSpecs.size() == 0 || ledger.getCount() == 0) {
      SwtUtils.showNotice(getShell(), "対象がありません");
      return false;
    }
    return true;
  }

  // *****************************************************************************************
  //
  // 終了時処理
  //
  // *****************************************************************************************
  protected void savePreference() {
    // 設定を保存
    preference.setColSet(selectedSpecs);
    // A null sort key is stored as -1.
    preference.setSortSpec(sortSpec);
    // The radio index is stored unclamped; getSpanIndex clamps it when it is read back.
    preference.spanIndex = sumSpanRadios.getSelectionIndex();

    // Persists the whole preference, including the defaultDir updated by the exports.
    TerminalPreference.setForCurrentTerminal(session, preference);
  }

  // *****************************************************************************************
  //
  // 設定セット
  //
  // *****************************************************************************************
  @Bean
  public static class Preference implements Serializable {
    private static final long serialVersionUID = 1L;
    public String defaultDir;
    /**
     * One flag per ColSpec, indexed by ordinal.
     */
    public boolean[] columns;
    /**
     * Ordinal of the sort column, or an out-of-range value such as -1 meaning no sort.
     */
    public int sortCol;

    public int spanIndex;

    public File getDefaultFile() {
      return defaultDir != null ? new File(defaultDir) : null;
    }

    public EnumSet<BookMaker.ColSpec> getColSet() {
      // With nothing saved yet, a copy of BookMaker's default columns is used, so callers may
      // modify the result freely.
      if (columns == null) return EnumSet.copyOf(BookMaker.DEFAULT_COLUMNS);
      BookMaker.ColSpec[] specs = BookMaker.ColSpec.values();
      EnumSet<BookMaker.ColSpec> set = EnumSet.noneOf(BookMaker.ColSpec.class);
      // Bounded by both lengths, so a stored array of a different size is read safely. For
      // example, 5 saved flags against 8 ColSpec values reads only the first 5, and the rest stay
      // unselected.
      for (int i = 0; i < columns.length && i < specs.length; i++) {
        if (columns[i]) set.add(specs[i]);
      }
      if (log.isTraceEnabled()) log.trace("getColSet "+set);
      return set;
    }

    public void setColSet(EnumSet<BookMaker.ColSpec> set) {
      if (log.isTraceEnabled()) log.trace("setColSet "+set);
      BookMaker.ColSpec[] specs = BookMaker.ColSpec.values();
      // Always sized to the current ColSpec count, so any older array length is discarded.
      columns = new boolean[specs.length];
      for (int i = 0; i < specs.length; i++) {
        columns[i] = set.contains(specs[i]);
      }
    }

    public BookMaker.ColSpec getSortSpec() {
      BookMaker.ColSpec[] specs = BookMaker.ColSpec.values();
      // Any out-of-range ordinal, including -1, means no sort.
      if (sortCol < 0 || sortCol >= specs.length) return null;
      return specs[sortCol];
    }

    public void setSortSpec(BookMaker.ColSpec spec) {
      if (spec == null) sortCol = -1;
      else sortCol = spec.ordinal();
    }
    public int getSpanIndex() {
      // A negative value is corrected in the field itself, but the upper clamp is only applied to
      // the result. With 4 spans, a stored 9 returns 3 and -2 returns 0.
      spanIndex = Math.max(0, spanIndex);
      return Math.min(spanIndex, SumSpan.values().length-1);
    }
  }

  // *****************************************************************************************
  //
  // 表示
  //
  // *****************************************************************************************
  public static class ExportDialog extends BasePanel.PanelFactory<LedgerExportPanel> {
    public ExportDialog(Control parentControl, boolean editable) {
      super(parentControl, "エクスポート", new LedgerExportPanel(editable));
    }
    /**
     * attach comes first because setIds uses the panel's session to load goods; open follows once
     * the list is filled.
     */
    public void exportSelected(Session session, ClassTree.Node node, Long[] ids) {
      panel.attach(session, getShell());
      panel.setIds(node, ids);
      open(session);
    }


    /**
     * Closing the dialog saves the column, sort and span choices for this terminal.
     */
    @Override
    protected void onClose() { panel.savePreference(); }

  }
}
