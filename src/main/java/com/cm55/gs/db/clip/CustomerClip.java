/*
 * Holds clipped customer slots that add a code and a name to the base id and time, and shows them
 * as time, code and name.
 */
package com.cm55.gs.db.clip;

/**
 * 顧客のクリップ
 */
public class CustomerClip extends RecordClip<CustomerClip.Slot> {

  private static final long serialVersionUID = 1L;

  public static class Slot extends RecordClip.Slot {
    private static final long serialVersionUID = 1L;

    public int code;
    public String name = "";

    public Slot(Long id) {
      super(id);
    }

    /** 時刻、コード、名称 */
    @Override
    public String[] getDisplayText() {
      return new String[] { time.toString(), Integer.toString(code), name };
    }
  }
}
