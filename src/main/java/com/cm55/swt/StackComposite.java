/*
 * SWT composite that stacks its children with a StackLayout and shows only the child picked by
 * index.
 */
package com.cm55.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 子コントロールを重ね，選択した一つだけを見せるコンポジット
 */
public class StackComposite extends Composite {

  private final StackLayout layout = new StackLayout();

  public StackComposite(Composite parent) {
    super(parent, SWT.NONE);
    setLayout(layout);
  }

  /** index番目の子を見せる。範囲外なら何も見せない */
  public void select(int index) {
    Control[] children = getChildren();
    // The index follows the order of getChildren(). With two children, select(1) shows the second
    // one, while select(2) or select(-1) sets topControl to null and nothing is shown.
    layout.topControl = index >= 0 && index < children.length ? children[index] : null;
    // Changing topControl alone does not change what is visible; layout() must run again.
    layout();
  }

  @Override
  protected void checkSubclass() {
  }
}
