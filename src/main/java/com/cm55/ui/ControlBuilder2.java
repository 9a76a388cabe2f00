/*
 * A named value whose implementations build an SWT Control under the given parent for a value,
 * with the Binder passed along.
 */
package com.cm55.ui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 値、そしてそれに対するControl作成を何かする。（たとえば値リスト内にその値の文字列表現を作成するなど
 */
public abstract class ControlBuilder2 extends NamedValue {
  
  public abstract Control createControl(Binder binder, Composite parent, Object value);
  
}
