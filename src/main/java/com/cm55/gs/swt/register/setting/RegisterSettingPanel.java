/*
 * Builds a settings panel with one labeled spinner for the register font size, and a dialog that
 * hosts it. init loads the stored setting into the spinner. getOutput copies the spinner value
 * back, saves it through the session and returns the setting. The dialog ignores its input and
 * hands back whatever the panel's getOutput returns.
 */
package com.cm55.gs.swt.register.setting;

import com.cm55.ui.ItemGroup;

import com.cm55.ui.ControllerItem;

import com.cm55.ui.TextItem;

import com.cm55.ui.Item2;

import com.cm55.ui.MethodItem;
import com.cm55.ui.NamedLabel;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * レジ画面・設定
 */
public class RegisterSettingPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(RegisterSettingPanel.class);

  @Override protected HelpPage getHelpPage() { return new HelpPage("window/register/Setting.html"); }

  @FieldMarker public Spinner fontSizeSpinner;
  private RegisterSetting setting;

  public RegisterSettingPanel() {
    // The string in the MethodItem must match the field name fontSizeSpinner, since the control
    // is bound to the field marked with FieldMarker.
    panelItem = new ControllerItem(this,
      new TextItem(null, "",
        new ItemGroup(new Item2[] {
          new NamedLabel(null, "フォントサイズ"),
          new MethodItem("fontSizeSpinner", null)
        })));
  }

  @Override
  protected void init() {
    setting = RegisterSetting.load(session);
    // The range is set before the selection, so a stored size outside 10 to 30 is clamped by the
    // SWT spinner; a stored 40, for example, shows as 30.
    fontSizeSpinner.setMaximum(30);
    fontSizeSpinner.setMinimum(10);
    fontSizeSpinner.setSelection(setting.fontSize);
  }

  protected Object getOutput() {
    // This needs init to have run first, because setting is only assigned there; the value is
    // saved right away, not only returned.
    setting.fontSize = fontSizeSpinner.getSelection();
    RegisterSetting.save(session, setting);
    return setting;
  }

  /** レジ画面設定を編集するためのダイアログ */
  public static class Dialog extends BasePanel.DialogBase<RegisterSettingPanel, Object> {

    public Dialog(Control control) {
      super(control, "レジ画面設定", new RegisterSettingPanel());
      resizable = true;
      setWidth(300);
    }

    @Override
    protected void setInput(Object input) {
    }

    @Override
    protected Object getOutput() {
      // Asking the dialog for its output also persists the font size, because the panel's
      // getOutput saves it.
      return panel.getOutput();
    }
  }

}
