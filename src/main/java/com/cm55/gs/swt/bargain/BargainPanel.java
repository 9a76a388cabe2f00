/*
 * Shows one bargain's heading in four read-only labels: its title, whether it is valid, its
 * applied date and time range, and its sale point multiplier. The constructor lays out the labels
 * under their names, and setBargain fills them from the record and its data, or blanks all four
 * when given null.
 */
package com.cm55.gs.swt.bargain;

import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.bargain.BargainData;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;

/**
 * 特売の見出し。題名、有効・無効、適用日時、特売時のポイント倍率を表示する。
 */
public class BargainPanel extends BasePanel {

  /**
   * Each field name matches a NamedLabel key in the constructor layout, and setBargain writes to
   * the labels through these fields.
   */
  @FieldMarker public Label2 titleLabel;
  @FieldMarker public Label2 validLabel;
  @FieldMarker public Label2 dateTimeLabel;
  @FieldMarker public Label2 rewardsLabel;

  private Bargain bargain;

  public BargainPanel() {
    panelItem = new ControllerItem(this,
      new TextItem(null, "特売", new ItemGroup(
        new TextItem(null, "題名", new NamedLabel("titleLabel", "＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊")),
        new TextItem(null, "状態", new NamedLabel("validLabel", "＊＊")),
        new TextItem(null, "適用日時", new NamedLabel("dateTimeLabel", "1111/11/11-1111/11/11 11:11-11:11")),
        new TextItem(null, "ポイント", new NamedLabel("rewardsLabel", "1234倍"))
      )));
  }

  public Bargain getBargain() {
    return bargain;
  }

  /** 表示する特売をセットする。nullなら空欄 */
  public void setBargain(Bargain bargain) {
    this.bargain = bargain;
    if (bargain == null) {
      titleLabel.setText("");
      validLabel.setText("");
      dateTimeLabel.setText("");
      rewardsLabel.setText("");
      return;
    }
    BargainData data = bargain.getData();
    titleLabel.setText(bargain.bgn_title);
    validLabel.setText(bargain.bgn_valid ? "有効" : "無効");
    dateTimeLabel.setText(data.dateTimeSelection.toString());
    // The multiplier is shown with the unit suffix appended, so a value of 3 is shown as 3倍.
    rewardsLabel.setText(bargain.bgn_rewards_sale + "倍");
  }
}
