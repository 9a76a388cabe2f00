/*
 * Tool panel that finds goods whose assigned maker differs from the maker worked out from their
 * barcode, lists them, and rewrites the maker for selected rows. makerCheck shows an explanation,
 * clears the table, runs MakerMismatchChecker under a wait cursor, rebuilds five columns and hands
 * the entries to a MistakeResultView. The table's SWT.SetData listener then fills each row from
 * that view when the row is requested. Selecting a row announces its goods id through the goods
 * store. autoRepair passes the selected rows to repairSelected, which commits or rolls back the
 * session and then clears the results. mistakeList is the state all of these share; it is null
 * before a check and after any reset.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.bl.pricing.MakerMismatchChecker;
import com.cm55.gs.bl.pricing.MakerMismatchChecker.MismatchEntry;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.widget.table.DataSelectionEvent;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WaitCursor;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * JANメーカーチェック
 * 
 *
 */
public class JanMakerCheckPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(JanMakerCheckPanel.class);
  
  // 結果グループ
  @FieldMarker public Group resultGroup;
  
  // 結果テーブル
  @FieldMarker public DataTable resultTable;
  
  /**
   * The SWT table inside resultTable, assigned in subscribeEvents; reset, showResults and the row
   * handlers assume that has already run.
   */
  private Table table;
  
  private GoodsInfoPanel infoButton;
  
  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/goods/JanMakerCheck.html");
  }
  
  public JanMakerCheckPanel() {    
    super();
    
    // 商品情報パネル
    addSubPanel(infoButton=new GoodsInfoPanel());
    
    // チェック項目ボタン
    Item2 methodButtons = new ItemGroup(
        new UDButton(null, "チェック実行", "makerCheck")
        );
    
    Item2 ctrlButtons = new ItemGroup(
      new UDButton(null, "自動修正", "autoRepair")
    );

    // 全体レイアウト
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
      new TextItem(null, "チェック項目", new AlignedItem.LeftAligned(methodButtons)),
      new TextItem("resultGroup", "",
        new BorderAttachments.VerticalAttachments(null,
          new Bind("resultTable", DataTable.class),
          new BorderAttachments.HorizontalAttachments(infoButton.getPanelItem(), null, ctrlButtons)
        )
      ),
      null));
  }

  @Override
  protected void subscribeEvents() {
    table = resultTable.getViewer().getTable();
    table.addListener(SWT.SetData, new Listener() {
      public void handleEvent(Event event) {
        // Rows requested before a check, or after a reset, are left untouched because there is no
        // view to read from.
        if (mistakeList == null) return;
        TableItem item = (TableItem)event.item;
        // The table index is used directly as an index into mistakes, so the item count must equal
        // the entry count, which showResults sets.
        int index = table.indexOf(item);
        mistakeList.setItemText(index, item);
      }
    });
    
    resultTable.addHandler(DataSelectionEvent.class, this, "goodsSelection");
  }
  
  private final void noOp() {
    
  }
  
  /**
   * Columns are disposed from last to first. Because makerCheck calls this before adding its five
   * columns, the column count stays at five instead of growing with each run.
   */
  protected void reset() {
    resultGroup.setText("");
    table.clearAll();
    for (int i = table.getColumnCount() - 1; i >= 0; --i) {
        table.getColumn(i).dispose();
    }
    table.setItemCount(0);
    this.mistakeList = null;
    table.setHeaderVisible(false);
  }
  
  protected void showResults(MistakeResultView c) {
    // A null view leaves the item count unchanged but still clears mistakeList and shows the
    // header.
    if (c != null) table.setItemCount(c.getItemCount());
    this.mistakeList = c;
    table.setHeaderVisible(true);
  }

  public class MistakeResultView {
    
    protected MismatchEntry[] mistakes;
    
    protected MakerMismatchChecker checker;
    
    /**
     * Keeps the checker so that repairSelected fixes makers with the same instance that found the
     * entries.
     */
    MistakeResultView(MakerMismatchChecker checker, MismatchEntry[] mistakes) {
      this.mistakes = mistakes;
      this.checker = checker;
    }
    
    int getItemCount() {
      return mistakes.length;
    }
    
    public void setItemText(int index, TableItem item) {
      MismatchEntry mm = mistakes[index];
      Maker selected = mm.getSelectedMaker();
      Maker real = mm.getRealMaker();
      // The text order matches the five columns created in makerCheck: barcode, goods code, name,
      // assigned maker and derived maker, with placeholder text when a maker is null.
      item.setText(new String[] {
          mm.getBarcode(),
          mm.getGoods().gds_code+"",
          mm.getGoods().getFullName(),
          selected == null ? "(未設定)" : selected.getName(),
          real == null ? "(算出不可)" : real.getName()
      });
    }

    /**
     * Entries whose realMakerId is null are counted and skipped. For example, with 5 rows selected
     * and 2 lacking a derived maker, the prompt names 5, says 2 are ignored and asks to rewrite 3.
     * If every selected entry lacks one, only a notice is shown. Each selection must be a valid
     * index into mistakes.
     */
    public void repairSelected(int[] selections) {
      int noRealCount = 0;
      ArrayList<MismatchEntry> mmList = new ArrayList<>();
      for (int index : selections) {
        MismatchEntry mm = mistakes[index];
        if (mm.realMakerId == null) {
          noRealCount += 1;
          continue;
        }
        mmList.add(mm);
      }
      if (noRealCount == selections.length) {
        SwtUtils.showNotice(table, "算出結果メーカーがありません");
        return;
      }
      StringBuilder buf = new StringBuilder();
      if (noRealCount > 0) {
        buf.append("指定された"+selections.length+"件のうち、算出結果の無い"+noRealCount+"件は無視されます。\n");
      }
      buf.append(mmList.size()+"件の商品についてメーカーを書き換えますか？");
      boolean yes = SwtUtils.askRetry(table.getShell(), buf.toString());
      if (!yes) return;
      try {
        checker.fixMakers(mmList.toArray(new MismatchEntry[0]));
        // The commit happens only after fixMakers returns; any exception rolls the session back
        // and shows a notice instead.
        session.commit();
      } catch (Exception e) {
        session.rollback();
        SwtUtils.showNotice(table, "自動修正中にエラーが発生しました");
      }
      // Results are cleared after every attempted repair, successful or not, so the check must be
      // run again to see the new state; a declined prompt returns earlier and keeps the results.
      reset();
    }
  }
  
  private MistakeResultView mistakeList;
  
  @MethodAnnotation
  protected void goodsSelection(DataSelectionEvent e) {
    // When several rows are selected, only the first one is announced.
    int[] indices = resultTable.getSelectionIndices();
    if (indices.length == 0) return;
    int index = indices[0];
    // Rows exist only after showResults has set a view, so mistakeList is set whenever a row can
    // be selected.
    MismatchEntry m = this.mistakeList.mistakes[index];
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    // Sends a change notice for this goods id on the goods store, with this panel as the source.
    goodsStore.fireChanged(this, m.goodsId);
  }
  
  /**
   * メーカーチェック
   */
  @MethodAnnotation
  public void makerCheck(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("makerCheck");

    // 説明
    SwtUtils.showAlert(table, 
      "全商品のバーコードについて、メーカーバーコードと照合し、差異のあるものを表示します。\n"+
      "「選択中」は、その商品データに現在設定されているメーカーを表します。\n"+
      "「算出結果」は、商品バーコードとメーカーバーコードから判別したメーカーです\n\n"+
      "※算出結果が必ずしも正しいとは限らないことに注意してください。\n"+
      "そもそものメーカーバーコード設定が誤っている場合があるからです。"
    );
    
    // Runs after the explanation and before the search, so old rows and columns are gone before
    // the new columns are added.
    reset();
    
    MakerMismatchChecker checker = new MakerMismatchChecker(session);
    
    MismatchEntry[] mistakens;
    // Disposing in finally restores the cursor even if findMismatches throws.
    WaitCursor w = new WaitCursor(table);
    try {
      mistakens = checker.findMismatches();
    } finally {
      w.dispose();
    }
    
    resultGroup.setText("メーカー違い "+mistakens.length+"件");
    
    TableColumn column;
    
    column = new TableColumn(table, SWT.LEFT);
    column.setText("バーコード");
    column.setWidth(100);

    column = new TableColumn(table, SWT.RIGHT);
    column.setText("商品ｺｰﾄﾞ");
    column.setWidth(70);

    column = new TableColumn(table, SWT.LEFT);
    column.setText("商品名");
    column.setWidth(200);

    column = new TableColumn(table, SWT.LEFT);
    column.setText("選択中メーカー");
    column.setWidth(200);

    column = new TableColumn(table, SWT.LEFT);
    column.setText("算出結果メーカー");
    column.setWidth(200);
       
    // Setting the item count here is what makes the table ask for row text through the SetData
    // listener.
    showResults(new MistakeResultView(checker, mistakens));
  }

  @MethodAnnotation
  public void autoRepair(SelectionEvent e) {
    // Does nothing until a check has been run, and again after a reset.
    if (mistakeList == null) return;
    int[] selections = table.getSelectionIndices();
    if (selections == null || selections.length == 0) {
      SwtUtils.showNotice(table, "何も選択されていません");
      return;
    }
    mistakeList.repairSelected(selections);
  }  
  public static class JanMakerCheckWindow extends PanelFactory<JanMakerCheckPanel> {
    public JanMakerCheckWindow(Control parentControl) {
      super(parentControl, "JANメーカーチェック", new JanMakerCheckPanel());
      // 結果の列はチェック実行で作るので、内容の大きさが無い
      getShell().setSize(800, 450);
    }
  }
}
