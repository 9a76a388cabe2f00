/*
 * Loads a supplier goods list file (xls, csv/txt, html/htm) into a GoodsList, shows it in a table,
 * and lets the user mark rows and run new-registration, continuation and discontinuation
 * processing on it. readFile parses the file into a String[][] and wraps it in a GoodsList.
 * onGoodsLoaded then builds the columns and enables supplier selection, and the supplier in turn
 * drives the template selector, whose chosen template is handed to the GoodsList. The GoodsList
 * reports changes through goodsListEvent, which either rebuilds the columns or refreshes rows and
 * the status line, while row text is supplied lazily by the SWT SetData listener through
 * setRowValues. The selected supplier is written back in a transaction whenever it is replaced or
 * cleared, or the window closes.
 */
package com.cm55.gs.swt.supplier.excelmaker;

import com.cm55.gs.bl.tableio.TableFileParser;
import com.cm55.gs.bl.pricing.MakerGoodsList;
import com.cm55.gs.bl.supplier.xls.ColumnType;
import com.cm55.gs.bl.supplier.xls.GoodsList;
import com.cm55.gs.swt.supplier.em.NewGoodsPanel;
import com.cm55.gs.bl.supplier.xls.Template;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.widget.table.DataSelectionEvent;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.RecordLockChecker;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.third.excel.ExcelReader;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WaitCursor;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.Bean;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 商品リスト読み込みを行います。
 * 商品リストファイル（xls/csv/txt/html）の読み込みを行い、商品データの新規登録・継続・廃番処理を行います。
 */
public class SupplierGoodsImportPanel extends BasePanel {

  /**
   * Each trace call in this class is guarded by isTraceEnabled, so message strings are built only
   * when tracing is on.
   */
  static final Logger logger = LogFactory2.getLogger(SupplierGoodsImportPanel.class);

  /** 商品情報パネル */
  protected GoodsInfoPanel infoButton;

  /** 読み込みボタン */
  @FieldMarker
  public Button readButton;
  /**
   * Shows only the file name, and only after a read that produced at least one row; resetView
   * empties it.
   */
  @FieldMarker
  public Label2 pathLabel;

  /** Supplier変更確認ロッカー */
  protected RecordLockChecker supplierConfirm;

  /** 現在のSupplier */
  protected Supplier currentSupplier;
  protected SupplierSelectPanel supplierSelector;
  protected SupplierTemplatePage templateSelector;

  @FieldMarker
  public DataTable dataTable;
  /**
   * The SWT table inside dataTable, taken in initialize; its row contents are supplied through the
   * SetData listener rather than set up front.
   */
  protected Table table;
  @FieldMarker
  public Label statusLabel;

  /**
   * Null until a file has been read, and set back to null by resetView; handlers that need it
   * check for null or go through currentTemplate.
   */
  protected GoodsList goodsList;

  /**
   * Two fixed columns (row kind and JAN match) come before the data columns, so table column 5
   * corresponds to goodsList column 3.
   */
  private static final int COLUMN_OFFSET = 2;

  /**
   * Values from goodsList.getColumnShift: 0 maps to SWT.LEFT, 1 to SWT.CENTER, and any other value
   * to SWT.RIGHT.
   */
  private static final int ALIGN_LEFT = 0;

  private static final int ALIGN_CENTER = 1;

  /**
   * Legend for the symbols shown in the two fixed columns produced by getKindString and
   * getMatchString.
   */
  private static final String legendText = "[行] ○：新規・継続行、×：廃番行、■：処理済　　　[JAN照合] ？：入力JAN重複、○：JAN登録あり、×：JAN登録なし、◎：JAN複数登録";

  @FieldMarker
  public Button makerCheckButton;
  @FieldMarker
  public Button execNewButton;
  @FieldMarker
  public Button execContinueButton;
  @FieldMarker
  public Button execDiscontinueButton;

  public SupplierGoodsImportPanel() {
    addPanel(supplierSelector = new SupplierSelectPanel(false));
    addPanel(templateSelector = new SupplierTemplatePage());
    addPanel(infoButton = new GoodsInfoPanel());

    final Item2 fileItem = new TextItem(null, "読込ファイル",
      new HorizontalAttachments(
        new UDButton("readButton", "読込", "readFile"),
        new NamedLabel("pathLabel", ""),
        null
      )
    );

    final Item2 suppItem = new TextItem(null, "仕入先", supplierSelector.getItem());
    final Item2 colItem = new TextItem("読込設定", templateSelector.getItem());
    final Item2 tableItem = new TextItem(null, "データ",
        new VerticalAttachments(
            null,
            new VerticalAttachments(
                null,
                new Bind("dataTable", DataTable.class),
                null
            ),
            new ItemList(new Item2[] {
              new LabelItem(null, legendText),
              new LabelItem("statusLabel", "")
            })
        )
    );

    final Item2 lineItem = new TextItem(null, "行種別の指定", new AlignedItem.LeftAligned(new ItemGroup(new Item2[] {
        new UDButton(null, "新規・継続行", "newOrContinue"),
        new UDButton(null, "廃番設定行", "discontinue"),
        new UDButton(null, "行の無視", "ignoreLines")
    })));

    Item2 makerItem = new TextItem(null, "ﾒｰｶｰﾁｪｯｸ", new UDButton("makerCheckButton", "ﾒｰｶｰﾁｪｯｸ", "makerCheck"));

    Item2 writeItem = new TextItem(null, "商品データ変更あるいは作成",
    new AlignedItem.LeftAligned(
        new ItemGroup(new Item2[] {
          new UDButton("execNewButton",      "新規登録",  "executeNew"),
          new UDButton("execContinueButton", "継続処理",  "executeContinue"),
          new UDButton("execDiscontinueButton", "廃番処理",  "executeDiscontinue")
        })
    ));

    Item2 buttonsItem = new HorizontalAttachments(
        null,
        new HorizontalAttachments(
            null,
            new AlignedItem.RightAligned(lineItem),
            makerItem
        ),
        writeItem
    );

    buttonsItem = new HorizontalAttachments(
        null,
        new TextItem(null, "",
          new HorizontalAttachments(
            infoButton.getItem(),
            null,
            new UDButton(null, "クリップへ", "toClip")
          )),
      buttonsItem
    );

    panelItem = new ControllerItem(this,
      new VerticalAttachments(
        new WeightedColumnGroup(new Item2[] {fileItem, suppItem, colItem}, new int[] {30, 30, 40} ),
        tableItem,
        buttonsItem
      ));
  }

  @Override
  protected void initialize() {

    supplierConfirm = new RecordLockChecker(getShell());

    /** 仕入先選択パネルから選択された仕入先が通知される */
    supplierSelector.addListener(SupplierSelectPanel.SupplierChangedEvent.class, this, "supplierSelection");

    /**
     * データテーブルの行選択
     */
    dataTable.addListener(DataSelectionEvent.class, this, "tableSelectionChanged");

    // Cached because the SetData listener, selection handlers and column code all work on the raw
    // SWT table.
    table = dataTable.getViewer().getTable();

    /**
     * テーブルのSetDataイベントを処理し、データを表示する
     */
    table.addListener(SWT.SetData, new Listener() {
      @Override public void handleEvent(Event event) {

        if (goodsList == null) return;

        TableItem item = (TableItem)event.item;
        // SetData gives only the item, so its index is looked up to find the matching goodsList
        // row.
        int y = table.indexOf(item);

        setRowValues(y, item);
      }
    });

    /** 読込設定が選択されたらgoodsListに渡す。 */
    templateSelector.addListener(SupplierTemplatePage.BoundTemplateRef.class, this, "templateSelection");

    // All processing buttons start disabled; updateStatus enables them once a list has been shown.
    makerCheckButton.setEnabled(false);
    execNewButton.setEnabled(false);
    execContinueButton.setEnabled(false);
    execDiscontinueButton.setEnabled(false);

    // Starts from an empty view with the supplier selector disabled, so no supplier can be picked
    // before a file is loaded.
    resetView();
  }

  private final void noOp() {

  }

  /**
   * テーブルの行選択
   * 関連する商品情報を表示する
   */
  @MethodAnnotation
  public void tableSelectionChanged(DataSelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("tableSelectionChanged");

    // Only the first selected row is used, and only when its JAN is registered to exactly one
    // goods id.
    int[] indices = table.getSelectionIndices();
    if (indices == null || indices.length == 0) return;
    int index = indices[0];

    GoodsList.Row row = goodsList.getRow(index);
    GoodsList.JanAttribute janAttr = row.getJanAttribute();
    if (janAttr == null || janAttr.getKind() != GoodsList.JanKind.REGISTERED) return;
    assert janAttr.ids.length == 1;
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    // Notifies listeners of the Goods store with that id.
    goodsStore.fireChanged(this, janAttr.ids[0]);
  }

  /**
   * 読込ボタンが押された
   */
  @MethodAnnotation
  public void readFile(SelectionEvent se) {

    if (logger.isTraceEnabled()) logger.trace("readFile...");

    // The directory of the chosen file is remembered in the terminal's preferences and is the
    // starting folder the next time.
    Terminal terminal = Terminal.loadCurrent(session);
    Preference pref = terminal.getPref(Preference.class);

    FileDialog openDialog = new FileDialog (readButton.getShell(), SWT.OPEN);
    if (pref.readDir != null) openDialog.setFilterPath(pref.readDir.toString());
    openDialog.setFilterExtensions (new String [] {"*.xls", "*.csv", "*.txt", "*.html", "*.htm"});
    String openName = openDialog.open();
    if (openName == null) return;

    if (logger.isTraceEnabled()) logger.trace("openName [" + openName + "]");

    File openFile = new File(openName);

    // The directory is saved before the file is parsed, so it is kept even if reading fails.
    pref.readDir = openFile.getParentFile();
    terminal.setPref(pref);
    terminal.write(null);

    WaitCursor cursor = new WaitCursor(readButton);
    try {

      // Clears the previous list first, which also detaches its listener and writes the current
      // supplier.
      resetView();


      String extension = "";
      // The extension is taken after the last dot in lowercase, so "List.XLS" gives "xls"; a name
      // without a dot gives "" and falls through to the unsupported case.
      String filename = openFile.toString().toLowerCase();
      int pos = filename.lastIndexOf('.');
      if (pos >= 0) extension = filename.substring(pos+1);

      String[][] data;
      if (extension.equals("xls")) {
        //ExcelReaderの利用
        data = ExcelReader.readFile(openFile);
      } else if (extension.equals("csv") || extension.equals("txt")) {
        //CSVパース
        data = TableFileParser.readCsv(openFile);
      } else if (extension.equals("html") || extension.equals("htm")) {
        //HTMLパース
        data = TableFileParser.parseHtmlTables(openFile);
      } else {
        // Caught below, so the user sees "読み込めません：NOT SUPPORTED" and the view is reset.
        throw new RuntimeException("NOT SUPPORTED");
      }

      goodsList = new GoodsList(session, openFile, data);
      goodsList.addListener(GoodsList.GoodsListEvent.class, this, "goodsListEvent");

      // With zero rows the new goodsList stays set but no columns are built and the path label
      // stays empty.
      if (goodsList.getRowCount() > 0) {
        pathLabel.setText(openFile.getName());
        onGoodsLoaded();
      }

    } catch (Exception e) {
      // Any failure leaves the panel in the same empty state as at startup before the notice is
      // shown.
      resetView();
      e.printStackTrace();
      SwtUtils.showNotice(
          readButton,
          "読み込めません：" + e.getMessage()
      );
      return;
    } finally {
      // The wait cursor is disposed on every path, including the early return from the catch
      // block.
      cursor.dispose();
    }
  }

  /**
   * 表示をリセットする
   */
  protected void resetView() {
    pathLabel.setText("");
    table.setItemCount(0);
    dataTable.clear();

    // The listener is removed before the reference is dropped, so events from the old list no
    // longer reach this panel.
    if (goodsList != null) goodsList.removeListener(GoodsList.GoodsListEvent.class, this);
    goodsList = null;

    clearSupplier();
  }

  protected void clearSupplier() {

    /**
     * 現在のベンダーを保存
     */
    if (currentSupplier != null) {
      // The finally block calls rollback whether or not commit was reached, so an exception from
      // write does not leave the transaction open.
      Transaction savePt = session.beginTransaction();
      try {
        currentSupplier.write(this);
        savePt.commit();
      } finally {
        savePt.rollback();
      }
    }

    // The selector is disabled until onGoodsLoaded enables it again for a new list.
    supplierSelector.setSupplier(null);
    supplierSelector.setEnabled(false);

    templateSelector.setSupplier(null);
    currentSupplier = null;
  }

  /**
   * 読込設定が決定された
   */
  @MethodAnnotation
  protected void templateSelection(SupplierTemplatePage.BoundTemplateRef e) {
    if (logger.isTraceEnabled()) logger.trace("templateSelection");

    if (goodsList == null) return;
    // After the template is applied, the current widths of the data columns are copied into
    // goodsList, shifting each table index down by COLUMN_OFFSET.
    goodsList.setTemplate(e.template);
    /** 表示中の列幅をgoodsListに反映する */
    for (int col = COLUMN_OFFSET; col < table.getColumnCount(); col++) {
      TableColumn tc = table.getColumn(col);
      goodsList.setColumnWidth(col - COLUMN_OFFSET, tc.getWidth());
    }


  }

  /**
   * 商品リストを読み込んだ後の変更動作
   */
  protected void onGoodsLoaded() {

    if (logger.isTraceEnabled()) logger.trace("setup");

    setupTableColumns();

    /** 仕入先は変更可 */
    supplierSelector.setEnabled(true);
  }

  /** 商品リストに変更があった
   *  すべてのイベントはこの入り口から来る
   */
  @MethodAnnotation
  protected void goodsListEvent(GoodsList.GoodsListEvent e) {
    if (logger.isTraceEnabled()) logger.trace("goodsListRefreshed");
    // A structural change, such as a new template, rebuilds every column; otherwise clearAll makes
    // the table request each row again through SetData and the counts are refreshed.
    if (e.structureChanged) {
      //テーブルの再構成
      setupTableColumns();
    } else {
      //情報の再設定
      table.clearAll();
      updateStatus();
    }
  }

  /**
   * テーブルの列を構成する
   */
  protected void setupTableColumns() {

    if (logger.isTraceEnabled()) logger.trace("setupTableColumns ...");


    if (logger.isTraceEnabled()) logger.trace("  visibleColCount " + goodsList.getVisibleColumnCount());
    dataTable.clear();
    table.setHeaderVisible(true);

    // The two fixed columns are always created first, which is what COLUMN_OFFSET assumes.
    TableColumn column = new TableColumn(table, SWT.LEFT);
    column.setText("行");
    column.setWidth(30);

    column = new TableColumn(table, SWT.CENTER);
    column.setText("JAN照合");
    column.setWidth(60);

    // Fallback width for columns whose stored width is zero or less; with 10 total columns it is
    // 800 / 10 = 80 pixels. It divides by the total column count, not the visible count.
    int defaultWidth = 800 / (goodsList.getTotalColumnCount());
    for (int col = 0; col < goodsList.getVisibleColumnCount(); col++) {

      String title = goodsList.getColumnTitle(col);
      int width = goodsList.getColumnWidth(col);
      if (width <= 0) width = defaultWidth;
      int shift = goodsList.getColumnShift(col);
      switch(shift) {
      case ALIGN_LEFT:
        shift = SWT.LEFT;
        break;
      case ALIGN_CENTER:
        shift = SWT.CENTER;
        break;
      default:
        shift = SWT.RIGHT;
        break;
      }
      if (logger.isTraceEnabled())
    	  logger.trace("title:" + title + ", width:" + width + ", shift:" +shift);

      TableColumn column1 = new TableColumn(table, shift);
      column1.setText(title);
      column1.setWidth(width);

      // Width changes made by the user are written back into goodsList through
      // columnResizeListener.
      column1.addControlListener(columnResizeListener);
    }

    // Setting the item count is what makes the table request rows through the SetData listener.
    table.setItemCount(goodsList.getRowCount());
    updateStatus();


  }

  /**
   * リサイズを検出し、
   * 対応するgoodsListの列を変更する。
   */
  protected ControlListener columnResizeListener = new ControlListener() {
    @Override public void controlMoved(ControlEvent e) {
    }
    // The column index is found by identity among the table columns and converted to a goodsList
    // index by subtracting COLUMN_OFFSET.
    @Override public void controlResized(ControlEvent e) {
      TableColumn tc = (TableColumn)e.getSource();
      for (int col = 0; col < table.getColumnCount(); col++) {
        if (tc == table.getColumn(col)) {
          goodsList.setColumnWidth(col - COLUMN_OFFSET, tc.getWidth());
          return;
        }
      }
      assert(false);
    }
  };

  protected void updateStatus() {
    // The Stats text goes to the status label, and its counts decide which processing buttons are
    // usable; for example, a newCount of 0 disables 新規登録.
    GoodsList.Stats status = goodsList.getStats();
    statusLabel.setText(status.toString());

    // Maker check stays enabled whenever a list is shown, regardless of the counts.
    makerCheckButton.setEnabled(true);
    execNewButton.setEnabled(status.newCount > 0);
    execContinueButton.setEnabled(status.continueCount > 0);
    execDiscontinueButton.setEnabled(status.discontinueCount > 0);
  }

  /**
   * テーブルの値を設定する。
   */
  protected void setRowValues(int y, TableItem item) {
    assert(y < goodsList.getRowCount());

    // Two fixed cells plus one per visible column, so 5 visible columns give an array of 7
    // strings.
    String rowStr[] = new String[2 + goodsList.getVisibleColumnCount()];
    GoodsList.Row row = goodsList.getRow(y);
    rowStr[0] = row.getKindString();
    rowStr[1] = goodsList.getMatchString(y);

    int col = 2;
    for (int i = 0; i < goodsList.getVisibleColumnCount(); i++) {
      GoodsList.Cell cell = goodsList.getCell(y, i);
      rowStr[col++] = cell.toString();
    }
    item.setText(rowStr);
  }

  @MethodAnnotation
  protected void supplierSelection(SupplierSelectPanel.SupplierChangedEvent e) {
    if (logger.isTraceEnabled()) logger.trace("supplierSelected " + e.supplier);

    /**
     * ここに来るよりも前にフォーカスが変わり、継続データの修正が行われたかもしれない
     * そのチェックを行う
     */
    if (!supplierConfirm.checkUnlocked(this, e.supplier)) {
      return;
    }

    /**
     * 現在のベンダーを保存
     */
    if (currentSupplier != null) {
      // The previous supplier is written before it is replaced, inside a transaction that is
      // always ended in finally.
      Transaction savePt = session.beginTransaction();
      try {
        currentSupplier.write(SupplierGoodsImportPanel.class);
        savePt.commit();
      } finally {
        savePt.rollback();
      }
    }

    currentSupplier = e.supplier;
    // Passing the supplier on lets the template selector offer that supplier's templates, whose
    // choice reaches templateSelection.
    templateSelector.setSupplier(currentSupplier);
  }

  /**
   * クリップへ
   */
  @MethodAnnotation
  public void toClip(SelectionEvent e) {
    int[] indices = table.getSelectionIndices();
    if (indices == null || indices.length == 0) {
      SwtUtils.showNotice(table, "クリップする行を選択してください");
      return;
    }
    /** JAN登録ありの行の商品IDを得る */
    ArrayList<Long> ids = new ArrayList<Long>();
    for (int index: indices) {
      GoodsList.Row row = goodsList.getRow(index);
      GoodsList.JanAttribute janAttr = row.getJanAttribute();
      if (janAttr == null || janAttr.getKind() != GoodsList.JanKind.REGISTERED) continue;

      assert janAttr.ids.length == 1;
      ids.add(janAttr.ids[0]);
    }
    GoodsClipboard.instance().copy(session, ids.toArray(new Long[] {}));
  }

  /**
   * 行を無視に設定する
   */
  @MethodAnnotation
  public void ignoreLines(SelectionEvent e) {

    // currentTemplate has already shown a notice when it returns null, so the handler just
    // returns.
    Template template = currentTemplate();
    if (template == null) return;

    int[] indices = table.getSelectionIndices();
    if (indices == null || indices.length == 0) {
      SwtUtils.showNotice(table, "無視する行を選択してください");
      return;
    }
    for (int index: indices) {
      goodsList.getRow(index).setStatus(GoodsList.RowStatus.IGNORED);
    }
    // refresh fires a GoodsListEvent, which redraws the rows and recomputes the counts through
    // goodsListEvent.
    goodsList.refresh();
  }

  /**
   * 行を新規・継続に設定する
   */
  @MethodAnnotation
  public void newOrContinue(SelectionEvent e) {

    Template template = currentTemplate();
    if (template == null) return;

    int[] indices = table.getSelectionIndices();
    if (indices == null || indices.length == 0) {
      SwtUtils.showNotice(table, "新規あるいは継続する行を選択してください");
      return;
    }
    for (int index: indices) {
      // Sets NORMAL, the status counted as new or continuing; refresh then updates the table and
      // buttons.
      goodsList.getRow(index).setStatus(GoodsList.RowStatus.NORMAL);
    }
    goodsList.refresh();
  }

  /**
   * 行を廃番に設定する
   */
  @MethodAnnotation
  public void discontinue(SelectionEvent e) {

    Template template = currentTemplate();
    if (template == null) return;

    int[] indices = table.getSelectionIndices();
    if (indices == null || indices.length == 0) {
      SwtUtils.showNotice(table, "廃番設定とする行を選択してください");
      return;
    }
    for (int index: indices) {
      // Sets DISCONTINUE; refresh then updates the table and buttons.
      goodsList.getRow(index).setStatus(GoodsList.RowStatus.DISCONTINUE);
    }
    goodsList.refresh();
  }

  /**
   * ﾒｰｶｰﾁｪｯｸボタン
   */
  @MethodAnnotation
  public void makerCheck(SelectionEvent e) {

    if (logger.isTraceEnabled()) logger.trace("makerCheck");
    Template template = currentTemplate();
    if (template == null) return;


    // A JAN column is required; missing maker, or missing both name and reading columns, only asks
    // for confirmation.
    Template.Column janColumn = template.findColumn(ColumnType.JAN_CODE);
    Template.Column makerColumn = template.findColumn(ColumnType.MAKER_NAME);
    Template.Column nameColumn = template.findColumn(ColumnType.GOODS_NAME);
    Template.Column yomiColumn = template.findColumn(ColumnType.GOODS_YOMI);

    if (janColumn == null) {
      SwtUtils.showNotice(table, "JANコード列が指定されていません");
      return;
    }

    if ((makerColumn == null || (nameColumn == null && yomiColumn == null))) {
      boolean yes = SwtUtils.askRetry(
          table.getShell(),
          "メーカー名列あるいは商品名列が指定されていませんが、実行しますか？"
      );
      if (!yes) return;
    }

    // The JanCheckTask fills checkModel while the progress dialog runs, and the dialog is opened
    // only if it collected at least one entry.
    MakerGoodsList checkModel = new MakerGoodsList(session);
    new ProgressDialog(getShell(), "メーカーチェック中")
      .run(new JanCheckTask(
              this, janColumn, makerColumn, nameColumn, yomiColumn,
              checkModel
      ));

    if (checkModel.size() == 0) {
      SwtUtils.showNotice(table, "チェックすべきデータがありません");
      return;
    }
    MakerCheckDialog.show(table, session, checkModel);
  }

  /**
   * 新規登録処理を実行
   */
  @MethodAnnotation
  public void executeNew(SelectionEvent e) {

    Template template = currentTemplate();
    if (template == null) return;
    // checkPriceConflict returns a message when the template's price settings conflict, or null
    // when processing may go ahead.
    String fatal = template.checkPriceConflict();
    if (fatal != null) {
      SwtUtils.showNotice(getShell(), fatal);
      return;
    }


    // A null result returns without redrawing; otherwise the table and button states are refreshed
    // to reflect processed rows.
    if (new NewGoodsPanel.NewGoodsDialog(execNewButton).execute(session, goodsList) == null) return;
    dataTable.redraw();
    updateStatus();
  }

  /**
   * 継続処理を実行
   */
  @MethodAnnotation
  public void executeContinue(SelectionEvent e) {

    Template template = currentTemplate();
    if (template == null) return;
    String fatal = template.checkPriceConflict();
    if (fatal != null) {
      SwtUtils.showNotice(getShell(), fatal);
      return;
    }

    // Same flow as executeNew, but through the continuation dialog.
    if (new ContinueGoodsPanel.ContinueGoodsDialog(execContinueButton).execute(session, goodsList) == null) return;
    dataTable.redraw();
    updateStatus();
  }

  /**
   * 廃番処理を実行
   */
  @MethodAnnotation
  public void executeDiscontinue(SelectionEvent e) {

    Template template = currentTemplate();
    if (template == null) return;

    // Unlike the other two actions, no price conflict check is made and the table is redrawn
    // regardless of the outcome.
    new DiscontinuedPage.DiscontinuedPageFactory(execDiscontinueButton).execute(session, goodsList);
    dataTable.redraw();
    updateStatus();
  }

  /**
   * Called when the window closes, so the supplier in use is written even without switching
   * suppliers.
   */
  protected void saveCurrentSupplier() {

    /**
     * 現在のベンダーを保存
     */
    if (currentSupplier != null) {
      Transaction savePt = session.beginTransaction();
      try {
        currentSupplier.write(this);
        savePt.commit();
      } finally {
        savePt.rollback();
      }
    }
  }

  /**
   * Shows a notice and returns null if no file is loaded or no template is set; every row action
   * and processing handler starts here.
   */
  protected Template currentTemplate() {
    if (goodsList == null) {
      SwtUtils.showNotice(table, "データがありません");
      return null;
    }

    Template template = goodsList.getTemplate();
    if (template == null) {
      SwtUtils.showNotice(table, "読込設定がありません");
      return null;
    }

    return template;
  }

  @Bean
  public static class Preference implements Serializable {
    private static final long serialVersionUID = 1L;
    public File readDir;
  }


  public static class GoodsListWindow extends PanelWindow<SupplierGoodsImportPanel>{
    public GoodsListWindow(Control parentControl) {
      super(parentControl, "商品リスト読み込み", new SupplierGoodsImportPanel());
    }

    @Override
    protected void onClose() {
      // The supplier is saved before the base close handling runs.
      panel.saveCurrentSupplier();
      super.onClose();
    }
  }

}
