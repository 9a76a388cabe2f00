/*
 * Holds, per summary item, a growable array of doubles, where index 0 serves as the total or
 * single value and higher indices as extra slots such as the previous year. Values are only ever
 * added: put and setValue add as well, and arrays grow on demand to fit the index written.
 * PROFIT_RATE is derived on read from GROSS_PROFIT and COST rather than stored.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.util.PriceFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * セルは、集計項目と(日付または月)を指定して、値をセットしたり取得したりできる。
 * ただし、日付か月かという概念は、セル自身は知っていない。
 * 要するに、日付だろうが月だろうが、ひたすらに「数値の配列」が入ると認識するだけである。
 * この数値は、金額や人数という単位の情報は何ら意味しない単なる実数である。
 */
/*
 * そして「集計項目」は、セルが知っている。
 */
public final class ReportCell implements Cloneable {

  /**
   * 集計項目毎のデータ配列
   */
  private  Map<SummaryItem, double[]> values = new HashMap<SummaryItem, double[]>();

  /**
   * 集計項目の配列を取得する。なければ作成し、indexが収まらなければ拡張する。
   */
  private double[] getOrCreateArray(SummaryItem element, int index) {
    // Growing copies the old values; e.g. an array of length 3 written at index 5 becomes length
    // 6, with slots 3 and 4 at zero.
    var array = values.get(element);
    if (array == null) {
      array = new double[index+1];
      values.put(element, array);
    } else if (array.length <= index) {
      var newArray = new double[index+1];
      System.arraycopy(array, 0, newArray, 0, array.length);
      array = newArray;
      values.put(element, array);
    }
    return array;
  }
  
  
  public void add(SummaryItem element, int index, Object value) {
    var array = getOrCreateArray(element, index);    
    // GsPrice and GsQuantity are tested apart from Number; any other type, including null, throws
    // UnsupportedOperationException.
    if (value instanceof GsPrice) {
      array[index] += ((GsPrice) value).getValue();
    } else if (value instanceof Number) {
      array[index] += ((Number)value).doubleValue();
    } else if (value instanceof GsQuantity) {
      array[index] += ((GsQuantity)value).getValue();
    } else {
      throw new UnsupportedOperationException();
    }   
  }
  
  /**
   * 値を加える
   */
  public void add(SummaryItem element, Object value) {
    add(element, 0, value);
  }  

  
  protected void addAll(ReportCell that) {
    for (var entry: that.values.entrySet()) {
      var element = entry.getKey();
      var thatArray = entry.getValue();
      // Sizing to the other array's last index makes room for every element being added.
      var thisArray = this.getOrCreateArray(element, thatArray.length-1);
      for (var i = 0; i < thatArray.length; i++) {
        thisArray[i] += thatArray[i];
      }
    }
  }
  
  /**
   * 文字列に変換する
   */
  public String format(SummaryItem element, int index) {
    var value = get(element, index);
    // The value is rounded to a whole number, and zero shows as an empty string; e.g. 0.4 prints
    // empty, while 1234.6 is passed on as 1235.
    var intValue = Math.round(value);
    if (intValue == 0) return "";
    return PriceFormat.toString(intValue);
  }

  public String format(SummaryItem element) {
    return format(element, 0);
  }
  
  public double get(SummaryItem element, int index) {
    if (element == SummaryItem.PROFIT_RATE) {
      var grossProfit = get(SummaryItem.GROSS_PROFIT, index);
      var cost = get(SummaryItem.COST, index);
      // The result is a whole percent; e.g. gross profit 191,138 and cost 31,125 give 19,113,800 /
      // 222,263 ≈ 85.996, which rounds to 86.
      return Math.round(grossProfit * 100 / (grossProfit + cost));
    }

    double[] array = values.get(element);
    // A missing item, or an index past the array's end, reads as zero.
    if (array != null && index < array.length) return array[index];
    return 0;
  }

  /**
   * 合計だけのバージョン
   */
  public double get(SummaryItem element) {
    return get(element, 0);
  }

  public double getValue(SummaryItem element) {
    return get(element, 0);
  }

  /** 年の値。indexは0が今年、1が前年 */
  public double getYearValue(SummaryItem element, int index) {
    return get(element, index);
  }

  /** 値を加える。新しいセルなら値の設定になる。移動累計では複数の期間の値が一つのセルに加わる */
  public void put(SummaryItem element, Object value) {
    add(element, 0, value);
  }

  public void setValue(SummaryItem element, Object value) {
    put(element, value);
  }

  /** 他のセルの値を加える */
  public void accumulate(ReportCell that) {
    addAll(that);
  }
  
        

 /**
   * デバグ用文字列
   */
  @Override
  public String toString() {
    return "";
  }

  @Override
  public Object clone() {
    // Each array is copied, so later adds to the clone leave this cell untouched.
    var that = new ReportCell();
    for (var entry: this.values.entrySet()) {
      var element = entry.getKey();
      var array = entry.getValue();
      var newArray = new double[array.length];
      System.arraycopy(array, 0, newArray, 0, array.length);
      that.values.put(element, newArray);
    }
    return that;
  }
}
