/*
 * Component item that carries a margin, zero on both axes until a subclass sets it.
 */
package com.cm55.swing;

import java.awt.Component;

import com.cm55.ui2.Margin;
import com.cm55.ui2.Widget2;

abstract public class MarginItem<T extends Component> extends ComponentItem<T> implements Widget2 {
  
  /**
   * マージン
   */
  protected Margin margin = new Margin(0, 0);
}
