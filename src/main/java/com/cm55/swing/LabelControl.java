/*
 * Swing JLabel control whose constructors set either text or an icon decoded from an ImageData2.
 */
package com.cm55.swing;

import com.cm55.ui2.Label2;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class LabelControl extends BaseControl<JLabel> implements com.cm55.ui2.Label2 {

  public LabelControl() {
    component = new JLabel();
  }

  public LabelControl(String text) {
    this();
    component.setText(text);
  }

  public LabelControl(ImageData2 image) {
    this();
    component.setIcon(new ImageIcon(image.getBufferedImage()));
  }

  @Override
  public Label2 setText(String text) {
    component.setText(text);
    return this;
  }

  @Override
  public Label2 setAlignment(int align) {
    // Index 0 maps to left, 1 to center and 2 to right, so align 1 centers the text; any other
    // value throws an ArrayIndexOutOfBoundsException.
    int value = new int[] { JLabel.LEFT, JLabel.CENTER, JLabel.RIGHT }[align];
    component.setHorizontalAlignment(value);
    return this;
  }

  @Override
  public JLabel getWidget() {
    return component;
  }

  @Override
  public void redraw() {

  }

}
