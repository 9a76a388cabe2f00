/*
 * Shows sales figures for a list of goods ids in a StringTable, using two table lines per goods,
 * and highlights and selects the lines of one focused goods. A SalesModel holds the ids, the span
 * and the sort order. setIds and each radio handler update the model and then call reset, which
 * rebuilds every column and cell from it. initialize creates the model and the row colorer, so it
 * must run before setIds or reset.
 */
package com.cm55.gs.swt.goods.compare;

import com.cm55.gs.bl.sales.ReportCell;
import com.cm55.gs.bl.sales.ReportRow;
import com.cm55.gs.bl.sales.SalesModel;
import com.cm55.gs.bl.sales.SummaryItem;
import com.cm55.gs.db.span.Span;
import com.cm55.gs.swt.clip.ClipboardUtil;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.table.StringTable;
import com.cm55.ui.AlternatingColors;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.CenterAligned;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;

/**
 * 商品比較テーブル表示をする。
 *
 */
public class GoodsTablePanel extends BasePanel {

  private static final Log log = LogFactory.getLog(GoodsTablePanel.class);

  public GoodsTablePanel() {
    Item2 spanGroup = new RadioItem("spanRadios", Span.getLabels(), "spanSelection");
    Item2 sortGroup = new RadioItem("sortRadios", SalesModel.SortOrder.LABELS, "sortSelection");
    
    panelItem = new ControllerItem(this, 
      new BorderAttachments.Vertical(
        spanGroup,
        new Bind("goodsTable", StringTable.class),
        new BorderAttachments.Horizontal(
          new TextItem(null, "ソート順序", sortGroup),
          null,
          new CenterAligned(new UDButton(null, "ｸﾘｯﾌﾟへ", "toClip"))
        )
      )
    );
  }
  
  @Override protected void initialize() {
    colorer = new FocusRowColorer();
    goodsTable.setRowColorer(colorer);
    
    model = new SalesModel(context);
    // The radios start at the model's defaults. The handlers map a radio index back through
    // values()[index], so label order has to follow enum order.
    spanRadios.select(model.getSpan().ordinal());
    sortRadios.select(model.getSort().ordinal());
    reset();
  }
  
  @MethodAnnotation
  public void spanSelection(SelectionEvent se) {
    int index = spanRadios.getSelectionIndex();
    if (log.isTraceEnabled()) log.trace("spanSelection " + index);
    model.setSpan(Span.values()[index]);
    reset();
  }
  
  @FieldMarker public RowPanel spanRadios, sortRadios;
  @FieldMarker public StringTable goodsTable;
  
  protected SalesModel model;
  
  protected Long focusedId;
  
  protected FocusRowColorer colorer;
  
  private void doNothing() {}
  
  /**
   * 表示する商品ID情報、および強調する商品IDを変更。モデルを再構築、リセットする。
   * @param ids
   * @param focusedId
   */
  public void setIds(Long[] ids, Long focusedId) {
    if (log.isTraceEnabled()) log.trace("setIds " + ids.length);
    // Stored before reset so that reset can find the row to highlight.
    this.focusedId = focusedId;
    model.setGoodsIds(ids);
    reset();
  }
  
  @MethodAnnotation
  public void sortSelection(SelectionEvent se) {
    SalesModel.SortOrder order = SalesModel.SortOrder.values()[sortRadios.getSelectionIndex()];
    model.setSort(order);
    reset();
  }
  
  @MethodAnnotation
  public void toClip(SelectionEvent se) {
    ClipboardUtil.getInstance().copy(context, model.getClipText());
  }
  
  protected void reset() {
    
    int columnCount = model.getColumnCount();
    
    // 強調する行
    int focusedIndex = model.indexOf(focusedId);
    colorer.focusedRow = focusedIndex;
    
    // テーブル内容
    ArrayList<StringTable.Column> columns = new ArrayList<StringTable.Column>();
    int suuryoWidth = 80;
    columns.add(new StringTable.Column("商品", 300, 0));
    columns.add(new StringTable.Column("",  60, 0));
    columns.add(new StringTable.Column("価格", suuryoWidth, 2));
    columns.add(new StringTable.Column("", 50, 0));
    columns.add(new StringTable.Column("実在庫", suuryoWidth,  2));
    columns.add(new StringTable.Column("", 40, 0));
    columns.add(new StringTable.Column("合計", suuryoWidth, 2));
    for (int x = 0; x < columnCount; x++) {
      String colName = model.getColumnName(x);
      columns.add(new StringTable.Column(colName, suuryoWidth, 2));
    }
    goodsTable.setColumns(columns.toArray(new StringTable.Column[0]));
    
    // データ
    ArrayList<String> datas = new ArrayList<String>();
    for (int row = 0; row < model.size(); row++) {
      SalesModel.SalesSlot slot = model.getSlot(row);
      ReportRow reportRow = slot.reportRow;
      ReportCell total = reportRow.getTotal();
      
      // 商品名
      datas.add(reportRow.getIndentedName());
      datas.add("売価(込)");
      datas.add(slot.sellingPrice.toString());
      datas.add("実在庫");
      datas.add(slot.quantity.formatWithFraction(slot.goods.gds_frac_quantity));
      datas.add("売上");
      datas.add(total.format(SummaryItem.SALES_INC));
      
      for (int x = 0; x < columnCount; x++) {
        datas.add(reportRow.getCell(x).format(SummaryItem.SALES_INC));
      }
      
      datas.add("　" + slot.goods.gds_code + "　" + slot.goods.getMakerName() + "　" + slot.goods.getJanString());
      datas.add("仕入(別)");
      datas.add(slot.purchasePrice.format());
      // Leaves blanks under the stock pair so the 客数 cells line up with the 売上 column.
      datas.add("");
      datas.add("");

      datas.add("客数");
      datas.add(total.format(SummaryItem.CUSTOMERS));
      for (int x = 0; x < columnCount; x++) {
        datas.add(reportRow.getCell(x).format(SummaryItem.CUSTOMERS));
      }
    }
    
    goodsTable.setData(datas.toArray(new String[0]));
    
    // フォーカスしている商品に対応した行を選択する
    int x, from, to;
    if (focusedIndex >= 0) {
      from = focusedIndex * 2;
      to = from + 1;
      for (x = from; x <= to; x++) {
        goodsTable.selectRow(x);
      }
    }
  }

  private static class FocusRowColorer extends AlternatingColors {

    /**
     * -1 matches no goods until reset stores the model's index.
     */
    int focusedRow = -1;
    
    @Override
    public Color colorAt(int row) {
      row = row/2;
      if (row == focusedRow) return ColorDefs.FOCUS_ROW;
      return super.colorAt(row);
    }
    
  }
}
