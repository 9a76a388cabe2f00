/*
 * Widget whose Swing component comes from realize(); getWidget() calls realize() on each request,
 * with no caching at this level.
 */
package com.cm55.swing;

import java.awt.Component;

/**
 * レイアウトに置くことのできるWidget。realize()でSwingの部品を構築して返す。
 */
public abstract class Item<T extends Component> extends AbstractWidget<T> {

  /** Swingの部品を構築して返す */
  protected abstract T realize();

  @Override
  protected T getWidget() {
    return realize();
  }
}
