/*
 * Gives buying-data imports their column layout: getFuncClasses hands back
 * GoodsColumnFunc.buyingColumns, and the nested AList's newTemplate builds a fresh instance of
 * this class on each call. Unlike the bargain and EDLP templates, it extends ImportTemplate
 * directly, not GoodsImportTemplate.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 仕入商品インポートテンプレート
 * 
 */
@Bean
public class BuyingGoodsImportTemplate extends ImportTemplate {
	private static final Logger log = LogFactory2.getLogger(BuyingGoodsImportTemplate.class);

	private static final long serialVersionUID = 1L;

	/* ************************************************************************
	 * 
	 * フィールド関連
	 * 
	 */

	@Override
	public Class<? extends ColumnFunc>[] getFuncClasses() {
		// Eight columns ending in BuyingPrice and BuyingQuantity. The same static array comes back
		// on every call.
		return GoodsColumnFunc.buyingColumns;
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
			return new BuyingGoodsImportTemplate();
		}

	}

}
