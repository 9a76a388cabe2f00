/*
 * A serializable list of slots, each holding a record id, a selection flag, the time it was made
 * and display text supplied by a subclass. The clip reads and clears selections across the list.
 */
package com.cm55.gs.db.clip;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.cm55.util.ETime;

/**
 * レコードのクリップ（一時的な控え）。端末ごとにTerminalPreferenceに保存される。
 * 各スロットは控えたレコードのIDと、控えた時刻と、表示用の値を持つ。
 */
public abstract class RecordClip<S extends RecordClip.Slot> implements Serializable {

  private static final long serialVersionUID = 1L;

  public ArrayList<S> slotList = new ArrayList<>();

  /** 選択されているスロットのインデックス */
  public int[] getSelectionIndices() {
    List<Integer> list = new ArrayList<>();
    // Indices come out ascending, in list order; when nothing is selected the array is empty.
    for (int i = 0; i < slotList.size(); i++) if (slotList.get(i).selection) list.add(i);
    int[] result = new int[list.size()];
    for (int i = 0; i < result.length; i++) result[i] = list.get(i);
    return result;
  }

  public void clearSelection() {
    for (S slot : slotList) slot.selection = false;
  }

  /**
   * 控えた一件
   */
  public static abstract class Slot implements Serializable {
    private static final long serialVersionUID = 1L;

    public Long id;
    public boolean selection;
    /**
     * Set when the slot is constructed.
     */
    public ETime time = new ETime();

    public Slot(Long id) {
      this.id = id;
    }

    /** 表示する値。先頭は時刻 */
    public abstract String[] getDisplayText();
  }
}
