/*
 * Holds only the change event that SpanInputPanel posts; the private constructor keeps the class
 * from being instantiated.
 */
package com.cm55.gs.swt.span;

/**
 * 範囲の入力。{@link SpanInputPanel}は範囲が変わると{@link ChangeEvent}を送る。
 */
public class SpanInput {

  /** 範囲が変わった */
  public static class ChangeEvent {
    public final Object source;

    public ChangeEvent(Object source) {
      this.source = source;
    }
  }

  private SpanInput() {}
}
