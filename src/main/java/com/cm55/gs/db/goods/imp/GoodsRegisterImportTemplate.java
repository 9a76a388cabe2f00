package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.Bean;

/**
 * 商品登録インポートテンプレート
 */
@Bean
public class GoodsRegisterImportTemplate extends GoodsImportTemplate {

	private static final long serialVersionUID = 1L;

	/**
	 * The array is not copied, so changing its contents would change the columns of every
	 * registration template.
	 */
	@Override
	public Class<? extends ColumnFunc>[] getFuncClasses() {
		// Hands back the shared defaultColumns array: every goods column that a registration can write.
		return GoodsColumnFunc.defaultColumns;
	}

	@Bean
	public static class AList extends ImportTemplate.AList {

		private static final long serialVersionUID = 1L;

		/**
		 * Each call returns a new registration template, so entries added to this list are
		 * registration templates.
		 */
		@Override
		protected ImportTemplate newTemplate() {
			return new GoodsRegisterImportTemplate();
		}
	}
}
