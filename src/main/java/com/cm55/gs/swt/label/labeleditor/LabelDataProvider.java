/*
 * Supplies the data model for label image generation: each call builds a new map holding system
 * data, company data loaded from the session, and lending data for the given goods id.
 */
package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.db.label.LendingData;
import com.cm55.gs.db.label.SystemData;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 画像生成のためのデータプロバイダ
 * 
 *
 */
public class LabelDataProvider extends LabelSource {
  
  private static final Logger log = LogFactory2.getLogger(LabelDataProvider.class);

  public LabelDataProvider(Session session) {
    super(session);
  }

  /**
   * ラベル画像生成のためのデータ
   * 
   * <pre>{@code
   * model.get("system")
   * model.get("company")
   * model.get("lending")
   * }</pre>
   * 
   * @param goodsId
   * @return データモデル
   */
  @Override
  public Object getModel(Long goodsId, Object extraData) {
    Map<String,Object>model = new HashMap<>();
    
    model.put("system", new SystemData());
    model.put("company", CompanyData.load(session));
    // Lending data is built from the session and goodsId. extraData is not read.
    model.put("lending", new LendingData(session, goodsId));

    // The caller receives the map as a plain Object, keyed by system, company and lending.
    return model;

  }

}
