/*
 * Plain JPanel subclass used as a layout container; it adds only a serial version id.
 */
package com.cm55.swing;

import javax.swing.JPanel;

/**
 * レイアウト用のパネル
 */
public class Panel extends JPanel {

  private static final long serialVersionUID = 1L;
}
