/*
 * Holds clipped trade slots with the trade timestamp, terminal, staff, customer and price, shown
 * as five columns after the clip time.
 */
package com.cm55.gs.db.clip;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.util.ETimestamp;

/**
 * 取引のクリップ
 */
public class TradeClip extends RecordClip<TradeClip.Slot> {

  private static final long serialVersionUID = 1L;

  public static class Slot extends RecordClip.Slot {
    private static final long serialVersionUID = 1L;

    public ETimestamp timestamp;
    public String terminalName = "";
    public String staffName = "";
    public String customerName = "";
    public GsMoney price = GsMoney.ZERO;

    public Slot(Long id) {
      super(id);
    }

    /** 時刻、取引日時、端末、担当、顧客、金額 */
    @Override
    public String[] getDisplayText() {
      // A null timestamp shows as empty; the other fields start non-null, so they print directly.
      return new String[] {
        time.toString(), timestamp == null ? "" : timestamp.toString(), terminalName, staffName, customerName, price.toString()
      };
    }
  }
}
