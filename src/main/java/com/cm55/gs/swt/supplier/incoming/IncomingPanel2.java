/*
 * Lists the incoming records of one supplier-incoming group in a grid, with a read-only text area
 * for the selected row's division slots, and offers print and clipboard actions for the whole
 * group. init builds the store and column model from the inherited database, and refreshView goes
 * through reset. reset either clears everything when no record is set or reloads the store with
 * the group's rows. Selecting a row fills the slot text and, unless skipGoodsLookup is set, fires
 * a change on the goods store for that row's goods id. Printing and clipboard export query the
 * database again by group id rather than reading the grid.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Bind;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierIncoming.DivisionInfo;
import com.cm55.gs.db.supplier.SupplierIncoming.DivisionSlot;
import com.cm55.gs.db.supplier.SupplierIncoming.IncomingType;
import com.cm55.gs.db.supplier.SupplierIncoming.SupplierIncomingDao;
import com.cm55.gs.db.supplier.SupplierIncoming.SupplierIncomingStore;
import com.cm55.gs.db.supplier.SupplierIncomingGroup;
import com.cm55.gs.orm.table.ColumnModel;
import com.cm55.gs.orm.RecordTable;
import com.cm55.gs.orm.table.TableModel;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.list.TableDataGrid;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.ui.CommandButton;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SizedBase;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class IncomingPanel2 extends RecordPanel<SupplierIncomingGroup> {
  private static final Logger log = LogFactory2.getLogger(IncomingPanel2.class);

  @FieldMarker public Label groupLabel;

  private GoodsInfoPanel infoButton;
  
  @FieldMarker public TableDataGrid incomingGrid;

  @FieldMarker public SizedBase moveArea;

  /**
   * Created in init and read by every column model, including EarliestLimitColumn; its
   * incomingTable, groupTable and goodsTable are all indexed by the same grid row number.
   */
  SupplierIncomingStore incomingStore;

  @FieldMarker public Button printButton;

  @FieldMarker public Button toClipButton;
  
  public IncomingPanel2() {
    super(SupplierIncomingGroup.class, false);
    
    // 商品情報ボタンを作成
    addChild(infoButton = new GoodsInfoPanel());
    
    // 仕入情報リスト
    Item2 listItem = new BorderAttachments.Vertical(new com.cm55.ui.LabelItem("groupLabel", ""),
        new Bind("incomingGrid", TableDataGrid.class), null);

    // 組み立て
    panelItem = 
        new ControllerItem(this,
          new WeightedRowGroup(null, new Item2[] {
            new BorderAttachments.Vertical(null, listItem,
              new BorderAttachments.Horizontal(infoButton.getButtonItem(), null,
                new ItemGroup(new Item2[] {
                  new CommandButton("printButton", "印刷", "print"),
                  new CommandButton("toClipButton", "\uff78\uff98\uff6f\uff8c\uff9f\u30d8", "toClip")
                })
              )
            ),
            new TextItem(null, "移動情報", new Bind("moveArea", SizedBase.class))
          },
          new int[] { 70, 30 }));
  }
  
  /**
   * Defaults to false, so gridSelection broadcasts the selected goods id unless a caller turns
   * this on.
   */
  private boolean skipGoodsLookup;
  /**
   * Returns this for chaining; IncomingPanelBuilder.withSkipGoodsLookup relies on it.
   */
  public IncomingPanel2 setSkipGoodsLookup(boolean skip) {
    this.skipGoodsLookup = skip;
    return this;
  }
  
  /**
   * Builds the store before the column list because each column's formatCell reads incomingStore
   * by row.
   */
  @Override protected void init() {
    incomingStore = new SupplierIncomingStore(database);
    TableModel tableModel = new TableModel(incomingStore, new ColumnModel[] {
      new ColumnModel.FlagColumn("簡易", incomingStore.incomingTable, "sin_simple_register"),
      new ColumnModel.TextColumn("仕入先", incomingStore.groupTable, "grp_name") {
        @Override public String formatCell(int row) {
          Group2 grpInfo = incomingStore.groupTable.getRecord(row);
          return grpInfo.grp_name;
        }
      },
      new ColumnModel.FieldColumn("コード", incomingStore.goodsTable, "gds_code"),
      new ColumnModel.TextColumn("商品", incomingStore.goodsTable, "gds_name") {
        @Override public String formatCell(int row) {
          SupplierIncoming rec = incomingStore.incomingTable.getRecord(row);
          return rec.getGoodsDisplayName();
        }
      },
      new ColumnModel("JAN", incomingStore.goodsTable) {
        @Override public String formatCell(int row) {
          Goods goods = incomingStore.goodsTable.getRecord(row);
          return goods.getJanString();
        }
      },
      new ColumnModel("メーカー", incomingStore.goodsTable) {
        @Override public String formatCell(int row) {
          Goods goods = incomingStore.goodsTable.getRecord(row);
          return goods.getMakerName();
        }
      },
      new ColumnModel.NumberColumn("個数", incomingStore.incomingTable, "sin_quantity"),
      new EarliestLimitColumn(this, "期限", incomingStore.incomingTable),
      new ColumnModel.EnumColumn("入荷タイプ", incomingStore.incomingTable, "sin_type",
        IncomingType.class)
    });

    // Supplies one sample string per column in column order (nine of each), with null at the
    // goods-name position.
    incomingGrid.setData(tableModel, new String[] {
      "簡易簡易", "仕入先仕入先仕入先",
      "1234567890", null, "1234567890123456",
      "メーカーメーカーメーカー", "01234567890",
      "1111/11/11**", "タイプ＊＊＊＊"
    });
    
    // The handler is bound by the method name string, so gridSelection must keep that name and a
    // public signature.
    incomingGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
    
    // moveArea is display-only; gridSelection is the only code here that writes its text.
    moveArea.setEnabled(false);
    moveArea.setEditable(false);
  }

  @Override protected void refreshView() {    
    reset();
  }

  /**
   * Clears the slot text first, so a row from the previously shown group never stays visible.
   */
  protected void reset() {
    moveArea.setText("");

    // リストを空にする
    if (record == null) {
      groupLabel.setText("");
      // With no group, the store is emptied and both buttons are disabled, because print and
      // toClip both read record.f_id.
      incomingStore.clear();
      printButton.setEnabled(false);
      toClipButton.setEnabled(false);
    } else {

      printButton.setEnabled(true);
      toClipButton.setEnabled(true);
      
      Supplier supp = record.getSupplier();
      String suppName;
      // A group without a supplier is labelled with a fixed placeholder instead of a name.
      if (supp == null) suppName =  "仕入先指定なし"; else suppName = supp.getName();
      
      // The label joins the supplier name, full-width spaces and the group's trace date.
      groupLabel.setText(suppName + "　　" + record.getTrace().formatDate());
      // For a group whose f_id is 42, this loads every gs_supp_incoming row with sin_group_id=42
      // into the store.
      incomingStore.setSql("select f_id from gs_supp_incoming where sin_group_id=" +  record.f_id);
      // 一番目の行を選択状態にする
      if (incomingStore.incomingTable.getRowCount() > 0) incomingGrid.setSelection(0, 0);
    }
  }

  @MethodAnnotation
  public void gridSelection(GridSelectionEvent e) {
    // A negative row means nothing is selected, so the slot text is cleared and no goods change is
    // fired.
    int row = incomingGrid.getSelectedRow();
    if (row < 0) {
      moveArea.setText("");
      return;
    }
    SupplierIncoming rec = incomingStore.incomingTable.getRecord(row);
    DivisionInfo divisionInfo = rec.getDivisionInfo();
    moveArea.setText(divisionInfo.toString());
    
    // fireChanged with the goods id notifies the goods store's listeners about this row's goods;
    // it is skipped when skipGoodsLookup is true.
    GoodsStore goodsStore = database.getStore(Goods.class);
    if (!skipGoodsLookup) goodsStore.fireChanged(null, rec.sin_goods_id);
  }
  
  @MethodAnnotation
  public void print(SelectionEvent e1) {

    // リストを取得
    SupplierIncomingDao store = database.getStore(SupplierIncoming.class);
    // Queries the group's rows afresh by group id instead of using incomingStore, passing no
    // progress tracker.
    SupplierIncoming[] recs = store.queryRecords((ProgressTracker) null, 
        "select f_id from gs_supp_incoming where sin_group_id=" +  record.f_id);

    // リスト印刷
    ExcelTable excelTable = new ExcelTable(); 
      // The title is the supplier name followed by "：", then a fixed heading; the name part is
      // omitted when the group has no supplier.
      StringBuilder sb = new StringBuilder();
      Supplier supp = record.getSupplier();
      if (supp != null) sb.append(supp.getName()+ "：");
      sb.append("入荷検品");
      excelTable.setTitle(sb.toString());

      excelTable.setColumns(new ExcelColumn[] {
        new ExcelColumn("入荷検品", -100, 0)
      });
      
      // Each record yields one row with type description, code, display name, maker and JAN, then
      // one indented row per division slot; a record with three slots therefore gives four rows.
      for (SupplierIncoming rec: recs) {
        Goods goods = rec.getGoods();
        ExcelRow excelRow = excelTable.addRow();
        excelRow.addCell().setText(""
          +rec.getType().desc + " "
          +goods.gds_code + "　" +rec.getGoodsDisplayName()+"　"+goods.getMakerName()
          +"　"+goods.getJanString()
        );
        // スロット情報を出力
        DivisionInfo info = rec.getDivisionInfo();
        for (DivisionSlot slot: info.getSlots()) {
          excelRow = excelTable.addRow();
          excelRow.addCell().setText("　　"+slot.toString());
        }
      }

      // Shows the single built table in a report dialog owned by this panel's shell.
      ReportDialog.open(getShell(), "入荷検品リスト", 
        new ExcelTable [] { excelTable });

  }

  @MethodAnnotation
  public void toClip(SelectionEvent e) {
    // Without a group there is nothing to query, so the click does nothing.
    if (record == null) return;
    // Collects the goods id of every incoming row in the group, as many as the query returns, and
    // adds them all to the shared clipboard instance.
    Long[] goodsIds = database.queryValues(Long.class, 
        "select sin_goods_id from gs_supp_incoming where sin_group_id=" +  record.f_id);
    
    // クリップへ登録
    GoodsClipboard.getInstance().addGoods(database, goodsIds);
  }
  
  
  /**
   * Wraps a new IncomingPanel2 in a RecordViewDialog; withSkipGoodsLookup can cast panel back
   * because this constructor always passes an IncomingPanel2.
   */
  public static class IncomingPanelBuilder extends RecordViewDialog<SupplierIncomingGroup> {

    public IncomingPanelBuilder(Control parent) {
      super(parent, "入荷検品リスト", new IncomingPanel2());
    }
    
    public IncomingPanelBuilder withSkipGoodsLookup(boolean b) {
      ((IncomingPanel2) panel).setSkipGoodsLookup(b);
      return this;
    }
  }
  
  
}
