/*
 * Adapts the generic reason-list editor to LossReason records. The records are ordered by f_id,
 * and the text being edited is the lsr_reason field.
 */
package com.cm55.gs.swt.inventory.loss;

import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.ReasonListPanel;

import org.eclipse.swt.widgets.Control;

/**
 * ロス理由の登録・変更・削除。
 */
public class LossReasonPanel extends ReasonListPanel<LossReason> {

  public static class LossReasonDialog extends BasePanel.PanelFactory<LossReasonPanel> {
    public LossReasonDialog(Control parent) {
      super(parent, "ロス理由", new LossReasonPanel());
    }
  }

  public LossReasonPanel() {
    // The comparator sorts records by ascending f_id.
    super(LossReason.class, "ロス理由", "ロス理由", (a, b) -> a.f_id.compareTo(b.f_id), null);
  }

  @Override
  protected String getReason(LossReason rec) {
    // Both accessors map the list's reason text onto lsr_reason.
    return rec.lsr_reason;
  }

  @Override
  protected void setReason(LossReason rec, String reason) {
    rec.lsr_reason = reason;
  }
}
