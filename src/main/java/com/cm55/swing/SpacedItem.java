/*
 * Base for layout containers, holding the spacing between cells and the margin, both zero until
 * set.
 */
package com.cm55.swing;

import java.awt.Component;

import com.cm55.ui2.Margin;
import com.cm55.ui2.Spaced;
import com.cm55.ui2.Spacing;

/**
 * コンテナに適用するMargin付けクラス。
 * 
 * 複数のWidgetを含むコンテナレイアウトクラスを定義した場合、本クラスを拡張して、
 * 適切なMarginをセットするとどのような使用形態でも、マージンをとることができる。
 */
public abstract class SpacedItem extends Item<Component> implements Spaced {
  
  /**
   * 余白サイズ。
   */
  protected Spacing spacing = new Spacing(0, 0);
  
  protected Margin margin = new Margin(0, 0);
  
  /** {@inheritDoc} */
  public void setSpacing(Spacing value) {
    // The layouts here read spacing only in realize, so a change after realize does not alter a
    // container already built.
    this.spacing = value;
  }
  
  /** {@inheritDoc} */
  public void setMargin(Margin value) {
    margin = value;
  }

}
