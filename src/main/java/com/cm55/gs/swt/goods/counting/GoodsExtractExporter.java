/*
 * Builds a single Excel table for exporting goods, from a pair of extraction column definitions
 * and goods ids. The header lists the exporter's configured variable columns first and then one
 * column per extraction definition. Each id then yields one row whose cells follow that same
 * order, so cell order must match header order. Progress advances once per id under a child
 * tracker, and the root tracker is marked done at the end.
 */
package com.cm55.gs.swt.goods.counting;

import com.cm55.gs.db.export.GoodsExporter;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.extract.column.ExtractColumn;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.Pair;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;

@Bean
public class GoodsExtractExporter extends GoodsExporter<Pair<ExtractColumn[], Long[]>> {
  private static final Logger log = LogFactory2.getLogger(GoodsExtractExporter.class);

  private static final long serialVersionUID = 1L;

  @Override
  public String getDescription() {
    return "抽出値が表示状態の列は自動で追加されます";
  }

  @Override
  public ExcelTable[] getTables(ProgressTracker progRoot, Session session, Pair<ExtractColumn[], Long[]> input) {
    ExtractColumn[] columnDefs = input.first;
    Long[] ids = input.second;

    if (log.isTraceEnabled()) log.trace("getTables " + ids.length);

    // A null tracker is replaced so that createChild and done below still work. The child is sized
    // to the id count because each row increments it exactly once.
    if (progRoot == null) progRoot = new ProgressTracker();
    ProgressTracker progCounter = progRoot.createChild(null, ids.length);

    // フィールドの取得
    VarColArray columns = this.columns.getVarColArray();
    // The session must be set before getRowData is called for each goods id in the row loop.
    columns.setSession(session);


    ExcelTable table = new ExcelTable();
    ArrayList<ExcelColumn> colList = new ArrayList<ExcelColumn>();
    for (VarColumn<?,?> column: columns) {
      // Width is passed negated and alignment as its enum ordinal. Extraction columns below pass
      // their shift value in that same slot.
      colList.add(new ExcelColumn(column.getTitle(), -column.getWidth(), column.getAlignment().ordinal()));
    }
    for (ExtractColumn columnDef: columnDefs) {
      colList.add(new ExcelColumn(columnDef.getName(), -columnDef.getWidth(), columnDef.getShift()));
    }
    table.setColumns(colList.toArray(new ExcelColumn[0]));

    for (Long goodsId: ids) {

      progCounter.inc();

      ExcelRow row = table.addRow();

      // カラムの出力
      for (Object value: columns.getRowData(goodsId)) {
        row.addCell().setValue(value);
      }

      for (ExtractColumn columnDef : columnDefs) {
        row.addCell().setValue(columnDef.getValue(goodsId));
      }

    }
    progRoot.done();
    return new ExcelTable[] { table };
  }

}
