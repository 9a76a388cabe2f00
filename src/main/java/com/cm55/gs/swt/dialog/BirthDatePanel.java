package com.cm55.gs.swt.dialog;

import com.cm55.gs.swt.input.DateField;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;

/**
 * 誕生日を入力するパネル。空欄なら未設定（null）。
 */
public class BirthDatePanel extends BasePanel {

  /** 誕生日 */
  @FieldMarker public DateField birthDateField;

  public BirthDatePanel() {
    panelItem = new ControllerItem(this, new Bind("birthDateField", DateField.class));
  }

  /** 誕生日を表示する。nullは空欄 */
  public void setDate(EDate date) {
    birthDateField.setDate(date);
  }

  /** 入力された誕生日。空欄ならnull */
  public EDate getDate() {
    return birthDateField.getDate();
  }
}
