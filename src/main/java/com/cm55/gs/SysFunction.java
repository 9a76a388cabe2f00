/*
 * Lists the system's functions as a tree. Each constant names its parent (null for the top one), a
 * display title and a description, and SysConfig builds its node tree from these parent links. A
 * static map built after all constants exist resolves constant names back to constants.
 */
package com.cm55.gs;

import java.util.HashMap;
import java.util.Map;

/**
 * システムが持つ機能。
 * 
 * 各機能は、個別に使用権を設けることも可能。
 */
public enum SysFunction {
  
  /**
   * The only constant with no parent. It must stay first because SysConfig takes the first value
   * as the tree root.
   */
  ALL_FUNCTIONS(null, "全機能", ""),

  
  /**
   * A parent must be declared above its children, because a constant cannot refer forward to a
   * later one.
   */
  GOODS_ATTR(ALL_FUNCTIONS, "商品の特殊属性を使用する", "商品の特殊な属性を使用します"),
  GOODS_LIMIT(GOODS_ATTR, "商品の期限管理を行う", "商品の期限管理を行います。"),
  
  CREDIT_SALE(ALL_FUNCTIONS, "売掛を行う",
      "売掛販売を行います。レジでの売掛処理を行い、月末請求書の発行、入金の処理を行います"
      ),
  CUSTOMER_RETURN(ALL_FUNCTIONS, "顧客返品を受け付ける", "顧客からの返品を受け付けます"),
  CUSTOMER_ORDER(ALL_FUNCTIONS, "顧客注文を受け付ける", "顧客からの注文を受け付けます"),

  REGISTER(ALL_FUNCTIONS, "レジスターを使用する",
      "チェックをはずすとレジスタータブ（レジスター画面やレジスター機器設定画面など）が表示されなくなります。"
      ),

  DELIVERY(ALL_FUNCTIONS, "配送を行う",
      "配送を行います。チェックをはずすとレジでの配送指定ができなくなり、\n"
      + "配送計画作成画面が表示されなくなります。"
      ),

  LENDING(ALL_FUNCTIONS, "貸出品管理を行う",
      "貸出品管理を行います。オフィス家具カタログや特殊な工具類など、どの顧客に貸し出すかを記録し、貸出中であるかを一覧し、返却処理を行います。\n"
      + "なお、現在は「無料貸出」のみを想定しています。本格的なレンタル業等には対応していません。"
      ),

  REPAIR_TRUST(ALL_FUNCTIONS, "預かり管理を行う", "修理品の預かり履歴を記録し、お預かり票を発行します"),
  
  ;
  
  public final SysFunction parent;
  public final String title;
  public final String desc;
  
  
  SysFunction(SysFunction parent, String title, String desc) {
    this.parent = parent;
    this.title = title;;
    this.desc = desc;
  }
  
  private static final Map<String, SysFunction> BY_NAME;
  static {
    BY_NAME = new HashMap<String, SysFunction>();
    // Keys are the names returned by toString, the same strings SysConfig uses as its map keys.
    for (SysFunction e: values()) BY_NAME.put(e.toString(), e);
  }
  
  public SysFunction fromName(String name) {
    return BY_NAME.get(name);
  }
  
}
