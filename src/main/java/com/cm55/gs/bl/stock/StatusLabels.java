package com.cm55.gs.bl.stock;

/**
 * 在庫ステータスを表す文字列の定義
 * 
 */
public interface StatusLabels {

  /** Depotにもinventoryにもない商品を表すラベル */
  public static final String LABEL_NOT_STORED = "未納";

  /** 他社のDepotに在庫保留されている商品を表すラベル */
  public static final String LABEL_RESERVED = "予約";

  /** スケジュールされているが、自社Depotへの納品まだ */
  public static final String LABEL_SCHEDULED = "予定";

  /** 自社Depotにある((が、スケジュールされているため参照されてはならない) */
  public static final String LABEL_VIRTUAL = "仮想";
  
  /** 自社Depotにある */
  public static final String LABEL_ALLOCATED = "引当";

  /** inventory上にある */
  public static final String LABEL_ACTUAL = "実";
}
