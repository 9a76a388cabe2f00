/*
 * Records which design number is current for one label output and finds that design in the
 * matching stored LabelDesigns. Each subclass only names its designs class, which getDesigns
 * passes to Preference to load the goods, customer or lending designs.
 */
package com.cm55.gs.db.label;

import com.cm55.gs.db.Preference;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;

import java.io.Serializable;

/**
 * ラベルの出力に関する設定情報。
 * 商品、顧客、貸出のラベルはそれぞれ個別にラベルデザインを持つことができる。
 * この設定情報は、そのラベルの出力においてセットされている現在のデザイン番号を保持する。
 */
@Bean
public abstract class LabelOutput implements Serializable {

  private static final long serialVersionUID = 1L;
  
  /** デザイン番号 */
  public int designNumber;
  
  public LabelOutput() {
  }
  
  public String toString() {
    return "LabelOutput:"+designNumber;
  }
  
  /** ラベルデザインクラスを取得する。Preferenceに対してクラスを指定するために用いる。 */
  abstract protected Class<? extends LabelDesigns> getDesignsClass();
  
  public LabelDesign getDesign(Session session) {
    LabelDesigns designs = getDesigns(session);
    // Null when no design carries designNumber, e.g. after that design was deleted or while the
    // number is still 0, since numbering starts at 1.
    return designs.findByNumber(designNumber);
  }
  
  public LabelDesigns getDesigns(Session session) {
    return Preference.getPreference(session, getDesignsClass(), true);
  }
  
  @Bean
  public static class Goods extends LabelOutput {
    private static final long serialVersionUID = 1L;
    
    protected Class<GoodsLabelDesigns> getDesignsClass() { return GoodsLabelDesigns.class; }
  }

  @Bean
  public static class Customer extends LabelOutput {
    private static final long serialVersionUID = 1L;
    
    protected Class<CustomerLabelDesigns> getDesignsClass() { return CustomerLabelDesigns.class; }
  }
  
  @Bean
  public static class Lending extends LabelOutput {
    private static final long serialVersionUID = 1L;
    
    protected Class<LendingLabelDesigns> getDesignsClass() { return LendingLabelDesigns.class; }
  }
}
