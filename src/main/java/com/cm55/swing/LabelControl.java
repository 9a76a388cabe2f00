package com.cm55.swing;

import com.cm55.ui2.TextField;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class LabelControl extends BaseControl<JLabel> implements com.cm55.ui2.TextField {

  public LabelControl() {
    component = new JLabel();
  }

  public LabelControl(String text) {
    this();
    component.setText(text);
  }

  public LabelControl(ImageData2 image) {
    this();
    // The image is decoded right away, at construction.
    component.setIcon(new ImageIcon(image.getBufferedImage()));
  }

  @Override
  public TextField setMessage(String text) {
    component.setText(text);
    return this;
  }

  @Override
  public TextField setLimit(int align) {
    // 0 is left, 1 center, 2 right; any other value throws ArrayIndexOutOfBoundsException.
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
