/*
 * Carries the chosen maker as an untyped object, or null when none was chosen.
 */
package com.cm55.gs.swt.maker;

/**
 * メーカー選択イベント。objectは選択されたメーカー、選択されなければnull
 */
public class MakerSelectedEvent {

  public final Object object;

  public MakerSelectedEvent(Object object) {
    this.object = object;
  }
}
