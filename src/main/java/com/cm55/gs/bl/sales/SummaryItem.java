/*
 * Lists the measures that a sales summary can hold, each with a display label and the class of its
 * values. fromSet turns a set of measures into an array in declaration order, which fixes the
 * column order however the set was built.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * 集計項目
 */
public enum SummaryItem {

  /**売上（込）*/
  SALES_INC("売上(込)", GsPrice.class),
        
  
  /**売上（別）*/
  SALES_EXC("売上(別)", GsPrice.class),

  /**原価*/
  COST("原価(別)", GsPrice.class),
        
  /**粗利*/
  GROSS_PROFIT("粗利額", GsPrice.class),
        
  /**粗利率*/
  PROFIT_RATE("粗利率", GsPrice.class),

  /**客数*/
  CUSTOMERS("客数", Integer.class),
        
  /**仕入（別）*/
  BUYING_EXC("仕入(別)", GsPrice.class),

  /**売上数量*/
  SALES_QUANTITY("売上数量", GsQuantity.class),
        
  /**仕入数量*/
  BUYING_QUANTITY("仕入数量", GsQuantity.class);

  
  /**
   * Label shown for the measure.
   */
  public final String desc;
  /**
   * Value type of the measure: a price, a quantity, or Integer for customer counts.
   */
  public final Class<?> clazz;
  SummaryItem(String desc, Class<?> clazz) {
    this.desc = desc;
    this.clazz = clazz;
  }
  
  /**
   * Walks values() and keeps the members that the set contains, so {COST, SALES_INC} gives
   * [SALES_INC, COST].
   */
  public static SummaryItem[] fromSet(EnumSet<SummaryItem> items) {
    List<SummaryItem> list = new ArrayList<SummaryItem>();
    for (SummaryItem ot: values()) {
      if (items.contains(ot)) list.add(ot);
    }
    return list.toArray(new SummaryItem[0]);
  }
}
