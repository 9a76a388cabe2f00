/*
 * Edits the shared chart setting, the 3D flag, in a dialog. init loads the setting from the
 * context into the checkbox. The dialog's OK handler then calls write, which copies the checkbox
 * back and saves the setting as the current terminal's preference. Chart panels load ChartSetting
 * only in their own init, so a saved change reaches only panels initialized after it.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.CommandButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * チャート設定パネル。<br>
 */
public class ChartSettingPanel extends BasePanel {

	 private static final Logger log = LogFactory2.getLogger(ChartSettingPanel.class);

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/counting/ChartSetting.html");
  }

  // /////////////////////////////////////////////////////////////////////
  /**
   * 3Dチェックボックス。
   */
  @FieldMarker
  public Button threeDCheck;

  /**
   * コンストラクタ。
   */
  public ChartSettingPanel() {
    // "threeDCheck" matches the Button field above; its state is read only in write, when OK is
    // pressed.
    panelItem = new ControllerItem(this, new TextItem(null, "グラフ設定", //
        new CommandButton("threeDCheck", "3D表示", null)));
  }

  /**
   * 初期状態。
   */
  @Override
  protected void init() {
    // The loaded object is kept so that write changes and saves the same setting.
    setting = ChartSetting.load(context);
    // 3D表示
    threeDCheck.setSelection(setting.threeD);
  }

  // /////////////////////////////////////////////////////////////////////

  /**
   * 設定
   */
  private ChartSetting setting;

  // /////////////////////////////////////////////////////////////////////

  private final void doNothing() {}

  /**
   * データを書き込む
   */
  protected void write() {
    // write depends on init having run, since setting stays null until then.
    setting.threeD = threeDCheck.getSelection();
    TerminalPreference.setForCurrentTerminal(context, setting);
  }

  // /////////////////////////////////////////////////////////////////////
  /**
   * ダイアログ。
   */
  public static class Dialog
      extends PanelFactory<ChartSettingPanel> {
    /**
     * コンストラクタ。
     */
    public Dialog(Control owner) {
      // pack sizes the shell to the preferred size of the panel just added.
      super(owner, "グラフ設定", new ChartSettingPanel());
      // ピッタリのウィンドウサイズに
      getShell().pack();
    }

    /*
     * OKが押された時の処理。
     */
    @Override
    protected void ok() {
      // The checkbox is written before super.ok() runs the base OK handling.
      panel.write();
      super.ok();
    }
  }
}
