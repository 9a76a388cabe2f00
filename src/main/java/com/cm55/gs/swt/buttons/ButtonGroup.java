/*
 * Builds a single-column stack of push buttons, one for each entry in labels, and posts a
 * ButtonEvent that carries the pressed button's position in that array. labels defaults to the ten
 * AKASATANA row heads and is read only when createControl runs, so a subclass must set it before
 * then.
 */
package com.cm55.gs.swt.buttons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import com.cm55.ui.BaseControl;

/**
 * 縦に並べた押しボタンの組。押されたボタンの位置を{@link ButtonEvent}で知らせる。既定の並びは五十音の行頭
 * （あ〜わ）。Binder の Bind で作られる。
 */
public class ButtonGroup extends BaseControl {

  /** ボタンが押された */
  public static class ButtonEvent {
    /** 押されたボタンの位置 */
    public final int index;

    public ButtonEvent(int index) {
      this.index = index;
    }

    @Override
    public String toString() {
      return "ButtonEvent " + index;
    }
  }

  /**
   * Ten labels, so the posted index runs from 0 to 9.
   */
  public static final String[] AKASATANA = { "あ", "か", "さ", "た", "な", "は", "ま", "や", "ら", "わ" };

  protected String[] labels = AKASATANA;

  @Override
  protected Control createControl(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout(1, true);
    layout.verticalSpacing = 1;
    composite.setLayout(layout);
    for (int i = 0; i < labels.length; i++) {
      // Copied into a final local because the listener lambda can capture only an effectively
      // final value, and the loop variable i is not one.
      final int index = i;
      Button button = new Button(composite, SWT.PUSH);
      button.setText(labels[i]);
      button.addListener(SWT.Selection, e -> post(new ButtonEvent(index)));
    }
    return composite;
  }
}
