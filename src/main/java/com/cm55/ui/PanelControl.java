/*
 * Supplies a ClickableCanvas as the managed control and keeps it in panel for subclasses;
 * BaseControl.create calls createControl and applies scaling and focus handling.
 */
package com.cm55.ui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 単なるパネルのためのコントロール。
 */
public class PanelControl extends BaseControl {

  protected ClickableCanvas panel;

  /**
   * コントロールを作る。
   */
  @Override
  public Control createControl(Composite parent) {
    panel = new ClickableCanvas(parent);
    return panel;
  }
  
}
