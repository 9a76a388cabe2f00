/*
 * A panel and dialog for where a counting day begins: a time, and whether that time starts or ends
 * a day. loadData reads the CountingDay preference into the time panel and the radio row.
 * collectCountingDay, used as the dialog output, applies the controls to that preference. If the
 * value changed, it saves and commits the preference and offers to recompute the sums for all
 * counted dates in a progress dialog.
 */
package com.cm55.gs.swt.settings;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.db.counting.SumMaker;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.dialog.TimePanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.Task;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.Set;

import org.eclipse.swt.widgets.Control;

/**
 * 集計日の設定。
 *
 */
public class CountingDayPanel extends BasePanel {

  public static class CountingDayDialog extends BaseDialog<CountingDayPanel, CountingDay> {

    public CountingDayDialog(Control control) {
      super(control, "集計日設定", new CountingDayPanel());
      // autoPack and the explicit pack size the dialog shell to fit its content.
      autoPack = true;
      getShell().pack();
    }

    @Override
    protected CountingDay getOutput() { return panel.collectCountingDay(); }
  }

  @Override
  protected HelpPage getHelp() { return new HelpPage("window/system/CountingDay.html"); }

  private static final Logger LOG = LogFactory2.getLogger(CountingDayPanel.class);

  private TimePanel timePanel;
  @FieldMarker public RowPanel startEndRadios;

  private CountingDay countingDay;

  public CountingDayPanel() {

    add(timePanel = new TimePanel(false));

    panelItem = new ControllerItem(this,
      new TextItem(null,"",
        new PairedGroup(
          new NamedLabel(null, "時刻："), timePanel.getItem(),
          new NamedLabel(null, "開始・終了："),
          new RadioItem("startEndRadios", new String[] {
            "までを一日とする", "からを一日とする",
          }, null)
        )
      )
    );
  }

  @Override
  protected void loadData() {
    countingDay = Preference.getPreference(session, CountingDay.class, true);
    timePanel.setDate(countingDay.time);
    // Radio index 1 means the time starts a day (start is true); index 0 means the time ends it.
    startEndRadios.select(countingDay.start? 1:0);
  }

  public CountingDay collectCountingDay() {
    // A clone taken before the controls are applied lets equals detect an unchanged setting, and
    // in that case nothing is saved.
    CountingDay newSave = (CountingDay)countingDay.clone();
    countingDay.time = timePanel.getTime();
    countingDay.start = startEndRadios.getSelectionIndex() == 1;
    if (countingDay.equals(newSave)) return newSave; // 変化なし

    // 集計日が変化した
    Set<EDate> dateSet = SumMaker.collectCountingDates(session);
    // The day count comes from SumMaker.collectCountingDates and is shown in the question; the
    // preference is saved and committed whether or not the user agrees.
    boolean yes = SwtUtils.askYesNo(getShell(),dateSet.size() + " 日分を再集計する必要があります。ここで再集計しますか？");

    Preference.setPreference(session, countingDay);
    session.commit();
    if (yes) {
      new ProgressDialog(getShell(), "再集計中").run(new Task<Object>() {
        @Override
        public Object execute(ProgressTracker info) {
          SumMaker.makeupAll(info, session);
          return null;
        }
      });
      // The recalculation is committed separately from the preference, which was already committed
      // above.
      session.commit();
    }
    return newSave;
  }
}
