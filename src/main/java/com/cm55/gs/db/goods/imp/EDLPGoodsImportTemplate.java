/*
 * Gives EDLP-goods imports their column layout: getFuncClasses hands back
 * GoodsColumnFunc.edlpColumns, and the nested AList's newTemplate builds a fresh instance of this
 * class on each call.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * EDLP商品のインポートテンプレート
 * 
 */
@Bean
public class EDLPGoodsImportTemplate extends GoodsImportTemplate {
	private static final Logger log = LogFactory2.getLogger(EDLPGoodsImportTemplate.class);

	private static final long serialVersionUID = 1L;

	/* ************************************************************************
	 * 
	 * フィールド関連
	 * 
	 */

	@Override
	public Class<? extends ColumnFunc>[] getFuncClasses() {
		// Twelve columns: the seven identity columns Code through SuppCode, then EDLP1 to EDLP5.
		// The same static array comes back on every call.
		return GoodsColumnFunc.edlpColumns;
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
			return new EDLPGoodsImportTemplate();
		}

	}

}
