/*
 * Edits the nightly processing settings: the hour to run, from 0 to 23, and whether the run covers
 * the previous day or the current day. initControls loads NightlyProcConfig from the session and
 * maps it onto a spinner and a two-option radio row. saveConfig, called from the dialog's
 * getOutput, maps the controls back onto the same object and stores the preference.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.server.NightlyProcConfig;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.MethodItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class NightlyProcPanel extends BasePanel {
  public static class Dialog extends DialogBase<NightlyProcPanel, Boolean> {
    public Dialog(Control control) {
      super(control, "夜間処理設定", new NightlyProcPanel());
    }

    @Override
    protected void setInput(Boolean v) {
    }

    @Override
    protected Boolean getOutput() {
      return panel.saveConfig();
    }
  }
  private static final Logger log = LogFactory2.getLogger(NightlyProcPanel.class);

  // UI
  @FieldMarker
  public Spinner hourSpinner;
 
  @FieldMarker
  public RowPanel targetRadios;

  // Model
  private NightlyProcConfig nightlyConfig;


  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/server/NightlyProcConfig.html");
  }
  
  public NightlyProcPanel() {
    panelItem = new ControllerItem(
      this,
      new TextItem(null, "夜間処理設定",
        new PairedGroup(
          new NamedLabel(null, "処理時刻"),
          new MethodItem("hourSpinner", null),
          new NamedLabel(null, "処理対象"),
          new RadioItem("targetRadios", new String[] { "前日分", "当日分" }, null)
        ))
    );
  }
  
  @Override
  protected void initControls() {
    // The 0–23 range is set before the stored hour is applied, so any hour in that range is shown
    // unchanged.
    hourSpinner.setMinimum(0);
    hourSpinner.setMaximum(23);
    nightlyConfig = Preference.getPreference(session, NightlyProcConfig.class, true);
    hourSpinner.setSelection(nightlyConfig.processingHour);
    // Radio index 0 is the previous-day option and index 1 the current-day option, so targetToday
    // true selects index 1.
    targetRadios.select(nightlyConfig.targetToday ? 1 : 0);
  }

  public Boolean saveConfig() {
    nightlyConfig.processingHour = hourSpinner.getSelection();
    // Only index 1 means the current day. Index 0, or any other index, stores false.
    nightlyConfig.targetToday = targetRadios.getSelectionIndex() == 1;
    Preference.setPreference(session, nightlyConfig);
    return true;
  }
}
