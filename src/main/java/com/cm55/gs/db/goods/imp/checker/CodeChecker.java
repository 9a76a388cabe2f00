/*
 * Base for looking up one code of a row: findGoodsIds returns null when the code is missing,
 * otherwise the ids from the subclass's find, where an empty array means not found and several ids
 * mean ambiguous.
 */
package com.cm55.gs.db.goods.imp.checker;

import com.cm55.gs.orm.Session;

/**
 * 取り込み行の一つのコードが、どの既存商品を指すかを調べる。
 */
public abstract class CodeChecker {

  protected final Session session;

  /** 調べるコード。空ならnull */
  protected final String code;

  protected CodeChecker(Session session, String code) {
    this.session = session;
    this.code = code;
  }

  /** コードの種類の名前（警告に使う） */
  public abstract String getLabel();

  /** コードが指す商品のID。コードがなければnull */
  public Long[] findGoodsIds() {
    if (code == null) return null;
    return find();
  }

  protected abstract Long[] find();

  public String getCode() {
    return code;
  }
}
