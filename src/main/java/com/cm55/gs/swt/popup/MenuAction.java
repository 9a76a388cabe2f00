/*
 * JFace action used as one entry of an ActionContainer menu, with empty hooks for mouse presses
 * and for refreshing state before display.
 */
package com.cm55.gs.swt.popup;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Control;

/**
 * コンテキストメニューの一項目。{@link ActionContainer}でコントロールに付けると、そのコントロールでのマウス押下を
 * {@link #onMouseDown(MouseEvent)}で受け、メニューが出る直前に{@link #updateState()}で有効・無効を決める。
 * 選ばれると run() が呼ばれる。
 */
public abstract class MenuAction extends Action {

  /** 付けられたコントロール */
  protected Control control;

  protected MenuAction(String title) {
    super(title);
  }

  /** 付けられたコントロールでマウスが押された */
  protected void onMouseDown(MouseEvent e) {
  }

  /** メニューが出る直前。有効・無効等を今の状態に合わせる */
  protected void updateState() {
  }

  /**
   * Package-private so only ActionContainer's attach binds it; control stays null until then.
   */
  void attachTo(Control control) {
    this.control = control;
  }
}
