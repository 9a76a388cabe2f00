/*
 * Exports goods. Column layouts draw on the goods column classes and column tree. General turns a
 * list of goods ids into a single table, with one row per id and one cell per selected column.
 */
package com.cm55.gs.db.export;

import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.gui.varcol.GoodsVarColumn;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品のエクスポート。列は商品の表示項目（{@link GoodsVarColumn}）から選ぶ。
 */
@Bean
public abstract class GoodsExporter<D> extends Exporter<D> {
	private static final long serialVersionUID = 1L;

	@Bean
	public static class Columns extends Exporter.Columns {
		private static final long serialVersionUID = 1L;

		@SuppressWarnings("unchecked")
		@Override public VarColArray newVarColArray() {
			// The cast through Object lets the static array be treated as the generic column class
			// array without a compile-time type check.
			Object classes = GoodsVarColumn.columnClasses;
			return new VarColArray((Class<VarColumn<?, ?>>[])classes);
		}

		@Override protected void initVarColumns() {
			// Assigns only a static tree, which is safe to do before this class's constructor body
			// has run.
			columnGroups = GoodsVarColumn.columnTree;
		}

		Columns() {
		}
	}

	protected GoodsExporter() {
		columns = new Columns();
	}

	/**
	 * 商品ごとに一行の表を構築する。
	 */
	@Bean
	public static class General extends GoodsExporter<Long[]> {
		private static final long serialVersionUID = 1L;

		@Override public ExcelTable[] getTables(ProgressTracker aProg, Session aS, Long[] aGoodsIds) {
			if (aProg == null) aProg = new ProgressTracker();

			// A copy of the selected layout, or the default layout. Setting the session on it
			// leaves the stored setting unchanged.
			VarColArray cols = columns.getVarColArray();
			cols.setSession(aS);

			ExcelTable table = new ExcelTable();
			List<ExcelColumn> exerCols = new ArrayList<>();
			for (VarColumn<?, ?> col: cols) {
				exerCols.add(new ExcelColumn(col.getTitle(), -col.getWidth(), col.getAlignment().ordinal()));
			}
			table.setColumns(exerCols.toArray(new ExcelColumn[0]));

			// The child tracker is sized to the number of ids and advanced once per goods.
			ProgressTracker counter = aProg.createChild(null, aGoodsIds.length);
			for (Long goodsId: aGoodsIds) {
				counter.inc();
				ExcelRow excelRow = table.addRow();
				// Cells are added in the layout's column order, as getRowData returns them for
				// this id.
				for (Object value: cols.getRowData(goodsId)) {
					excelRow.getCells().add(value);
				}
			}
			aProg.done();
			return new ExcelTable[] { table };
		}
	}
}
