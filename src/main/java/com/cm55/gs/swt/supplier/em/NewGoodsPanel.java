/*
 * Shows the goods from an imported spreadsheet that have no registration yet, lets the user add
 * readings or export them, and then registers them. The nested dialog passes a GoodsList in
 * through setGoodsList, which builds the table columns from the list's template and sizes a
 * virtual table to the absent processor's row count. fillItem then renders each row when the table
 * asks for it. When the dialog requests output, registerGoods asks for confirmation and loads the
 * goods under a progress dialog. It returns the same GoodsList, or null if the user declines,
 * cancels or the database reports an error.
 */
package com.cm55.gs.swt.supplier.em;

import com.cm55.gs.bl.supplier.xls.AbsentProcessor;
import com.cm55.gs.bl.supplier.xls.ColumnType;
import com.cm55.gs.bl.supplier.xls.GoodsList;
import com.cm55.gs.bl.supplier.xls.SheetReader;
import com.cm55.gs.bl.supplier.xls.SheetRow;
import com.cm55.gs.bl.supplier.xls.Template;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.MakerBarcodes;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.widget.table.FillItemEvent;
import com.cm55.gs.swt.widget.table.ItemTable;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.supplier.excelmaker.ColumnDefinition;
import com.cm55.gs.swt.supplier.excelmaker.EMPrefs;
import com.cm55.gs.swt.supplier.excelmaker.FuriganaAssigner;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.FileChooser;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WaitCursor;
import com.cm55.ui.RightAligned;
import com.cm55.ui.Task;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 新規商品登録パネル
 */
public class NewGoodsPanel extends BasePanel {
  

  /**
   * ダイアログクラス
   */
  public static class NewGoodsDialog extends DialogBase<NewGoodsPanel, GoodsList> {

    public NewGoodsDialog(Control parent) {
      super(parent, "新規登録処理", new NewGoodsPanel());
    }

    @Override
    protected void setInput(GoodsList goodsList) {
      panel.setGoodsList(goodsList);
    }

    @Override
    protected GoodsList getOutput() {
      // The dialog's result is whatever registerGoods returns, so a null here means registration
      // was declined, cancelled or failed.
      var result = panel.registerGoods();
      if (log.isTraceEnabled()) log.trace("getOutput "+result);
      return result;
    }
  }

  // ロガー
  private static final Logger log = LogFactory2.getLogger(NewGoodsPanel.class);

  // Excel入力商品
  private GoodsList goods;

  // テーブル
  @FieldMarker public ItemTable newTable;

  // 新規商品のみの発注書情報
  private AbsentProcessor absent;

  // メーカーバーコード
  private MakerBarcodes makerBarcodes;
  
  // メーカーストア
  private Maker.MakerStore makerStore;

  // テーブルのカラム定義
  private ColumnDefinition[] columnDefs;
   

  public NewGoodsPanel() {
    var newItem = new TextItem(null, "新規登録商品", new Bind("newTable", ItemTable.class));
    var controlItem = new RightAligned(new TextItem(null, "操作", new RightAligned(new ItemGroup(new Item2[] {
      new UDButton(null, "ふりがな", "furigana"),
      new UDButton(null, "excel出力", "excelOut")
  }))));
    // The Bind name matches the newTable field, and the button names match the furigana and
    // excelOut handler methods below.
    this.panelItem = new ControllerItem(this, 
      new BorderAttachments.VerticalAttachments(null, newItem, controlItem)
    );
  }
  
  @Override
  protected void setup() {
    makerStore = (Maker.MakerStore) session.getStore(Maker.class);
    makerBarcodes = MakerBarcodes.getInstance(session);
    
    // Because the table is virtual, rows get their text only through fillItem when they are
    // displayed, not when the item count is set.
    newTable.addListener(FillItemEvent.class, this, "fillItem");
    newTable.setVirtual(true);
  }
  
  protected void setGoodsList(GoodsList goodsList) {
    if (log.isTraceEnabled()) log.trace("setInput "+goodsList);
    this.goods = goodsList;

    // テンプレートを参照し、存在するカラムに対してシートリーダーを得る
    Template template = goodsList.getTemplate();
    var columnList = new ArrayList<ColumnDefinition>();
    // Columns follow the order of ColumnType values and skip any type that the template lacks or
    // that has no sheet processor.
    for (ColumnType func: ColumnType.values()) {
      var col = template.findColumn(func);
      if (col == null) continue;
      var proc = SheetReader.getProcessor(func);
      if (proc == null) continue;
      columnList.add(new ColumnDefinition.DirectColumn(proc, col.getWidth()));
      if (func == ColumnType.JAN_CODE) {
        // The maker column is inserted directly after the JAN code column, with a fixed width of
        // 100.
        columnList.add(new ColumnDefinition.MakerColumn(session, 100));
      }
    }
    columnDefs = columnList.toArray(new ColumnDefinition[] {});
    
    // テーブルのヘッダを作成する
    for (ColumnDefinition col: columnDefs) {
      // Shift 0, 1 and 2 map to left, center and right alignment, and any other value is passed to
      // the table unchanged.
      int shift = switch(col.getShift()) {
        case 0 -> SWT.LEFT;
        case 1 -> SWT.CENTER;
        case 2 -> SWT.RIGHT;
        default -> col.getShift();
      };
      newTable.addColumn(col.getTitle(), col.getWidth(), shift);
    }
    
    // 新規アイテムを取得する
    absent = goodsList.getAbsentProcessor();
    // The row count comes only from the absent processor, so only goods to be newly registered are
    // listed.
    newTable.setItemCount(absent.count());
  }

  private void noop() {}
  
  /**
   * 新規で処理するべき商品テーブルのアイテムを埋める
   * @param event
   */
  @MethodAnnotation
  public void fillItem(FillItemEvent event) {
    // Builds one text per column definition from the sheet row at the requested index.
    String[] texts = new String[columnDefs.length];
    // 行を取得する
    SheetRow row = absent.getRow(event.index);
    for (int i = 0; i< texts.length; i++) {
      texts[i] = columnDefs[i].getDisplayText(row);
    }
    event.item.setText(texts);
  }
  
  @MethodAnnotation
  public void furigana(SelectionEvent ev) {
    FuriganaAssigner furiganaAssigner = new FuriganaAssigner(session);
    String[] names = new String[absent.count()];
    for (int i=0; i<absent.count(); i++) {
      names[i] = absent.getRow(i).getValue(ColumnType.GOODS_NAME);
      // A missing goods name becomes an empty string, so every entry sent to the assigner is
      // non-null.
      if (names[i] == null) names[i] = "";
    }
    String[] result = furiganaAssigner.assignFurigana(newTable.getControl(), names);
    // A null result means nothing was assigned, and the rows keep their existing readings.
    if (result == null) return;
    for (int i = 0; i< absent.count(); i++) {
      // Readings are written back by index, so result must follow the same row order as names.
      absent.getRow(i).setValue(ColumnType.GOODS_YOMI, result[i]);
    }
    // Redrawing makes the virtual table fetch row text again, so the new readings appear.
    newTable.redraw();
  }

  @MethodAnnotation
  public void excelOut(SelectionEvent ev) {
    if (log.isTraceEnabled()) log.trace("excelOut");
    
    // 直近の出力ファイル
    var emPrefs = TerminalPreference.getForCurrentTerminal(session, EMPrefs.class);
    // 出力ファイルを選択させる
    File file = FileChooser.chooseFile(getShell(), "書き込み先Excelファイルの指定", "xls", emPrefs.getDefaultFile(), true);
    // A null file means the user closed the chooser, and nothing is written or saved.
    if (file == null) return;

    var waitCursor = new WaitCursor(getShell());
    try {
      // A write error is shown as a notice and does not end the method, and the finally block
      // restores the cursor in every case.
      absent.exportToExcel(file);
    } catch (IOException ex) {
      SwtUtils.showNotice(getShell(), "書き込みできません："+ex.getMessage());
    } finally {
      waitCursor.dispose();
    }
    
    // 直近のファイルを保存する
    emPrefs.defaultDir = file.getParent().toString();
    TerminalPreference.setForCurrentTerminal(session, emPrefs);  
  }

  /**
   * 新規登録する。中止された場合はnullを返す。
   */
  protected GoodsList registerGoods() {
    if (log.isTraceEnabled()) log.trace("getOutput");
    
    //　確認する
    String message = absent.getSheetName();
    // Without a sheet name the prompt starts with an empty line, for example
    // "\n12件の新規商品登録処理を実行しますか？" when there are 12 rows.
    if (message == null) message = "";
    message += "\n"+absent.count()+"件の新規商品登録処理を実行しますか？";
    boolean yes = SwtUtils.askRetry(getShell(), message);
    if (!yes) return null;
    
    // 新規登録
    try {
      // The task's return value is unused, and a user cancel is thrown as ProgressException, which
      // is caught below.
      new ProgressDialog(getShell(), "新規登録", true).run(new Task<Object>() {        
        public Object execute(ProgressTracker info) {
          absent.loadGoods(info);
          return null;
        }
      });
    } catch (ProgressTracker.ProgressException cancel) {
      SwtUtils.showAlert((Control)getShell(), "登録処理が中止されました");
      return null;
    } catch (DbException ex){
      SwtUtils.showNotice(getShell(), "登録処理ができません："+ex.getMessage());
      return null;
    }
    
    // Returns the list originally passed to setGoodsList, which the load above has registered.
    return goods;
  }
}
