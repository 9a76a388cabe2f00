/*
 * Formats amounts with comma grouping of thousands, shows zero as an empty string, and marks
 * negatives with a prefix before the absolute value.
 */
package com.cm55.util;

import java.text.DecimalFormat;

public class PriceFormat {
  
  private static final Logger log=LogFactory2.getLogger(PriceFormat.class);
  
  public static final DecimalFormat formatter=new DecimalFormat("###,###");

  public static String toString(long price){
    if(price==0)return "";
    boolean minus=price <0;
    String result=formatter.format(Math.abs(price));
    if(log.isTraceEnabled()){
      log.trace("toString:"+ result);
    }
    if(minus){
      return "▲"+result;
    }else{
      return result;
    }
    
  }
    public static String formatPriceWithSign(char minusSign, long price) {
      if(price ==0)return "";
        boolean minus = (price < 0);
        String result = formatter.format(Math.abs(price));
        if (minus) {
            // For example, minusSign '-' and -1234 give -\1,234: the sign, then a backslash, then
            // the digits.
            return ""+minusSign +"\\"+result;
        }else{
            return "\\"+result;
        }
    }

}
