package com.cm55.gs.swt.customer.rewards;

import com.cm55.gs.db.customer.RewardsOpeKind;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ListSelectDialog;

import org.eclipse.swt.widgets.Control;

/**
 * Modal picker of a rewards operation kind. The kinds are read afresh on each call, so it always
 * lists the current kinds.
 */
public class OpeKindPicker {

  protected final Control parentControl;

  public OpeKindPicker(Control parentControl) {
    this.parentControl = parentControl;
  }

  /** Opens the list and waits; returns the chosen kind, or null when the user picks nothing. */
  public RewardsOpeKind pickKind(Session conn) {
    RewardsOpeKind.RewardsOpeKindStore store = conn.getStore(RewardsOpeKind.class);
    RewardsOpeKind[] kinds = store.getAllRecords(null);
    String[] labels = new String[kinds.length];
    for (int i = 0; i < kinds.length; i++) labels[i] = kinds[i].crk_name;
    int index = new ListSelectDialog(parentControl, "顧客ポイント操作区分選択", "顧客ポイント操作区分選択",
        "顧客ポイント操作区分を選択してください", labels).open();
    if (index < 0) return null;
    return kinds[index];
  }
}
