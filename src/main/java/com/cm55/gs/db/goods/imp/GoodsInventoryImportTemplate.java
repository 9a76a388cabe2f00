/*
 * Import template for stock quantities: it gives the import code the shared stockColumns set of
 * column functions, and its nested AList supplies new instances of this template through
 * newTemplate.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.Bean;

/**
 * 在庫数量インポートテンプレート
 */
@Bean
public class GoodsInventoryImportTemplate extends GoodsImportTemplate {

	private static final long serialVersionUID = 1L;

	@Override
	public Class<? extends ColumnFunc>[] getFuncClasses() {
		// Hands back the shared stockColumns array: the identifying columns, ロケ番号 and 在庫数量.
		return GoodsColumnFunc.stockColumns;
	}

	@Bean
	public static class AList extends ImportTemplate.AList {

		private static final long serialVersionUID = 1L;

		@Override
		protected ImportTemplate newTemplate() {
			return new GoodsInventoryImportTemplate();
		}
	}
}
