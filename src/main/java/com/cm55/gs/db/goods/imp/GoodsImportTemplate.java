/*
 * Abstract goods-template base, extended here by the bargain, EDLP and export templates; it
 * declares only a logger and serialVersionUID.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

@Bean
public abstract class GoodsImportTemplate extends ImportTemplate  {
	private static final Logger log = LogFactory2.getLogger(GoodsImportTemplate.class);
	
	private static final long serialVersionUID = 1L;
			
}
