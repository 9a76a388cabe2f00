/*
 * Shows a two-button yes/no panel; each button's selection is routed by method name to yes or no,
 * which fire a YesNoEvent carrying the answer to the panel's listeners.
 */
package com.cm55.gs.swt.register;

import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 「はい」「いいえ」のボタン。押されたほうをYesNoEventで通知する。
 */
public class YesNoButtonPanel extends BasePanel {

  /** 回答 */
  public static class YesNoEvent {
    /** 「はい」ならtrue */
    public final boolean yes;
    /**
     * Private, so only this panel creates answers.
     */
    private YesNoEvent(boolean yes) {
      this.yes = yes;
    }
  }

  /**
   * The no button has no field name, so only this button can be reached from code, for focus and
   * as the default button.
   */
  @FieldMarker public Button yesButton;

  public YesNoButtonPanel() {
    panelItem = new ControllerItem(this, new ItemGroup(new Item2[] {
        new UDButton("yesButton", "はい(&Y)", "yes"),
        new UDButton(null, "いいえ(&N)", "no") }));
  }

  /** 「はい」をダイアログの既定のボタンにする。開くと「はい」にフォーカスがあり、実行キー（Enter）で答えられる */
  @Override
  protected void initialize() {
    yesButton.getShell().setDefaultButton(yesButton);
  }

  @Override
  public void setFocus() {
    yesButton.setFocus();
  }

  @MethodAnnotation
  public void yes(SelectionEvent e) {
    fireEvent(new YesNoEvent(true));
  }

  @MethodAnnotation
  public void no(SelectionEvent e) {
    fireEvent(new YesNoEvent(false));
  }
}
