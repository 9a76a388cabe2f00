/*
 * Holds clipped goods slots that add a code, name, maker and JAN to the base id and time; the
 * name, maker and JAN start empty, not null.
 */
package com.cm55.gs.db.clip;

/**
 * 商品のクリップ
 */
public class GoodsClip extends RecordClip<GoodsClip.Slot> {

  private static final long serialVersionUID = 1L;

  public static class Slot extends RecordClip.Slot {
    private static final long serialVersionUID = 1L;

    public int code;
    public String name = "";
    public String maker = "";
    public String jan = "";

    public Slot(Long id) {
      super(id);
    }

    /** 時刻、コード、名称、メーカー、JAN */
    @Override
    public String[] getDisplayText() {
      return new String[] { time.toString(), Integer.toString(code), name, maker, jan };
    }
  }
}
