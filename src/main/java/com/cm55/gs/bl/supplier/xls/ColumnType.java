/*
 * Lists the functions a spreadsheet column can be given, each with the label shown for it (desc)
 * and a shift of 0 or 2. Constants that override getKind fall into three groups: item counts,
 * prices marked 別 and prices marked 込; every other constant keeps KIND_NONE. For the four price
 * types, getOpposite links the 別 and 込 versions of the same price in both directions. isSameKind
 * tells whether two columns belong to the same group.
 */
package com.cm55.gs.bl.supplier.xls;

import com.cm55.util.ArrayConverter;

/**
 * 各列の機能
 */
public enum ColumnType {

  /**
   * 列なし
   */
  NONE("(クリア)", 0),

  /**
   * JANコード
   */
  JAN_CODE("JANｺｰﾄﾞ", 0),

  /**
   * 商品名
   */
  GOODS_NAME("商品名", 0),

  /**
   * 商品よみ
   */
  GOODS_YOMI("商品よみ", 0),

  /**
   * メーカー名
   */
  MAKER_NAME("メーカー名", 0), ITEMS_PER_CASE("ケース入数", 2) {

    @Override
    int getKind() {
      return KIND_ITEM;
    }
  },

  /**
   * ボール入数
   */
  ITEMS_PER_BOARD("ボール入数", 2) {
    @Override
    int getKind() {
      return KIND_ITEM;
    }
  },
  
  /**
   * 発注単位
   */
  ITEM_ORDER_UNIT("発注単位", 2) {
    @Override
    int getKind() {
      return KIND_ITEM;
    }
  },
  
  /**
   * 標準仕入値段
   */
  STD_PURCHASE_PRICE_EXC("仕入価格(別)", 2),

  SUPPLIER_CODE("仕入先品番", 2),

  
  /**
   * メーカー値段
   */
  MAKER_PRICE_EXC("メーカー価格(別)", 2) {
    @Override
    int getKind() {
      return KIND_PRICE_EXC;
    }

    @Override
    public ColumnType getOpposite() {
      return MAKER_PRICE_INC;
    }
  },

  /**
   * 表示値段
   */
  DISPLAY_PRICE_EXC("表示価格(別)", 2) {
    @Override
    int getKind() {
      return KIND_PRICE_EXC;
    }

    @Override
    public ColumnType getOpposite() {
      return DISPLAY_PRICE_INC;
    }
  },

  /**
   * 売上値段
   */
  SELLING_PRICE_EXC("売上価格(別)", 2) {
    @Override
    int getKind() {
      return KIND_PRICE_EXC;
    }

    @Override
    public ColumnType getOpposite() {
      return SELLING_PRICE_INC;
    }
  },

  /**
   * 値引値段
   */
  DISCOUNT_PRICE_EXC("値引価格(別)", 2) {
    @Override
    int getKind() {
      return KIND_PRICE_EXC;
    }

    @Override
    public ColumnType getOpposite() {
      return DISCOUNT_PRICE_INC;
    }
  },

  MAKER_PRICE_INC("メーカー価格(込)", 2) {
    @Override
    int getKind() {
      return KIND_PRICE_INC;
    }

    @Override
    public ColumnType getOpposite() {
      return MAKER_PRICE_EXC;
    }
  },
  
  /**
   * 表示値段
   */
  DISPLAY_PRICE_INC("表示価格(込)", 2) {
    @Override
    int getKind() {
      return KIND_PRICE_INC;
    }

    @Override
    public ColumnType getOpposite() {
      return DISPLAY_PRICE_EXC;
    }

  },

  /**
   * 売上値段
   */
  SELLING_PRICE_INC("売上価格(込)", 2) {
    @Override
    int getKind() {
      return KIND_PRICE_INC;
    }

    @Override
    public ColumnType getOpposite() {
      return SELLING_PRICE_EXC;
    }
  },

  /**
   * 値引値段
   */
  DISCOUNT_PRICE_INC("値引価格(込)", 2) {
    @Override
    int getKind() {
      return KIND_PRICE_INC;
    }

    @Override
    public ColumnType getOpposite() {
      return DISCOUNT_PRICE_EXC;
    }
  },
  
  /**
   * 画像パス
   */
  IMAGE_PATH("画像パス", 0), 
  
  ;
  
  /**
   * Constants without a getKind override get KIND_NONE, so text columns such as JAN_CODE and
   * MAKER_NAME, and also STD_PURCHASE_PRICE_EXC, SUPPLIER_CODE and IMAGE_PATH, count as none.
   */
  private static final int
    KIND_NONE = 0, KIND_ITEM = 1, KIND_PRICE_EXC = 2, KIND_PRICE_INC = 3;

  public final String desc;
  
  /**
   * シフト
   */
  public final int shift;
  
  ColumnType(String desc, int shift) {
    this.desc = desc;
    this.shift = shift;
  }

  /**
   * True for every constant of kind KIND_NONE, not just NONE; STD_PURCHASE_PRICE_EXC, for example,
   * is none although its label names a price.
   */
  public boolean isNone() {
    if (getKind() == KIND_NONE) return true;
    return false;
  }
  
  /**
   * Columns of kind none never match, not even themselves. Example: MAKER_PRICE_EXC and
   * SELLING_PRICE_EXC are both KIND_PRICE_EXC, so true; MAKER_PRICE_EXC and MAKER_PRICE_INC are 2
   * and 3, so false; JAN_CODE with JAN_CODE is false.
   */
  public boolean isSameKind(ColumnType that) {
    if (isNone()) return false;
    if (that.isNone()) return false;
    if (getKind() == that.getKind()) return true;
    return false;
  }

  int getKind() {
    return KIND_NONE;
  }

  /**
   * Null for every constant except the eight price columns that override it.
   */
  public ColumnType getOpposite() {
    return null;
  }

  /**
   * 説明文字列を返す
   */
  @Override
  public String toString() {
    return desc;
  }
  
  /**
   * 全ての列機能の説明の配列
   */
  public static final String[] descriptions = 
  new ArrayConverter<ColumnType, String>(String.class) {
    // Maps each constant from values() to its desc once, when the enum class is initialized.
    public String convert(ColumnType func) { return func.desc; }
  }.convertToArray(ColumnType.values());

}
