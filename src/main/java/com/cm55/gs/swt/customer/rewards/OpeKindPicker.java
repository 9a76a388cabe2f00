package com.cm55.gs.swt.customer.rewards;

import com.cm55.gs.db.customer.RewardsOpeKind;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.select.ItemPicker;

import org.eclipse.swt.widgets.Control;

/**
 * Picker whose menu is a freshly built KindSelectDialog on each call, so it always lists the
 * current kinds.
 */
public class OpeKindPicker extends ItemPicker<RewardsOpeKind>  {

  public OpeKindPicker(Control parentControl) {
    super(parentControl, "顧客ポイント操作区分選択", "顧客ポイント操作区分選択", "顧客ポイント操作区分を選択してください");
  }

  @Override
  public RewardsOpeKind pickKind(Session conn) {
    selectMenu = new KindSelectDialog(getShell(), conn);
    runSelection(conn);
    // Returns null when the user picks nothing.
    if (selected == null) return null;
    return selected;
  }
}
