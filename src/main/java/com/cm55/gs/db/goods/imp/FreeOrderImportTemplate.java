/*
 * Gives free-order imports their column layout: getFuncClasses hands back
 * GoodsColumnFunc.orderColumns, and the nested AList's newTemplate builds a fresh instance of this
 * class on each call. Like the buying template, it extends ImportTemplate directly.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * フリー発注商品インポートテンプレート
 * 
 */
@Bean
public class FreeOrderImportTemplate extends ImportTemplate {
	private static final Logger log = LogFactory2.getLogger(FreeOrderImportTemplate.class);

	private static final long serialVersionUID = 1L;

	/* ************************************************************************
	 * 
	 * フィールド関連
	 * 
	 */

	@Override
	public Class<? extends ColumnFunc>[] getFuncClasses() {
		// Eight columns ending in OrderPrice and OrderQuantity. The same static array comes back
		// on every call.
		return GoodsColumnFunc.orderColumns;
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
			return new FreeOrderImportTemplate();
		}

	}

}
