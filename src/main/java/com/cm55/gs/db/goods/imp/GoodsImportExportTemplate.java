/*
 * Supplies the four-column layout used for goods export: getFuncClasses names the key and name
 * columns, and the nested AList's newTemplate builds fresh instances.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 商品インポートのエクスポート用テンプレート
 * 
 */
@Bean
public class GoodsImportExportTemplate extends GoodsImportTemplate {
	private static final Logger log = LogFactory2.getLogger(GoodsImportExportTemplate.class);

	private static final long serialVersionUID = 1L;

	/* ************************************************************************
	 * 
	 * フィールド関連
	 * 
	 */

	@Override
	public Class<? extends ColumnFunc>[] getFuncClasses() {
		// Builds a new array on each call, unlike the shared static arrays the other templates
		// return. Its order is Code, JanCode, SuppCode, Name, not the identity order used in
		// GoodsColumnFunc's lists.
		return new Class[] {
				GoodsColumnFunc.Code.class, // 商品コード
				GoodsColumnFunc.JanCode.class, // JANコード
				GoodsColumnFunc.SuppCode.class, // 仕入先品番
				GoodsColumnFunc.Name.class, // 商品名称
		};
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
			return new GoodsImportExportTemplate();
		}

	}

}
