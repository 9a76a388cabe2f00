package com.cm55.ui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * コントロールビルダー。
 */
public abstract class ControlBuilder extends NamedValue {

  /**
   * コントロールを作成する。
   *
   * @param binder
   *          生成元
   * @param parent
   *          親コンポジットコントロール
   * @param factoryData
   *          生成用データ
   * @return 生成されたコントロール
   */
  public abstract Control[] createControls(Binder binder, Composite parent, Object factoryData);
}
