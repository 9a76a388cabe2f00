/*
 * Represents one subtotal group inside a customer trade. It holds list and sales totals and a
 * discount given either as an amount or as a percentage. getAfterDiscount derives the group's
 * subtotal value, getMoneyDiscounted derives the reduction from it, and getDiscountLabel gives the
 * display text. loadGoods reads the group's goods in ctg_sort_order. Store adds nothing beyond the
 * base RecordStore constructor.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@TableMapping(
  tableName="gs_cust_trade_group", 
  keyClass=CustomerTradeGroup.Store.class,
  description="顧客取引小計グループ",
  sequenceName="ctp"
  )
public class CustomerTradeGroup extends Record {
  
  /**
   * Used only by setRealPrices for trace output.
   */
  private static final Log log = LogFactory.getLog(CustomerTradeGroup.class);
  

	/**
	 * 取引へのリンク
	 */
	@Column(reference=CustomerTrade.class, description="顧客取引レコード")
	public Long ctp_cust_trade_id;
		
	/**
	 * この小計グループの値引き額
	 */
	@Column(description="この小計の値引き額", type = Integer.class)
	public GsMoney ctp_discount_price = GsMoney.ZERO;
	
	/** 小計割引率 */
	@Column(description="この小計の割引率")
	public int ctp_discount_rate;
	
	/**
	 * グループ内商品のctp_list_priceの合計：値引・割引の無い定価＊数量の和
	 */
	@Column(description="グループ内商品のctp_list_priceの合計：値引・割引の無い定価＊数量の和", type=Double.class)
	public GsPrice ctp_list_total = GsPrice.ZERO;
	
	/** 
	 * グループ内商品のctp_sales_priceの合計。明細行ごとに切り上げを行った整数値の和。
	 * この値に対して小計値引・割引を行った整数値が小計値
	 */
	@Column(description="グループ内商品のctp_sales_priceの合計。明細行ごとに切り上げを行った整数値の和。"
	  + "この値に対して小計値引・割引を行った整数値が小計値"
	   , type=Double.class
	)
	public GsMoney ctp_sales_total = GsMoney.ZERO;
	
	
	@Column(description="ソート順序")
	public int ctp_sort_order;
	
	@Override
	public String toString() {
	  return  
	    "ctp_cust_trade_id:"+ctp_cust_trade_id+
	    ", ctp_discount_price:"+ctp_discount_price+
	    ", ctp_discount_rate:"+ctp_discount_rate+
	    ", ctp_list_total:"+ctp_list_total+
	    ", ctp_sales_total:"+ctp_sales_total+
	    ", ctp_sort_order:"+ctp_sort_order+
	    ", afterDiscount:"+getAfterDiscount()+
	    ", moneyDiscounted:"+getMoneyDiscounted();
	}
	
	/** 値引き・割引後の金額を返す。この値がその小計の値 */
	public GsMoney getAfterDiscount() {	  
	  // A nonzero discount amount takes precedence, and the rate is then ignored. With sales 1000
	  // and amount 100 the result is 900. With amount zero and rate 10 it is 1000*90/100 = 900.
	  // With neither set, the sales total is returned unchanged.
	  if (ctp_discount_price.isNonZero()) return ctp_sales_total.subtract(ctp_discount_price);
	  else if (ctp_discount_rate > 0) {
	    return new GsMoney(ctp_sales_total.getValue()*(100-ctp_discount_rate)/100d);
	  }
	  return ctp_sales_total;
	}
	
	/** 減額金額 ctp_sales_total - afterDiscount を返す。*/
	public GsMoney getMoneyDiscounted() {
	  // Derived from getAfterDiscount, so it follows the same precedence. For example, sales 1000
	  // and an after-discount value of 900 give 100.
	  return ctp_sales_total.subtract(getAfterDiscount());
	}
		
	/** 割引欄のラベルを得る*/
	public String getDiscountLabel() {
	  // The rate is checked first and shows as, for example, "10%". A discount amount shows only
	  // when positive. Otherwise the label is empty.
	  if (ctp_discount_rate>0) return ctp_discount_rate+"%";
	  else if (ctp_discount_price.isPositive()) return ctp_discount_price.toString(); 
	  else return "";
	}
	
	public CustomerTradeGoods [] loadGoods() {
	  CustomerTradeGoods.CustomerTradeGoodsStore goodsStore = getSession().getStore(CustomerTradeGoods.class);
	  // The group's f_id and the ordering clause are concatenated into the condition, so the goods
	  // come back sorted by ctg_sort_order.
	  return goodsStore.getRecordsWhere(null, "ctg_cust_trade_group_id="+f_id+" order by ctg_sort_order");
	}
	
  /** 
   * 現在はトレースログを出力するのみ。
   */
  public void setRealPrices(boolean considerCosts) {
    // The guard skips building the message string when trace logging is off.
    if (log.isTraceEnabled()) log.trace("setRealPrices "+considerCosts);
  }
  
  public static class Store extends RecordStore<CustomerTradeGroup> {
    
    public Store(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
  }
  
}
