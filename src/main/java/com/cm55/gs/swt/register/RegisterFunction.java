/*
 * Enumerates the register screen's functions, each with a numeric code, a short push-button label
 * and a description. The codes, not the declaration order, identify a function. fromCode maps a
 * code back to its constant through a map built on first use. all returns the constants in
 * declaration order for lists such as the key-assignment grid.
 */
package com.cm55.gs.swt.register;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ファンクションの種類を定義する。
 * レジスター画面で押したら投げられるを想定する。
 */
public enum RegisterFunction {

  //
  // キャッシュデスク選択の切り替え
  //
  
  SELECT_CASHDESK_1(0, "", "キャッシュデスク１を選択"),
  /**
   * Cash-desk codes run 0 to 3, one below the desk number; the other groups start near multiples
   * of ten and leave gaps, so many integers map to no function.
   */
  SELECT_CASHDESK_2(1, "", "キャッシュデスク２を選択"),
  SELECT_CASHDESK_3(2, "", "キャッシュデスク３を選択"),
  SELECT_CASHDESK_4(3, "", "キャッシュデスク４を選択"),
  
  //
  // リストエディット
  //
  
  /** 選択した行を削除 */
  DELETE_ONE_ITEM(10, "行削", "一つのアイテムを削除"),
  
  /** 全アイテムを削除 */
  DELETE_ALL_ITEMS(11, "全削", "すべてのアイテムを削除"),
  
  /** 割引率の変更 */
  CHANGE_DISCOUNT_RATE(12, "割引", "割引率の変更"),
  
  /** 値引き額の変更 */
  CHANGE_DISCOUNT_PRICE(13, "値引", "値引き額の変更"),
  
  /** 商品単価の変更 */
  CHANGE_ITEM_PRICE(14, "単価", "商品単価の変更"),
  
  //
  // 特殊動作
  //
  
  /** 返品モードトグル */
  TOGGLE_RETURN_MODE(20, "返品", "返品モードのトグル"),
  
  /** 小計作成 */
  ENSURE_SUBTOTAL(21, "小計", "小計行を作成"),
  
  /** 掛け算モードに */
  MULTIPLY(22, "", "掛け算モードに"),
  
  /** 万券 */
  MANKEN(30, "万券", "万券キー"),
  
  /** 実行。yes */
  ENTER(31, "", "実行１(Yes)"),
  
  /** キャンセル。no */
  ESCAPE(32, "", "キャンセル(No)"),
  
  /** 実行。yes */
  ENTER2(33, "", "実行２(Yes)"),
  
  //
  // ITEM_COUNT
  //
  
  /** アイテム数量指定 */
  ITEM_COUNT_INPUT(40, "数変", "商品数量の指定"),
  
  /** アイテム数量=1 */
  ITEM_COUNT_1(41, "数１", "数量を１にする"),
  
  /** アイテム数量=2 */
  ITEM_COUNT_2(42, "数２", "数量を２にする"),
  
  /** アイテム数量=3 */
  ITEM_COUNT_3(43, "数３", "数量を３にする"),
  
  /** アイテム数量=4 */
  ITEM_COUNT_4(44, "数４", "数量を４にする"),
  
  /** 前選択アイテムに */
  PREVIOUS_LINE(50, "前行", "前行へ"),
  
  /** 次選択アイテムに  */
  NEXT_LINE(51, "次行", "次行へ"),

  //
  // セッション操作
  //
  
  /** セッション保留 */
  SUSPEND_SESSION(60, "保留", "売上登録の保留"),
 
  //
  // 顧客指定
  //
  
  /** 顧客指定 */
  CUSTOMER_SELECT(70, "客指", "顧客の指定"),
  
  //
  // ポイント
  //
  
  /** ポイント使用 */
  USE_POINTS(80, "Ｐ使", "ポイントの使用"),

  //
  // 入金モード
  //
  
  /** 金種指定入金モードに */
  RECEIVE_BY_METHOD(81, "種入", "金種指定入金"),
  
  
  //
  // 掛売り
  //
  
  /** 全商品を一括掛売りとする */
  CREDIT_SALE(100, "掛売", "掛売"),
  
  //
  // 商品選択
  //
  
  /** 商品選択 */
  GOODS_SELECT(110, "品選", "商品の選択"),
    
  /** 販売状態 */
  CHANGE_ALL_METHOD(111, "状態", "販売状態の変更"),

  /** 商品情報 */
  GOODS_INFO(112, "品情", "商品の情報"),
  
  /** 領収書 */
  AKNOWREDGMENT(120, "領収", "領収書の発行"),
  
  //
  // ドロワーオープン
  //
  
  /** ドロワーオープン */
  OPEN_DRAWER(130, "ド開", "ドロワオープン"),
  
  //
  // ヘルプ
  //
  HELP(140, "ﾍﾙﾌﾟ", "ヘルプ") 
  
  ;

  /** コード。enum定義順ではこのコードを使用すること */
  public final int code;
  
  /** 押しボタン用の略称 */
  public final String abbreviation;
  
  /** 説明 */
  public final String desc;
  
  /**
   * Each constant's code must be unique; fromCode asserts this while building its lookup map.
   */
  RegisterFunction(int code, String abbreviation, String desc) {
    this.code = code;
    this.abbreviation = abbreviation;
    this.desc = desc;    
  }
  
  @Override
  public String toString() {
    // Example: ENTER prints as "ENTER=31 ... " followed by its description.
    return name() + "=" + code + " ... " + desc;
  }
  
  /**
   * Null until the first fromCode call, then filled once and reused by every later call.
   */
  private static HashMap<Integer, RegisterFunction> byCode;
  
  public static RegisterFunction fromCode(int code) {
    if (byCode == null) {
      byCode = new HashMap<>();
      for (RegisterFunction rf: RegisterFunction.values()) {
        // The check runs only with assertions enabled; otherwise a repeated code keeps the later
        // constant, since put replaces the earlier entry.
        assert !byCode.containsKey(rf.code);
        byCode.put(rf.code, rf);
      }
    }    
    // Returns null for a code no constant uses, such as 4 or 99.
    return byCode.get(code);
  }
  
  /**
   * すべてのレジスターファンクションを定義順に取得する。
   * 
   * @return すべてのレジスターファンクション 
   */
  public static RegisterFunction[] all() {
    // Copies values() into a new array, so a caller may change the result without affecting other
    // callers.
    ArrayList<RegisterFunction> list = new ArrayList<>();
    for (RegisterFunction rf: RegisterFunction.values()) list.add(rf);
    return list.toArray(new RegisterFunction[0]);
  }
  
}
