/*
 * Wraps one lending item record for label templates. It exposes the item's code, goods name,
 * in-store JAN and remarks, giving empty text in place of null where it checks. The record and the
 * lending JAN setting are both loaded in the constructor.
 */
package com.cm55.gs.db.label;

import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.lend.LendIndiv;
import com.cm55.gs.orm.Session;

/**
 * テンプレートに与える貸出品のデータ。
 */
public class LendingData {

  private final LendIndiv lendIndiv;
  private final InstoreJan.Setting janSetting;

  /**
   * @param session セッション
   * @param id 貸出品（LendIndiv）のレコードID
   */
  public LendingData(Session session, Long id) {
    this.lendIndiv = session.getRecord(id);
    this.janSetting = InstoreJan.forSession(session).getLendingSetting();
  }

  public LendIndiv getRecord() {
    return lendIndiv;
  }

  /** 貸出品コード */
  public int getCode() {
    return lendIndiv.ldi_code;
  }

  /** 品番名 */
  public String getGoodsName() {
    Goods goods = lendIndiv.getGoods();
    return goods == null ? "" : goods.getFullName();
  }

  /** 貸出品用インストアJAN、設定が無ければ空 */
  public String getJanCode() {
    // Builds the JAN from the item code. A null from the setting is turned into empty text, so the
    // template prints nothing.
    String jan = janSetting.makeJan(getCode());
    return jan == null ? "" : jan;
  }

  public String getRemarks() {
    return lendIndiv.ldi_remarks == null ? "" : lendIndiv.ldi_remarks;
  }
}
