/*
 * Register tab that embeds a BalanceGridPanel under the "レジ残高" title and resets its balance query
 * each time the tab is entered. Leaving the tab is always allowed, and font and focus requests are
 * ignored.
 */
package com.cm55.gs.swt.register.payment;

import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.register.RegisterTab;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.TextItem;

import org.eclipse.swt.graphics.Font;

/**
 * レジ残高パネル
 */
public class RegisterBalancePanel extends BasePanel implements RegisterTab {

  protected BalanceGridPanel balancePanel;
  
  
  public RegisterBalancePanel() {
    addPanel(balancePanel = new BalanceGridPanel());
    panelItem = new ControllerItem(
      this,
      new TextItem(null, "レジ残高", balancePanel.getItem()));
  }
  
  @Override
  protected void initialize() {
  }

  /**
   * レイアウトセットアップ
   */
  private final void setupLayout() {
    
  }

  /**
   * リセット
   */
  public void onEnterTab() {
    // Points the grid's query at the terminal current when the tab is entered.
    balancePanel.reset();
  }
  
  @Override
  public boolean onLeaveTab() {
    // Nothing here is pending, so the tab can always be left.
    return true;
  }


  @Override
  public void setFont(Font font) {
  }

  @Override
  public void setFocus() {
  }

  @Override
  public boolean canLeave(boolean active) {
    return true;
  }
}
