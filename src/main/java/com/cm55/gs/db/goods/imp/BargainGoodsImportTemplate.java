/*
 * Gives bargain-goods imports their column layout: getFuncClasses hands back
 * GoodsColumnFunc.bargainColumns, and the nested AList's newTemplate builds a fresh instance of
 * this class on each call.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 特売商品のインポートテンプレート
 * 
 */
@Bean
public class BargainGoodsImportTemplate extends GoodsImportTemplate {
	private static final Logger log = LogFactory2.getLogger(BargainGoodsImportTemplate.class);

	private static final long serialVersionUID = 1L;

	/* ************************************************************************
	 * 
	 * フィールド関連
	 * 
	 */

	@Override
	public Class<? extends ColumnFunc>[] getFuncClasses() {
		// Twelve columns: product code through supplier item code, then bargain price, flyer
		// number and the three special-price columns. The same static array comes back on every
		// call.
		return GoodsColumnFunc.bargainColumns;
	}

	/* ************************************************************************
	 * 
	 * スタティック
	 * 
	 */

	@Bean
	public static class AList extends ImportTemplate.AList {

		private static final long serialVersionUID = 1L;

		@Override
		protected ImportTemplate newTemplate() {
			return new BargainGoodsImportTemplate();
		}

	}

}
